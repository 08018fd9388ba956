package unnamed;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue #5, books already on the phone: open (job 2), read (14), bookmarks (15), reading settings (17),
 * delete (3), properties (4), find TXT books (5). The books are made under the phone's file roots before
 * the start: GBK, UTF-8 and UTF-16 TXT books in e/books (the TXT search scans the root e/), three TXT books
 * in c/ for the reading and delete tests, the two-chapter NBP 白居易诗选, a copy to delete and the one-poem
 * NBP 唐诗一首 in the shelf folder; hasOpened.book lists the TXT books added to the shelf before, as 添加 leaves it.
 */
public class LocalBookTest {

	/**
	 * GBK is looked up by name because StandardCharsets does not include it.
	 */
	static final Charset GBK = Charset.forName("GBK");
	static final String READ_NAME = "古文.txt", DELETE_NAME = "删除测试.txt", DELETE_TITLE = "删除测试";
	static final String SONNETS_NAME = "十四行诗.txt", POEM_TITLE = "唐诗一首";
	static File e, c, shelfDir;
	static ShelfScreen shelf;
	/**
	 * The ids of the shelf's BookReader items in shelf order, space-separated, collected once at
	 * start.
	 */
	static String shelfIds = "";

	@BeforeClass
	public static void start() throws Exception {
		// Every file is made before the reader starts, so its first scan sees them all.
		Phone.prepare();
		e = Phone.root("e");
		c = Phone.root("c");
		File books = new File(e, "books");
		LocalBooks.txt(books, LocalBooks.GBK_NAME, "guwen.txt", GBK);
		LocalBooks.txt(books, LocalBooks.UTF8_NAME, "xiaopin.txt", UTF_8);
		LocalBooks.txt(books, LocalBooks.UTF16_NAME, "pipaxing.txt", UTF_16LE);
		LocalBooks.txt(c, READ_NAME, "guwen.txt", GBK);
		LocalBooks.txt(c, DELETE_NAME, "xiaopin.txt", GBK);
		shelfDir = new File(e, Book.APP_DIR_NAME);
		LocalBooks.nbp(shelfDir, LocalBooks.NBP_ID, LocalBooks.NBP_TITLE);
		// a UTF-8 book as Unix editors save it (LF line ends), its English part longer than a 6 KB block
		Files.write(new File(c, SONNETS_NAME).toPath(), LocalBooks.text("sonnets.txt").replace("\r\n", "\n").getBytes(UTF_8));
		// the shelf sorts its NBP books by id: give the three books ids that the file system lists out of order (high, low, middle)
		File[] nbps = { new File(shelfDir, "9002/9002.nbp"), new File(shelfDir, "tangshi.nbp") };
		String[][] poem = { { "100", "静夜思", "jingyesi.txt" } };
		LocalBooks.nbp(nbps[0], "9002", DELETE_TITLE, LocalBooks.CHAPTERS);
		LocalBooks.nbp(nbps[1], "9003", POEM_TITLE, poem);
		// Records the order in which the file system lists 9002, 9001.nbp and tangshi.nbp. Other
		// entries are skipped. Fewer than three makes an index below fail.
		List<String> listed = new ArrayList<>();
		for (String name : shelfDir.list())
			if (name.equals("9002") || name.endsWith(".nbp"))
				listed.add(name);
		// Ranks by listed position: the first gets the highest id, the second the lowest, the
		// third the middle. With 9001.nbp listed first, base is 8801, 9002 becomes 8801 and
		// tangshi.nbp 8901. The ids are never in listing order, and 9001 keeps its own.
		int[] rank = { 200, 0, 100 };
		int base = 9001 - rank[listed.indexOf(LocalBooks.NBP_ID + ".nbp")];
		LocalBooks.nbp(nbps[0], "" + (base + rank[listed.indexOf("9002")]), DELETE_TITLE, LocalBooks.CHAPTERS);
		LocalBooks.nbp(nbps[1], "" + (base + rank[listed.indexOf("tangshi.nbp")]), POEM_TITLE, poem);
		// Joins the TXT books already on the shelf with #%*.
		String opened = "file:///e/books/" + LocalBooks.GBK_NAME + "#%*file:///e/books/" + LocalBooks.UTF8_NAME + "#%*file:///c/"
				+ READ_NAME + "#%*file:///c/" + DELETE_NAME + "#%*file:///c/" + SONNETS_NAME;
		Files.write(new File(shelfDir, "hasOpened.book").toPath(), opened.getBytes(UTF_8));
		shelf = Phone.startReader();
		for (Object b : AppContext.shelf.getBooks())
			if (b instanceof BookReader)
				shelfIds += " " + ((BookReader) b).bookId;
		// Confirms the folder that the paths in these tests assume.
		assertEquals("e/hipporeader", Book.APP_DIR_NAME);
	}

