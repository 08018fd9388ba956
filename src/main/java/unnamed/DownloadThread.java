/*
 * Downloads an HTTP response body into a local file and reports its status. The constructor opens
 * or creates the file and its output stream. onConnection then takes the connection and learns the
 * body length, buffering the whole stream in memory when the server gives none. It splits the body
 * into 502400-byte chunks, which readChunks pulls through readBytes and writes with writeFile.
 * Afterwards, or on any exception, closeNetwork and closeFile release both sides; the static
 * statusText is shared by every instance and drawn by paint.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;

/**
 * 自定义的下载线程
 */
public class DownloadThread extends Thread implements ActionHandler {

    /**
     * 网络连接对象
     */
    public HttpConnection connection;

    /**
     * 数据缓冲区
     */
    public byte[] buffer;

    /**
     * 数据总长度
     */
    public int totalLength;

    /**
     * 已经下载的数据长度
     */
    public int bytesRead;

    /**
     * 输入流对象
     */
    public InputStream input;

    /**
     * 输出流对象
     */
    public OutputStream output;

    /**
     * 需要下载的地址
     */
    private String url;

    /**
     * 下载的文件名
     */
    private String fileName;

    /**
     * 数据块数量
     */
    private int chunkCount;

    /**
     * 文件连接对象
     */
    private FileConnection file;

    /**
     * 网络状态
     */
    public static String statusText = "等待中";

    /**
     * 下载进度
     */
    public int progress;

    /**
     * 是否完成
     */
    protected boolean done;

    {

        url = "http://reader.example:8080/nokiareader/payhistory.action?uid=105";
        // Instance initializers run before the constructor body, so fileName is already set when
        // the constructor builds the file URL.
        fileName = "test.txt";
        chunkCount = 0;

        progress = 0;
    }

    /**
     * 构造方法 ，用于建立本地连接
     * 
     */
    public DownloadThread() {

        try {

            // When writing is disabled no file is opened and output stays null; writeFile checks
            // the same flag before touching output.
            if (enabled == false) {
                return;
            }

            // The URL is the local root, ApiConstants.emptyText and the file name joined in that
            // order, opened read-write so the file can be created if absent.
            file = (FileConnection) Connector.open(
                    ApiConstants.localRootUrl + ApiConstants.emptyText
                            + fileName, Connector.READ_WRITE);

            if (!file.exists()) {
                file.create();
            }

            // Opened once here and reused by every writeFile call until closeFile; an open failure
            // is logged and swallowed, leaving output null.
            output = file.openOutputStream();

        } catch (IOException ex) {
            FileLogger
                    .writeLog(ex.toString()
                            + " testdownload()：建立文件出错！！！！");
            ex.printStackTrace();
        }
    }

    /**
     * 是否允许写入文件
     */
    public static boolean enabled = true;

