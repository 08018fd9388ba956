/*
 * Mutable record of public string fields with no behaviour of its own.
 */
package unnamed;

public class CommentInfo {
	public String user, userId, date, text, center, autoHide, title, message;
}