	@Before
	public void onTheShelf() {
		// Each test starts on the shelf.
		ScreenCanvas.getInstance().show(shelf);
	}

	/** Job 2: 打开 shows each kind of book in the reader, decoded, at its auto-saved position (the start when there is none). */
	@Test
	public void opensGbkUtf8AndNbpBooksAtTheirSavedPosition() throws Exception {
		String[][] books = { { LocalBooks.GBK_NAME, "guwen.txt", "GBK", "古文选读" }, { LocalBooks.UTF8_NAME, "xiaopin.txt", "UTF-8", "小品文选" },
				{ LocalBooks.NBP_TITLE, "changhenge.txt", "UTF-16LE", "长恨歌" } };
		for (String[] b : books) {
			ReaderPage r = open(b[0]);
			String full = flat(LocalBooks.text(b[1])) + (b[0].equals(LocalBooks.NBP_TITLE) ? flat(LocalBooks.text("pipaxing.txt")) : "");
			// An NBP book is checked as UTF-16LE. A TXT book reports the encoding it was detected
			// as.
			assertEquals(b[0], b[2], r.book instanceof BookReader ? "UTF-16LE" : r.book.encoding);
			String resume = r.book.autoBookmark == null ? b[3] : r.book.status; // the saved line (wrapped as it was then)
			// Either string may be the longer, since the saved line may have wrapped differently.
			assertTrue(b[0] + " resumes at " + firstLine(r), firstLine(r).startsWith(resume) || resume.startsWith(firstLine(r)));
			assertTrue(b[0] + " shows " + shown(r), full.contains(shown(r)));
			Phone.press(-7);
			Phone.waitFor("the shelf", () -> Phone.current() == shelf);
		}
	}

	/** Job 14 with a TXT book: the title tips, 8/2 scroll, 6/4 page across the 6 KB blocks (NextLoadTask, PrevLoadTask), # full
	 *  screen; 返回 saves the position, which the shelf shows and the next 打开 resumes. The GBK text has 祎, whose second byte
	 *  is below 0x80: the block must still end on a character, or the next block is shown as garbage. */
	@Test
	public void readsATxtBookPageByPageAcrossItsBlocksAndResumesThere() throws Exception {
		String full = flat(LocalBooks.text("guwen.txt"));
		ReaderPage r = open(READ_NAME);
		TxtBook book = (TxtBook) r.book;
		// The title shows the key tip once the book is laid out.
		Phone.waitFor("the title tips", () -> "4/6键翻页".equals(r.title));
		int top = r.canvas.getFirstVisibleIndex();
		Phone.press('8');
		assertEquals(top + 1, r.canvas.getFirstVisibleIndex());
		Phone.press('2');
		assertEquals(top, r.canvas.getFirstVisibleIndex());
		// startOffset leaves 0 once paging crosses into the second block. Forty pages bounds the
		// loop.
		for (int n = 0; book.startOffset == 0; n++) {
			assertTrue("no second block after " + n + " pages", n < 40);
			page(r, '6');
		}
		assertTrue("the second block shows " + shown(r), full.contains(shown(r)));
		for (int n = 0; book.startOffset != 0; n++) {
			assertTrue("not back in the first block after " + n + " pages", n < 40);
			page(r, '4');
		}
		assertTrue("the first block shows " + shown(r), full.contains(shown(r)));
		Phone.press('#');
		Phone.waitFor("the text on the whole screen", () -> r.contentTop == 0 && r.contentHeight == r.screenHeight);
		Phone.press('#');
		Phone.waitFor("the title bar back", () -> r.contentTop > 0);
		page(r, '6');
		String line = firstLine(r);
		Phone.press(-7);
		Phone.waitFor("the shelf", () -> Phone.current() == shelf);
		// The shelf row's status shows the saved first line.
		assertEquals(line, focus(READ_NAME).status);
		assertEquals(line, firstLine(open(READ_NAME)));
	}

