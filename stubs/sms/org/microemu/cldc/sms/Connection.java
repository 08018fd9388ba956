/*
 * Stand-in for the phone's SMS centre, which can't be had. Same class name as the no-op one in
 * microemu-jsr-120-2.0.3.jar (whose open() returns null); put the compiled class BEFORE that jar on
 * the class path. MicroEmulator's Connector.open("sms://<number>[:port]") makes one of these and calls
 * openConnection(name, ..); SmsSender then calls newMessage(TEXT_MESSAGE), setPayloadText, setAddress,
 * send, close.
 * send() really takes the TextMessage and records number and text: one line "<number>\t<text>" appended
 * (UTF-8) to the file named by system property sms.log (default target/sms.log), and SENT in memory.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    /** Every message sent in this JVM, as {number, text}, oldest first. */
    public static final List<String[]> SENT = Collections.synchronizedList(new ArrayList<String[]>());

    private String url;
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (name == null || !name.startsWith("sms://")) throw new IllegalArgumentException("not an sms URL: " + name);
        Connection c = new Connection();
        c.url = name;
        return c;
    }

    public Message newMessage(String type) { return newMessage(type, url); }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("the SMS stand-in sends text messages only: " + type);
        Text t = new Text();
        t.address = address;
        return t;
    }

    public int numberOfSegments(Message msg) {
        String s = msg instanceof TextMessage ? ((TextMessage) msg).getPayloadText() : null;
        return s == null ? 1 : Math.max(1, (s.length() + 69) / 70);
    }

    public Message receive() throws IOException { throw new IOException("the SMS stand-in receives nothing"); }

    public void send(Message msg) throws IOException {
        if (closed) throw new IOException("connection closed");
        if (!(msg instanceof TextMessage)) throw new IllegalArgumentException("text messages only");
        String address = msg.getAddress() != null ? msg.getAddress() : url;
        String number = address == null ? "" : address.replaceFirst("^sms://", "").replaceFirst(":.*$", "");
        if (number.isEmpty()) throw new IOException("no number in " + address);
        String text = ((TextMessage) msg).getPayloadText();
        if (text == null) text = "";
        SENT.add(new String[]{number, text});
        Path log = Paths.get(System.getProperty("sms.log", "target/sms.log"));
        if (log.getParent() != null) Files.createDirectories(log.getParent());
        try (Writer w = new OutputStreamWriter(new FileOutputStream(log.toFile(), true), StandardCharsets.UTF_8)) {
            w.write(number + "\t" + text.replace("\\", "\\\\").replace("\n", "\\n") + "\n");
        }
    }

    public void setMessageListener(MessageListener l) throws IOException { }

    public void close() throws IOException { closed = true; }

    static final class Text implements TextMessage {
        String address, text;
        private final Date time = new Date();

        public String getPayloadText() { return text; }
        public void setPayloadText(String s) { text = s; }
        public String getAddress() { return address; }
        public void setAddress(String s) { address = s; }
        public Date getTimestamp() { return time; }
    }
}
