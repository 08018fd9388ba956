/*
 * Message fields, all strings, including the center and autohide flags.
 */
package unnamed;

public class Notice {
	public String title, msg, center, autohide;
}