	/** Job 14 with the NBP book, menu 读书导航: 目录 (the chapter list replaces the reader, so 返回 goes to the shelf),
	 *  上一章/下一章, 跳转 to a percent (LoadByIndexTask), and the mistake its code checks, a negative percent. */
	@Test
	public void navigatesTheNbpBookByContentsChapterAndPercent() throws Exception {
		String chapter1 = flat(LocalBooks.text("changhenge.txt")), chapter2 = flat(LocalBooks.text("pipaxing.txt"));
		ReaderPage first = open(LocalBooks.NBP_TITLE);
		Phone.menu("读书导航", "目录");
		Phone.waitFor("the contents", () -> Phone.current() instanceof ChapterListScreen);
		assertEquals(LocalBooks.NBP_TITLE, Phone.current().title);
		Phone.choose("琵琶行");
		Phone.waitFor("the second chapter", () -> Phone.current() instanceof ReaderPage && Phone.current() != first);
		ReaderPage r = (ReaderPage) Phone.current();
		assertEquals("琵琶行", r.status);
		assertTrue(shown(r), shown(r).startsWith("琵琶行浔阳江头夜送客"));
		Phone.menu("读书导航", "上一章");
		settle(r);
		assertEquals("长恨歌", r.status);
		assertTrue(shown(r), shown(r).startsWith("长恨歌汉皇重色思倾国"));
		Phone.menu("读书导航", "下一章");
		settle(r);
		assertEquals("琵琶行", r.status);
		Phone.menu("读书导航", "下一章");
		expectAlert("已经是结尾了");
		Phone.press(-7);
		jump("50");
		settle(r);
		int chapterBytes = LocalBooks.text("pipaxing.txt").length() * 2;
		// The jump offset is in bytes, kept even by working in UTF-16 characters. A 1000-byte
		// chapter at 50% gives 500 * 50 / 100 = 250 characters, which is byte 500.
		assertEquals((chapterBytes >> 1) * 50 / 100 << 1, ((Integer) r.lines.offsets.elementAt(0)).intValue());
		assertTrue(shown(r), chapter2.contains(shown(r)) && !chapter1.contains(shown(r)));
		jump("-5");
		expectAlert("您的输入有误...");
		// Closes every dialog the bad input opened.
		while (Phone.current() instanceof AlertScreen)
			Phone.press(-7);
		settle(r);
		Phone.press(-7);
		Phone.waitFor("the shelf", () -> Phone.current() == shelf);
	}

	/** Job 15: 管理书签 with none, * adds one, the list shows "date  line", 打开 goes back to it, 删除 empties the list. */
	@Test
	public void addsListsOpensAndDeletesABookmark() throws Exception {
		ReaderPage r = open(LocalBooks.UTF8_NAME);
		Phone.menu("书签", "管理书签");
		expectAlert("还没有添加任何书签");
		Phone.press(-7);
		page(r, '6');
		String line = firstLine(r);
		Phone.press('*');
		expectAlert("添加书签成功！");
		Phone.press(-7);
		page(r, '6');
		assertNotEquals(line, firstLine(r));
		Phone.menu("书签", "管理书签");
		Phone.waitFor("the bookmark list", () -> Phone.current() instanceof AlertScreen);
		AlertScreen list = (AlertScreen) Phone.current();
		assertEquals("书签列表", list.title);
		assertEquals(1, list.contentView.children.size());
		// The row text is today's date, two spaces, then the bookmarked line.
		assertEquals(ByteUtil.getDateString() + "  " + line, ((MenuTextItem) list.contentView.children.get(0)).text);
		Phone.menu("打开");
		settle(r);
		assertEquals(line, firstLine(r));
		Phone.menu("书签", "管理书签");
		Phone.menu("删除");
		expectAlert("还没有添加任何书签");
		Phone.press(-7);
	}

