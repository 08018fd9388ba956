/*
 * Fills its public string fields from an XML byte array. The bytes are decoded as UTF-8 and parsed
 * into a document. For each element that NodeFilter.childElements returns for the root, a name
 * matching a field copies that element's text into the field. Fields with no matching element keep
 * their earlier value. A parse failure is printed and leaves the fields as set so far.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class ContentInfo {

	public String title;
	public String text;
	public String content;
	public String link;
	public String md5;
	public String size;
	
	public ContentInfo() {
		
	}
	
	public void parseXml(byte[] xmlData) {
		try {
			System.out.println(new String(xmlData, "UTF-8"));
			ByteArrayInputStream bais = null;
			InputStreamReader isr = null;
			XmlReader reader = null;
			XmlDocument doc = null;
			Element root = null;
			Element node = null;
			Vector vector = null;
			int length = 0;
			bais = new ByteArrayInputStream(xmlData);
			isr = new InputStreamReader(bais, "UTF-8");
			reader = new XmlReader(isr);
			doc = new XmlDocument();
			doc.parse(reader);
			root = doc.getRoot();
			vector = NodeFilter.childElements(root);
			length = vector.size();
			for (int i = 0; i < length; i++) {
				node = (Element)vector.elementAt(i);
				// A repeated element name overwrites the earlier value, so the last one wins.
				if (node.getName().equals("title")) {
					this.title = node.getText();
				} else if (node.getName().equals("text")) {
					this.text = node.getText();
				} else if (node.getName().equals("content")) {
					this.content = node.getText();
				} else if (node.getName().equals("link")) {
					this.link = node.getText();
				} else if (node.getName().equals("md5")) {
					this.md5 = node.getText();
				} else if (node.getName().equals("size")) {
					this.size = node.getText();
				}
				node = null;
			}
			vector = null;
			root = null;
			doc = null;
			isr = null;
			bais = null;
			reader = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