    /**
     * 此方法可用于写入文件
     */
    private void writeFile(byte[] data) throws IOException {

        if (enabled == false) {
            return;
        }

        try {
            // Each call appends the whole array; a failure is logged and rethrown so onConnection
            // aborts and closes both sides.
            output.write(data);

        } catch (IOException e) {

            FileLogger.writeLog(e.toString() + " writeFile(byte[] data)：写入文件数据出错！！！！");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 关闭本地连接
     */
    private void closeFile() {

        try {
            // Each field is nulled after closing, so a repeated call skips resources that are
            // already closed.
            if (output != null) {
                output.close();
                output = null;
            }
            if (file != null) {
                file.close();
                file = null;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The body is empty; the download work happens in onConnection.
     */
    public void run() {
    }

    public void onConnection(HttpConnection connection) {
        try {

            if (connection == null) {
                return;
            }

            this.connection = connection;

            // 获取数据全部长度
            totalLength = (int) this.connection.getLength();

            // 打开输入流
            input = this.connection.openInputStream();

            if (input != null) {
                FileLogger.writeLog("handleNetwork(Connection c)：开始读取数据 ！！！！");
                statusText = "开始读取数据 ！！！";

                // Without a usable length the body is read byte by byte into memory and replaced
                // by an in-memory stream, so the chunked read below sees a known length; for
                // example, 1200 unreported bytes give totalLength 1200.
                if (totalLength <= 0) {
                    // 没有数据长度时先读到流末尾
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    for (int b = input.read(); b != -1; b = input.read()) {
                        all.write(b);
                    }
                    input.close();
                    input = new ByteArrayInputStream(all.toByteArray());
                    totalLength = all.size();
                }

                // Example: totalLength 1,000,000 gives 1, and the quotient is nonzero, so
                // chunkCount becomes 2: one full 502400-byte chunk and a last chunk of 497600. Any
                // length under 502400 leaves chunkCount at 0.
                chunkCount = totalLength / 502400;

                if (totalLength / 502400 != 0) {
                    ++chunkCount;
                }

                readChunks();

                FileLogger.writeLog("handleNetwork(Connection c)：" + " 数据读取完毕 ！！！！");

                closeNetwork();
                closeFile();
                statusText = "数据读取完毕 ！！！！";
            }

            // Reached after a finished read and also when openInputStream returned null; an
            // exception skips it.
            setDone(true);

        } catch (Exception e) {
            e.printStackTrace();
            // Cleanup mirrors the success path, then mapError logs the exception and sets the
            // failure status.
            closeNetwork();
            closeFile();
            mapError(e);
        }
    }

    /**
     * Static, so any screen can draw the shared status text in red at the top-left corner.
     */
    public static void paint(Graphics g) {

        if (statusText == null) {
            return;
        }

        g.setColor(0xff0000);
        g.drawString(statusText, 0, 0, 0);

    }

    private void readChunks() throws Exception {
        try {
            // A chunkCount of 0 means the body is smaller than one chunk, so it is read and
            // written as a single buffer.
            if (chunkCount == 0) {

                buffer = readBytes(totalLength);
                writeFile(buffer);
                return;
            }

            for (int i = 0; i < chunkCount; i++) {

                // The last chunk's size is what remains after bytesRead, which readBytes advances
                // one byte at a time.
                if (i == chunkCount - 1) {

                    int len = 0;
                    if ((len = totalLength - bytesRead) < 502400) {
                        buffer = readBytes(len);
                    }

                } else {
                    buffer = readBytes(502400);
                }

                writeFile(buffer);
            }

        } catch (Exception e) {
            // 输出异常
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 从连接对象中读取字节
     * 
     * @param length
     *            字节长度
     */
    public byte[] readBytes(int length) throws Exception {

        // Reads exactly length bytes one at a time, and a stream that ends early raises
        // EOFException. bytesRead grows per byte, so getResponseCode can report progress partway
        // through a chunk.
        byte[] data = new byte[length];

        try {

            for (int i = 0; i < length; i++) {
                int b = input.read();
                if (b == -1) {
                    throw new EOFException();
                }
                data[i] = (byte) b;
                bytesRead++;

            }

        } catch (Exception e) {
            // 输出异常
            e.printStackTrace();
            throw e;
        }
        return data;
    }

    /**
     * 关闭网络连接
     */
    public void closeNetwork() {
        try {

            if (input != null) {
                input.close();
                input = null;
            }

            if (connection != null) {
                connection.close();
                connection = null;
            }

            FileLogger.writeLog("stopNetWork()：停止网络 ！！！！");
        } catch (Exception e) {

            // 输出异常
            e.printStackTrace();
        }
    }

    /**
     * Logs and sets the failure status only for a non-null exception, and returns the exception
     * unchanged.
     */
    public Exception mapError(Exception e) {

        if (e != null) {

            FileLogger.writeLog("errorException(Exception e)：" + " 网络连接失败 !:"
                    + e.toString());
            statusText = "联网失败.....";

        }
        return e;
    }

    public int getResponseCode() {

        try {
            // Example: 250000 of 1000000 bytes read gives 25. When totalLength is zero the
            // division throws, the exception is swallowed and the previous progress is returned.
            progress = bytesRead * 100 / totalLength;

            FileLogger.writeLog("listenerNetworkProcess()：数据下载进度 " + " "
                    + progress + "%");

        } catch (Exception e) {

        }
        return progress;

    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
