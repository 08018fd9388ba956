/*
 * Takes an already opened HTTP connection, opens its input stream and hands it to a
 * StreamCallback, reporting any exception through the same callback's error method. onConnection
 * is the entry point. When it ends, finish records completion with state 100, which
 * getResponseCode returns, and closeStreams releases the stream and the connection.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.HttpConnection;

public class HttpLoader implements ActionHandler {
  private StreamCallback callback;

  private HttpConnection connection;

  private boolean finished;

  private int state;

  private InputStream inputStream;

  public HttpLoader(StreamCallback callback) {
    this.callback = callback;
  }

  public void onConnection(HttpConnection connection) {

    try {
      if (connection == null) {
        return;
      }

      this.connection = connection;

      inputStream = connection.openInputStream();

      if (inputStream != null) {
        FileLogger.writeLog("handleNetwork(Connection c)：开始读取数据 ！！！！");
        FileLogger.writeLog("handleNetwork(Connection c)： 数据读取完毕 ！！！！");
        // The callback must consume the stream before it returns, because the finally block closes
        // it right afterwards.
        callback.onStreamReady(inputStream);
      }

    } catch (Exception e) {
      e.printStackTrace();
      mapError(e);
      return;
    } finally {
      // Runs after success, after an error and after a null connection, so finished is true and
      // state is 100 in every case.
      this.finish(true);
      closeStreams();
    }

    return;
  }

  public void closeStreams() {
    try {

      if (inputStream != null) {
        inputStream.close();
        inputStream = null;
      }

      if (connection != null) {
        connection.close();
        connection = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public Exception mapError(Exception e) {
    callback.onStreamError(e);
    return e;
  }

  private void setState(int endCode) {
    state = endCode;
  }

  public int getResponseCode() {
    return state;
  }

  public void finish(boolean success) {
    try {
      finished = success;
      setState(100);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