	/** Job 17: 阅读设置 from the shelf saves the choices in SETTINGRESOLUTION, the reader opens with them; from the reader
	 *  恢复默认 + 返回 saves the defaults and lays the reader out again. */
	@Test
	public void savesReadingSettingsAndAppliesThemToTheReader() throws Exception {
		Phone.menu("阅读设置");
		Phone.waitFor("the settings", () -> Phone.current() instanceof ReadSettingsScreen);
		ChoiceGroup fontSize = (ChoiceGroup) Phone.current().contentView.children.get(0);
		Phone.waitFor("the focus on 字体大小", () -> Phone.current().getSelectedItem() == fontSize);
		// Fire opens 字体大小, two presses go down, and fire picks the third choice, 大号.
		Phone.press(-5, -2, -2, -5);
		assertEquals("大号", fontSize.getSelectedItem());
		Phone.press(-7);
		Phone.waitFor("the shelf", () -> Phone.current() == shelf);
		// The first saved value is the font size index: 2 for 大号.
		assertArrayEquals(new int[] { 2, 1, 0 }, XmlUtil.loadResolution());
		ReaderPage r = open(LocalBooks.NBP_TITLE);
		assertSame(UiResources.fonts[2], r.font);
		Phone.menu("阅读设置");
		Phone.waitFor("the settings", () -> Phone.current() instanceof ReadSettingsScreen);
		// -6 is 恢复默认, then -7 returns, which saves the defaults.
		Phone.press(-6, -7);
		settle(r);
		assertArrayEquals(new int[] { 0, 1, 0 }, XmlUtil.loadResolution());
		assertSame(UiResources.fonts[0], r.font);
	}

	/** Job 3: 删除 takes a TXT book off the shelf and deletes its file; an NBP book in its own folder goes with the folder. */
	@Test
	public void deletesATxtAndAnNbpBook() throws Exception {
		int books = AppContext.shelf.getBooks().size();
		focus(DELETE_NAME);
		Phone.menu("删除");
		Phone.waitFor("the TXT book gone", () -> find(DELETE_NAME) == null && Phone.current() == shelf);
		assertFalse(new File(c, DELETE_NAME).exists());
		focus(DELETE_TITLE);
		Phone.menu("删除");
		Phone.waitFor("the NBP book gone", () -> find(DELETE_TITLE) == null && Phone.current() == shelf);
		assertFalse(new File(shelfDir, "9002").exists());
		// The shelf's count drops by the two deleted books.
		assertEquals("我的书架(共" + (books - 2) + "本书)", shelf.status);
	}

	/** Job 4: 书籍属性 of an NBP and of a TXT book. */
	@Test
	public void showsBookProperties() throws Exception {
		focus(LocalBooks.NBP_TITLE);
		Phone.menu("书籍属性");
		// The size is in whole kilobytes, rounded down.
		expectAlert("书名:白居易诗选\n作者:白居易\n大小:" + new File(shelfDir, "9001.nbp").length() / 1024 + "KB\n路径:e/hipporeader/9001.nbp");
		Phone.press(-7);
		focus(LocalBooks.GBK_NAME);
		Phone.menu("书籍属性");
		expectAlert("文件名:古文选读.txt\n大小:" + new File(e, "books/" + LocalBooks.GBK_NAME).length() / 1024 + "KB\n路径:e/books/古文选读.txt");
		Phone.press(-7);
	}

	/** Job 5: 搜书 → 搜索TXT书籍 finds the TXT books under the root; 添加 with none chosen says so, 返回 with one chosen asks (确定 leaves for the shelf, 返回 stays),
	 *  添加 puts the chosen UTF-16 book on the shelf (查看), where it opens decoded. */
	@Test
	public void findsTxtBooksAndAddsTheChosenOne() throws Exception {
		int books = shelf.contentView.children.size();
		Phone.menu("搜书", "搜索TXT书籍");
		Phone.waitFor("the search", () -> Phone.current() instanceof BookSearchScreen);
		BookSearchScreen search = (BookSearchScreen) Phone.current();
		assertEquals("搜索本地书籍", search.title);
		assertEquals("搜索已完成，共搜索到3本", search.status);
		// Presses 添加 with nothing chosen.
		Phone.press(-6);
		expectAlert("未选择任何书籍");
		Phone.press(-6);
		checkUtf16Row(search);
		Phone.press(-7);
		expectAlert("是否放弃已选择的书籍？");
		Phone.press(-6); // 确定: the choice is dropped, back on the shelf as it was
		Phone.waitFor("the shelf", () -> Phone.current() == shelf);
		assertEquals(books, shelf.contentView.children.size());
		Phone.menu("搜书", "搜索TXT书籍");
		Phone.waitFor("the search", () -> Phone.current() instanceof BookSearchScreen && Phone.current() != search);
		BookSearchScreen again = (BookSearchScreen) Phone.current();
		checkUtf16Row(again);
		Phone.press(-7);
		expectAlert("是否放弃已选择的书籍？");
		Phone.press(-7); // 返回: the list stays
		Phone.waitFor("the search again", () -> Phone.current() == again);
		Phone.press(-6);
		expectAlert("所选书籍已添加到我的书架");
		Phone.press(-6);
		Phone.waitFor("the shelf", () -> Phone.current() == shelf);
		assertEquals(LocalBooks.UTF16_NAME, ((Book) shelf.contentView.getChild(0).tag).note);
		assertTrue(new String(Files.readAllBytes(new File(shelfDir, "hasOpened.book").toPath()), UTF_8)
				.contains("file:///e/books/" + LocalBooks.UTF16_NAME));
		ReaderPage r = open(LocalBooks.UTF16_NAME);
		assertEquals("UTF-16LE", r.book.encoding);
		// The byte-order mark of the UTF-16 file stays in the shown text.
		assertTrue(shown(r), shown(r).startsWith("\uFEFF琵琶行浔阳江头夜送客，枫叶荻花秋瑟瑟。"));
	}

