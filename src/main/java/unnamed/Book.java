/*
 * Holds a book's metadata and reading position, and provides shared file and text-layout helpers
 * for concrete book types, whose chapter, bookmark and page-layout operations are abstract. File
 * access goes through one FileConnection and at most one InputStream: open sets both, and close
 * releases the stream before the connection. wrapText breaks text into lines that fit a pixel
 * width and appends one start offset per line to layout.offsets, so layout must be set before it
 * is called. Offsets are character-based for BookReader instances and byte-based in the book's
 * encoding for other books.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public abstract class Book {
	public boolean damaged;
	public String fileSize;
	public String fileUrl = "";
	public String bookName = "";
	public String bookId = "";
	public String parentPath = "";

	/**
	 * Multiplier from a character index to a byte offset in the BookReader branch of wrapText;
	 * with 2, the character at index 5 maps to startOffset + 10.
	 */
	public int bytesPerChar = 2;
	 public final int pageSize =20;

	public Bookmark autoBookmark = null;

	
	public int chapterCount = 0;
	public boolean layingOut = false;

	public int chapterIndex = 0;

	public String fullPath = "";
	public String chapterTitle = "";
	public String chapterLink = "";
	public ListPair layout = null;

	//constant path
	public static String ROOT_DIR = "c:" + "/";
	public static String APP_DIR_NAME = "hipporeader";

	/**
	 * Cuts fullPath at its last '/', so "c:/hipporeader/a.txt" gives "c:/hipporeader"; with no
	 * '/', parentPath keeps its previous value.
	 */
	public void computeParentPath() {
		int i = 0;
		for(i = fullPath.length() -1; i >= 0; i--) {
			if (fullPath.charAt(i) == '/') {
				parentPath = fullPath.substring(0, i);
				break;
			}
		}
	}
	
	public abstract Image getImage(int i);

	public boolean unlocked = true;

	public static int rootCount = 0;

	public abstract boolean saveBookmark(int chapterIndex, int offset,
			String text, String chapterTitle, String chapterLink);

	public abstract void deleteFiles();

	public abstract ListPair layoutPage(Bookmark bookmark, Font font, int pageWidth);

	public abstract ListPair layoutAt(int direction, Font font, int pageWidth);

	public abstract Vector addBookmark(int chapterIndex, int offset, String text, String chapterTitle,
			String chapterLink);

	public abstract Vector deleteBookmark(int index);

	public abstract int getCount();

	public abstract ListPair layoutLine(int percent, Font font, int pageWidth);
	
	public abstract ListPair layoutBook(Font font, int pageWidth, int offset);

	public abstract void setEndOffset(int offset);

	public abstract void setStartOffset(int offset);

	public abstract boolean isAtStart();

	public abstract boolean isAtEnd();

	public abstract void save();

	public abstract void reload();

	public abstract void openChapter(int chapterIndex);

	public ChapterInfo chapterInfo = null;
	public String publisher = "";
	public String coverUrl = "";

	public String encoding = "GBK";
	public String category = "";
	public String author = "";
	public String note = "";
	public String status = "";

	public abstract Vector getBookmarks();

	public abstract Vector getChapters();
	
	//file operations

	//constants
    public final int minBufSize = 100;
    public final int maxBufSize =100;
	public static int BLOCK_KB = 6;
	public static int BLOCK_SIZE = BLOCK_KB * 1024;
	
	public static int READ_BUFFER = BLOCK_SIZE + 100;


	public FileConnection connection = null;
	public InputStream inputStream = null;

	/**
	 * Opens the URL read-only, and opens a stream only if the file exists; failures are printed
	 * and swallowed, so inputStream can remain null afterwards.
	 */
	public void open(String url) {
		try {
			connection = (FileConnection) Connector.open(url, Connector.READ);
			if (connection.exists()) {
				openStream();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void openStream() {
		try {
			if(inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			inputStream = new DataInputStream(connection.openInputStream());
		} catch (Exception e) {

			e.printStackTrace();
		}
	
	}

	private void closeStream() {
		try {
			if(inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		
	}

	public void close() {
		try
		{
			closeStream();
			if (connection != null && connection.isOpen()) {
				connection.close();
				connection = null;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			
		}
	
	}
	
	 /**
	  * Only ASCII letters and the apostrophe count, so wrapText keeps runs of English words and
	  * contractions together while every other character is measured on its own.
	  */
	 public static boolean isWordChar(char ch) {
		return ((ch>='a') && (ch <='z')) || ((ch >= 'A') && (ch <= 'Z')) || (ch == '\'');
		}
	
    /**
     * Returns the pieces between delimiters and drops one trailing empty piece: split("a,b,", ",")
     * gives {"a","b"}, split("a,b", ",") also gives {"a","b"}, and text without the delimiter
     * comes back as a one-element array.
     */
    public static String[] split(String source, String delim) {
		Vector v = new Vector();
		int index = 0;
		int start = 0;
		index = source.indexOf(delim);
		if (index < 0) {
			return new String[] { source };
		}
		while ((index < source.length()) && (index != -1)) {
			v.addElement(source.substring(start, index));
			start = (index + delim.length());
			index = source.indexOf(delim, index + delim.length());
		}
		// Searches only the last delim.length() characters, which tests whether source ends with
		// the delimiter; if it does not, the tail after the last delimiter is added.
		if (source.indexOf(delim, source.length() - delim.length()) < 0) {
			v.addElement(source.substring(start));
		}
		String[] arrays = new String[v.size()];
		for (int i = 0; i < v.size(); i++) {
			arrays[i] = ((String) v.elementAt(i));
		}
		return arrays;
	}

    /**
     * Walks the text once, measuring with the font, and emits a line at each '\n', before a
     * character or word run that would overflow maxWidth, and at the end. Each emitted line also
     * appends its start offset, so lines[i] pairs with the i-th offset this call added; returns
     * null if anything throws.
     */
    public String[] wrapText(String text, Font f, int maxWidth, int startOffset) {
		String[] lines = null;
		//split the text with '\n'
		try {
			Vector v = new Vector();
			int start = 0;
			int lineWidth = 0;
			String line = "";
			
			// Running file position for non-BookReader books; each emitted line advances it by
			// that line's encoded length.
			int byteOffset = startOffset;
			for (int k = 0; k < text.length();) {
				char ch = text.charAt(k);// 取出单一的一个字符
				if(ch=='\n'){
					// a CRLF line loses its '\r' along with the '\n'
					if(k>start && text.charAt(k-1)=='\r'){
						line = text.substring(start, k-1);
					}else{
						line = text.substring(start, k);
					}
					v.addElement(line);
					if(this instanceof BookReader){
						// Character-based offset: with bytesPerChar 2 and startOffset 100, a line
						// starting at character 7 records 114.
						layout.offsets.addElement(new Integer(start * bytesPerChar + startOffset));
					}else{
						layout.offsets.addElement(new Integer(byteOffset));
						// the line's bytes in the file include the dropped line break
						int byteCount = text.substring(start, k + 1).getBytes(encoding).length;
						
						byteOffset += byteCount;
					}
					//接着出理下一个字符串
					lineWidth = 0;
					k++;
					start = k;
					// continue skips the end-of-text check below, so text ending in '\n' yields no
					// extra empty line.
					continue;
				}
				 if (isWordChar(ch))// 英文字符则进行如下处理
				{
					String englishStr = "";// 英文字符串
					// Collects the run of word characters from k, cut at 46 characters so one long
					// token is never measured whole.
					for (int m = k; m < text.length(); m++) {
						// 如果英文字符超过45个字符的话则按照字符的行来处理
						if ((m - k) > 45) {
							englishStr = text.substring(k, m);
							break;
						}
						if (!isWordChar(text.charAt(m)))// 不是英文字符的话则进行处理
						{
							englishStr = text.substring(k, m);
							break;
						}
						if (m == text.length() - 1) {
							englishStr = text.substring(k);
						}
					}
					if (lineWidth + f.stringWidth(englishStr) > maxWidth)// 该行显示未完
					{
						if (lineWidth == 0)	// 空的一行
						{
							// The run alone is wider than a line: characters are added until the
							// width passes maxWidth, the ones before that become a line, and k
							// moves past them.
							for (int n = 0; n < englishStr.length(); n++) {
								// 取出每一个字符
								char chh = englishStr.charAt(n);
								lineWidth += f.charWidth(chh);
								if (lineWidth > maxWidth) {
									// 如果一行显示不完，则进行截断处理
									String head = englishStr.substring(0, n);
									v.addElement(head);
									if(this instanceof BookReader){
										layout.offsets.addElement(new Integer(start * bytesPerChar + startOffset));
									}else{
										layout.offsets.addElement(new Integer(byteOffset));
										int byteCount = head.getBytes(encoding).length;
										byteOffset += byteCount;
									}
									k = k + n;
									start = k;
									lineWidth = 0;
									break;
								}
							}
						} else {
							// A non-empty line precedes the run, so it is closed here without
							// advancing k, and the next pass measures the run on an empty line.
							line = text.substring(start, k);
							v.addElement(line);
							if(this instanceof BookReader){
								layout.offsets.addElement(new Integer(start * bytesPerChar + startOffset));
							}else{
								layout.offsets.addElement(new Integer(byteOffset));
								int byteCount = line.getBytes(encoding).length;
								byteOffset += byteCount;
							}
							start = k;
							lineWidth = 0;
						}
					} else {
						lineWidth += f.stringWidth(englishStr);
						k += englishStr.length();
					}
				}
				// 英文字符的一行显示处理结束
				// 进行非英文字符的处理
				else if (lineWidth + f.charWidth(ch) > maxWidth) {
					// 如果一行显示不完，则取出该行字符串
					line = text.substring(start, k);
					v.addElement(line);
					if(this instanceof BookReader){
						layout.offsets.addElement(new Integer(start * bytesPerChar + startOffset));
					}else{
						layout.offsets.addElement(new Integer(byteOffset));
						int byteCount = line.getBytes(encoding).length;
						byteOffset += byteCount;
					}
					// k is not advanced, so this character opens the next line.
					start = k;
					lineWidth = 0;
				} else {
					lineWidth += f.charWidth(ch);
					k++;
				}
				// 判断是否超过这行，如果到最后一个字符则把剩下的字符串加入队列中
				if (k == text.length()) {
					// Reached after a width step consumed the last character; the remainder from
					// start becomes the final line.
					line = text.substring(start);
					// drop a trailing '\r'
					if(line.charAt(line.length()-1) == '\r'){
						line = line.substring(0, line.length()-1);
					}
					
					v.addElement(line);
					if(this instanceof BookReader) {
						layout.offsets.addElement(new Integer(start * bytesPerChar + startOffset));
					}else {
						layout.offsets.addElement(new Integer(byteOffset));
						int byteCount = line.getBytes(encoding).length;
						byteOffset += byteCount;
					}					
				}

			}

			lines = new String[v.size()];

			for (int i = 0; i < lines.length; i++) {
				lines[i] = (String) v.elementAt(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lines;
	}
	
}
