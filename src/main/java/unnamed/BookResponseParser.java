/*
 * Reads a UTF-8 XML response: sid comes from the root's "sid" value, and title and text come from
 * the root's child elements of those names.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class BookResponseParser {
	public String sid;
	public String text;
	public String title;

	public void parse(byte[] data) {
		try {
			XmlDocument document = null;
			Element root = null;
			Vector elements = null;
			
			InputStreamReader input = new InputStreamReader(
					new ByteArrayInputStream(data), "UTF-8");
			XmlReader reader = new XmlReader(input);
			document = new XmlDocument();
			document.parse(reader);

			root = document.getRoot();
			// Fields are never reset, so a value missing from this response keeps the earlier one;
			// on any exception the rest is skipped.
			if (root.getValue("sid") != null) {
				sid = root.getValue("sid").getValue();
			}

			elements = NodeFilter.childElements(root);
			for (int i = 0; i < elements.size(); i++) {
				Element element = (Element) elements.elementAt(i);
				if (element.getName().equals("title")) {
					title = element.getText();
				}else if(element.getName().equals("text")) {
					text = element.getText();
				}
			}

		
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void onStart() {
		
	}


}
