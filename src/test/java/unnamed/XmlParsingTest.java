/*
 * Parses a bookinfo reply that holds attributes, entities, an empty element, CDATA and escaped
 * message XML inside <msgs>, then reparses that message and checks that saving and loading it
 * gives the same string. Malformed documents must give null from XmlUtil.parseDocument and a
 * PositionException from XmlDocument.parse, and TextUtils.hashUtf8 must give lowercase hex MD5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Vector;

import org.junit.Test;

/** Every server reply (JOBS.md E1-E15), the NBP metadata and the saved messages go through this parser. */
public class XmlParsingTest {

	/**
	 * The markup is entity-escaped, so the reply carries this message as plain text inside <msgs>;
	 * once decoded, it is an <nr> element with title, msg and btn children.
	 */
	private static final String MSG = "&lt;nr ret=\"pop\" pos=\"any\" center=\"true\" autohide=\"false\"&gt;"
			+ "&lt;title&gt;新书上架&lt;/title&gt;&lt;msg&gt;三国演义已上架&lt;/msg&gt;&lt;btn&gt;"
			+ "&lt;ok text=\"查看\" action=\"book\" url=\"book://1001\"/&gt;&lt;cancel text=\"返回\" action=\"back\"/&gt;"
			+ "&lt;/btn&gt;&lt;/nr&gt;";

	private static final String REPLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<nb ret=\"bookinfo\" title=\"三国&amp;演义\" comment_flag=\"1\" type=\"bookinfo\"><msgs>" + MSG + "</msgs>\n"
			+ "<id>1001</id><keys><author>罗贯中</author><paper_link/></keys>"
			+ "<description>a &lt; b &#20013;</description>"
			+ "<comments><item date=\"2009-01-01\" user=\"读者甲\"><![CDATA[<好书> & ok]]></item></comments>"
			+ "<chapters total=\"2\"><item capt=\"0\" id=\"100101\">第一回</item><item capt=\"0\" id=\"100102\">第二回</item></chapters></nb>";

	private static InputStream utf8(String s) throws Exception {
		return new ByteArrayInputStream(s.getBytes("UTF-8"));
	}

	private static Element child(Element e, int i) {
		return (Element) NodeFilter.childElements(e).elementAt(i);
	}

	@Test
	public void readsAReplyWithAttributesEntitiesCdataAndEmbeddedMessages() throws Exception {
		Element root = XmlUtil.parseDocument(utf8(REPLY), "UTF-8");
		assertEquals("nb", root.getName());
		assertEquals("三国&演义", root.getValue("title").getValue());
		Vector children = XmlUtil.getElements(root);
		// The newline after </msgs> is not counted, so whitespace-only text between tags is
		// dropped, and both lists hold msgs, id, keys, description, comments and chapters at
		// indices 0 to 5.
		assertEquals(6, children.size());
		assertEquals(6, NodeFilter.childElements(root).size());
		assertEquals("1001", child(root, 1).getText());
		assertEquals("罗贯中", child(child(root, 2), 0).getText());
		assertEquals(0, child(child(root, 2), 1).size());
		// Both the named entity &lt; and the numeric reference &#20013; are replaced in element
		// text.
		assertEquals("a < b 中", child(root, 3).getText());
		Element comment = child(child(root, 4), 0);
		assertEquals("读者甲", comment.getValue("user").getValue());
		assertEquals("<好书> & ok", comment.getText());
		assertEquals("100102", child(child(root, 5), 1).getValue("id").getValue());
		assertEquals("第二回", child(child(root, 5), 1).getText());

		// <msgs> text is XML: reparsed as XmlUtil.sendMessages/MessageCenter.processMessages do
		Element msgs = (Element) children.elementAt(0);
		assertEquals("msgs", msgs.getName());
		String text = (String) XmlUtil.getElements(msgs).elementAt(0);
		// Wrapping the decoded text in a new <msgs> root lets parseChildren return that root's
		// children, with <nr> first.
		Element nr = (Element) XmlUtil.parseChildren(utf8("<msgs>" + text + "</msgs>"), "UTF-8").elementAt(0);
		assertEquals("any", nr.getValue("pos").getValue());
		assertEquals("新书上架", child(nr, 0).elementAt(0));
		assertEquals("book://1001", child(child(nr, 2), 0).getValue("url").getValue());

		// MessageCenter saves a message with toStringInCharset and loads it with parseDocument
		String saved = nr.toStringInCharset("UTF-8");
		Element loaded = XmlUtil.parseDocument(utf8(saved), "UTF-8");
		// Serialising the reparsed element must reproduce the saved string exactly, so loading a
		// saved message and saving it again changes nothing.
		assertEquals(saved, loaded.toStringInCharset("UTF-8"));
		assertEquals("三国演义已上架", child(loaded, 1).getText());
		assertEquals("back", child(child(loaded, 2), 1).getValue("action").getValue());
	}

	@Test
	public void malformedDocumentsAreRefused() throws Exception {
		// The cases are an end tag that does not match, a root that is never closed, an unquoted
		// attribute value and an undefined entity.
		String[] bad = { "<nb><id>1</nb>", "<nb><id>1</id>", "<nb a=1/>", "<nb>&foo;</nb>" };
		for (int i = 0; i < bad.length; i++) {
			assertNull(bad[i], XmlUtil.parseDocument(utf8(bad[i]), "UTF-8"));
			try {
				// Fed characters through a StringReader, the lower-level parser must signal each
				// of these cases with a PositionException.
				new XmlDocument().parse(new XmlReader(new StringReader(bad[i])));
				fail(bad[i]);
			} catch (PositionException expected) {
			}
		}
	}

	/**
	 * The 80-digit input is longer than one 64-byte MD5 block; the last assertion hashes "105",
	 * then 4660 ^ 105 = 4701, then "1001", which is the text "10547011001".
	 */
	@Test
	public void drmSignatureIsTheLowerCaseMd5OfTheUtf8Text() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", TextUtils.hashUtf8(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", TextUtils.hashUtf8("abc"));
		assertEquals("57edf4a22be3c955ac49da2e2107b67a", TextUtils.hashUtf8(
				"12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
		// verifySign: uid + (xorKey ^ uid) + bookId
		assertEquals("f9752506781bc534f4554837d220e4a4", TextUtils.hashUtf8("105" + (4660 ^ 105) + "1001"));
	}
}
