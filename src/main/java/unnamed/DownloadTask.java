/*
 * Downloads one remote file into the shelf's save directory in chunks of up to 100 KB, resuming
 * from a temporary .nbp.tmp file. startDownload builds an HTTP Range request and starts an
 * HttpRequestTask with this object as its handler. onConnection writes the body into the temporary
 * file and updates progress; its finally block then either starts the next chunk or renames the
 * finished file and reports to the DownloadCenter. The string state drives the loop: "2" means
 * running, pause sets "0" and mapError sets "4", and a new chunk is chained only while it is "2".
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

class DownloadTask implements ActionHandler {
    private DownloadCenter listener;
    private Component screen;
    /**
     * Bytes requested per HTTP request: 1024 * 100 = 102400.
     */
    public final int chunkSize;
    private boolean paused;
    public String coverUrl;
    /**
     * Total size as decimal text, where "0" means unknown; it is replaced from the Content-Range
     * of each response.
     */
    public String totalLength;
    public String state;
    public String title;
    public String targetUrl;
    public String fileName;
    public int recordId;
    public boolean resumable;

    public DownloadTask(DownloadCenter listener) {
        super();
        this.chunkSize = 1024 * 100;
        this.recordId = -999;
        this.resumable = false;
        this.totalLength = "0";
        this.state = "0";
        this.paused = false;
        this.listener = listener;
    }

    public boolean isRunning() {
        return this.state.equals("2");
    }

    /**
     * Each call issues one request, and onConnection calls it again while the file is incomplete,
     * so one download is a chain of these calls.
     */
    public void startDownload() {
        this.state = "2";
        if (this.screen != null) {
            this.screen.removeCommand(DownloadCenter.startCommand);
            this.screen.addCommand(DownloadCenter.pauseCommand);
        }

        String tmpFile = null;
        long downloaded = 0;
        try {
            AppContext.getInstance();
            String bookDir = AppContext.shelf.getSaveDir();
            bookDir = bookDir + ("/" + this.fileName);
            // The resume offset is the size of the existing temporary file; if the folder or file
            // is missing, or a lookup throws, the download starts at byte 0.
            if (FileUtils.fileExists(bookDir)) {
                StringBuffer tmpPath = new StringBuffer();
                tmpPath.append(bookDir);
                tmpPath.append("/");
                tmpPath.append(this.fileName);
                tmpPath.append(".nbp.tmp");
                tmpFile = tmpPath.toString();
                if (FileUtils.fileExists(tmpFile)) {
                    downloaded = FileUtils.fileSize(tmpFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequestTask task = new HttpRequestTask(this, this.targetUrl, (byte) 1);
        // 按块请求：从已下载长度开始，最多 chunkSize 字节
        String range = null;
        // With an unknown total the request is a full chunk, e.g. offset 0 gives bytes=0-102399.
        if (this.totalLength == null || this.totalLength.equals("0")) {
            StringBuffer rangeBuffer = new StringBuffer();
            rangeBuffer.append("bytes=");
            rangeBuffer.append(downloaded);
            rangeBuffer.append("-");
            rangeBuffer.append(downloaded + this.chunkSize - 1);
            range = rangeBuffer.toString();
        } else {
            long total = Long.parseLong(this.totalLength);
            // Clamp the end to the last byte: with a total of 150000 and 102400 already saved,
            // 204799 >= 150000, so the header becomes bytes=102400-149999.
            if (this.chunkSize + downloaded - 1 >= total) {
                StringBuffer rangeBuffer = new StringBuffer();
                rangeBuffer.append("bytes=");
                rangeBuffer.append(downloaded);
                rangeBuffer.append("-");
                rangeBuffer.append(total - 1);
                range = rangeBuffer.toString();
            } else {
                StringBuffer rangeBuffer = new StringBuffer();
                rangeBuffer.append("bytes=");
                rangeBuffer.append(downloaded);
                rangeBuffer.append("-");
                rangeBuffer.append(downloaded + this.chunkSize - 1);
                range = rangeBuffer.toString();
            }
        }

        System.out.println(range);
        Hashtable headers = new Hashtable();
        headers.put("range", range);
        task.headers = headers;
        // Clearing the flag here lets a task that was paused earlier read again once restarted.
        this.paused = false;
        task.start();
    }

    public Exception mapError(Exception e) {
        // 联网或文件出错：记为失败，让下载中心开始下一个等待的任务
        this.state = "4";
        try {
            this.listener.saveItem(this);
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        this.listener.wakeWorker();
        return null;
    }

    public void onConnection(HttpConnection connection) {
        String tmpFile = null;
        OutputStream out = null;
        InputStream in = null;
        String bookDir = AppContext.shelf.getSaveDir();
        bookDir = bookDir + ("/" + this.fileName);
        try {
            if (!FileUtils.fileExists(bookDir)) {
                FileUtils.createDirectory(bookDir);
            }

            StringBuffer tmpPath = new StringBuffer();
            tmpPath.append(bookDir);
            tmpPath.append("/");
            tmpPath.append(this.fileName);
            tmpPath.append(".nbp.tmp");
            tmpFile = tmpPath.toString();
            out = FileUtils.openWrite(tmpFile);
            // Bytes already on disk, used as the base for the percentage.
            long existingSize = FileUtils.fileSize(tmpFile);
            byte[] buffer = new byte[10240];
            int received = 0;
            int read = 0;
            String contentRange = connection.getHeaderField("Content-Range");
            if (contentRange != null && contentRange.trim().length() > 0) {
                // Takes the second space-separated piece and then its second slash-separated
                // piece, so a header of the form bytes 0-102399/150000 yields 150000.
                this.totalLength = TextUtils.split(TextUtils.split(contentRange, " ")[1], "/")[1];
            }

            in = connection.openInputStream();
            // The paused flag is checked before each read, so pause stops writing after the
            // current buffer.
            while (!this.paused && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                received += read;
                if (this.listener != null && this.totalLength != null && this.totalLength.trim().length() > 0 && !this.totalLength.equals("0")) {
                    // Percent of the whole file: 102400 saved plus 20480 received, out of 150000,
                    // gives 122880 * 100 / 150000 = 81.
                    long percent = (100 * (existingSize + received)) / Long.parseLong(this.totalLength);
                    this.listener.setProgress(this, (int) percent);
                }
            }
        }
        catch (Exception e) {
            this.mapError(e);

            e.printStackTrace();
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                    out = null;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                    in = null;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                    connection = null;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 未下载完则继续请求下一块，否则把临时文件改名为 .nbp
            try {
                // Runs after the streams are closed; a failure has set state to "4" and a pause
                // has set it to "0", so neither starts another chunk.
                if (this.state.equals("2")) {
                    long savedSize = 0;
                    if (FileUtils.fileExists(tmpFile)) {
                        savedSize = FileUtils.fileSize(tmpFile);
                    }

                    if (this.totalLength != null && this.totalLength.trim().length() > 0) {
                        long total = Long.parseLong(this.totalLength);
                        // If fewer bytes are saved than the total, another range request follows;
                        // otherwise any older .nbp of the same name is removed before the
                        // temporary file is renamed.
                        if (total > savedSize) {
                            this.startDownload();
                        } else {
                            try {
                                FileUtils.deleteFile(bookDir + "/" + this.fileName + ".nbp");
                                FileUtils.rename(tmpFile, this.fileName + ".nbp");
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }

                            this.listener.onDownloadFinished(this);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int getResponseCode() {
        return 0;
    }

    public void pause() {
        this.paused = true;
        // Setting state to "0" stops onConnection from chaining the next chunk.
        this.state = "0";
    }

    public void setScreen(Component screen) {
        this.screen = screen;
    }
}
