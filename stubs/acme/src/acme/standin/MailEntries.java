/*
 * Stand-in for the vendor's mail entry servers: TLS that requires a client certificate, then
 * minimal SMTP, POP3 and IMAP. Mailboxes are folders mail/<user>/ of .eml files in the state
 * folder; SMTP delivers each message into the folder of every recipient's local part, and POP3
 * and IMAP let only the certificate's hinId log in, to its own mailbox.
 */
package acme.standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.SSLSocket;

class MailEntries {

    private final Path mailDir;

    MailEntries(Path mailDir) {
        this.mailDir = mailDir;
    }

    private List<Path> mailbox(String user) throws IOException {
        Path dir = mailDir.resolve(user);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.toString().endsWith(".eml")).sorted().toList();
        }
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    void smtp(SSLSocket socket) throws IOException {
        TlsServers.clientHinId(socket);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        send(out, "220 securesmtp." + AcmeServer.DOMAIN + " ESMTP stand-in");
        List<String> recipients = new ArrayList<>();
        String line;
        while ((line = TlsServers.readLine(in)) != null) {
            String command = line.toUpperCase();
            if (command.startsWith("EHLO") || command.startsWith("HELO")) {
                send(out, "250 securesmtp." + AcmeServer.DOMAIN);
            } else if (command.startsWith("MAIL FROM:") || command.startsWith("RSET") || command.startsWith("NOOP")) {
                if (command.startsWith("RSET")) {
                    recipients.clear();
                }
                send(out, "250 OK");
            } else if (command.startsWith("RCPT TO:")) {
                String address = line.substring(8).replaceAll("[<>\\s]", "");
                recipients.add(address.substring(0, address.indexOf('@') < 0 ? address.length() : address.indexOf('@')));
                send(out, "250 OK");
            } else if (command.equals("DATA") && !recipients.isEmpty()) {
                send(out, "354 End data with <CR><LF>.<CR><LF>");
                StringBuilder message = new StringBuilder();
                while (!(line = TlsServers.readLine(in)).equals(".")) {
                    message.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
                }
                for (String recipient : recipients) {
                    Path dir = Files.createDirectories(mailDir.resolve(recipient));
                    Files.writeString(dir.resolve(System.nanoTime() + ".eml"), message, StandardCharsets.ISO_8859_1);
                }
                recipients.clear();
                send(out, "250 OK queued");
            } else if (command.equals("QUIT")) {
                send(out, "221 Bye");
                return;
            } else {
                send(out, "500 Command not recognized");
            }
        }
    }

    void pop3(SSLSocket socket) throws IOException {
        String hinId = TlsServers.clientHinId(socket);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        send(out, "+OK POP3 stand-in ready");
        String user = null;
        List<Path> messages = null;
        List<Path> deleted = new ArrayList<>();
        String line;
        while ((line = TlsServers.readLine(in)) != null) {
            String[] args = line.split(" ");
            String command = args[0].toUpperCase();
            if (command.equals("USER") && args.length > 1) {
                user = args[1];
                send(out, "+OK");
            } else if (command.equals("PASS") && hinId.equals(user)) {
                messages = mailbox(user);
                send(out, "+OK logged in");
            } else if (command.equals("QUIT")) {
                for (Path message : deleted) {
                    Files.deleteIfExists(message);
                }
                send(out, "+OK Bye");
                return;
            } else if (messages == null) {
                send(out, "-ERR not logged in");
            } else if (command.equals("STAT")) {
                send(out, "+OK " + messages.size() + " " + messages.stream().mapToLong(MailEntries::size).sum());
            } else if (command.equals("LIST")) {
                send(out, "+OK " + messages.size() + " messages");
                for (int i = 0; i < messages.size(); i++) {
                    send(out, (i + 1) + " " + size(messages.get(i)));
                }
                send(out, ".");
            } else if ((command.equals("RETR") || command.equals("DELE")) && args.length > 1
                    && Integer.parseInt(args[1]) >= 1 && Integer.parseInt(args[1]) <= messages.size()) {
                Path message = messages.get(Integer.parseInt(args[1]) - 1);
                if (command.equals("DELE")) {
                    deleted.add(message);
                    send(out, "+OK deleted");
                } else {
                    send(out, "+OK " + size(message) + " octets");
                    for (String text : Files.readAllLines(message, StandardCharsets.ISO_8859_1)) {
                        send(out, text.startsWith(".") ? "." + text : text);
                    }
                    send(out, ".");
                }
            } else {
                send(out, "-ERR unknown command");
            }
        }
    }

    void imap(SSLSocket socket) throws IOException {
        String hinId = TlsServers.clientHinId(socket);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        send(out, "* OK IMAP4rev1 stand-in ready");
        List<Path> messages = null;
        String line;
        while ((line = TlsServers.readLine(in)) != null) {
            String[] args = line.split(" ");
            String tag = args[0];
            String command = args.length > 1 ? args[1].toUpperCase() : "";
            if (command.equals("CAPABILITY")) {
                send(out, "* CAPABILITY IMAP4rev1");
                send(out, tag + " OK CAPABILITY completed");
            } else if (command.equals("LOGIN") && args.length > 3) {
                // Only the user name is compared with the certificate's hinId; the password
                // argument (args[3]) is not checked, whereas an IMAP server authenticates LOGIN
                // with it.
                boolean ok = args[2].replace("\"", "").equals(hinId);
                messages = ok ? mailbox(hinId) : null;
                send(out, tag + (ok ? " OK LOGIN completed" : " NO LOGIN failed"));
            } else if (command.equals("LOGOUT")) {
                send(out, "* BYE stand-in logging out");
                send(out, tag + " OK LOGOUT completed");
                return;
            } else if (command.equals("NOOP")) {
                send(out, tag + " OK NOOP completed");
            } else if (messages == null) {
                send(out, tag + " NO not logged in");
            } else if (command.equals("LIST")) {
                send(out, "* LIST () \"/\" INBOX");
                send(out, tag + " OK LIST completed");
            } else if (command.equals("SELECT") || command.equals("EXAMINE")) {
                send(out, "* " + messages.size() + " EXISTS");
                // EXAMINE gets the same [READ-WRITE] answer as SELECT here, whereas IMAP answers
                // EXAMINE with READ-ONLY.
                send(out, tag + " OK [READ-WRITE] SELECT completed");
            } else if (command.equals("FETCH") && args.length > 2 && args[2].matches("\\d+")
                    && Integer.parseInt(args[2]) >= 1 && Integer.parseInt(args[2]) <= messages.size()) {
                byte[] message = Files.readAllBytes(messages.get(Integer.parseInt(args[2]) - 1));
                // Every FETCH returns the whole message as BODY[], whatever data items the client
                // named after the message number.
                out.write(("* " + args[2] + " FETCH (BODY[] {" + message.length + "}\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(message);
                send(out, ")");
                send(out, tag + " OK FETCH completed");
            } else {
                send(out, tag + " BAD command not recognized");
            }
        }
    }

    private static long size(Path message) {
        try {
            return Files.size(message);
        } catch (IOException e) {
            return 0;
        }
    }
}
