package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Books put on the phone's file system as a user copies them there: a GBK, a UTF-8 and a UTF-16 TXT
 * book (CRLF line ends, as TXT books on phones have) and a two-chapter NBP in the layout BookReader
 * reads (JOBS.md "NBP binary format": entry 0 the metadata XML, one embedded chapter container
 * per chapter with its .xml entry first and UTF-16LE CRLF text, a 35x50 cover entry).
 * The texts are test resources under books/. As a program it puts the four books under a file
 * root of an emulator home: java -cp target/test-classes unnamed.LocalBooks .../filesystem/e
 */
final class LocalBooks {

	static final String GBK_NAME = "古文选读.txt", UTF8_NAME = "小品文选.txt", UTF16_NAME = "琵琶行.txt", NBP_ID = "9001";
	static final String NBP_TITLE = "白居易诗选", NBP_AUTHOR = "白居易";
	static final String[][] CHAPTERS = { { "900101", "长恨歌", "changhenge.txt" }, { "900102", "琵琶行", "pipaxing.txt" } };

	private LocalBooks() {
	}

	/** The text of a books/ resource, its lines joined with CRLF. */
	static String text(String resource) throws IOException {
		try (InputStream in = LocalBooks.class.getResourceAsStream("/books/" + resource)) {
			// Resources are read as UTF-8 whatever charset the book is then written in.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\n", "\r\n");
		}
	}

	/** Writes a TXT book in this charset (GBK, UTF-8; UTF-16LE gets a byte order mark, as Windows' "Unicode") into dir. */
	static File txt(File dir, String name, String resource, Charset charset) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		// Only UTF-16LE gets U+FEFF, encoded as FF FE. GBK and UTF-8 books start straight with
		// their text.
		Files.write(f.toPath(), ((charset.equals(StandardCharsets.UTF_16LE) ? "\uFEFF" : "") + text(resource)).getBytes(charset));
		return f;
	}

	/** Writes the two-chapter NBP book with this numeric id and title as dir/<id>.nbp. */
	static File nbp(File dir, String id, String title) throws IOException {
		return nbp(new File(dir, id + ".nbp"), id, title, CHAPTERS);
	}

	/** Writes an NBP book of these chapters ({id, title, text resource}) into the file f. */
	static File nbp(File f, String id, String title, String[][] chapters) throws IOException {
		List<String> names = new ArrayList<>();
		List<byte[]> data = new ArrayList<>();
		StringBuilder meta = new StringBuilder("<nb title=\"" + title + "\" comment_flag=\"0\" type=\"bookinfo\"><id>" + id
				+ "</id><keys><author>" + NBP_AUTHOR + "</author><publisher>本地</publisher><score>5</score><paper_link>0</paper_link></keys>"
				+ "<display_lines>共2章</display_lines><description>白居易的两首长诗。</description><chapters total=\"" + chapters.length + "\">");
		for (String[] c : chapters)
			meta.append("<item capt=\"0\" id=\"").append(c[0]).append("\">").append(c[1]).append("</item>");
		// The metadata must stay entry 0, ahead of the chapters and the cover.
		names.add("book.xml");
		data.add(meta.append("</chapters></nb>").toString().getBytes(StandardCharsets.UTF_8));
		for (String[] c : chapters) {
			byte[] body = text(c[2]).getBytes(StandardCharsets.UTF_16LE);
			// length counts bytes of the UTF-16LE text, two per character outside surrogate pairs.
			byte[] xml = ("<chapter><text offset=\"0\" length=\"" + body.length + "\"/></chapter>").getBytes(StandardCharsets.UTF_8);
			names.add(c[0] + ".npb");
			data.add(container(c[0], title, Arrays.asList("chapter.xml", "chapter.txt"), Arrays.asList(xml, body)));
		}
		names.add(id + "_35_50.png");
		data.add(cover());
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), container(id, title, names, data));
		return f;
	}

	/** Header (magic, xorKey 0, id[16], title[32], author[32]), entry count, entries {name[40], offset, flag 0, length u24}, data. */
	static byte[] container(String id, String title, List<String> names, List<byte[]> data) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes("NBP1".getBytes(StandardCharsets.UTF_8));
		le(o, 0, 4);
		o.writeBytes(fixed(id, 16, 0));
		o.writeBytes(fixed(title, 32, ' '));
		o.writeBytes(fixed(NBP_AUTHOR, 32, ' '));
		le(o, names.size(), 4);
		// The header is 92 bytes (magic 4, xorKey 4, id 16, title 32, author 32, count 4) and each
		// entry is 48 (name 40, offset 4, flag 1, length 3), so data follows them: four entries
		// put the first at 92 + 192 = 284.
		int offset = 92 + 48 * names.size();
		for (int i = 0; i < names.size(); i++) {
			o.writeBytes(fixed(names.get(i), 40, 0));
			le(o, offset, 4);
			// The flag byte stays 0 here; PaymentTest sets it to 1 to flag a chapter encrypted.
			o.write(0);
			// Three bytes hold lengths up to 16777215. A longer entry keeps only its low 24 bits,
			// while offset still adds the full length.
			le(o, data.get(i).length, 3);
			offset += data.get(i).length;
		}
		for (byte[] d : data)
			o.writeBytes(d);
		return o.toByteArray();
	}

	private static void le(ByteArrayOutputStream o, int v, int n) {
		for (int i = 0; i < n; i++)
			o.write(v >>> (8 * i));
	}

	private static byte[] fixed(String s, int n, int pad) {
		byte[] r = new byte[n], v = s.getBytes(StandardCharsets.UTF_8);
		Arrays.fill(r, (byte) pad);
		// Longer strings are cut at n bytes, which can split a UTF-8 character. The title 白居易诗选 is
		// 15 bytes, followed by 17 pad spaces.
		System.arraycopy(v, 0, r, 0, Math.min(n, v.length));
		return r;
	}

	private static byte[] cover() throws IOException {
		BufferedImage img = new BufferedImage(35, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x8B3A3A));
		g.fillRect(0, 0, 35, 50);
		g.setColor(new Color(0xF5F0E1));
		// This is an 18x18 square with a left margin of 9 and a right margin of 8 on the 35-wide
		// cover.
		g.fillRect(9, 8, 18, 18);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	/** Puts the three books under a file root: TXT books in books/, the NBP in the shelf folder. */
	public static void main(String[] args) throws IOException {
		// This is set before any AWT class is used, so the cover can be drawn without a display.
		System.setProperty("java.awt.headless", "true");
		File root = new File(args[0]);
		txt(new File(root, "books"), GBK_NAME, "guwen.txt", Charset.forName("GBK"));
		txt(new File(root, "books"), UTF8_NAME, "xiaopin.txt", StandardCharsets.UTF_8);
		txt(new File(root, "books"), UTF16_NAME, "pipaxing.txt", StandardCharsets.UTF_16LE);
		nbp(new File(root, "hipporeader"), NBP_ID, NBP_TITLE);
	}
}
