package unnamed;

import java.util.Vector;

public class ParsedItem {
	public String key;
	public String value;
	public String type;

	public Vector children;

	public ParsedItem() {
		this.children = new Vector(0);
	}

}
