/*
 * Wraps one HTTP request: it holds the target URL, optional headers and an ActionHandler listener,
 * and start() places it on the TaskQueue. runRequest appends device and session parameters to the
 * URL once, then creates an HttpFetcher, gives it the headers and URL, and starts it with the
 * listener. The active flag is set true by start() and false by cancel(), and it gates every step
 * of runRequest so a cancelled task neither builds nor starts a fetcher. cancel() also closes any
 * fetcher, removes the task from the queue and resumes the queue.
 */
package unnamed;

import java.util.Hashtable;

public class HttpRequestTask {

    HttpFetcher httpClient;
    ActionHandler listener;
    protected boolean active = true;
    /**
     * runRequest does not use this value; isUiRequest treats 1 as a UI request and
     * isDownloadRequest treats 2 as a download request.
     */
    protected byte requestType = 0;
    public String url;
    public Hashtable headers;
    /**
     * Keeps appendDeviceParams to one run, so a second runRequest does not add the device
     * parameters to the URL twice.
     */
    private boolean paramsAppended = false;

    public HttpRequestTask(ActionHandler listener, String reqUrl, byte requestType) {
        try {
            this.url = reqUrl;
            this.listener = listener;
            this.requestType = requestType;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves any existing query to the end, after the device parameters. For example, "h/a?x=1"
     * becomes "h/a?imei=I&ua=P&lan=L&chan=C&x=1", with "&uid=" and "&ver=jr." inserted before
     * "&x=1" only when those session values are non-null.
     */
    private void appendDeviceParams() {
        int i = 0;
        String paramsString = null;
        try {
            //@ 分离url中的参数部分
            if (url != null) {
                i = url.indexOf("?");
                if (i != -1) {
                    paramsString = "&" + url.substring(i + 1);
                    url = url.substring(0, i + 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //@ 添加设备参数到url串尾部
        StringBuffer sb = new StringBuffer();
        sb.append("imei=" + AppContext.session.imei);
        sb.append("&ua=" + AppContext.session.platform);
        sb.append("&lan=" + AppContext.session.language);
        sb.append("&chan=" + AppContext.session.channel);
        if (AppContext.session.uid != null) {
            sb.append("&uid=" + AppContext.session.uid);
        }
        if (AppContext.session.appVersion != null) {
            sb.append("&ver=jr." + AppContext.session.appVersion);
        }
        if (paramsString != null) {
            sb.append(paramsString);
        }
        url = url + sb.toString();

        sb = null;
    }

    public void start() {
        try {
            // Sets active back to true and drops any earlier fetcher, so a restarted task begins
            // with no leftover client.
            this.resetConnection();
            TaskQueue.getInstance().enqueue(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        this.runRequest();
    }

    protected boolean isUiRequest() {
        return this.requestType == 1;
    }

    protected boolean isDownloadRequest() {
        return this.requestType == 2;
    }

    protected void runRequest() {
        try {
            //@ 标识符没有取消时创建客户端
            if (!paramsAppended) {
                appendDeviceParams();
                paramsAppended = true;
            }
            // Active and httpClient are checked again before each later step, so once active is
            // false or closeHttp has nulled the client, the remaining steps are skipped.
            if (active) {
                httpClient = new HttpFetcher();
            }
            //@ 标识符没有取消时设置请求头
            if (active && httpClient != null) {
                httpClient.setHeaders(headers);
            }
            //@ 标识符没有取消时设置请求地址
            if (active && httpClient != null) {
                httpClient.setUrl(url);
            }
            //@ 标识符没有取消时发起请求
            if (active && httpClient != null) {
                httpClient.start(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void resetConnection() {
        active = true;
        closeHttp();
    }

    public void cancel() {
        try {
            // Clearing active before closing makes any further runRequest steps skip starting a
            // new fetcher.
            active = false;
            this.closeHttp();
            FileLogger.writeLog(" calcel network: conn=" + httpClient);
            TaskQueue.getInstance().remove(this);
            TaskQueue.getInstance().resume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void closeHttp() {
        if (this.httpClient != null) {
            httpClient.cancel();
            // Nulling the client makes the httpClient != null checks in runRequest fail after a
            // cancel.
            httpClient = null;
        }
    }
}
