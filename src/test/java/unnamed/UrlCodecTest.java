/*
 * UrlCodec.encode must write each non-ASCII character as its UTF-8 bytes in %XX form and a space
 * as %20, keeping letters, digits, '-' and '.', while decode reverses it and reads '+' as a space.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The keyword search (job 9) and the shelf's file paths go through UrlCodec. */
public class UrlCodecTest {

	@Test
	public void encodesAKeywordAsUtf8PercentBytesAndDecodesItBack() throws Exception {
		String query = UrlCodec.encode("三国 演义-1.txt", "UTF-8");
		assertEquals("%E4%B8%89%E5%9B%BD%20%E6%BC%94%E4%B9%89-1.txt", query);
		assertEquals("三国 演义-1.txt", UrlCodec.decode(query, "UTF-8"));
		assertEquals("a b", UrlCodec.decode("a+b", "UTF-8"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aTruncatedEscapeIsRefused() throws Exception {
		// The input ends after only one hex digit of its last escape.
		UrlCodec.decode("abc%E4%B", "UTF-8");
	}
}