	/** Job 1: the shelf lists the help book, then the NBP books by id, whatever order the file system gives them in. */
	@Test
	public void startsWithTheNbpBooksSortedById() {
		// Four ids (the help book and the three NBP books), which must be strictly rising.
		String[] ids = shelfIds.trim().split(" ");
		assertEquals(shelfIds, 4, ids.length);
		for (int i = 1; i < ids.length; i++)
			assertTrue(shelfIds, Integer.parseInt(ids[i - 1]) < Integer.parseInt(ids[i]));
	}

	/** Job 14 with a UTF-8 book with LF line ends and blank lines and a long English (ASCII) part: the lines are shown whole,
	 *  6 pages through its blocks to the end, 跳转 lands on the percent, 4 pages back to the start, and 返回 saves an
	 *  English line that the next 打开 resumes at. */
	@Test
	public void readsAUtf8BookWithLfLinesAndALongEnglishPart() throws Exception {
		// The source text has CRLF line ends. Removing them gives what the reader's unbroken lines
		// join into.
		String full = LocalBooks.text("sonnets.txt").replace("\r\n", "");
		ReaderPage r = open(SONNETS_NAME);
		TxtBook book = (TxtBook) r.book;
		assertEquals("UTF-8", book.encoding);
		assertTrue(shown(r), shown(r).startsWith("莎士比亚十四行诗选　　莎士比亚一生写有"));
		for (int n = 0; !book.isAtEnd(); n++) {
			assertTrue("not at the end after " + n + " pages", n < 40);
			page(r, '6');
			assertTrue(shown(r), full.contains(shown(r)));
		}
		assertTrue(shown(r), shown(r).endsWith("再参照各家译本细细体会。"));
		jump("85");
		settle(r);
		// At 85%, a 10000-byte file gives 5000 * 85 / 100 = 4250 characters, which is byte 8500.
		assertEquals((book.fileLength >> 1) * 85 / 100 << 1, ((Integer) r.lines.offsets.elementAt(0)).intValue());
		for (int n = 0; book.startOffset != 0; n++) {
			assertTrue("not back at the start after " + n + " pages", n < 40);
			page(r, '4');
			assertTrue(shown(r), full.contains(shown(r)));
		}
		page(r, '6');
		page(r, '6');
		String line = firstLine(r);
		// Printable ASCII only, so the line comes from the English part.
		assertTrue(line, line.matches("[ -~]+"));
		Phone.press(-7);
		Phone.waitFor("the shelf", () -> Phone.current() == shelf);
		assertEquals(line, firstLine(open(SONNETS_NAME)));
	}

	/** Job 14 with a chapter shorter than the screen: after 跳转 to its middle, 4 shows it whole from its first line. */
	@Test
	public void pagesBackInAChapterShorterThanTheScreen() throws Exception {
		ReaderPage r = open(POEM_TITLE);
		jump("50");
		settle(r);
		assertTrue(shown(r), !shown(r).startsWith("静夜思"));
		page(r, '4');
		// The canvas's painted content must hold the whole poem, starting from its first line.
		ListPair painted = (ListPair) Phone.field(r.canvas, "content");
		assertEquals(LocalBooks.text("jingyesi.txt").replace("\r\n", ""), String.join("", painted.items));
		assertEquals(0, r.canvas.getFirstVisibleIndex());
		Phone.press(-7);
		Phone.waitFor("the shelf", () -> Phone.current() == shelf);
	}

