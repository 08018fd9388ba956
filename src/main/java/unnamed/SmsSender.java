/*
 * Sends a text as one or more SMS parts, each from a fresh thread. send starts part 1; run opens a
 * MessageConnection, sends and closes it, then either reports success with token to the listener
 * once sentCount reaches totalParts or starts the next part. A failure reports false and ends the
 * chain. setTotalParts and setToken take effect only if called before send.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender extends BaseScreen implements CommandHandler, Runnable {
    private String port;
    private String address;
    private String text;

    private MessageConnection connection;
    private ResultCallback listener;

    private int totalParts = 1;
    private int sentCount = 0;

    private Command okCommand;
    private Command cancelCommand;
    private Thread sendThread;
    private Object token;

    public SmsSender(String port, String text, String address,
            ResultCallback listener) {
        this.port = port;
        if (address.indexOf("sms://") == -1) {
            this.address = "sms://" + address;
        } else {
            this.address = address;
        }
        this.text = text;
        this.listener = listener;
    }

    private void sendNext() {
        try {
            // sentCount is raised before the thread starts, so run sees the 1-based number of the
            // part it sends.
            if (sentCount < totalParts) {
                sentCount++;
                appendPartIndex();

                sendThread = null;
                sendThread = new Thread(this);
                sendThread.start();
                System.out.println("send sms counts:" + sentCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only for multi-part sends: text "ABC" with 3 parts goes out as "ABC&1", then "ABC&2",
     * because everything after the first '&' is replaced by the part number.
     */
    private void appendPartIndex() {
        if (totalParts > 1) {
            if (text.indexOf("&") != -1) {
                int position = text.indexOf("&");
                text = text.substring(0, position + 1);
                text = text + sentCount;
            } else {
                text = text + "&" + sentCount;
            }
        }

    }

    public void send() {
        try {
            sendNext();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setToken(Object token) {
        this.token = token;
    }

    public void setTotalParts(final int totalParts) {
        try {
            this.totalParts = totalParts;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void run() {
        String destination = null;
        if (port != null && !port.equals("")) {
            destination = this.address + ":" + port;
        } else {
            destination = this.address;
        }

        try {
            FileLogger.writeLog("发送SMS" + "   num:" + destination + " smsTxt:"
                    + text);
            connection = (MessageConnection) Connector.open(destination);

            TextMessage tmp = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            tmp.setPayloadText(text);
            tmp.setAddress(destination);
            connection.send(tmp);

            closeConnection();

            // With 3 parts, part 3 ends the chain with success, while parts 1 and 2 start the next
            // thread.
            if (sentCount >= totalParts) {
                if (listener != null) {
                    listener.onResult(true, token);
                }
            } else {
                sendNext();
            }

        } catch (Exception e) {
            // closeConnection does nothing once connection is null, so calling it here and again
            // in finally is harmless.
            closeConnection();
            if (listener != null) {
                listener.onResult(false, token);
            }
            e.printStackTrace();
        } finally {
            closeConnection();
        }
    }

    public void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
                connection = null;
                FileLogger.writeLog("关闭     SMS");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Either command acts only on an AlertScreen and dismisses it; okCommand also closes the
     * connection.
     */
    public void handleCommand(Command c, BaseScreen screen) {
        try {
            if (c == cancelCommand) {
                if (!(screen instanceof AlertScreen)) {
                    return;
                }
                AppContext.canvas.dismiss((AlertScreen) screen);

            } else if (c == okCommand) {
                if (!(screen instanceof AlertScreen)) {
                    return;
                }
                AppContext.canvas.dismiss((AlertScreen) screen);
                closeConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
