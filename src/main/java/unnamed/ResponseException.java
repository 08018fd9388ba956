package unnamed;

public class ResponseException extends Exception {
	
	public ResponseException(String msg){
		super(msg);
	}
}