	// ---------------------------------------------------------------- helpers

	/** Checks the UTF-16 book's row of the search list. */
	static void checkUtf16Row(BookSearchScreen search) throws Exception {
		int row = 0;
		// Finds the UTF-16 book in the results, moves the focus to its row, then fires to check
		// it.
		while (!LocalBooks.UTF16_NAME.equals(((TxtBook) search.results.elementAt(row)).note))
			row++;
		while (search.getSelectedItem() != search.rows[row])
			Phone.press(-2);
		Phone.press(-5);
		assertTrue(search.rows[row].isChecked());
	}

	static String nameOf(Component item) {
		// Items whose tag is not a Book have no name.
		if (item == null || !(item.tag instanceof Book))
			return null;
		// NBP books are matched by their trimmed title, TXT books by their note.
		return item.tag instanceof BookReader ? ((BookReader) item.tag).title.trim() : ((Book) item.tag).note;
	}

	static Component find(String name) {
		for (int i = 0; i < shelf.contentView.children.size(); i++)
			if (name.equals(nameOf(shelf.contentView.getChild(i))))
				return shelf.contentView.getChild(i);
		return null;
	}

	/** Moves the shelf's focus down to this book. */
	static Book focus(String name) throws Exception {
		// Gives up after twice the row count, since the focus may wrap around.
		for (int n = 0; !name.equals(nameOf(shelf.getSelectedItem())); n++) {
			if (n > 2 * shelf.contentView.children.size())
				throw new AssertionError("no book " + name + " on the shelf");
			Phone.press(-2);
		}
		return (Book) shelf.getSelectedItem().tag;
	}

	/** 打开 (fire) on this shelf book, then waits for its reader. */
	static ReaderPage open(String name) throws Exception {
		focus(name);
		Phone.press(-5);
		// Waits until layout is done, not just until the screen appears.
		Phone.waitFor("the reader of " + name, () -> Phone.current() instanceof ReaderPage && !((ReaderPage) Phone.current()).book.layingOut);
		return (ReaderPage) Phone.current();
	}

	/** Waits until the reader is on top again with its text laid out (after a loading dialog and task). */
	static void settle(ReaderPage r) throws Exception {
		Phone.waitFor("the reader", () -> Phone.current() == r && !r.book.layingOut);
	}

	static void page(ReaderPage r, char key) throws Exception {
		Phone.press(key);
		settle(r);
	}

	/** 读书导航 → 跳转, the percent typed into the field, 确定. */
	static void jump(String percent) throws Exception {
		Phone.menu("读书导航", "跳转");
		Phone.waitFor("the jump dialog", () -> Phone.current() instanceof AlertScreen);
		// Fire to edit the field, type the percent, then -6 for 确定.
		Phone.press(-5);
		Phone.type(percent);
		Phone.press(-6);
	}

	/** Waits for a dialog with this text (its lines trimmed: some texts are padded) on top. */
	static void expectAlert(String text) throws Exception {
		Phone.waitFor("the dialog \"" + text + "\"", () -> Phone.current() instanceof AlertScreen
				&& ((AlertScreen) Phone.current()).getText() != null && text.equals(trimLines(((AlertScreen) Phone.current()).getText())));
	}

	static String firstLine(ReaderPage r) {
		// The line at the top of the visible area.
		return (String) r.lines.items.elementAt(r.canvas.getFirstVisibleIndex());
	}

	/** The reader's lines joined: a piece of the book's text without its line breaks. */
	static String shown(ReaderPage r) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < r.lines.items.size(); i++)
			if (r.lines.items.elementAt(i) instanceof String)
				sb.append(r.lines.items.elementAt(i));
		return sb.toString();
	}

	static String flat(String text) {
		return text.replace("\r\n", "");
	}

	static String trimLines(String text) {
		StringBuilder sb = new StringBuilder();
		// Splits on \n and trims each line, so padded dialog texts compare equal.
		for (String l : text.split("\n"))
			sb.append(sb.length() > 0 ? "\n" : "").append(l.trim());
		return sb.toString();
	}
}
