/*
 * Starts the desktop client in a fixed order: it ensures the runtime directory exists, hides the
 * installer splash screen, and loads the JSON configuration. It then answers a port query from the
 * command line, sets rendering and AWT system properties, and takes a single-instance file lock
 * before handing control to JavaFX. Subclasses call launch with their Application class and a
 * callback that runs when another process already holds the lock. The system properties are set
 * before Application.launch because JavaFX reads them when its toolkit starts. launch itself never
 * calls setLog4jEnvironment.
 */
package ch.hin.hinac2;

import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.config.JSONConfiguration;
import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.singleinstance.Lock;
import ch.hin.hinac2.utils.Install4jLauncherUtil;
import ch.hin.hinac2.utils.JNAUtil;
import ch.hin.hinac2.utils.LogUtil;
import ch.hin.hinac2.utils.ModuleUtils;
import ch.hin.hinac2.utils.OSHelper;

import com.sun.jna.Platform;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javafx.application.Application;

public abstract class Launcher {

   /**
    * The lock file lives in the runtime directory, which launch creates first so the lock can be
    * placed there.
    */
   private static final String LOCK_FILENAME = "client.lock";

   /**
    * Both spellings are matched only as whole arguments, so "-clientapiport=1" would not trigger
    * the port query.
    */
   private static final String CLIENTAPIPORT_OPTION_1 = "-clientapiport";
   private static final String CLIENTAPIPORT_OPTION_2 = "clientapiport";

   // Sets the log directory system property used by the Log4J config.
   protected static void setLog4jEnvironment() {
      if (Platform.isMac()) {
         System.setProperty("LOG_DIR", Paths.get(System.getProperty("user.home"), ".Acme", "Client").toString());
      }
      else if (Platform.isWindows()) {
         System.setProperty("LOG_DIR", Paths.get(System.getProperty("user.home"), "AppData", "Local", "Acme", "Client").toString());
      }
      else {
         // Any platform other than macOS and Windows ends startup with this exception unless the
         // caller catches it.
         throw new IllegalStateException("Unsupported operating system");
      }
   }

   protected static void setAWTEnvironment() {
      // Enable template images on macOS
      System.setProperty("apple.awt.enableTemplateImages", "true");
   }

   protected static File ensureRuntimeDirectoryExists() {
      File runtimeDirectory = OSHelper.getRuntimeDirectory();
      // The boolean result is ignored; mkdirs also returns false when the directory already
      // exists.
      runtimeDirectory.mkdirs();
      return runtimeDirectory;
   }

   protected static void setJavaFXRenderOptions(Config initConfig) {
      if (!initConfig.isEnableHwAcceleratedRendering()) {
         // Selects the JavaFX software pipeline when the configuration turns hardware-accelerated
         // rendering off.
         System.setProperty("prism.order", "sw");
      }
   }

   private static void hideInstall4jSplashScreen() {
      // Only hide the splash screen when the install4j runtime is present
      if (ModuleUtils.isModulePresent("com.install4j.runtime")) {
         Install4jLauncherUtil.hideSplashScreen();
      }
   }

   // Prints the client API port and exits when requested on the command line
   private static void checkClientApiPortOption(String[] args, Config initConfig) {
      final List<String> argList = Arrays.asList(args);
      if (argList.contains(CLIENTAPIPORT_OPTION_1) || argList.contains(CLIENTAPIPORT_OPTION_2)) {
         // Logging is switched off first, so standard output carries only the port number.
         LogUtil.turnOffLogging();
         System.out.println(initConfig.getLegacy().getClientApiPort());
         // Exits before the single-instance lock is taken, so the port can be queried while
         // another instance is running.
         System.exit(0);
      }
   }

   protected static void launch(String[] args, Class<? extends Application> applicationClass, Runnable onOtherProcessRunning) {

      // Make sure the runtime directory exists
      File runtimeDirectory = ensureRuntimeDirectoryExists();

      // Hide splash screen as soon as possible
      hideInstall4jSplashScreen();

      JNAUtil.overrideDispatchLibraryDir();

      final Configuration configuration;
      try {
         configuration = new JSONConfiguration();
      }
      catch (ConfigurationException ex) {
         System.err.println("Failed to load configuration initially at startup: " + ex.getMessage());
         System.exit(1);
         // System.exit does not return, but the final configuration variable needs this return to
         // satisfy Java's definite-assignment rule.
         return; // Never reached
      }
      final Config config = configuration.getConfig();

      checkClientApiPortOption(args, config);

      setJavaFXRenderOptions(config);
      setAWTEnvironment();

      final File lockFilePath = new File(runtimeDirectory, LOCK_FILENAME);
      final Lock runningInstanceLock = new Lock(lockFilePath);

      // A false result means another process holds the lock, and the application is not started.
      if (runningInstanceLock.acquire()) {
         try {
            Application.launch(applicationClass, args);
         }
         catch (RuntimeException ex) {
            System.err.println("Acme Client startup failed: " + ex.getMessage());
            ex.printStackTrace(System.err);
            System.exit(1);
         }
      }
      else {
         // Another instance holds the lock
         System.out.println("Detected other process running...");
         // The callback runs on the calling thread, and launch returns as soon as it finishes.
         onOtherProcessRunning.run();
      }
   }

}
