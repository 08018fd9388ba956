/*
 * Callback contract for HTTP work: receives the open connection, maps errors and reports the
 * response code.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public interface ActionHandler {

    public void onConnection(HttpConnection aConn);

    public Exception mapError(Exception aExcep);

    public int getResponseCode();
}
