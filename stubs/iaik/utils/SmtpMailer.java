// Replacement of the absent toolkit class iaik.utils.SmtpMailer, written from its callers in this tree.
package iaik.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

/**
 * A minimal SMTP client: collects sender, recipients, additional header fields and a text body
 * and sends them to the SMTP server on port 25 of the given host.
 */
public class SmtpMailer {

    private static final int SMTP_PORT = 25;

    private final String smtpHost;

    private String from;

    private String fromName;

    private final Vector to = new Vector();

    private final Vector cc = new Vector();

    private final Vector bcc = new Vector();

    private final Vector additionalFields = new Vector();

    private String text = "";

    public SmtpMailer(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public void setFrom(String address, String name) {
        this.from = address;
        this.fromName = name;
    }

    public void addTo(String address, String name) {
        to.addElement(new String[] { address, name });
    }

    public void addCc(String address, String name) {
        cc.addElement(new String[] { address, name });
    }

    public void addBcc(String address, String name) {
        bcc.addElement(new String[] { address, name });
    }

    /**
     * Adds a complete header line (e.g. "MIME-Version: 1.0") to the message header.
     */
    public void addAdditionalField(String field) {
        additionalFields.addElement(field);
    }

    public void setText(String text) {
        this.text = (text == null) ? "" : text;
    }

    /**
     * Writes the body text to the given writer.
     */
    protected void writeBody(PrintWriter writer) {
        writer.println();
        writer.print(text);
        writer.flush();
    }

    private static String formatAddress(String address, String name) {
        if (name == null || name.length() == 0) {
            return "<" + address + ">";
        }
        return "\"" + name + "\" <" + address + ">";
    }

    private static String formatList(Vector list) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            String[] a = (String[]) list.elementAt(i);
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(formatAddress(a[0], a[1]));
        }
        return sb.toString();
    }

    private static String reply(BufferedReader reader, int expected) throws IOException, SmtpException {
        String line = reader.readLine();
        if (line == null) {
            throw new SmtpException("Connection closed by SMTP server");
        }
        // multi-line replies: "250-..." continues, "250 ..." ends
        while (line.length() > 3 && line.charAt(3) == '-') {
            line = reader.readLine();
            if (line == null) {
                throw new SmtpException("Connection closed by SMTP server");
            }
        }
        if (!line.startsWith(String.valueOf(expected))) {
            throw new SmtpException("Unexpected SMTP reply: " + line);
        }
        return line;
    }

    private static void command(OutputStream out, BufferedReader reader, String cmd, int expected)
        throws IOException, SmtpException {
        out.write((cmd + "\r\n").getBytes("ISO-8859-1"));
        out.flush();
        reply(reader, expected);
    }

    /**
     * Sends the mail.
     *
     * @return true if the server accepted the message
     * @throws SmtpException if no sender or recipient is set or the SMTP dialogue fails
     */
    public boolean sendMail() throws SmtpException {
        if (from == null) {
            throw new SmtpException("No sender set");
        }
        if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) {
            throw new SmtpException("No recipient set");
        }
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(message, true);
        writer.print("From: " + formatAddress(from, fromName) + "\r\n");
        if (!to.isEmpty()) {
            writer.print("To: " + formatList(to) + "\r\n");
        }
        if (!cc.isEmpty()) {
            writer.print("Cc: " + formatList(cc) + "\r\n");
        }
        for (int i = 0; i < additionalFields.size(); i++) {
            writer.print(additionalFields.elementAt(i) + "\r\n");
        }
        writeBody(writer);
        writer.flush();

        Socket socket = null;
        try {
            socket = new Socket(smtpHost, SMTP_PORT);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            OutputStream out = socket.getOutputStream();
            reply(reader, 220);
            String localHost;
            try {
                localHost = java.net.InetAddress.getLocalHost().getHostName();
            } catch (IOException ex) {
                localHost = "localhost";
            }
            command(out, reader, "HELO " + localHost, 250);
            command(out, reader, "MAIL FROM:<" + from + ">", 250);
            Vector all = new Vector();
            all.addAll(to);
            all.addAll(cc);
            all.addAll(bcc);
            for (int i = 0; i < all.size(); i++) {
                command(out, reader, "RCPT TO:<" + ((String[]) all.elementAt(i))[0] + ">", 250);
            }
            command(out, reader, "DATA", 354);
            // normalise line ends and dot-stuff the message
            String[] lines = message.toString("ISO-8859-1").split("\r\n|\r|\n", -1);
            StringBuffer data = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].startsWith(".")) {
                    data.append('.');
                }
                data.append(lines[i]).append("\r\n");
            }
            out.write(data.toString().getBytes("ISO-8859-1"));
            command(out, reader, ".", 250);
            command(out, reader, "QUIT", 221);
            return true;
        } catch (IOException ex) {
            throw new SmtpException("SMTP error: " + ex.getMessage());
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SMTP host: ").append(smtpHost).append('\n');
        sb.append("From: ").append(from == null ? "" : formatAddress(from, fromName)).append('\n');
        sb.append("To: ").append(formatList(to)).append('\n');
        if (!cc.isEmpty()) {
            sb.append("Cc: ").append(formatList(cc)).append('\n');
        }
        if (!bcc.isEmpty()) {
            sb.append("Bcc: ").append(formatList(bcc)).append('\n');
        }
        return sb.toString();
    }
}
