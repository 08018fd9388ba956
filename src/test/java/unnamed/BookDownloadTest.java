package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 10-13 (issue #7), from the store rows: a book's detail, a whole book through the download centre (pause,
 *  resume, two 100 KB ranges, then the shelf), "书籍已存在", and reading a book online chapter by chapter. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookDownloadTest {

	/**
	 * Tests run in name order, and each starts where the previous one stopped. job13 backs out of
	 * the chapter list job12 left, and job14c begins in the download centre 14b left.
	 */
	private static LibraryScreen store;
	private static File shelfDir;

	@BeforeClass
	public static void openTheStore() throws Exception {
		Phone.startReader();
		// Where the app keeps its books and download cache under the emulated e: root.
		shelfDir = new File(Phone.home, ".microemulator/filesystem/e/hipporeader");
		Phone.press(-7);
		Phone.waitFor("the store", () -> Phone.current() instanceof LibraryScreen && Phone.storePage().children.size() > 3);
		store = (LibraryScreen) Phone.current();
	}



	static String bookOf(Component c) {
		return c != null && c.tag instanceof BookItem ? ((BookItem) c.tag).name : null;
	}

	/** From the store: to the tab with this book, down to its row, fire; waits for the detail. */
	static BookDetailScreen openFromStore(String name, int tabKey) throws Exception {
		Phone.waitFor("the store", () -> Phone.current() == store);
		// tabKey 0 stays on the current tab. Otherwise the focus first moves down to a TextBlock
		// row, so the key switches tabs.
		if (tabKey != 0) {
			while (!(Phone.storePage().focusedChild instanceof TextBlock))
				Phone.press(-2); // off the search box and the headers, whose left/right keys are their own
			Phone.press(tabKey);
			Phone.waitFor("the tab with " + name, () -> {
				for (int i = 0; Phone.current() == store && i < Phone.storePage().children.size(); i++)
					if (name.equals(bookOf((Component) Phone.storePage().children.get(i))))
						return true;
				return false;
			});
		}
		// Gives up after twice the row count, since pressing down may wrap around.
		for (int n = 0; !name.equals(bookOf(Phone.storePage().focusedChild)); n++) {
			if (n > 2 * Phone.storePage().children.size())
				throw new AssertionError("no row " + name);
			Phone.press(-2);
		}
		Phone.press(-5);
		// More than four rows means the detail's content has arrived, not just the empty screen.
		Phone.waitFor("the detail of " + name, () -> Phone.current() instanceof BookDetailScreen
				&& Phone.current().contentView.children.size() > 4);
		return (BookDetailScreen) Phone.current();
	}

	static int count(String part) {
		int n = 0;
		for (String r : Phone.server.requests())
			if (r.indexOf(part) >= 0)
				n++;
		return n;
	}

	/** The ranges of this book's file asked so far. */
	static int ranges(String id) {
		// Counts only book.action requests whose query ends with this id, one request per range.
		int n = 0;
		for (String r : Phone.server.requests())
			if (r.indexOf("book.action?") >= 0 && r.endsWith("&id=" + id))
				n++;
		return n;
	}

	static String alertText() {
		BaseScreen s = Phone.current();
		return s instanceof AlertScreen ? ((AlertScreen) s).getText() : null;
	}

	/** Waits for the reader to show this text (the page is filled in after the reader appears). */
	static void readerShows(String text) throws Exception {
		Phone.waitFor(text + " on the page", () -> Phone.current() instanceof ReaderPage && ((ReaderPage) Phone.current()).lines != null
				&& ((ReaderPage) Phone.current()).lines.items.toString().indexOf(text) > 0);
	}

	@Test
	public void job10_detailOfAStoreRowWithCoverInfoButtonsAndCache() throws Exception {
		BookDetailScreen detail = openFromStore("西游记", 0);
		assertEquals("书籍简介", detail.title);
		TextBlock info = (TextBlock) detail.contentView.children.get(0);
		assertEquals("书名：西游记", Phone.field(info, "text"));
		assertEquals("[作者：吴承恩, 提供商：河马书城, 共2章　免费]", Arrays.toString((String[]) Phone.field(info, "texts")));
		// The cover is requested once, at 58x84 for a 240x320 screen.
		Phone.waitFor("the 58x84 cover", () -> count("id=1002&resolution=240_320&size=58_84") == 1);
		Phone.waitFor("the cover shown", () -> { try { return Phone.field(info, "image") != null; } catch (Exception e) { return false; } });
		ButtonBar buttons = (ButtonBar) detail.contentView.children.get(1);
		assertEquals("下载全本 在线阅读", buttons.getLabel(0) + " " + buttons.getLabel(1));
		assertTrue(detail.getSelectedItem() == buttons); // the first enabled row has the focus
		assertTrue(((MenuTextItem) detail.contentView.children.get(2)).getText().startsWith("石猴出世"));
		assertEquals("本书暂无书评。", ((MenuTextItem) detail.contentView.children.get(3)).getText());
		assertTrue(new File(shelfDir, "download/1002/1002.bookcover").length() > 0);

		Phone.press(-7);
		openFromStore("西游记", 0); // again: read from the .bookcover file, no second request, no rows twice
		// The detail of book 1002 was requested only once across both openings.
		assertEquals(1, count("bookid=1002&"));
		assertEquals(5, Phone.current().contentView.children.size());
	}

	@Test
	public void job11_wholeBookGoesToTheDownloadCentreThenExistsOnTheShelf() throws Exception {
		Phone.press(-7);
		BookDetailScreen detail = openFromStore("苏轼词选", -4);
		synchronized (Phone.server) { // the stand-in answers nothing while this holds it
			Phone.choose("下载全本");
			// Blocks until the download request has reached the server.
			while (count("download.action?") < 1)
				Phone.server.wait(1);
			Phone.waitFor("成功添加到下载中心", () -> "成功添加到下载中心".equals(alertText()));
		}
		assertEquals(1, count("&cid=2003&width=240&height=320")); // E8 from the detail, cid = the book id
		Phone.waitFor("the download's end", () -> "下载已完成,请到我的书架查看!".equals(alertText()));
		// The whole book came in a single range.
		assertEquals(1, count("book.action?"));
		assertTrue(new File(shelfDir, "2003/2003.nbp").length() > 0);
		assertEquals("苏轼词选", ((Book) AppContext.shelf.getBooks().elementAt(0)).fileUrl);

		Phone.press(-7);
		Phone.waitFor("the detail", () -> Phone.current() == detail);
		Phone.choose("下载全本");
		Phone.waitFor("书籍已存在", () -> "书籍已存在".equals(alertText()));
		// No new download request was made: the book already on the shelf stops it.
		assertEquals(1, count("cid=2003&"));
		Phone.press(-6);
		Phone.waitFor("the detail", () -> Phone.current() == detail);
	}

	@Test
	public void job12_readOnlineChapterByChapterNextAndPrevious() throws Exception {
		Phone.press(-7);
		openFromStore("李白诗选", 0);
		Phone.choose("在线阅读");
		Phone.waitFor("the chapter list", () -> Phone.current() instanceof ChapterListScreen);
		ChapterListScreen chapters = (ChapterListScreen) Phone.current();
		assertEquals("李白诗选", chapters.title);
		assertEquals("静夜思", ((MenuTextItem) chapters.contentView.children.get(0)).getText());
		assertEquals(5, chapters.contentView.children.size()); // four poems and the pager

		Phone.choose("静夜思");
		Phone.waitFor("the reader", () -> Phone.current() instanceof ReaderPage);
		assertEquals("静夜思", Phone.current().status);
		readerShows("床前明月光");
		assertEquals(1, count("&cid=200101&"));
		assertTrue(new File(shelfDir, "download/2001/200101.chapter").length() > 0);

		Phone.menu("读书导航", "下一章");
		Phone.waitFor("the next chapter", () -> Phone.current() instanceof ReaderPage && "望庐山瀑布".equals(Phone.current().status));
		readerShows("日照香炉生紫烟");
		assertEquals(1, count("&cid=200102&"));

		Phone.menu("读书导航", "上一章");
		Phone.waitFor("the previous chapter", () -> Phone.current() instanceof ReaderPage && "静夜思".equals(Phone.current().status));
		readerShows("床前明月光");
		assertEquals(1, count("&cid=200101&")); // from the download/2001 cache

		// a cached chapter whose list of pieces (its .xml entry) is over 100000 bytes still shows its text
		byte[] text = "早发白帝城\r\n朝辞白帝彩云间，千里江陵一日还。\r\n".getBytes(StandardCharsets.UTF_16LE);
		String xml = "<chapter>" + ("<text offset=\"0\" length=\"" + text.length + "\"/>").repeat(4000) + "</chapter>";
		Files.write(new File(shelfDir, "download/2001/200103.chapter").toPath(), LocalBooks.container("200103", "李白诗选",
				List.of("200103.xml", "200103.txt"), List.of(xml.getBytes(StandardCharsets.UTF_8), text)));
		Phone.menu("读书导航", "下一章");
		Phone.waitFor("the next chapter", () -> Phone.current() instanceof ReaderPage && "望庐山瀑布".equals(Phone.current().status));
		Phone.menu("读书导航", "下一章");
		Phone.waitFor("the cached chapter", () -> Phone.current() instanceof ReaderPage && "早发白帝城".equals(Phone.current().status));
		readerShows("朝辞白帝彩云间");
		assertEquals(0, count("&cid=200103&"));
	}

	@Test
	public void job13_downloadCentrePausesResumesInRangesAndPutsTheBookOnTheShelf() throws Exception {
		Phone.press(-7);
		Phone.waitFor("the chapter list", () -> Phone.current() instanceof ChapterListScreen);
		Phone.press(-7);
		Phone.waitFor("the detail", () -> Phone.current() instanceof BookDetailScreen);
		Phone.press(-7);
		openFromStore("西游记", -3);
		ProgressBar bar;
		DownloadTask task;
		synchronized (Phone.server) { // the stand-in answers nothing while this holds it
			Phone.choose("下载全本");
			while (count("book.action?") < 2) // 苏轼词选 took one range; this lets exactly one more through
				Phone.server.wait(1);
			Phone.waitFor("the alert", () -> alertText() != null);
			Phone.press(-7);
			Phone.menu("下载中心");
			Phone.waitFor("the download centre", () -> Phone.current() instanceof DownloadCenter);
			assertEquals("共有1本书", Phone.current().status);
			bar = (ProgressBar) Phone.current().getSelectedItem();
			task = (DownloadTask) bar.tag;
			assertEquals("西游记", task.title);
			assertTrue(Integer.parseInt(task.totalLength) > 102400); // the size from <size>, over one range
			// Progress is the whole percent covered by one range. For example, 102400 * 100 /
			// 150000 = 68 for a 150000-byte book.
			assertEquals(102400 * 100 / Integer.parseInt(task.totalLength), ((Integer) Phone.field(bar, "progress")).intValue());
			Phone.menu("暂停");
			// State "1" means paused.
			assertEquals("1", task.state);
		}
		Thread.sleep(1500); // the held second range comes back and is dropped; nothing more is asked
		// Three book requests in all: one for 苏轼词选 and two ranges for this book, the second of
		// which was dropped.
		assertEquals(3, count("book.action?"));
		// Only the first range was written to the .tmp file.
		assertEquals(102400, new File(shelfDir, "1002/1002.nbp.tmp").length());
		assertEquals(102400 * 100 / Integer.parseInt(task.totalLength), ((Integer) Phone.field(bar, "progress")).intValue());

		Phone.menu("开始");
		Phone.waitFor("the download's end", () -> "下载已完成,请到我的书架查看!".equals(alertText()));
		// Resuming requests the second range again, which adds one request.
		assertEquals(4, count("book.action?"));
		assertEquals(Integer.parseInt(task.totalLength), new File(shelfDir, "1002/1002.nbp").length());
		// Once complete, only the .nbp file remains.
		assertTrue(!new File(shelfDir, "1002/1002.nbp.tmp").exists());
		Phone.press(-7);
		Phone.waitFor("the empty centre", () -> "共有0本书".equals(Phone.current().status));

		Phone.press(-6); // 我的书架, alone on the left soft key now
		Phone.waitFor("the shelf", () -> Phone.current() instanceof ShelfScreen);
		assertEquals("西游记", ((Book) AppContext.shelf.getBooks().elementAt(0)).fileUrl);
		Phone.menu("打开");
		Phone.waitFor("the reader", () -> Phone.current() instanceof ReaderPage);
		readerShows("混沌未分天地乱");

		// a book queued while another downloads: neither is started twice, each file is what was served
		Phone.press(-7, -7);
		openFromStore("李白诗选", -4);
		Phone.press(-7);
		openFromStore("论语", -4); // two 100 KB ranges, the first held at the stand-in
		// Requests ending in this id are held until hold(null).
		Phone.server.hold("&id=3001");
		Phone.choose("下载全本");
		Phone.waitFor("its first range asked", () -> ranges("3001") == 1);
		Phone.press(-7, -7);
		openFromStore("李白诗选", -3);
		Phone.choose("下载全本"); // asked after that range: the centre reloads while 论语 runs
		Phone.server.hold(null);
		Phone.waitFor("both books", () -> new File(shelfDir, "3001/3001.nbp").exists() && new File(shelfDir, "2001/2001.nbp").exists());
		for (String id : new String[] {"3001", "2001"}) {
			byte[] served = new java.net.URL("http://127.0.0.1:" + Phone.server.port() + "/reader/book.action?id=" + id).openStream().readAllBytes();
			// Each book is fetched in 100 KB ranges, rounded up (150000 bytes makes 2). Each saved
			// file must equal what the server sends.
			assertEquals(id, (served.length + 102399) / 102400, ranges(id));
			assertArrayEquals(id, served, Files.readAllBytes(new File(shelfDir, id + "/" + id + ".nbp").toPath()));
		}
	}

	/** The labels of the shown screen's soft-key menu. */
	private static String menuLabels() {
		StringBuilder sb = new StringBuilder();
		TabPage menu = Phone.current().softKeys.menuView;
		// Bars on both sides let indexOf match a whole label only.
		for (int i = 0; i < menu.children.size(); i++)
			sb.append('|').append(((MenuItem) menu.children.get(i)).label);
		return sb.append('|').toString();
	}

	/** Back to the store from the screens a case left, to the 国学 tab (index 2), then the detail of this book there. */
	static BookDetailScreen openGuoxue(String name) throws Exception {
		// Backs out with -7 at most seven times, pausing so each screen can close.
		for (int n = 0; Phone.current() != store; n++) {
			if (n > 6)
				throw new AssertionError("not back at the store: " + Phone.describe(Phone.current()));
			Phone.press(-7);
			Thread.sleep(300);
		}
		TabBar tabs = (TabBar) Phone.field(store, "selector");
		// From tab 0, one -4 reaches tab 1 and openFromStore presses -4 again to reach tab 2. If
		// tab 2 is already selected it presses nothing. The focus must sit on a TextBlock first.
		if (tabs.getSelectedIndex() == 0) {
			while (!(Phone.storePage().focusedChild instanceof TextBlock))
				Phone.press(-2);
			Phone.press(-4);
		}
		return openFromStore(name, tabs.getSelectedIndex() == 2 ? 0 : -4);
	}

	@Test
	public void job14a_aChapterThatCannotBeSavedIsNotOpened() throws Exception {
		new File(shelfDir, "download").mkdirs();
		assertTrue(new File(shelfDir, "download/3005").createNewFile()); // a file where the book's chapter folder goes
		openGuoxue("三字经");
		Phone.choose("在线阅读");
		Phone.waitFor("the chapter list", () -> Phone.current() instanceof ChapterListScreen);
		BaseScreen chapters = Phone.current();
		Phone.choose("人之初");
		Phone.waitFor("the chapter asked", () -> count("&cid=300501&") == 1);
		// The chapter was requested but could not be saved, so the failure dialog appears instead
		// of the reader.
		Phone.waitFor("the failure shown", () -> "联网失败!请检查网络状态!".equals(alertText()));
		Phone.press(-7);
		Phone.waitFor("the alert closed", () -> alertText() == null);
		// Gives a late reader time to appear before the check.
		Thread.sleep(500);
		assertTrue(Phone.describe(Phone.current()), Phone.current() == chapters); // no reader opened on a chapter not saved
	}

	/** The download centre's task of this book, or null (also while the centre reloads its list). */
	static DownloadTask queued(String id) {
		try {
			// The list may be rebuilt while this reads it. A RuntimeException then counts as not
			// found.
			CommandList list = DownloadCenter.getInstance().getItemList();
			for (int i = 0; i < list.size(); i++)
				if (id.equals(((DownloadTask) ((Component) list.get(i)).tag).fileName))
					return (DownloadTask) ((Component) list.get(i)).tag;
		} catch (RuntimeException e) {
		}
		return null;
	}

	/** In the download centre, moves the focus to this book's row. */
	static void focusRow(String id) throws Exception {
		// Gives up after twice the row count, since the focus may wrap around.
		for (int n = 0; !id.equals(((DownloadTask) Phone.current().getSelectedItem().tag).fileName); n++) {
			if (n > 2 * Phone.current().contentView.children.size())
				throw new AssertionError("no row " + id);
			Phone.press(-2);
		}
	}

	@Test
	public void job14b_aFailedDownloadLetsTheBookWaitingBehindItStart() throws Exception {
		openGuoxue("道德经"); // queued and paused before its first range comes back
		Phone.server.hold("&id=3002");
		Phone.choose("下载全本");
		Phone.waitFor("its range asked", () -> ranges("3002") == 1);
		Phone.waitFor("the alert", () -> alertText() != null);
		Phone.press(-7);
		Phone.menu("下载中心");
		Phone.waitFor("the download centre", () -> Phone.current() instanceof DownloadCenter && queued("3002") != null);
		focusRow("3002");
		Phone.menu("暂停");
		// After the pause, the menu offers 开始 and no longer offers 暂停.
		assertTrue(menuLabels(), menuLabels().indexOf("|开始|") >= 0 && menuLabels().indexOf("|暂停|") < 0);
		Phone.server.hold(null);

		// A plain file at the book's folder path makes its download fail.
		assertTrue(new File(shelfDir, "3005").createNewFile()); // a file where 三字经's folder goes: its download fails
		openGuoxue("三字经");
		Phone.server.hold("&id=3005");
		Phone.choose("下载全本");
		Phone.waitFor("its range asked", () -> ranges("3005") == 1);
		Phone.waitFor("the alert", () -> alertText() != null);
		Phone.press(-7);
		Phone.menu("下载中心");
		Phone.waitFor("both in the centre", () -> Phone.current() instanceof DownloadCenter && queued("3005") != null);
		focusRow("3002");
		Phone.menu("开始"); // 道德经 waits while 三字经 runs
		Phone.server.hold(null);
		Phone.waitFor("道德经 downloaded", () -> new File(shelfDir, "3002/3002.nbp").exists());
		// State "4" means failed.
		Phone.waitFor("三字经 marked failed", () -> queued("3005") != null && "4".equals(queued("3005").state));
	}

	@Test
	public void job14c_deleteAllEmptiesTheCentreThenABookAddedLaterStillDownloads() throws Exception {
		Phone.waitFor("the download centre", () -> Phone.current() instanceof DownloadCenter); // 下载已完成 goes by itself
		Phone.menu("删除全部");
		Phone.waitFor("the empty centre", () -> "共有0本书".equals(Phone.current().status));
		// Removes the blocking file so this download can succeed.
		assertTrue(new File(shelfDir, "3005").delete());
		openGuoxue("三字经");
		Phone.choose("下载全本");
		Phone.waitFor("the download's end", () -> new File(shelfDir, "3005/3005.nbp").exists());
	}
}
