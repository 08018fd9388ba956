/*
 * Fetches a URL with an HTTP GET on a background thread and passes the open connection to an
 * ActionHandler through onConnection, or reports failure through mapError. Callers set the URL
 * and, optionally, headers, then call start. start splits the URL into host and path and launches
 * a worker that runs runLoop. Each attempt either goes through a gateway proxy, sending the host
 * in X-Online-Host, or opens the host directly. The static mode is loaded once from the RMS config
 * table and saved whenever a failure switches it. A TimeoutThread is armed before each open and
 * cancelled once a connection exists.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.seltalix.midlet.ReaderMidlet;

public class HttpFetcher implements TimeoutCallback, Runnable {
    private boolean closed = false;
    /**
     * Set by finish once the worker loop has ended and the connection has been closed.
     */
    private boolean finished;
    private ActionHandler listener;
    private TimeoutThread timeoutThread;
    private HttpConnection connection;
    private Thread worker;// 用于处理网络请求的线程
    private String url = "";
    private String host = "";// 包含了端口

    /**
     * 0 opens the proxy with the real host in X-Online-Host, 1 opens the host directly. Being
     * static, a switch made by one fetcher applies to every later fetcher, and saveConnectType
     * persists it.
     */
    private static byte connectType = 0;// 连接方式
    /**
     * Makes loadConnectType read the JAD property and RMS only for the first fetcher created; it
     * is set in a finally block, so a failed load is not retried.
     */
    private static boolean initialized = false;// 表示是否初始化
    /**
     * Replaced by the trimmed JAD value when that value is not blank.
     */
    private static String proxy = "10.0.0.172:80";// 网关, JAD属性 proxy
    /**
     * Counts opens across all passes of runLoop; the limit checks compare it against 2, and
     * gateway retries may decrement it.
     */
    private int connectAttempts = 0;// 联网次数
    /**
     * Counts opens in mode 0 only; it decides whether a gateway page gets one more retry.
     */
    private int wapAttempts = 0;// 网关模式联网次数
    /**
     * String keys mapped to String values, set on every connection this fetcher opens.
     */
    private Hashtable requestHeaders;
    /**
     * Loop condition of runLoop, cleared on delivery, on a final error or by cancel.
     */
    private boolean running = true;

    protected HttpFetcher() {
        loadConnectType();
    }

    protected void setUrl(String aUrl) {
        url = aUrl;
    }

    /**
     * setUrl must come first. If encoding or thread creation throws, the catch only prints the
     * error, no worker starts, and the listener is never called.
     */
    protected void start(ActionHandler listener) {
        try {
            this.listener = listener;
            byte bytes[] = url.getBytes("UTF-8");
            url = new String(bytes);
            parseUrl();
            worker = null;
            worker = new Thread(this);
            worker.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setHeaders(Hashtable headers) {
        requestHeaders = null;
        requestHeaders = headers;
    }

    /**
     * Each value is cast to String; a non-String entry throws, the catch prints it, and the
     * remaining headers are not set.
     */
    private void applyHeaders(HttpConnection hc) {
        try {
            if (null == hc)
                return;
            if (null != requestHeaders) {
                Enumeration ks = requestHeaders.keys();
                while (ks.hasMoreElements()) {
                    String key = (String) ks.nextElement();
                    hc.setRequestProperty(key, (String) requestHeaders
                            .get(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseUrl() {
        if (url.startsWith("http://"))
            url = url.substring(7);
        int pos = 0;
        if ((pos = url.indexOf("/")) != -1) {
            host = url.substring(0, pos);
            url = url.substring(pos, url.length());
        } else {
            host = url;
            url = "";
        }
    }

    /**
     * Assigning null only clears the parameter, so the connection field keeps its reference until
     * it is reassigned or disconnect runs.
     */
    private void closeConnection(HttpConnection hc) {
        try {
            if (hc != null) {
                hc.close();
                hc = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 1.第一次联网失败，启动下一个handle.网关 2.通网关失败,连接失败
     */
    private void runLoop() {
        // Each pass closes the previous connection, arms a fresh timer, opens in the current mode
        // and reads the response. The pass ends in delivery, in a retry or in a final error.
        while (running) {
            try {
                closeConnection(connection);
                // The timer is armed before Connector.open, so a hanging open can be cut off by
                // onTimeout.
                startTimeout();

                if (running) {
                    connectAttempts++;
                    if (connectType == 0 /* wap */) {
                        wapAttempts++;
                        MainCanvas.setInfo("build network connectCountsCmwap:"
                                + wapAttempts);
                        connection = (HttpConnection) Connector.open("http://"
                                + proxy + url,
                                Connector.READ_WRITE, true);
                        connection.setRequestProperty("X-Online-Host", host);
                        MainCanvas.setUrl0("http://" + proxy + url);
                        MainCanvas.setUrl1(host);

                    } else if (connectType == 1 /* cmnet */) {
                        connection = (HttpConnection) Connector.open("http://"
                                + host + url, Connector.READ_WRITE, true);

                    }

                    // Headers are applied after X-Online-Host, so a caller header with that key
                    // sets its value last.
                    applyHeaders(connection);

                    connection.setRequestMethod(HttpConnection.GET);
                    MainCanvas.setInfo("build network:" + connectType);
                    System.out
                            .println("hc.setRequestMethod(HttpConnection.GET)=========");
                }
                // In direct mode the task queue is resumed on every pass; gateway mode resumes it
                // only on delivery or on a final error.
                if (connectType == 1 /* cmnet */) {
                    TaskQueue.getInstance().resume();
                }

                if (connection != null && running) {
                    // 释放线程任务
                    stopTimeout();

                    boolean toAction = true;
                    // The timer was cancelled just above, so this read of the response is not
                    // covered by onTimeout.
                    int responseCode = connection.getResponseCode();
                    String contentType = connection.getHeaderField("Content-Type");
                    FileLogger.writeLog(" host="+host+" url="+url+" connectType="+connectType+" ResponseCode="+responseCode+" content_type="+contentType);
                    if (responseCode == HttpConnection.HTTP_OK
                            || responseCode == HttpConnection.HTTP_PARTIAL) {
                        boolean isWapStatus = false;
                        // A 200 or 206 whose Content-Type contains "wml" is taken as the gateway's
                        // own page rather than the server's. Trace: pass 1 (connect 1, wap 1) sets
                        // toAction false and retries; pass 2 (connect 2, wap 2) calls mapError and
                        // stops.
                        if (connectType == 0 /* wap */) {
                            // wap判断,是否网关
                            if (contentType != null
                                    && contentType.indexOf("wml") != -1) {
                                isWapStatus = true;
                            }
                            if (isWapStatus) {
                                try {
                                    if (wapAttempts < /* WAP_LIMIT */2) {
                                        // 是wap但wap重连次数没超过最大wap则重连
                                        if (connectAttempts >= /* CONNECT_LIMIT */2) {
                                            // 正常wap重连的连接次数控制
                                            connectAttempts--;
                                            // contectType不改变
                                            FileLogger.writeLog("rebuild wap !");

                                        }
                                        toAction = false;

                                    } else {
                                        if (connectAttempts >= /* CONNECT_LIMIT */2) {
                                            // 大于连接次数,发生网络错误异常
                                            TaskQueue.getInstance().resume();
                                            if (listener != null) {
                                                listener
                                                        .mapError(new Exception());
                                            }
                                            toAction = false;
                                            running = false;
                                            closeConnection(connection);
                                        }
                                    }
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }

                        if (contentType == null) {
                            toAction = true;
                        }
                        // 完成取得数据动作，并运行中且有回调
                        if (running && listener != null && toAction) {
                            TaskQueue.getInstance().resume();
                            listener.onConnection(connection);
                            running = false;
                            MainCanvas.setInfo("recived data:" + connectType);
                            FileLogger.writeLog("recived data successful:"
                                    + connectType);
                        }
                    } else {
                        // Any other status retries in the same mode. The first failure has
                        // connectAttempts 1 and loops again; the second reports a generic
                        // Exception.
                        if (connectAttempts >= /* CONNECT_LIMIT */2) {
                            TaskQueue.getInstance().resume();
                            if (listener != null) {
                                listener.mapError(new Exception());
                            }
                            MainCanvas.setInfo("exception CONNECT_LIMIT:" + connectType);
                            closeConnection(connection);
                            FileLogger.writeLog("network exception :" + responseCode
                                    + " connectCounts >=" + 2);
                            running = false;
                        }
                    }
                }
            } catch (Exception e) {
                // Covers a failed open, a failed read and any use of a connection that onTimeout
                // has closed. Example: mode 0 fails on pass 1, mode 1 is saved and tried on pass
                // 2, and if that also fails mapError gets this exception.
                stopTimeout();
                if (connectAttempts < /*CONNECT_LIMIT*/2) {
                    // 连接小于限制次数,就换一条线路
                    // wap--cmnet or cmnet--wap
                    if (connectType == 1) {
                        connectType = 0;
                    } else if (connectType == 0) {
                        connectType = 1;
                    }
                    saveConnectType();
                    FileLogger.writeLog("change connect type is:" + connectType);

                } else {
                    // 不继续连接 在这里抛出联网异常
                    TaskQueue.getInstance().resume();
                    if (listener != null) {
                        listener.mapError(e);
                    }
                    MainCanvas.setInfo("exception  catch:" + connectType);
                    running = false;
                    FileLogger.writeLog("network exception,contect failed:"
                            + connectType);
                }
                closeConnection(connection);
                e.printStackTrace();
            }
        }
        try {
            // Runs once the loop exits, whether by delivery, a final error or cancel.
            if (!running) {
                // 没有在继续联网的
                stopTimeout();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void run() {
        try {
            runLoop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only clears the flag, so a blocking open or read on the worker keeps going until it returns.
     * After that the running checks skip onConnection and finish closes the connection.
     */
    protected void cancel() {
        running = false;
        FileLogger.writeLog("cancel notwork: isDo=" + running);
    }

    private void finish() {
        try {
            disconnect();
            finished = true;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once the field is null, further calls do nothing.
     */
    protected void disconnect() {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  联网线路方式
     * 
     */
    private void saveConnectType() {
        try {
            // Writes the mode under the name "networktype". When the config table is missing it is
            // created and the row inserted; otherwise the row with that name is updated.
            RmsSqlEngine engine = RmsSqlEngine.getInstance();
            String key = "networktype";
            if (!engine.tableExists("config")) {
                engine.createTable("create config (name String 60,value String 60)");
                // save connect type
                engine.insert("insert config fields(name,value) values("
                        + key + "," + connectType + ")", null);

            } else {
                // save connect type
                engine.update("update config fields(name,value)values(" + key + ","
                        + connectType + ")"+"where name="+key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs only for the first fetcher. It takes the proxy from the running midlet's JAD, then
     * loads the mode from config, or creates config holding the current mode, which is 0 by
     * default.
     */
    private void loadConnectType() {
        try {
            RecordReader reader = null;
            RmsSqlEngine engine = null;

            String key = "networktype";

            if (initialized) {
                return;
            }
            // Prefers the ReaderMidlet instance and falls back to MainMidlet.instance.
            String jadProxy = (ReaderMidlet.getInstance() != null ? ReaderMidlet.getInstance() : MainMidlet.instance).getAppProperty("proxy");
            if (jadProxy != null && jadProxy.trim().length() > 0)
                proxy = jadProxy.trim();

            engine = RmsSqlEngine.getInstance();

            if (engine.tableExists("config")) {
                reader = engine
                        .query("select config where name=" + key);
                while (reader.hasNext()) {

                    reader.next();
                    String name = reader.readField("name");
                    String value = reader.readField("value");
                    // The first row named "networktype" wins. If its value fails to parse, the
                    // exception is printed and the mode keeps its previous value.
                    if (name.equals(key)) {
                        // 0 : wap(default) ; 1:cmnet;
                        connectType = (byte) Integer.parseInt(value);
                        break;
                    }

                }

            } else {
                engine.createTable("create config (name String 60,value String 60)");
                // save connect type
                engine.insert("insert config fields(name,value) values("
                        + key + "," + connectType + ")", null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            initialized = true;
        }

    }

    private void stopTimeout() {
        if (timeoutThread != null) {
            timeoutThread.cancel();
            timeoutThread = null;
        }
    }

    /**
     * Cancelling first means a fetcher references at most one TimeoutThread at a time.
     */
    private void startTimeout() {
        stopTimeout();
        timeoutThread = new TimeoutThread(this);
    }

    /**
     * Called from the timer thread. It closes the connection and nulls the field, so any later use
     * of it on the worker throws and runLoop's catch counts that as a failed attempt.
     */
    public void onTimeout() {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            FileLogger.writeLog("overTime：" + url);
        }
    }
}
