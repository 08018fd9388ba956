/*
 * Runs ordered UI tests on the online store, opened once after startup and shown again before each
 * test. Helpers read private fields through Phone.field to find the shown TabPage. They flatten
 * its rows into one string joined by "|", count matching requests in the server's log, move the
 * focus, and hold a reply so a wait dialog can be cancelled. State carries across tests: the log
 * and its counts keep growing, and the login happened during startup. job29 stops the server, so
 * the tests that sort after it run without one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** Jobs 6-9 and 29 (issue #6): the login gate, the online store's tabs, a whole subcategory page by page, keyword
 *  search, and the route switch after a failed connection (last: it stops the stand-in). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {

	private static ShelfScreen shelf;
	private static LibraryScreen store;

	@BeforeClass
	public static void openTheStore() throws Exception {
		shelf = Phone.startReader();
		// From the shelf, this key opens the store.
		Phone.press(-7);
		Phone.waitFor("the store", () -> Phone.current() instanceof LibraryScreen);
		store = (LibraryScreen) Phone.current();
		// The store's first tab fills in asynchronously, so setup waits for its rows.
		Phone.waitFor("the 小说 tab", () -> rows().length() > 0);
	}


	/** The store's shown tab page. */
	static TabPage page() {
		try {
			// Reflection failures become AssertionErrors so they fail the test. Pages are stored
			// under the tab index as a string, for example "0".
			TabBar tabs = (TabBar) Phone.field(store, "selector");
			return (TabPage) ((Hashtable<?, ?>) Phone.field(store, "items")).get("" + tabs.getSelectedIndex());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The rows of a page: [box] for the search box, "name 更多" for a subcategory header, book names, service labels. */
	static String rows(TabPage page) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < page.children.size(); i++) {
			Component c = (Component) page.children.get(i);
			Object tag = c.tag;
			// The checks run in order: the input box first, then a plain text item, then the
			// item's tag. A BookItem shows its name, or its title when the name is null. Anything
			// else shows its class name, for example "ButtonBar".
			sb.append(i == 0 ? "" : "|").append(c instanceof ActionInputItem ? "[" + ((ActionInputItem) c).getText() + "]"
					: c instanceof MenuTextItem ? ((MenuTextItem) c).text
					: tag instanceof StringPair ? ((StringPair) tag).name + " 更多"
					: tag instanceof BookItem ? (((BookItem) tag).name != null ? ((BookItem) tag).name : ((BookItem) tag).title)
					: c.getClass().getSimpleName());
		}
		return sb.toString();
	}

	static String rows() {
		// Screens other than the store are read from their contentView.
		return Phone.current() instanceof LibraryScreen ? rows(page()) : rows(Phone.current().contentView);
	}

	/**
	 * An empty action matches every request, so only the part has to appear; cancelWhileHeld
	 * relies on this.
	 */
	static int count(String action, String part) {
		int n = 0;
		for (String r : Phone.server.requests())
			if (r.indexOf(action) >= 0 && r.indexOf(part) >= 0)
				n++;
		return n;
	}

	/** Moves the focus on the store's page to the first item of this class. */
	static void focusOnStorePage(Class<?> type) throws Exception {
		TabPage p = page();
		// Goes back up to the top row first, so the search starts from index 0.
		while (p.focusIndex > 0)
			Phone.press(-1);
		for (int n = 0; !type.isInstance(p.focusedChild); n++) {
			// Throws once the presses exceed the number of children, so a page lacking the type
			// ends the test instead of looping.
			if (n > p.children.size())
				throw new AssertionError("no " + type.getSimpleName() + " on " + rows());
			Phone.press(-2);
		}
	}

	static void focusOnTheBox() throws Exception {
		// The search box is row 0; the loop stops after 20 presses.
		for (int n = 0; Phone.current().contentView.focusIndex != 0 && n < 20; n++)
			Phone.press(-1);
	}

	@Before
	public void onTheStore() throws Exception {
		AppContext.canvas.show(store);
		Phone.waitFor("the store", () -> Phone.current() == store);
	}

	static void waitForResults(String title, String status, String pageLabel) throws Exception {
		// A null pageLabel requires that no page label is shown.
		Phone.waitFor(status + " " + pageLabel, () -> title.equals(Phone.current().title) && status.equals(Phone.current().status)
				&& (pageLabel == null ? Phone.current().rightText == null : pageLabel.equals(Phone.current().rightText)));
	}

	@Test
	public void job06_loginBeforeTheFirstRequestAndTheUidKept() throws Exception {
		// The first request in the log is the login, sent before any store request. The uid it
		// returns is kept in the session and in the user table, then sent in the store's first
		// request.
		String first = Phone.server.requests().get(0);
		assertTrue(first, first.startsWith("/reader/userlogin.action?imei=&ua=MicroEmulator&lan=zh&chan=8888&ver=jr.1.0.0&width=240&height=320&abver=2.0.1&securekey="));
		assertEquals("105", AppContext.session.uid);
		RecordReader user = RmsSqlEngine.getInstance().query("select user where name=uid");
		user.next();
		assertEquals("105", user.readField("value"));
		String second = Phone.server.requests().get(1);
		assertTrue(second, second.startsWith("/reader/library.action?imei=&ua=MicroEmulator&lan=zh&chan=8888&uid=105&ver=jr.1.0.0&&cat=novel"));
	}

	@Test
	public void job07_storeTabsRowsCoversTabSwitchAndRefresh() throws Exception {
		assertEquals("网上书城", store.title);
		assertEquals("[小说, 诗词, 国学]", java.util.Arrays.toString((String[]) Phone.field(store, "titles")));
		assertEquals("[搜索图书或作者]|古典小说 更多|三国演义|西游记|红楼梦|访问河马WAP站|短信订阅书讯|客服电话", rows());
		// Covers load one after another, so seeing the third cover's request means the earlier
		// covers were asked for. Cover 1001 was asked for once, at the screen's 240 by 320 size.
		Phone.waitFor("the covers of the three piclist rows, one after the other", () -> count("cover.action", "id=1003&") == 1);
		assertEquals(1, count("cover.action", "id=1001&resolution=240_320&size=35_50"));

		focusOnStorePage(TextBlock.class); // off the search box, whose left/right keys are its own
		// Moves to the next tab, 诗词, which is loaded once.
		Phone.press(-4);
		Phone.waitFor("the 诗词 tab", () -> rows().startsWith("[搜索图书或作者]|唐诗 更多|李白诗选|杜甫诗选|宋词 更多|苏轼词选"));
		assertEquals(1, count("library.action", "&&cat=poem"));

		Phone.menu("刷新");
		// Refreshing asks for the shown tab again, bringing its count to two.
		Phone.waitFor("the 诗词 tab reloaded", () -> count("library.action", "&&cat=poem") == 2 && rows().indexOf("苏轼词选") > 0);
		assertTrue(Phone.current() == store);
		focusOnStorePage(TextBlock.class);
		Phone.press(-3);
		Phone.waitFor("the 小说 tab, kept", () -> rows().indexOf("三国演义") > 0);
		// Back on 小说, the kept page is shown without a second novel request.
		assertEquals(Phone.server.requests().toString(), 1, count("library.action", "&&cat=novel"));

		TabPage p = page(); // down to the last row scrolls the page, up walks back to the top
		for (int n = 0; p.focusIndex < p.children.size() - 1 && n < 20; n++)
			Phone.press(-2);
		// Reaching the last row moves the page's first visible row down. Walking back up resets it
		// to 0, with the focus on row 0.
		assertTrue((Integer) Phone.field(p, "firstVisible") > 0);
		for (int n = 0; p.focusIndex > 0 && n < 20; n++)
			Phone.press(-1);
		assertEquals(0, Phone.field(p, "firstVisible"));
		assertEquals(0, p.focusIndex);
	}

	@Test
	public void job08_wholeSubcategoryPageByPage() throws Exception {
		// The first ButtonBar on the page opens the 古典小说 subcategory.
		focusOnStorePage(ButtonBar.class);
		Phone.press(-5);
		Phone.waitFor("古典小说", () -> Phone.current() instanceof BookListScreen);
		waitForResults("古典小说", "共11本书。", "1/2");
		// Ten books plus the pager on page 1 of 2.
		assertEquals("三国演义|西游记|红楼梦|水浒传|儒林外史|聊斋志异|封神演义|镜花缘|老残游记|东周列国志|ButtonBar", rows());
		assertEquals(1, count("search.action", "&&cat=novel&catid=101&pageidx=1&numperpage=10"));

		Phone.choose("下一页");
		waitForResults("古典小说", "共11本书。", "2/2");
		assertEquals("三侠五义|ButtonBar", rows());
		Phone.choose("下一页");
		Phone.waitFor("the end notice", () -> Phone.current() instanceof AlertScreen && "已经是结尾了".equals(((AlertScreen) Phone.current()).getText()));
		// The end notice leaves by itself; no key is pressed.
		Phone.waitFor("the notice to go", () -> Phone.current() instanceof BookListScreen);
		Phone.choose("上一页");
		waitForResults("古典小说", "共11本书。", "1/2");
		// Two 下一页 presses, yet page 2 was fetched only once: the second press stopped at the end
		// notice.
		assertEquals(1, count("search.action", "catid=101&pageidx=2&"));
	}

	@Test
	public void job09a_keywordFromTheStoreSearchBoxThenPages() throws Exception {
		focusOnStorePage(ActionInputItem.class);
		Phone.press(-5);
		Phone.type("红楼");
		// Typing returns to the store, where the box's text, including its brackets, takes the
		// first four characters of the row string.
		Phone.waitFor("the store again", () -> Phone.current() == store && "[红楼]".equals(rows().substring(0, 4)));
		Phone.press(-3, -5); // the box's left part: search
		Phone.waitFor("the results", () -> Phone.current() instanceof BookSearchForm);
		waitForResults("搜索书籍", "共找到1本与“红楼”相关的书籍", "1/1");
		assertEquals("[红楼]|红楼梦", rows());
		// The keyword travels percent-encoded in the search request.
		assertEquals(1, count("search.action", "cat=novel&keyword=%E7%BA%A2%E6%A5%BC&pageidx=1&numperpage=10"));

		focusOnTheBox();
		Phone.press(-5);
		Phone.type("小说");
		Phone.press(-6); // 搜索
		waitForResults("搜索书籍", "共找到11本与“小说”相关的书籍", "1/2");
		Phone.choose("下一页");
		waitForResults("搜索书籍", "共找到11本与“小说”相关的书籍", "2/2");
		// The results screen keeps the box as its first row, above the last book and the pager.
		assertEquals("[小说]|三侠五义|ButtonBar", rows());
	}

	@Test
	public void job09b_searchOnlineBooksHotKeywordAndNoMatch() throws Exception {
		Phone.press(-7); // 我的书架
		Phone.waitFor("the shelf", () -> Phone.current() == shelf);
		Phone.menu("搜书", "搜索网上书籍");
		Phone.waitFor("the hot keywords", () -> Phone.current() instanceof SearchActivity && rows().endsWith("TwoButtonBar"));
		// The hot keywords come after the empty box as book names, followed by four rows of
		// keyword buttons.
		assertEquals("[]|<<三国演义>>|<<西游记>>|<<红楼梦>>|<<李白诗选>>|TwoButtonBar|TwoButtonBar|TwoButtonBar|TwoButtonBar", rows());
		SearchActivity hot = (SearchActivity) Phone.current();
		TabPage list = hot.contentView;
		// This loop has no bound, unlike the other focus loops.
		while (!(list.focusedChild instanceof TwoButtonBar))
			Phone.press(-2);
		Phone.press(-5); // 三国 | 李白: the keys give the left one
		Phone.waitFor("the results", () -> Phone.current() instanceof BookSearchForm);
		waitForResults("搜索书籍", "共找到1本与“三国”相关的书籍", "1/1");
		assertEquals("[三国]|三国演义", rows());

		focusOnTheBox();
		Phone.press(-5);
		Phone.type("xyz");
		Phone.press(-6); // 搜索
		Phone.waitFor("no match", () -> "没有找到与“xyz”相关的书籍".equals(Phone.current().status));
		assertEquals("[xyz]", rows());
		Phone.press(-7); // 返回
		Phone.waitFor("the hot keywords", () -> Phone.current() == hot);
	}

	interface Step {
		void run() throws Exception;
	}

	/** Takes the step while the stand-in holds its request (the one ending with part), cancels the wait dialog
	 *  (取消), then lets the request go. */
	static void cancelWhileHeld(String part, Step step) throws Exception {
		// Counts before holding, so the wait below notices only the new request.
		int asked = count("", part);
		Phone.server.hold(part);
		try {
			step.run();
			// The request must reach the server before the wait dialog is cancelled. The finally
			// block always lifts the hold, so later requests are answered.
			Phone.waitFor("the held request", () -> count("", part) > asked);
			Phone.waitFor("the wait dialog", () -> Phone.current() instanceof AlertScreen);
			Phone.press(-7);
		} finally {
			Phone.server.hold(null);
		}
	}

	@Test
	public void job09c_aCancelledLoadDoesNotStopTheNextOne() throws Exception {
		focusOnStorePage(ButtonBar.class); // the list's refresh, cancelled, then chosen again
		Phone.press(-5);
		waitForResults("古典小说", "共11本书。", "1/2");
		BaseScreen list = Phone.current();
		// The old first row is kept. After the refresh it must be gone, with eleven children in
		// its place, which proves the second refresh finished after the first was cancelled.
		Object row = list.contentView.children.get(0);
		cancelWhileHeld("catid=101&pageidx=1&numperpage=10", () -> Phone.menu("刷新"));
		Phone.menu("刷新");
		Phone.waitFor("the rows anew", () -> Phone.current() == list && !list.contentView.children.contains(row)
				&& list.contentView.children.size() == 11);

		Phone.press(-7); // a keyword search, cancelled, then asked again
		Phone.waitFor("the store", () -> Phone.current() == store);
		focusOnStorePage(ActionInputItem.class);
		Phone.press(-5);
		Phone.type("红楼");
		Phone.waitFor("the store again", () -> Phone.current() == store && "[红楼]".equals(rows().substring(0, 4)));
		Phone.press(-3, -5);
		waitForResults("搜索书籍", "共找到1本与“红楼”相关的书籍", "1/1");
		focusOnTheBox();
		Phone.press(-5);
		Phone.type("西游");
		cancelWhileHeld("keyword=%E8%A5%BF%E6%B8%B8&pageidx=1&numperpage=10", () -> Phone.press(-6)); // 搜索
		// After the cancelled search, the same key asks again, and the results arrive.
		Phone.press(-6);
		waitForResults("搜索书籍", "共找到1本与“西游”相关的书籍", "1/1");
		assertEquals("[西游]|西游记", rows());
	}

	@Test
	public void job09d_aKeywordsReplyThatIsNoListEndsTheWait() throws Exception {
		// The server's HttpServer is reached through reflection. A context for this exact path
		// wins over a broader one, because HttpServer picks the longest matching prefix. The reply
		// is an HTML page with status 200.
		HttpServer http = (HttpServer) Phone.field(Phone.server, "http");
		byte[] page = "<html><body>服务器忙，请稍后再试</body></html>".getBytes(StandardCharsets.UTF_8); // e.g. a gateway's page
		http.createContext("/reader/keywords.action", ex -> {
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		try {
			Phone.menu("搜书");
			Phone.waitFor("联网失败", () -> Phone.current() instanceof AlertScreen
					&& "联网失败!请检查网络状态!".equals(((AlertScreen) Phone.current()).getText()));
		} finally {
			// Removing the context restores the server's normal keyword reply for later tests.
			http.removeContext("/reader/keywords.action");
		}
		Phone.press(-7);
		Phone.waitFor("the store", () -> Phone.current() == store);
	}

	@Test
	public void job29_routeSwitchAfterAFailedConnection() throws Exception {
		// Before the failure, the stored network type is 0.
		RecordReader config = RmsSqlEngine.getInstance().query("select config where name=networktype");
		config.next();
		assertEquals("0", config.readField("value")); // the WAP proxy (the JAD's proxy: the stand-in)
		// The server stays stopped for every test that sorts after this one.
		Phone.server.stop();
		Phone.menu("刷新");
		Phone.waitFor("联网失败", () -> Phone.current() instanceof AlertScreen && "联网失败!请检查网络状态!".equals(((AlertScreen) Phone.current()).getText()));
		config = RmsSqlEngine.getInstance().query("select config where name=networktype");
		config.next();
		// After the failed connection, the stored route changes from 0 to 1.
		assertEquals("1", config.readField("value")); // switched to the direct route after the proxy failed
	}

	/** The pager shows the button its left and right keys select: after the right key, 下一页 is drawn pressed (btn2.png). */
	@Test
	public void job08b_thePagerShowsTheButtonTheKeysSelect() throws Exception {
		focusOnStorePage(ButtonBar.class);
		Phone.press(-5);
		Phone.waitFor("古典小说", () -> Phone.current() instanceof BookListScreen);
		waitForResults("古典小说", "共11本书。", "1/2");
		TabPage list = Phone.current().contentView;
		for (int n = 0; !(list.focusedChild instanceof ButtonBar) && n < 20; n++)
			Phone.press(-2);
		ButtonBar pager = (ButtonBar) list.focusedChild;
		// After the right key, the pager's selected label is 下一页.
		Phone.press(-4);
		assertEquals("下一页", pager.getLabel(pager.getSelectedIndex()));
		// Paints the pager into an offscreen image and reads the single pixel row at half its
		// height.
		javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(pager.width, pager.height);
		pager.paintContent(0, 0, pager.width, shot.getGraphics());
		int[] row = new int[pager.width];
		shot.getRGB(row, 0, pager.width, 0, pager.height / 2, pager.width, 1);
		int left = 0, right = 0; // pressed pixels in the left half (上一页) and the right half (下一页) of the centred pager
		for (int x = 0; x < row.length; x++)
			if ((row[x] & 0xFFFFFF) == 0x5A8CC8) {
				if (x < row.length / 2)
					left++;
				else
					right++;
			}
		assertEquals(0, left);
		assertTrue("下一页 not drawn pressed", right > 0);
	}

	/** Whether the tab bar shows its chosen tab. */
	private static boolean chosenInView(TabBar tabs) throws Exception {
		// Both visible bounds are inclusive.
		int i = tabs.getSelectedIndex();
		return (Integer) Phone.field(tabs, "firstVisible") <= i && i <= (Integer) Phone.field(tabs, "lastVisible");
	}

	/** A catalogue of five tabs on the store's CarouselView: right, left and a jump keep the chosen tab among the three
	 *  shown; with two tabs, a click on the empty third slot chooses nothing. */
	@Test
	public void tabBarKeepsTheChosenTabInView() throws Exception {
		CarouselView five = new CarouselView(new String[] {"小说", "诗词", "国学", "散文", "戏剧"}, null);
		TabBar tabs = (TabBar) Phone.field(five, "selector");
		AppContext.canvas.show(five);
		// Four right presses step the choice from 0 to 4, and it must stay visible at each step.
		for (int i = 1; i <= 4; i++) {
			Phone.press(-4);
			assertEquals(i, tabs.getSelectedIndex());
			assertTrue("right to " + i, chosenInView(tabs));
		}
		for (int i = 3; i >= 0; i--) {
			Phone.press(-3);
			assertTrue("left to " + i, chosenInView(tabs));
		}
		// A jump straight to the last tab must also bring it into view.
		five.select(4);
		assertTrue(chosenInView(tabs));

		CarouselView two = new CarouselView(new String[] {"小说", "诗词"}, null);
		AppContext.canvas.show(two);
		// Waits for layout, and for the canvas to hold no previous screen, before the pointer
		// events are sent.
		Phone.waitFor("the two tabs shown", () -> two.layoutValid && ScreenCanvas.getInstance().getPreviousScreen() == null);
		// The y value is halfway between the title's bottom and the content's top, on the tab bar.
		int y = (two.titleHeight + two.contentTop) / 2;
		// Forty pixels from the right edge falls in the third slot, which is empty when there are
		// only two tabs; the choice stays at tab 0.
		ScreenCanvas.getInstance().pointerPressed(two.screenWidth - 40, y);
		ScreenCanvas.getInstance().pointerReleased(two.screenWidth - 40, y);
		assertEquals(0, ((TabBar) Phone.field(two, "selector")).getSelectedIndex());
	}

	/** 取消 on the soft-key menu puts its focus back on the first entry, where the menu opens next. */
	@Test
	public void menuFocusBackOnTheFirstEntryAfterCancel() throws Exception {
		SoftKeyMenu keys = store.softKeys;
		Phone.waitFor("the soft keys laid out", () -> keys.laidOut);
		// Opens the menu and moves down twice, to entry 2.
		Phone.press(-6, -2, -2);
		assertEquals(2, keys.menuView.focusIndex);
		Phone.press(-7);
		// After cancelling, both the focus index and the focused child are back on entry 0.
		assertEquals(0, keys.menuView.focusIndex);
		assertTrue(keys.menuView.focusedChild == keys.menuView.getChild(0));
	}
}
