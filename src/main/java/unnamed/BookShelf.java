/*
 * Keeps the reader's bookshelf. On construction it sizes the reusable header buffers, picks a
 * storage root from the platform name and the filesystem roots, makes sure the application
 * directory exists, and on first run copies a bundled default book into it. getSortedBooks builds
 * the shelf: it recursively scans the application directory for .nbp packages, orders them by
 * numeric id with the default book first, appends plain-text books named in the opened-list file,
 * then applies the saved recently-read order. The currentFile and currentStream fields hold one
 * open file at a time, so openFile must come before reads and closeFile after. Path lists are
 * saved as one UTF-8 string joined by "#%*".
 */
package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BookShelf extends FileUtils {

	/**
	 * Widths of the leading .nbp header fields. loadNbpBook reads a 4-byte magic, a 4-byte
	 * integer, a 16-byte id, a 32-byte title and a 32-byte author field, in that order.
	 */
	private final int magicSize = 4;
	private final int versionSize = 4;
	private final int hashSize = 16;
	private final int titleSize = 32;
	private final int commentSize = 32;

	/**
	 * These buffers are allocated once in initStorage and refilled by every loadNbpBook call, so
	 * two package loads must not run at the same time.
	 */
	private byte[] prefixBuf = null;

	private byte[] lengthBuf = null;

	private byte[] idBuf = null;

	private byte[] descBuf = null;

	private byte[] authorBuf = null;

	/**
	 * 4 + 4 + 16 + 32 + 32 = 88 bytes, the span of the fixed fields before the count field.
	 */
	private final byte headerOffset = (byte) (magicSize + versionSize
			+ hashSize + titleSize + commentSize);

	private final int lengthSize = 4;

	/**
	 * Unused gap between the file count and the metadata length, read and then thrown away.
	 */
	private final int padSize = 40;

	private final int intSize = 4;

	private final int flagSize = 1;

	/**
	 * Three bytes hold the XML length as a 24-bit integer.
	 */
	private final int recordSize = 3;

	private byte[] countBuf = null;

	private byte[] paddingBuf = null;

	private byte[] sizeBuf = null;

	private byte[] flagBuf = null;

	private byte[] recordBuf = null;

	/**
	 * Bytes read after the 88-byte header and the 4-byte field: count 4 + padding 40 + metadata
	 * length 4. Together with 88 + 4 this makes 140, the stream position when the skip is
	 * computed.
	 */
	private final byte footerSize = 48;

	/**
	 * The single open file shared by openFile, copyDefaultBook, loadNbpBook and closeFile.
	 */
	private FileConnection currentFile = null;

	/**
	 * Input stream on currentFile, opened only when that file already exists.
	 */
	private InputStream currentStream = null;

	private Book currentItem = null;

	/**
	 * Result of getLocalBooks, replaced with a new vector on each call.
	 */
	private Vector foundFiles = null;

	public String rootPath = "";

	public int textWidth = 225;

	private int cursor = 0;

	/**
	 * Name of the file in the application directory that lists the paths of added text books.
	 */
	private String openedFlagName = "hasOpened.book";

	/**
	 * Checked at the start of each scanDirectory call. Once it is set, every later recursive call
	 * returns at once, so the scan winds down.
	 */
	public boolean scanCancelled;

	/**
	 * When true, a "/" is put between a directory URL and a child name while building paths.
	 */
	public boolean slashedPaths = false;

	/**
	 * Shelf contents in display order. Holds BookReader packages and TxtBook entries.
	 */
	private Vector books = null;

	/**
	 * Paths of text books on the shelf. Assigned only in loadOpenedList, and addBook appends to
	 * it.
	 */
	private Vector loadedPaths;

	/**
	 * Name of the file holding the recently-read order written by saveReadingList.
	 */
	private String lastReadingName = "book.lastReading";

	public void setRootPath(String path) {
		rootPath = path;
	}

	public String getRootPath() {
		return rootPath;
	}

	public Vector getLocalBooks() {
		foundFiles = new Vector();
		try {
			String basePath = ("file:///").concat(getRootPath());
			scanDirectory(basePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return foundFiles;
	}

	/**
	 * Depth-first walk. Hidden directories are not entered and hidden files are ignored. Every
	 * other file whose lower-cased name ends in "txt" becomes a TxtBook.
	 */
	private void scanDirectory(String currentPath) {
		if (scanCancelled)
			return;
		FileConnection connection = null;
		try {
			connection = (FileConnection) Connector.open(currentPath,
					Connector.READ);
			if (connection.isDirectory()) {
				if (!connection.isHidden()) {
					Enumeration items = connection.list();
					while (items.hasMoreElements()) {
						String child = (String) items.nextElement();
						// Listed directory names end in "/". The slash is stripped so the child
						// URL is always built the same way below.
						if (child.endsWith("/")) {
							child = child.substring(0, child.length() - 1);
						} else if (child.endsWith("..")) {
							child = child.substring(0, child.length() - 2);
						}

						String dirPath = connection.getURL();
						if (slashedPaths)
							scanDirectory(dirPath + "/" + child);
						else
							scanDirectory(dirPath + child);
					}
				}
			} else {
				if (!connection.isHidden()) {
					// The match is on the name's ending only, so any name that ends in "txt"
					// passes.
					if (connection.getName().toLowerCase().endsWith("txt")) {
						Book book = new TxtBook();
						book.fileSize = String.valueOf(connection.fileSize());
						// note and fileUrl both take the bare file name, while fullPath takes the
						// full URL.
						book.note = connection.getName();
						book.fileUrl = book.note;
						book.fullPath = connection.getURL();
						foundFiles.addElement(book);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Runs from the constructor. The buffers must exist before any package is parsed, and
	 * APP_DIR_NAME must be final before the directory check and the default-book copy that follow.
	 */
	private void initStorage() {
		try {
			prefixBuf = new byte[magicSize];
			lengthBuf = new byte[lengthSize];
			idBuf = new byte[hashSize];
			descBuf = new byte[titleSize];
			authorBuf = new byte[commentSize];
			countBuf = new byte[intSize];
			paddingBuf = new byte[padSize];
			sizeBuf = new byte[intSize];
			flagBuf = new byte[flagSize];
			recordBuf = new byte[recordSize];

			String loadSpace = ReaderMidlet.getInstance().getAppProperty(
					"loadSpace");
			try {
				// A missing or non-numeric property makes parseInt throw; the exception is caught
				// and the Book defaults stay. For example, 8 gives BLOCK_SIZE 8192 and READ_BUFFER
				// 8292.
				int len = Integer.parseInt(loadSpace);
				if (len > 0) {
					Book.BLOCK_KB = len;
					Book.BLOCK_SIZE = Book.BLOCK_KB * 1024;
					Book.READ_BUFFER = Book.BLOCK_SIZE + 100;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			books = new Vector();
			// 获取应用程序的基路径
			String platform = System.getProperty("microedition.platform");
			// Two platform names get a fixed layout with slashed paths. Any other platform derives
			// its root from the filesystem roots.
			if (platform.equals("SonyEricssonK800")) {
				Book.ROOT_DIR = "";
				slashedPaths = true;
				setRootPath("");
			} else if (platform.indexOf("wtk") != -1) {
				Book.APP_DIR_NAME = "root1/".concat(Book.APP_DIR_NAME);
				Book.ROOT_DIR = "";
				slashedPaths = true;
				setRootPath("root1/");
			} else {
				String root = null;
				String apiRoot = null;
				int rootCount = 0;
				Enumeration rootEnum = FileSystemRegistry.listRoots();
				String dir = "";
				Vector roots = new Vector();
				while (rootEnum.hasMoreElements()) {
					roots.addElement(rootEnum.nextElement());
				}
				rootCount = roots.size();
				Book.rootCount = rootCount;
				// With two or more roots the last one listed is used both as the scan root and as
				// the prefix of APP_DIR_NAME.
				if (roots.size() >= 2) {
					root = (String) roots.elementAt(roots.size() - 1);
					Book.APP_DIR_NAME = root.concat(Book.APP_DIR_NAME);
					Book.ROOT_DIR = root;
					setRootPath(root);
				} else {
					root = (String) roots.elementAt(0);
					apiRoot = System.getProperty("fileconn.dir.music");
					dir = apiRoot.substring("file:///".length());
					Book.APP_DIR_NAME = dir.concat(Book.APP_DIR_NAME);
					setRootPath(root);
				}
			}
			if (!FileUtils.fileExists(Book.APP_DIR_NAME)) {
				FileUtils.createDirectory(Book.APP_DIR_NAME);
			}
			// An empty HELPBOOK record store marks first run. Adding a 10-byte record afterwards
			// makes later launches skip the copy.
			if (!hasRecords()) {
				copyDefaultBook();
				saveRecord(new byte[10]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the bundled resource fully into memory in 1 KB chunks, then writes it to default.nbp
	 * in the application directory through the shared currentFile.
	 */
	private void copyDefaultBook() {
		InputStream dis = null;
		DataOutputStream out = null;
		try {
			dis = this.getClass().getResourceAsStream("/default.nbp");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = dis.read(buffer)) != -1) {
				bos.write(buffer, 0, length);
			}
			byte[] metaBuf = bos.toByteArray();
			dis.close();
			dis = null;
			String defaultUrl = "file:///" + Book.APP_DIR_NAME + "/"
					+ "default.nbp";
			// The file is created first so openFile finds it existing.
			if (!FileUtils.fileExists(defaultUrl)) {
				FileUtils.createFile(defaultUrl);
			}
			openFile(defaultUrl);
			out = currentFile.openDataOutputStream();
			out.write(metaBuf);
			out.close();
			out = null;
			closeFile();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
				if (out != null) {
					out.close();
					out = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	public BookShelf() {
		initStorage();
	}

	/**
	 * Opens the store, creating it if absent, and reports whether it holds at least one record.
	 * Any exception leaves the result false.
	 */
	public boolean hasRecords() {
		RecordStore rs = null;
		boolean found = false;
		try {
			rs = RecordStore.openRecordStore("HELPBOOK", true);
			if (rs.getNumRecords() != 0) {
				found = true;
			}
			// Closed here and set to null so the finally block only closes the store on the error
			// path.
			rs.closeRecordStore();
			rs = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
					rs = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return found;
	}

	/**
	 * Appends one record to HELPBOOK, creating the store if needed. Failures are only printed.
	 */
	public static void saveRecord(byte[] bytes) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("HELPBOOK", true);
			rs.addRecord(bytes, 0, bytes.length);
			rs.closeRecordStore();
			rs = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
					rs = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Image getCover(Book item, int width) {
		return item.getImage(width);
	}

	public String getSaveDir() {
		return Book.APP_DIR_NAME;
	}

	/**
	 * Parses the UTF-8 XML block of a package. Only a root named "nb" supplies the title,
	 * comment_flag and type values, but the child elements are read whatever the root is called. A
	 * non-numeric chapters total throws NumberFormatException up to the caller.
	 */
	private void parseMetadata(BookReader book, byte[] metaBuf)
			throws IOException {
		InputStreamReader reader = null;
		XmlDocument doc = null;
		XmlReader parser = null;
		reader = new InputStreamReader(new ByteArrayInputStream(metaBuf),
				"UTF-8");
		parser = new XmlReader(reader);
		doc = new XmlDocument();
		doc.parse(parser);
		Element root = doc.getRoot();
		String rootName = root.getName();
		if (rootName.equals("nb")) {
			book.fileUrl = root.getValue("title").getValue();
			book.commentFlag = root.getValue("comment_flag").getValue();
			book.type = root.getValue("type").getValue();
		}
		Vector children = NodeFilter.childElements(root);
		for (int i = 0; i < children.size(); i++) {
			Element child = (Element) children.elementAt(i);
			String name = child.getName();
			if (name.equals("id")) {
				book.bookId = child.getText();
			} else if (name.equals("keys")) {
				Vector c = NodeFilter.childElements(child);
				for (int j = 0; j < c.size(); j++) {
					Element e = (Element) c.elementAt(j);
					String tem = e.getName();
					if (tem.equals("author")) {
						book.authorName = e.getText();
					} else if (tem.equals("publisher")) {
						book.provider = e.getText();
					} else if (tem.equals("score")) {
						book.score = e.getText();
					} else if (tem.equals("paper_link")) {
						book.paperLink = e.getText();
					}
				}
			} else if (name.equals("display_lines")) {
				book.displayLines = child.getText();
			} else if (name.equals("description")) {
				// 书籍的介绍
				book.intro = child.getText();
			} else if (name.equals("chapters")) {
				// 书籍的总章节数
				String count = child.getValue("total").getValue();
				// Empty and null totals leave chapterCount unchanged.
				if (!"".equals(count) && null != count)
					book.chapterCount = Integer.parseInt(count);
			}
		}
	}

	/**
	 * Reads the fields strictly in file order, so the reads must stay in step with the layout. Any
	 * exception, or an XML length over 100000, yields null. The finally block closes the file on
	 * every path, including the early return.
	 */
	private BookReader loadNbpBook(String fullPath, String title) {
		BookReader book = new BookReader();
		try {
			openFile(fullPath);
			book.fullPath = fullPath;
			book.computeParentPath();
			book.clear();
			book.note = title;
			currentStream.read(prefixBuf);
			book.header = new String(prefixBuf, "UTF-8");
			currentStream.read(lengthBuf);
			book.xorKey = ByteUtil.bytesToInt(lengthBuf);
			currentStream.read(idBuf);
			book.bookId2 = new String(idBuf, "UTF-8");
			currentStream.read(descBuf);
			book.title = new String(descBuf, "UTF-8");
			currentStream.read(authorBuf);
			book.author2 = new String(authorBuf, "UTF-8");
			currentStream.read(countBuf);
			book.fileCount = ByteUtil.bytesToInt(countBuf);
			currentStream.read(paddingBuf);
			new String(paddingBuf, "UTF-8").trim();
			currentStream.read(sizeBuf);
			int metaLength = ByteUtil.bytesToInt(sizeBuf);
			currentStream.read(flagBuf);
			byte commentFlag = flagBuf[0];
			currentStream.read(recordBuf);
			int xmlLength = ByteUtil.bytesToInt24(recordBuf);
			book.fileSize = String.valueOf(currentFile.fileSize());
			// Skips from offset 140 to offset metaLength, where the XML starts. For example,
			// metaLength 200 gives 200 - 88 - 4 - 48 = 60 bytes skipped.
			ByteUtil.skipBytes(currentStream, metaLength - headerOffset
					- lengthSize - footerSize);
			if (xmlLength > 100000)
				return null;
			byte[] metaBuf = new byte[xmlLength];
			currentStream.read(metaBuf);
			parseMetadata(book, metaBuf);
			// Done after parsing, since reading the bookmark may use the fields filled in above.
			book.autoBookmark = book.readBookmark();
		} catch (Exception e) {
			book = null;
			e.printStackTrace();
		} finally {
			try {
				closeFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return book;
	}

	/**
	 * A text book already on the shelf with the same fullPath has its bookmark files deleted and
	 * is replaced in place, with no change to the opened list. Otherwise the path is saved to that
	 * file and the book goes to the front. The return value is true on each path.
	 */
	public boolean addBook(TxtBook book) {
		for (int i = 0; i < books.size(); i++) {
			Book loadedBook = (Book) books.elementAt(i);
			if (loadedBook instanceof TxtBook) {
				if (((TxtBook) loadedBook).fullPath
						.equals(book.fullPath)) {
					((TxtBook) loadedBook).deleteBookmarkFiles();
					books.removeElementAt(i);
					books.insertElementAt(book, i);
					return true;
				}
			}
		}
		FileConnection connection = null;
		DataOutputStream out = null;
		DataInputStream in = null;
		String names = "";
		try {
			connection = (FileConnection) Connector.open("file:///"
					+ Book.APP_DIR_NAME + "/" + openedFlagName,
					Connector.READ_WRITE);
			if (!connection.exists()) {
				connection.create();
				names = book.fullPath;
			} else {
				in = new DataInputStream(connection.openInputStream());
				// The whole file is read into a buffer the size of the file. For example, "a.txt"
				// becomes "a.txt#%*b.txt". The new string always extends the old one, so writing
				// from the start leaves no stale tail.
				byte[] existNames = new byte[(int) connection.fileSize()];
				in.read(existNames);
				names = new String(existNames, "UTF-8");
				if (names.length() != 0) {
					names += "#%*" + book.fullPath;
				} else {
					names = book.fullPath;
				}
			}

			out = new DataOutputStream(connection.openOutputStream());
			out.write(names.getBytes("UTF-8"));
			out.flush();
			loadedPaths.addElement(book.fullPath);
			books.insertElementAt(book, 0);
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
				if (out != null) {
					out.close();
					out = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Opens read-write. For a file that does not exist no input stream is opened, which lets
	 * callers create or write it. If the open fails, the method just returns.
	 */
	public void openFile(String fullPath) {
		try {
			currentFile = (FileConnection) Connector.open(fullPath,
					Connector.READ_WRITE);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			if (currentFile.exists()) {
				openInput();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Any earlier stream is closed first, so only one input is ever held.
	 */
	private void openInput() {
		try {
			if (currentStream != null) {
				currentStream.close();
				currentStream = null;
			}
			currentStream = new DataInputStream(currentFile.openInputStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void closeInput() {
		try {
			if (currentStream != null) {
				currentStream.close();
				currentStream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the stream before its connection and clears both fields for the next openFile.
	 */
	public void closeFile() {
		try {
			closeInput();
			if (currentFile != null && currentFile.isOpen()) {
				currentFile.close();
				currentFile = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like scanDirectory, but it does not check for hidden entries or cancellation, and it matches
	 * any URL ending in "nbp". Found books are added to books, with default.nbp put at the front.
	 */
	private void scanNbpFiles(String currentPath) {
		FileConnection connection = null;
		try {
			connection = (FileConnection) Connector.open(currentPath,
					Connector.READ);
			if (connection.isDirectory()) {
				Enumeration items = connection.list();
				while (items.hasMoreElements()) {
					String child = (String) items.nextElement();
					if (child.endsWith("/")) {
						child = child.substring(0, child.length() - 1);
					} else if (child.endsWith("..")) {
						child = child.substring(0, child.length() - 2);
					}

					String dirPath = connection.getURL();
					if (slashedPaths)
						scanNbpFiles(dirPath + "/" + child);
					else
						scanNbpFiles(dirPath + child);
				}
			} else {
				String url = connection.getURL();
				if (url.endsWith("nbp")) {
					try {
						BookReader book = null;
						// A trailing "/" is removed so loadNbpBook gets a file URL.
						if (url.charAt(url.length() - 1) == '/') {
							book = loadNbpBook(
									url.substring(0, url.length() - 1),
									connection.getName());
						} else {
							book = loadNbpBook(url, connection.getName());
						}

						if (book != null) {
							if (connection.getName().endsWith("default.nbp")) {
								books.insertElementAt(book, 0);
							} else {
								books.addElement(book);
							}
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			ErrorForm.log(this, e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception e) {
				ErrorForm.log(this, e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * The file is deleted and recreated so a shorter list leaves no leftover bytes. For example,
	 * [a, b, c] is written as "a#%*b#%*c", and an empty list gives an empty file.
	 */
	private void saveReadingList(Vector list) {
		FileConnection connection = null;
		DataOutputStream out = null;
		try {
			connection = (FileConnection) Connector.open("file:///"
					+ Book.APP_DIR_NAME + "/" + lastReadingName,
					Connector.READ_WRITE);
			if (!connection.exists()) {
				connection.create();
			} else {
				connection.delete();
				connection.create();
			}
			String names = "";
			for (int i = 0; i < list.size(); i++) {
				if (i == list.size() - 1) {
					names += ((Book) list.elementAt(i)).fullPath;
				} else {
					names += ((Book) list.elementAt(i)).fullPath + "#%*";
				}
			}
			out = new DataOutputStream(connection.openOutputStream());
			out.write(names.getBytes("UTF-8"));
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
					out = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Moves the book to the front, saves the whole shelf order as the recently-read list, then
	 * reloads the book.
	 */
	public void markOpened(Book item) {
		currentItem = item;
		moveToFront(currentItem);
		saveReadingList(books);
		currentItem.reload();
	}

	/**
	 * Paths that no longer exist are skipped quietly, but they stay in the opened-list file.
	 */
	private void loadTextBook(String bookPath) {
		FileConnection connection = null;
		try {
			connection = (FileConnection) Connector.open(bookPath,
					Connector.READ_WRITE);
			if (connection.exists()) {
				TxtBook book = new TxtBook();
				book.fullPath = bookPath;
				book.note = connection.getName();
				book.fileUrl = book.note;
				book.fileSize = String.valueOf(connection.fileSize());
				book.autoBookmark = book.loadAutoBookmark();
				loadedPaths.addElement(bookPath);
				books.addElement(book);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Resets loadedPaths and appends each listed text book after the packages that were already
	 * loaded.
	 */
	private void loadOpenedList() {
		FileConnection connection = null;
		DataInputStream in = null;
		loadedPaths = new Vector();
		try {
			connection = (FileConnection) Connector.open("file:///"
					+ Book.APP_DIR_NAME + "/" + openedFlagName,
					Connector.READ_WRITE);
			if (connection.exists()) {
				in = new DataInputStream(connection.openInputStream());
				byte[] data = new byte[(int) connection.fileSize()];
				in.read(data);
				String names = new String(data, "UTF-8");
				String[] paths = ByteUtil.split(names, "#%*");
				if (paths.length != 0) {
					for (int i = 0; i < paths.length; i++) {
						loadTextBook(paths[i]);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Only the first entry with a matching fullPath is moved.
	 */
	private void moveToFront(Book book) {
		try {
			for (int i = 0; i < books.size(); i++) {
				Book item = (Book) books.elementAt(i);
				if (item.fullPath.equals(book.fullPath)) {
					books.removeElementAt(i);
					books.insertElementAt(item, 0);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saved paths are handled from last to first, each moved to the front, so they end up in saved
	 * order ahead of unlisted books. For example, saved "b#%*a" with [a, c, b]: "a" gives [a, c,
	 * b], then "b" gives [b, a, c].
	 */
	private void restoreOrder() {
		FileConnection connection = null;
		DataInputStream in = null;
		try {
			connection = (FileConnection) Connector.open("file:///"
					+ Book.APP_DIR_NAME + "/" + lastReadingName,
					Connector.READ);
			if (connection.exists()) {
				in = new DataInputStream(connection.openInputStream());
				byte[] data = new byte[(int) connection.fileSize()];
				in.read(data);
				String names = new String(data, "UTF-8");
				String[] paths = ByteUtil.split(names, "#%*");
				Vector pathNames = new Vector();
				for (int i = 0; i < paths.length; i++) {
					pathNames.addElement(paths[i]);
				}
				for (int i = pathNames.size() - 1; i >= 0; i--) {
					for (int j = 0; j < books.size(); j++) {
						Book book = (Book) books.elementAt(j);
						if (book.fullPath.equals(pathNames.elementAt(i))) {
							books.removeElementAt(j);
							books.insertElementAt(book, 0);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	public Vector getBooks() {
		return books;
	}

	/**
	 * Every entry is cast to BookReader, so the sort must run before loadOpenedList adds any
	 * TxtBook. A non-numeric bookId throws inside the sort, and the catch then skips loading the
	 * text books and restoring the order.
	 */
	public Vector getSortedBooks() {
		try {
			scanNbpFiles("file:///" + Book.APP_DIR_NAME);
			Book defaultBook = null;
			for (int i = 0; i < books.size(); i++) {
				BookReader book = (BookReader) books.elementAt(i);
				if (book.fullPath.endsWith("default.nbp")) {
					defaultBook = book;
					books.removeElement(book);
					// The removal shifts the next book into index i, so i is stepped back to look
					// at it.
					i--;
				} else {
					// Any later book with a smaller id is moved to index i and becomes the one to
					// compare against. For example, ids 5,3,4 become 3,5,4 and then 3,4,5.
					for (int j = i; j < books.size(); j++) {
						BookReader book2 = (BookReader) books.elementAt(j);
						int id1 = Integer.parseInt(book.bookId);
						int id2 = Integer.parseInt(book2.bookId);
						if (id1 > id2) {
							books.removeElementAt(j);
							books.insertElementAt(book2, i);
							book = book2;
						}
					}
				}
			}
			if (defaultBook != null) {
				books.insertElementAt(defaultBook, 0);
			}
			loadOpenedList();
			restoreOrder();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return books;
	}

	public void addDownloadedBook(String fileUrl) {
		try {
			// A download named x is expected at APP_DIR_NAME/x/x.nbp. For example, "123" gives
			// ".../123/123.nbp".
			String importFile = "file:///" + Book.APP_DIR_NAME + "/" + fileUrl
					+ "/" + fileUrl + ".nbp";
			BookReader book = loadNbpBook(importFile, fileUrl + ".nbp");
			boolean found = false;
			int index = -1;
			// If several books share the id, the last match is the one replaced. The new book is
			// put at the front either way.
			for (int i = 0; i < books.size(); i++) {
				Book item = (Book) books.elementAt(i);
				if (item.bookId.equals(book.bookId)) {
					found = true;
					index = i;
				}
			}
			if (found) {
				books.removeElementAt(index);
				books.insertElementAt(book, 0);
			} else {
				books.insertElementAt(book, 0);
			}
			// The order is saved and the shelf screen updated before the download staging
			// directory is removed.
			saveReadingList(books);
			ShelfScreen.getInstance().setBooks(books);
			String downloadPath = "file:///" + Book.APP_DIR_NAME + "/"
					+ "download" + "/" + fileUrl;
			if (FileUtils.fileExists(downloadPath)) {
				FileUtils.deleteDirectory(downloadPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
