/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package unnamed;

public class ResponseException extends RuntimeException {
	
	public ResponseException(String msg){
		super(msg);
	}
}
