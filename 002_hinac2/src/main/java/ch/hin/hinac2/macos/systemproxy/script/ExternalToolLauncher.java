package ch.hin.hinac2.macos.systemproxy.script;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launches an external tool (subprocess).
 *
 */
public final class ExternalToolLauncher {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalToolLauncher.class);
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private ExternalToolLauncher() {
		super();
    }

    /**
     * Runs an external tool, and returns its output as a List of strings.
     * @param command the command to run. This must not be the empty list.
     * @return the output of the command.
     * @throws IOException if running the external tool fails.
     */
	public static List<String> runExternalTool(List<String> command)
            throws IOException {
        // Reject early, because with no program name there would be nothing to start.
        if (command.isEmpty()) {
			throw new IllegalArgumentException("The name of the external tool is missing");
		}

        LOGGER.info("Running command: " + command);

		// Timing is measured only when debug is on, and the finally block logs even when run
		// throws.
		if (LOGGER.isDebugEnabled()) {
			long start = System.currentTimeMillis();
			try {
				return run(command);
			} finally {
				long elapsedMillis = System.currentTimeMillis() - start;
				LOGGER.debug("The command took " + elapsedMillis + " ms");
			}
		} else {
			return run(command);
		}
	}

    private static List<String> run(List<String> command)
            throws IOException {
        
        // Start the process
        Process p = createProcess(command.toArray(new String[command.size()]));

        // Hook stderr and stdout with readers
        StreamReader stdoutReader = new StreamReader(p.getInputStream());
        // Both streams are drained on their own threads so the child cannot block on a full pipe
        // while waitFor waits.
        StreamReader stderrReader = new StreamReader(p.getErrorStream());

        // Start reader threads
        Thread stdoutReaderThread = new Thread(stdoutReader);
        Thread stderrReaderThread = new Thread(stderrReader);
        stdoutReaderThread.setName("Child Process Input Stream Reader");
        stderrReaderThread.setName("Child Process Error Stream Reader");
        // Daemon threads cannot keep the JVM alive if a stream never closes.
        stdoutReaderThread.setDaemon(true);
        stderrReaderThread.setDaemon(true);
        
        stdoutReaderThread.start();
        stderrReaderThread.start();

        // Wait for process to terminate
        int returnCode;
        try {
        	
        	returnCode = p.waitFor();
        	
        	// Joining after waitFor ensures every line has been collected before getLines is read.
        	stdoutReaderThread.join();
        	stderrReaderThread.join();
        	
        } catch (InterruptedException e) {
        	LOGGER.error("Child process execution interrupted", e);
        	// The interrupt is turned into an IOException and the interrupted flag is not
        	// restored.
        	throw new IOException("Thread interrupted", e);
        }

        // Check return code
        if (returnCode != 0) {

            // Build error message including streams
            StringBuilder b = new StringBuilder();
            // A non-zero exit puts both captured streams into the message, e.g. "Exit value=1,
            // error messages:" followed by the lines.
            b.append("Exit value=");
            b.append(returnCode);
            
            List<String> outLines = stdoutReader.getLines();
            if (!outLines.isEmpty()) {
            	b.append(", output messages:");
            	appendLines(b, outLines);
            }
            
            List<String> errLines = stderrReader.getLines();
            if (!errLines.isEmpty()) {
            	b.append(", error messages:");
                appendLines(b, errLines);
            }
            
            // Throw an exception
            throw new IOException(b.toString());
        }

        // On success only stdout is returned; stderr output is discarded.
        return stdoutReader.getLines();
    }


    private static Process createProcess(String[] cmdarray) 
            throws IOException {
		// Arguments checking
		if (cmdarray == null) {
			throw new IllegalArgumentException("The command array is null");
		}

		for (int i = 0; i < cmdarray.length; i++) {
			if (cmdarray[i] == null) {
				throw new IllegalArgumentException("A parameter is null");
			}
		}

    	// The array form passes every argument as is, with no shell splitting or quoting.
    	return Runtime.getRuntime().exec(cmdarray);
    }


    private static void appendLines(StringBuilder b, List<String> lines) {
        for (String line : lines) {
        	// The separator goes before each line so the list starts on a new line after the
        	// label.
        	b.append(LINE_SEPARATOR);
            b.append(line);
        }
    }
}
