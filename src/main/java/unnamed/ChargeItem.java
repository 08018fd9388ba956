/*
 * Mutable record of public strings, an smsRept count starting at 1, and an initially empty
 * formItems Vector.
 */
package unnamed;

import java.util.Vector;

public class ChargeItem {
	public String name, type, id, url, text, title;
	public int smsRept = 1;
	public Vector formItems = new Vector();
}
