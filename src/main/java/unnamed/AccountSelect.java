/*
 * Data for one select field; options starts as an empty Vector.
 */
package unnamed;

import java.util.Vector;

public class AccountSelect {
	public String title;
	public String name;
	public String tips;

	public Vector options;

	public AccountSelect() {
		this.options = new Vector(0);
	}

}
