/*
 * Mutable data holder: public string fields, a loaded flag and a children Vector that starts
 * empty.
 */
package unnamed;

import java.util.Vector;

public class BookItem {
	public String id, name, title, author, score, type, description, text, url, totalParts, token, focus;
	public String user, uid, cname, content, date;
	public boolean loaded;
	public Vector children = new Vector();
}
