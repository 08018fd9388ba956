/*
 * An IOException whose message appends " @line:column" to msg, or to "ParseException" when msg is
 * null; printStackTrace prints the wrapped exception's trace after its own.
 */
package unnamed;

import java.io.IOException;

/**
 * 带行号列号的IO异常 - 用于解析错误定位
 */
public class PositionException extends IOException {
    protected int line = -1;
    protected int column = -1;
    protected Exception cause;

    public PositionException(String msg, Exception ex, int line, int column) {
        super((msg == null ? "ParseException" : msg) + " @" + line + ":" + column);
        this.cause = ex;
        this.line = line;
        this.column = column;
    }

    public void printStackTrace() {
        super.printStackTrace();
        if (cause != null) {
            cause.printStackTrace();
        }
    }
}
