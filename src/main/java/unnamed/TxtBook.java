/*
 * Pages through a plain text file by byte offsets, reading a block before startOffset or after
 * endOffset, cutting it at whole characters for the detected encoding and handing the decoded text
 * to the inherited wrapText. reload() must run first: it sets fileLength, picks the encoding from
 * the file's first bytes, derives bookmarkName and restores endOffset from the auto-bookmark file.
 * Each layout call moves the shared startOffset, endOffset and pageOffset window, so forward and
 * backward calls chain page by page. Bookmarks live in side files as UTF-8 text, with "#%*"
 * between fields and "*%#" between entries.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class TxtBook extends Book {
	// File size in bytes (set in reload())
	public int fileLength = -1;
	// Offset of the current page in bytes
	public int pageOffset = 0;
	/**
	 * Filled by getImage(); stays null until then.
	 */
	public Image background = null;
	/**
	 * Byte offset of the first byte of the page last laid out; isAtStart() compares it with 0.
	 */
	public int startOffset = 0;
	/**
	 * Byte offset just past the page last laid out; a forward layout starts reading here, and
	 * isAtEnd() compares it with fileLength.
	 */
	public int endOffset = 0;

	// Sanitized book name for bookmark persistence
	private String bookmarkName = "";

	public TxtBook() {
	}

	// Index of the first character start in the bytes. Strategy varies by encoding:
	//   GBK: compares the two possible alignments (findGbkBoundary)
	//   UTF-8: first byte that is not a continuation byte (10xxxxxx)
	//   UTF-16: 2-byte alignment
	private int findCharBoundary(byte[] bytes) {
		// GBK has no self-marking trail bytes, so the start is found by comparing two candidate
		// parses instead of a byte test.
		if (encoding.equals("GBK")) {
			return findGbkBoundary(bytes);
		}
		// For UTF-16 the first iteration already returns 0, since 0 is even; in UTF-8, for
		// example, bytes 0x88 0x9F 0xE4 return 2.
		int i;
		for (i = 0; i < bytes.length; i++) {
			if (encoding.equals("UTF-8")) {
				// UTF-8: any byte but a continuation byte (10xxxxxx) starts a char
				if ((bytes[i] & 0xc0) != 0x80) {
					return i;
				}
			} else if (encoding.equals("UTF-16LE") || encoding.equals("UTF-16BE")) {
				// UTF-16: pairs of bytes, so check even positions
				if (i % 2 == 0) {
					return i;
				}
			}
		}
		// Reached only when no byte qualifies; the result is then the last index, length - 1.
		return i - 1;
	}

	// Same boundary detection but scanning backward to find the end of the last complete char
	private int findCharBoundaryBack(byte[] bytes, int start) {
		// The start parameter is not used on this path; the walk always begins at index 0.
		if (encoding.equals("GBK")) {
			// the block starts on a character: walk it, a lead byte takes its trail byte along
			// (a GBK trail byte may be below 0x80, so counting such bytes as single characters misjudges the end)
			int k = 0;
			while (k < bytes.length)
				k += bytes[k] < 0 ? 2 : 1;
			// Example: bytes 0x41 0xC4 0xE3 0xC4 step k 0→1→3→5; 5 overshoots 4, so the dangling
			// lead at index 3 is cut and 3 is returned.
			return k == bytes.length ? bytes.length : bytes.length - 1;
		}
		// Scans back from start to the nearest byte that begins a character, then decides whether
		// that character fits.
		for (int i = start; i >= 0; i--) {
			if (encoding.equals("UTF-8")) {
				if ((bytes[i] & 0xc0) != 0x80) {
					// a char starts here (ASCII, or a lead byte giving 2, 3 or 4 bytes): return position past the char if it is whole
					int len = bytes[i] >= 0 ? 1 : bytes[i] < (byte) 0xe0 ? 2 : bytes[i] < (byte) 0xf0 ? 3 : 4;
					if (i + len <= bytes.length) {
						return i + len;
					}
					return i;
				}
			} else if (encoding.equals("UTF-16LE") || encoding.equals("UTF-16BE")) {
				// Returns the greatest even index not above start; called with length - 1 on an
				// even-length block this gives length - 2.
				if (i % 2 == 0) {
					return i;
				}
			}
		}
		// Reached when every byte back to index 0 is a continuation byte, leaving no whole
		// character.
		return 0;
	}

	/**
	 * Direction 0 lays out the text just before startOffset, direction 1 the text from endOffset
	 * on; any other value lays out nothing but still returns the empty layout. On an exception the
	 * lines collected so far are returned.
	 */
	public ListPair layoutAt(int direction, Font font, int width) {
		layout = new ListPair();
		// Cleared in the finally block, so it is reset even when reading fails.
		layingOut = true;

		try {
			open(fullPath);
			byte[] buffer = null;
			String text = "";
			String[] lines = null;
			int bufferSize = BLOCK_SIZE;
			int offset = 0;
			byte[] block = null;
			byte[] wholeChars = null;
			// Number of characters searched for a line or sentence end when trimming a page edge.
			int maxLookAhead = 20;

			switch (direction) {
			case 0:
				int newStart = 0;
				// Example: startOffset 3000 with a read buffer larger than 3000 gives a negative
				// value, so newStart stays 0 and the whole head of the file is read.
				int previousStart = startOffset - READ_BUFFER;

				if (previousStart > 0) {
					newStart = previousStart;
				} else {
					previousStart = 0;
				}

				ByteUtil.skipBytes(inputStream, newStart);
				// Reads exactly the bytes between newStart and the current page start, so the new
				// page ends where the old one began.
				buffer = new byte[startOffset - newStart];
				inputStream.read(buffer);

				// Offset 0 of the file is always a character start, so alignment is needed only
				// when reading began mid-file.
				if (newStart != 0) {
					offset = findCharBoundary(buffer);
					block = new byte[buffer.length - offset];
					System.arraycopy(buffer, offset, block, 0, block.length);
				} else {
					block = buffer;
				}

				text = new String(block, encoding);

				// If we started mid-file, skip past the first line or sentence end within the look-ahead
				if (newStart != 0) {
					// The first partial line is dropped: newStart moves past the bytes of the text
					// up to and including the first newline, ideographic full stop or period among
					// the first 20 characters; if none is found the text is kept whole.
					for (int i = 0; i < maxLookAhead && i <= text.length() - 1; i++) {
						char ch = text.charAt(i);
						if (ch == '\n' || ch == '。' || ch == '.') {
							// The prefix is re-encoded to count its bytes, because character and
							// byte counts differ in multi-byte encodings.
							newStart += text.substring(0, i + 1).getBytes(encoding).length;
							text = text.substring(i + 1);
							break;
						}
					}
				}

				lines = wrapText(text, font, width, newStart + offset);

				for (int i = 0; i < lines.length; ++i) {
					layout.items.addElement(lines[i]);
				}

				// The previous page start becomes the new end, and startOffset becomes the
				// aligned, trimmed start of the block just wrapped.
				endOffset = startOffset;
				startOffset = newStart + offset;
				pageOffset = endOffset;
				break;

			case 1:
				ByteUtil.skipBytes(inputStream, endOffset);

				// Despite its name this is the end position of the read, endOffset plus one block,
				// clamped to the file length below.
				int bytesToRead = endOffset + bufferSize;
				int newEnd = bytesToRead;
				if (newEnd > fileLength) {
					newEnd = fileLength;
				}

				block = new byte[newEnd - endOffset];
				inputStream.read(block);

				// Only a block that stops before the end of the file can end inside a character or
				// sentence; at the end of the file the whole remainder is decoded.
				if (newEnd != fileLength) {
					// offset is reused here as the byte count of whole characters at the front of
					// the block.
					offset = findCharBoundaryBack(block, block.length - 1);
					wholeChars = new byte[offset];
					System.arraycopy(block, 0, wholeChars, 0, wholeChars.length);
					text = new String(wholeChars, encoding);

					// Snap endOffset to a paragraph/sentence boundary if close enough
					for (offset = text.length() - 1; offset >= text.length() - maxLookAhead && offset >= 0; --offset) {
						char ch = text.charAt(offset);
						if (ch == '\n' || ch == '。' || ch == '.') {
							newEnd -= text.substring(offset + 1).getBytes(encoding).length;
							text = text.substring(0, offset + 1);
							break;
						}
					}
				} else {
					text = new String(block, encoding);
				}

				lines = wrapText(text, font, width, endOffset);

				for (int i = 0; i < lines.length; ++i) {
					layout.items.addElement(lines[i]);
				}

				startOffset = endOffset;
				if (wholeChars != null) {
					// Example: old endOffset 0, a 1000-byte block with 999 whole bytes and a
					// 30-byte tail cut gives newEnd 970 and endOffset 970 - 1000 + 999 = 969, the
					// byte just past the kept text.
					endOffset = newEnd - block.length + wholeChars.length;
				} else {
					// At the end of the file endOffset equals fileLength, which makes isAtEnd()
					// true.
					endOffset = newEnd;
				}
				pageOffset = endOffset;
			}

			close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				layingOut = false;
				close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return layout;
	}

	/**
	 * A file shorter than 4 bytes without a BOM, or with no high byte in the scanned range, leaves
	 * encoding and bytesPerChar unchanged.
	 */
	private void detectEncoding(byte[] head) {
		// UTF-16LE BOM: FF FE
		if (head.length > 2 && head[0] == (byte) 0xFF && head[1] == (byte) 0xFE) {
			encoding = "UTF-16LE";
			bytesPerChar = 2;
			return;
		}
		// UTF-16BE BOM: FE FF
		if (head.length > 2 && head[0] == (byte) 0xFE && head[1] == (byte) 0xFF) {
			encoding = "UTF-16BE";
			bytesPerChar = 2;
			return;
		}
		// Example: "AB" then E4 BD A0 picks UTF-8 at index 2; "AB" then C4 E3 picks GBK since C4
		// is below 0xE0. A 0x80 byte sets UTF-8 and the loop continues, so a later high byte can
		// still decide; the loop stops two bytes short of the end so head[k + 2] stays in range.
		if (head.length >= 4) {
			// Heuristic: at the first high byte, a lead byte of 0xE0 or above followed by
			// two high bytes means UTF-8; any other high byte except 0x80 means GBK.
			for (int k = 0; k < head.length - 2; k++) {
				if (head[k] >= 0 && head[k] < 128)
					continue;
				if (head[k] < 0 && head[k] >= (byte) 0xe0 && head[k + 2] >= (byte) 0x80 && head[k + 2] < 0
						&& head[k + 1] >= (byte) 0x80 && head[k + 1] < 0) {
					encoding = "UTF-8";
					bytesPerChar = 3;
					return;
				}
				if (head[k] < 0 && head[k] >= (byte) 0x81) {
					encoding = "GBK";
					bytesPerChar = 2;
					return;
				}
				encoding = "UTF-8";
				bytesPerChar = 2;
			}
		}
	}

	/**
	 * Errors are printed and leave whatever fields were already set; note is assigned even when
	 * the file does not exist.
	 */
	public void reload() {
		FileConnection inputFileConn = null;
		DataInputStream inputStream = null;
		try {
			inputFileConn = (FileConnection) Connector.open(fullPath, Connector.READ);
			if (inputFileConn.exists()) {
				inputStream = new DataInputStream(inputFileConn.openInputStream());
				fileLength = (int) inputFileConn.fileSize();
				// At most 256 bytes are sampled, fewer for a shorter file.
				byte[] head = new byte[Math.min(fileLength, 256)];
				inputStream.read(head);
				detectEncoding(head);
				bookmarkName = getBookName(fullPath);

				// A saved auto bookmark moves endOffset, so the next forward layout resumes at the
				// saved position.
				autoBookmark = loadAutoBookmark();
				if (autoBookmark != null)
					endOffset = autoBookmark.offset;
			}

			note = fileUrl;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
				if (inputFileConn != null) {
					inputFileConn.close();
					inputFileConn = null;
				}

			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

	}

	/**
	 * Plain text offers no chapter list; callers receive null.
	 */
	public Vector getChapters() {
		return null;
	}

	/**
	 * Reads one record, offset#%*text#%*date, from the .autoBookmark file; if it does not exist or
	 * has no field separator, null is returned.
	 */
	public Bookmark loadAutoBookmark() {
		Bookmark autoBookmark = null;
		bookmarkName = getBookName(fullPath);

		FileConnection inputFileConn = null;
		DataInputStream inputStream = null;
		try {
			inputFileConn = (FileConnection) Connector
					.open("file:///" + APP_DIR_NAME + "/" + bookmarkName + ".autoBookmark", Connector.READ);
			if (inputFileConn.exists()) {
				inputStream = new DataInputStream(inputFileConn.openInputStream());
				byte[] tmp = new byte[(int) inputFileConn.fileSize()];
				inputStream.read(tmp);
				String str = new String(tmp, "UTF-8");
				String[] strSegment = split(str, "#%*");
				if (strSegment.length != 1) {
					autoBookmark = new Bookmark();
					autoBookmark.offset = Integer.parseInt(strSegment[0]);
					autoBookmark.text = strSegment[1];
					autoBookmark.date = strSegment[2];
					// The restored bookmark text also becomes the book's status.
					status = autoBookmark.text;
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
				if (inputFileConn != null) {
					inputFileConn.close();
					inputFileConn = null;
				}

			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return autoBookmark;
	}

	public boolean isAtEnd() {
		return endOffset == fileLength;
	}

	public boolean isAtStart() {
		return startOffset == 0;
	}

	/**
	 * Returns false if any step throws; the file is deleted and recreated first so no bytes of a
	 * longer older list remain. Example: two entries give "120#%*Hello#%*d1*%#40#%*Hi#%*d2".
	 */
	private boolean saveBookmarks(Vector vct) {
		FileConnection outputFileConn = null;
		DataOutputStream outputStream = null;
		boolean success = false;
		String tmp = "";
		byte[] byteToSave = null;

		try {
			outputFileConn = (FileConnection) Connector
					.open("file:///" + APP_DIR_NAME + "/" + bookmarkName + ".bookmark", Connector.READ_WRITE);
			if (!outputFileConn.exists()) {
				outputFileConn.create();
			} else {
				outputFileConn.delete();
				outputFileConn.create();
			}
			Bookmark item;
			for (int i = 0; i < vct.size(); ++i) {
				item = (Bookmark) vct.elementAt(i);
				tmp += String.valueOf(item.offset) + "#%*";
				tmp += item.text + "#%*";
				tmp += item.date;

				if (i != vct.size() - 1) {
					tmp += "*%#";
				}
			}
			byteToSave = tmp.getBytes("UTF-8");
			outputStream = new DataOutputStream(outputFileConn.openOutputStream());
			outputStream.write(byteToSave);
			outputStream.flush();
			success = true;
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
					outputStream = null;
				}
				if (outputFileConn != null) {
					outputFileConn.close();
					outputFileConn = null;
				}

			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return success;
	}

	private String getBookName(String fullPath) {
		String bookName = "";
		String rootPath = "file:///";
		String str = fullPath.substring(rootPath.length());
		str = str.substring(str.indexOf("/") + 1);
		str = str.substring(0, str.length() - ".txt".length());
		StringBuffer strBuffer = new StringBuffer();
		for (int i = 0; i < str.length(); ++i) {
			char tmp = str.charAt(i);
			if (tmp == '/') {
				strBuffer.append(".");
			} else {
				strBuffer.append(tmp);
			}
		}
		bookName = strBuffer.toString();
		return bookName;
	}

	/**
	 * Stores offset aligned to the next character start, with the text and the current date,
	 * replacing the previous auto bookmark; chapterIndex, chapterTitle and chapterLink are not
	 * used.
	 */
	public boolean saveBookmark(int chapterIndex, int offset, String text, String chapterTitle, String chapterLink) {
		boolean success = false;
		FileConnection outputFileConn = null;
		DataOutputStream outputStream = null;
		try {
			outputFileConn = (FileConnection) Connector
					.open("file:///" + APP_DIR_NAME + "/" + bookmarkName + ".autoBookmark", Connector.READ_WRITE);
			if (!outputFileConn.exists()) {
				outputFileConn.create();
			} else {
				outputFileConn.delete();
				outputFileConn.create();
			}

			open(fullPath);
			ByteUtil.skipBytes(inputStream, offset);
			byte[] buffered = new byte[256];
			inputStream.read(buffered);
			int index = 0;
			// Offset 0 is already a character start; other offsets are moved forward to the first
			// character start in the next 256 bytes.
			if (offset != 0) {
				index = findCharBoundary(buffered);
			}
			close();

			String tmp = String.valueOf(offset + index) + "#%*" + text + "#%*" + ByteUtil.getDateString();

			byte[] byteToSave = tmp.getBytes("UTF-8");
			outputStream = new DataOutputStream(outputFileConn.openOutputStream());
			outputStream.write(byteToSave);
			if (autoBookmark == null)
				autoBookmark = new Bookmark();
			// The in-memory bookmark keeps the offset as passed, not the aligned value written to
			// the file.
			autoBookmark.offset = offset;
			autoBookmark.text = text;

			this.status = text;
			success = true;
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
					outputStream = null;
				}
				if (outputFileConn != null) {
					outputFileConn.close();
					outputFileConn = null;
				}

			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return success;
	}

	public void openChapter(int i) {

	}

	/**
	 * Keeps the list newest-first and at most 20 long; the returned list is the updated one even
	 * if saving it failed.
	 */
	public Vector addBookmark(int chapterIndex, int offset, String text, String chapterTitle, String chapterLink) {
		Vector vct = new Vector();
		try {
			vct = getBookmarks();
			Bookmark added = new Bookmark();
			open(fullPath);
			ByteUtil.skipBytes(inputStream, offset);
			byte[] buffered = new byte[256];
			inputStream.read(buffered);
			int index = 0;
			if (offset != 0) {
				index = findCharBoundary(buffered);
			}
			close();
			added.offset = offset + index;
			added.text = text;
			added.date = ByteUtil.getDateString();

			boolean found = false;

			Bookmark item;
			for (int i = 0; i < vct.size(); ++i) {
				item = (Bookmark) vct.elementAt(i);
				// Matching uses the offset as passed, while the stored entry holds the aligned
				// offset; a match is moved to the front instead of being duplicated.
				if (item.offset == offset) {
					vct.removeElement(item);
					vct.insertElementAt(added, 0);
					found = true;
					break;
				}
			}

			if (found == false) {
				vct.insertElementAt(added, 0);
				// Only a new entry can grow the list, so the oldest, last entry is dropped once
				// the count passes 20.
				if (vct.size() > 20) {
					vct.removeElementAt(vct.size() - 1);
				}
			}

			saveBookmarks(vct);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return vct;
	}

	/**
	 * Returns an empty list when the file is missing or unreadable; parsing stops at the first
	 * entry without a field separator, such as the single empty entry an empty file splits into.
	 */
	public Vector getBookmarks() {
		Vector vct = new Vector();

		Bookmark item = null;
		FileConnection inputFileConn = null;
		DataInputStream inputStream = null;
		try {
			inputFileConn = (FileConnection) Connector
					.open("file:///" + APP_DIR_NAME + "/" + bookmarkName + ".bookmark", Connector.READ);
			if (inputFileConn.exists()) {

				inputStream = new DataInputStream(inputFileConn.openInputStream());
				byte[] tmp = new byte[(int) inputFileConn.fileSize()];
				inputStream.read(tmp);
				String str = new String(tmp, "UTF-8");
				String[] entries = split(str, "*%#");
				for (int i = 0; i < entries.length; ++i) {
					item = new Bookmark();
					String[] strSegment = split(entries[i], "#%*");
					if (strSegment.length == 1) {
						break;
					}
					item.offset = Integer.parseInt(strSegment[0]);
					item.text = strSegment[1];
					item.date = strSegment[2];
					vct.addElement(item);

				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
				if (inputFileConn != null) {
					inputFileConn.close();
					inputFileConn = null;
				}

			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return vct;
	}

	public Vector deleteBookmark(int index) {

		Vector vct = new Vector();
		try {
			vct = getBookmarks();
			// An index past the end leaves the list and file untouched and returns the list as
			// read.
			if (index <= vct.size() - 1) {
				vct.removeElementAt(index);
				saveBookmarks(vct);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vct;
	}

	/**
	 * Lays out forward from the bookmark's stored offset, which becomes the new page start.
	 */
	public ListPair layoutPage(Bookmark bookmark, Font font, int width) {
		endOffset = bookmark.offset;
		return layoutAt(1, font, width);
	}

	public ListPair layoutBook(Font font, int width, int pos) { // pos is
																// byte offset,
																// not percent
		try {
			open(fullPath);
			ByteUtil.skipBytes(inputStream, pos);
			byte[] buffered = new byte[10];
			inputStream.read(buffered);
			// Only 10 bytes are sampled to move pos to the next character start.
			int offset = findCharBoundary(buffered);

			close();
			endOffset = pos + offset;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return layoutAt(1, font, width);
	}

	public ListPair layoutLine(int percent, Font font, int lineWidth) {
		try {

			// Shift binds looser than multiply and divide, so this is ((fileLength >> 1) * percent
			// / 100) << 1, an even offset. Example: fileLength 10001 at 37 percent gives 5000 * 37
			// / 100 = 1850, doubled to 3700.
			endOffset = (fileLength >> 1) * percent / 100 << 1;

			open(fullPath);

			ByteUtil.skipBytes(inputStream, endOffset);
			int readBuffer = 1024;
			// Near the end of the file the read is shortened so it never asks for bytes past
			// fileSize.
			if (endOffset + readBuffer > Integer.parseInt(fileSize)) {
				readBuffer = Integer.parseInt(fileSize) - endOffset;
			}
			byte[] buffered = new byte[readBuffer];
			inputStream.read(buffered);
			int offset = findCharBoundary(buffered);

			close();
			endOffset += offset;

			return layoutAt(1, font, lineWidth);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close();
		}

		// Reached only after an IOException, laying out from whatever endOffset was set before the
		// failure.
		return layoutAt(1, font, lineWidth);
	}

	/**
	 * Bookmark files go first, since their names are derived from the book path.
	 */
	public void deleteFiles() {
		try {

			deleteBookmarkFiles();
			FileUtils.deleteFile(fullPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteBookmarkFiles() {
		try {
			// Recomputed here so deletion works even when reload() was never called.
			bookmarkName = getBookName(fullPath);

			String bookMarkPath = "file:///" + APP_DIR_NAME + "/" + bookmarkName + ".bookmark";
			if (FileUtils.fileExists(bookMarkPath)) {
				FileUtils.deleteFile(bookMarkPath);
			}

			String autoBookMarkPath = "file:///" + APP_DIR_NAME + "/" + bookmarkName + ".autoBookmark";
			if (FileUtils.fileExists(autoBookMarkPath)) {
				FileUtils.deleteFile(autoBookMarkPath);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The index is ignored; the same bundled resource is loaded on every call and replaces
	 * background.
	 */
	public Image getImage(int index) {
		try {
			background = Image.createImage("/txtbook.png");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return background;
	}

	public void save() {

	}

	/**
	 * The count is the file length in bytes, -1 before reload().
	 */
	public int getCount() {
		return fileLength;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	// Walks GBK byte pairs from the start and counts each kind until an invalid pair is met
	private CharStats scanChars(byte[] bytes, int limit) {
		CharStats s = new CharStats();
		if (limit < 2) return s;
		for (int x = 0; x < limit; ) {
			switch (classifyGbkPair(bytes[x], bytes[x + 1])) {
			case -1: s.stopIndex = x; s.invalidPairs++; return s;
			case  0: s.stopIndex = x; s.controlBytes++; return s;
			case  1: s.singleBytes++; x++; break;
			case  2: s.doublePairs++; x += 2; break;
			case  3: s.extendedPairs++; x += 2; break;
			case  4: s.symbolPairs++; x += 2; break;
			}
		}
		return s;
	}

	// Decides whether a GBK character starts at byte 0 or byte 1 by parsing
	// both alignments and comparing the counted pair kinds.
	private int findGbkBoundary(byte[] bytes) {
		// At most the first 1024 bytes are sampled; fewer than 3 bytes cannot be compared, so
		// offset 0 is returned.
		int sampleLen = bytes.length > 1024 ? 1024 : bytes.length;
		if (sampleLen < 3) return 0;

		// try offset 0
		CharStats scan0 = scanChars(bytes, sampleLen - 1);
		if (scan0.invalidPairs > 0) return 1; // invalid pair when starting at offset 0

		// try offset 1
		byte[] shifted = new byte[bytes.length - 1];
		System.arraycopy(bytes, 1, shifted, 0, shifted.length);
		CharStats scan1 = scanChars(shifted, sampleLen - 2);
		// The shifted scan counts from byte 1 of the original, so its stop index is moved up by
		// one to be comparable with scan0.
		scan1.stopIndex++;
		if (scan1.invalidPairs > 0) return 0; // invalid pair when starting at offset 1

		// compare scores between the two candidate parses
		if (scan0.controlBytes > 0) { // offset 0 stopped at a control byte
			if (scan1.controlBytes > 0) { // both stopped at a control byte
				if (scan0.stopIndex > scan1.stopIndex) return 1;
				if (scan0.stopIndex < scan1.stopIndex) return 0;
				if (scan0.symbolPairs > scan1.symbolPairs) return 1;
				if (scan0.symbolPairs < scan1.symbolPairs) return 0;
				if (scan0.doublePairs > scan1.doublePairs) return 0;
				if (scan0.doublePairs < scan1.doublePairs) return 1;
				if (scan0.extendedPairs > scan1.extendedPairs) return 0;
				return 1;
			}
			return 0;
		}
		if (scan1.controlBytes > 0) return 1; // only offset 1 stopped at a control byte

		// Neither parse stopped early, so the counts alone decide, with the same order of tests.
		if (scan0.symbolPairs > scan1.symbolPairs) return 1;
		if (scan0.symbolPairs < scan1.symbolPairs) return 0;
		if (scan0.doublePairs > scan1.doublePairs) return 0;
		if (scan0.doublePairs < scan1.doublePairs) return 1;
		if (scan0.extendedPairs > scan1.extendedPairs) return 0;
		return 1;
	}

	// Classify a GBK byte pair.
	// -1: not a valid pair
	//  0: first byte is a control byte below 0x40
	//  1: single-byte char
	//  2: double-byte char in the GB2312 range
	//  3: pair in the GBK extension range
	//  4: pair in rows 0xA4-0xAF or in rarely used cells of row 0xA2
	private int classifyGbkPair(byte lead, byte trail) {
		// forcing negative bytes to range 0-255
		int l = lead, t = trail;
		if (lead < 0) l += 256;
		if (trail < 0) t += 256;
		// GB2312 lead byte range
		if (l >= 0xa1 && l <= 0xf7) {
			if (t >= 0xa1 && t <= 0xfe) {
				if (l >= 0xa4 && l <= 0xaf) return 4;
				if (l == 0xa2) {
					if (t >= 0xab && t <= 0xb0) return 4;
					if (t == 0xe4 || t == 0xef || t == 0xf0 || t == 0xfd || t == 0xfe) return 4;
				}
				return 2;
			} else if (t >= 0x40) return 3;
			else return -1;
		} else if (l > 0xf7) {
			if (t >= 0x40) return 3;
			else return -1;
		} else if (l >= 0x81) {
			if (t >= 0x40) return 3;
			else return -1;
		} else if (l < 0x40) {
			return 0;
		} else if (l < 0x80) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Counters filled by scanChars; stopIndex is where the scan hit an invalid pair or control
	 * byte.
	 */
	private static final class CharStats { int stopIndex, invalidPairs, controlBytes, singleBytes, doublePairs, extendedPairs, symbolPairs; }
}
