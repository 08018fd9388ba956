/*
 * Drives the reader through purchase, DRM, recharge and store service flows against
 * BookstoreServer, checking both the screens shown and the URLs the server logged. start prepares
 * the home once, writes a protected copy of book 2001 before the reader starts, and keeps the
 * shelf screen, which onTheShelf shows again before each test. Name order puts job16a, which sees
 * book 1003 unpaid, before job16b, which marks it paid. job16c goes back to the tab the later
 * tests search. The helpers turn a row or item label into arrow and fire presses, while asked,
 * lastSms and alert read the outcomes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 16, 18, 23, 25, 26 (issue #9): purchase replies and their charge items, the DRM check of a protected book,
 *  recharging from my account, and the store's wap, tel and sms items. The billing stand-in answers unpaid unless
 *  a test calls markPaid; drmcheck.action always refuses. In name order, from the shelf each. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest {

	/**
	 * Set once in start. onTheShelf needs this to stay the reader's shelf screen for every test.
	 */
	private static ShelfScreen shelf;

	@BeforeClass
	public static void start() throws Exception {
		Phone.prepare();
		// Set after prepare, so the path lies inside the temporary home, and before the reader
		// starts.
		System.setProperty("sms.log", new File(Phone.home, "sms.log").getPath());
		drmBook();
		shelf = Phone.startReader();
	}

	/** The stand-in's free book 2001 as a protected copy: its first chapter's entry flagged encrypted (1) and a header
	 *  signature (sec0, sec1) that is no licence for this uid. Put on the shelf before the start. */
	static void drmBook() throws Exception {
		byte[] b;
		try (InputStream in = new URL("http://127.0.0.1:" + Phone.server.port() + "/reader/book.action?id=2001").openStream()) {
			b = in.readAllBytes();
		}
		// The entry count follows 4 magic + 4 xorKey + 16 id + 32 title + 32 author = 88 bytes.
		// Only its low byte is read, which suffices below 256 entries.
		int entries = b[88] & 0xff;
		// Entries start at 92 and are 48 bytes each (name 40, offset 4, flag 1, length 3), so byte
		// 44 of an entry is its flag. For entry 1 that is 92 + 48 + 44 = 184.
		for (int i = 0; i < entries; i++)
			if (new String(b, 92 + 48 * i, 40, StandardCharsets.UTF_8).trim().equals("200101.npb"))
				b[92 + 48 * i + 44] = 1;
		// The 64 bytes overwrite offsets 24 to 87, the title and author fields. In job18 they come
		// back as sec0 and sec1, 32 characters each.
		byte[] sec = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(sec, 0, b, 24, 64);
		// The same hipporeader/<id>/<id>.nbp path on root e that job16b checks for a downloaded
		// book.
		File dir = new File(Phone.root("e"), "hipporeader/2001");
		dir.mkdirs();
		Files.write(new File(dir, "2001.nbp").toPath(), b);
	}

	@Before
	public void onTheShelf() throws Exception {
		// Shows the shelf directly, so a test that ended on another screen or failed midway does
		// not change where the next one starts.
		AppContext.canvas.show(shelf);
		Phone.waitFor("the shelf", () -> Phone.current() == shelf);
	}


	/** Opens the store (if not open), focuses the row of the shown tab with this book name or label and presses a key. */
	static void storeRow(String label, int key) throws Exception {
		// From the shelf the right soft key opens the store. Any other screen is taken as already
		// being the store.
		if (!(Phone.current() instanceof LibraryScreen))
			Phone.press(-7);
		// Waits for rows on the shown tab, not only for the LibraryScreen, because the search
		// below needs them.
		Phone.waitFor("the store", () -> Phone.current() instanceof LibraryScreen && Phone.storePage().children.size() > 0);
		TabPage page = Phone.storePage();
		// Moves the focus up to the first row, at most 20 presses. The search then always runs
		// downward from the top.
		for (int n = 0; page.focusIndex > 0 && n < 20; n++)
			Phone.press(-1);
		// If there are more presses than rows, the label was passed or is absent. The error lists
		// every row's label.
		for (int n = 0; !label.equals(label(page.focusedChild)); n++) {
			if (n > page.children.size())
				throw new AssertionError("no row " + label + " on " + rows(page) + "; focused " + page.focusIndex);
			Phone.press(-2);
		}
		// A key of 0 only focuses the row, so the caller can press something else next, as job16c
		// and job26 do.
		if (key != 0)
			Phone.press(key);
	}

	static void storeRow(String label) throws Exception {
		storeRow(label, -5);
	}

	static String rows(TabPage page) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < page.children.size(); i++)
			sb.append(label((Component) page.children.get(i))).append('|');
		return sb.toString();
	}


	static String label(Component c) {
		// A BookItem row shows its name when it has one, otherwise its title, as service rows do.
		if (c != null && c.tag instanceof BookItem) // a book's name, or the label of a service row
			return ((BookItem) c.tag).name != null ? ((BookItem) c.tag).name : ((BookItem) c.tag).title;
		// A null component or an unknown row yields null, which never equals a label, so the
		// search moves on.
		return c instanceof MenuTextItem ? ((MenuTextItem) c).text : null;
	}

	static AlertScreen alert(String text) throws Exception {
		Phone.waitFor("the alert " + text, () -> Phone.current() instanceof AlertScreen && text.equals(((AlertScreen) Phone.current()).getText()));
		return (AlertScreen) Phone.current();
	}

	static String lastSms() {
		// Joins number and text of the last sent message, for example "10661234 BUY1003".
		String[] s = org.microemu.cldc.sms.Connection.SENT.get(org.microemu.cldc.sms.Connection.SENT.size() - 1);
		return s[0] + " " + s[1];
	}

	static boolean asked(String part) {
		// Searches the text of the whole request list, so one call covers every request logged so
		// far.
		return Phone.server.requests().toString().indexOf(part) >= 0;
	}

	static void detailOf(String book) throws Exception {
		storeRow(book);
		// More than two children shows that the detail's content is in, not just the screen.
		Phone.waitFor("the detail of " + book, () -> Phone.current() instanceof BookDetailScreen && Phone.current().contentView.children.size() > 2);
	}

	@Test
	public void job16a_payAsksAgainWithSidThenChargeMenuSmsOrderIsAskedAgainAndStaysUnpaid() throws Exception {
		// Book 1003 is still unpaid here, because markPaid runs only in job16b, which sorts after
		// this test.
		detailOf("红楼梦");
		Phone.choose("下载全本");
		AlertScreen pay = alert("《红楼梦》全本3元，确定购买吗？");
		assertEquals("购买确认", pay.title);
		Phone.press(-6); // 确定: the same URL again with &sid=
		Phone.waitFor("the charge menu", () -> Phone.current() instanceof AlertScreen && "请选择支付方式".equals(Phone.current().title));
		// The second ask is the first URL with the sid from the pay reply appended.
		assertTrue(asked("download.action?imei=&ua=MicroEmulator&lan=zh&chan=8888&uid=105&ver=jr.1.0.0&cid=1003&width=240&height=320&sid=S1003-1"));
		assertEquals("短信购买", label(Phone.current().getSelectedItem()));
		// The charge menu has four items, and the sms item is focused first.
		assertEquals(4, Phone.current().contentView.children.size());

		Phone.press(-6); // 确定 on the focused item: sms
		alert("订购请求已提交，确认支付后即可阅读《红楼梦》。");
		assertEquals("10661234 BUY1003", lastSms());
		// The sms order repeats the previous URL with the item's pid and the sid again appended.
		assertTrue(asked("&cid=1003&width=240&height=320&sid=S1003-1&pid=P1003S&sid=S1003-1"));
		Phone.press(-7);
		Phone.waitFor("the detail", () -> Phone.current() instanceof BookDetailScreen);
	}

	@Test
	public void job16b_paidPurchaseDownloads() throws Exception {
		// Marked paid before the purchase is asked for, so the reply lets the download start at
		// once.
		Phone.server.markPaid("1003");
		detailOf("红楼梦");
		Phone.choose("下载全本");
		alert("成功添加到下载中心");
		alert("下载已完成,请到我的书架查看!");
		assertTrue(new File(Phone.root("e"), "hipporeader/1003/1003.nbp").exists());
	}

	@Test
	public void job16c_chargedefConfirmSendsTheSmsOfItsOneItem() throws Exception {
		storeRow("三国演义", 0); // a row, off the search box, whose left/right keys are its own
		// With a row focused, the right key moves to the next tab, 诗词, whose third row is 李白诗选.
		Phone.press(-4);
		Phone.waitFor("the 诗词 tab", () -> Phone.storePage().children.size() > 3 && "李白诗选".equals(label((Component) Phone.storePage().children.get(2))));
		storeRow("杜甫诗选", -5);
		Phone.waitFor("the detail", () -> Phone.current() instanceof BookDetailScreen && Phone.current().contentView.children.size() > 2);
		Phone.choose("下载全本");
		AlertScreen def = alert("发送BUY2002到10661234购买《杜甫诗选》，资费1元。");
		assertEquals("短信购买", def.title);
		Phone.press(-6); // 确定: the alert's one charge item, no menu item to focus
		alert("订购请求已提交，确认支付后即可阅读《杜甫诗选》。");
		assertEquals("10661234 BUY2002", lastSms());
		Phone.press(-7);
		Phone.waitFor("the detail", () -> Phone.current() instanceof BookDetailScreen);
		Phone.press(-7);
		// The left key on the focused row goes back a tab.
		storeRow("杜甫诗选", -3); // the 小说 tab again for the other tests
		Phone.waitFor("the 小说 tab", () -> "三国演义".equals(label((Component) Phone.storePage().children.get(2))));
	}

	@Test
	public void job16d_cardFormItemAWrongCardGetsTheFormReplyAValidOneIsAskedOnce() throws Exception {
		detailOf("三国演义");
		Phone.choose("下载全本");
		Phone.waitFor("the charge menu", () -> Phone.current() instanceof AlertScreen && "请选择支付方式".equals(Phone.current().title));
		Phone.choose("充值卡购买");
		Phone.waitFor("the card form", () -> Phone.current() instanceof FormScreen);
		FormScreen form = (FormScreen) Phone.current();
		assertEquals("充值卡购买", form.title);
		// Too short a card number and password, which the server answers with the form reply.
		formCard(form, "123", "456");
		alert("您输入的信息有误，请重新输入...");
		Phone.waitFor("the form again", () -> Phone.current() == form);
		formCard(form, "2000123456", "123456");
		alert("订购请求已提交，确认支付后即可阅读《三国演义》。");
		// The valid card is sent once, with the book's price of 2.
		assertTrue(asked("download.action?imei=&ua=MicroEmulator&lan=zh&chan=8888&uid=105&ver=jr.1.0.0&cid=1001&cardno=2000123456&password=123456&price=2&sid=S1001-"));
	}

	/** The purchase card form: card number and password typed, 确定. */
	static void formCard(FormScreen form, String number, String password) throws Exception {
		// Focuses the first field. Fire opens its TextBox, and Phone.type fills it and confirms
		// back to the form.
		for (int n = 0; form.contentView.focusIndex > 0 && n < 10; n++)
			Phone.press(-1);
		Phone.press(-5);
		Phone.type(number);
		Phone.waitFor("the form", () -> Phone.current() == form);
		// Down to the password field, then fire to open its TextBox.
		Phone.press(-2, -5);
		Phone.type(password);
		Phone.waitFor("the form", () -> Phone.current() == form);
		// The left soft key confirms the form.
		Phone.press(-6);
	}

	@Test
	public void job18_protectedBookWithoutLicenceAsksDrmcheckAndStaysClosed() throws Exception {
		// Walks down the shelf to book 2001, failing after 5 presses.
		for (int n = 0; !"2001".equals(((Book) shelf.getSelectedItem().tag).bookId); n++) {
			assertTrue("the protected book on the shelf", n < 5);
			Phone.press(-2);
		}
		Phone.menu("打开");
		alert("版权验证未通过，无法阅读本书。");
		assertTrue(asked("drmcheck.action?imei=&ua=MicroEmulator&lan=zh&chan=8888&uid=105&ver=jr.1.0.0&cid=2001&width=240&height=320&key=0"
				+ "&sec0=0123456789abcdef0123456789abcdef&sec1=0123456789abcdef0123456789abcdef"));
		Phone.press(-7);
		Phone.waitFor("the shelf", () -> Phone.current() == shelf);
		assertFalse("not opened (opening moves it to the front)", "2001".equals(((Book) AppContext.shelf.getBooks().elementAt(0)).bookId));
	}

	@Test
	public void job23_rechargeCardFormRefusedThenTakenSmsAndWap() throws Exception {
		Phone.menu("我的帐户");
		Phone.waitFor("my account", () -> Phone.current() instanceof MyAccountScreen && Phone.current().contentView.children.size() > 3);
		// A 5-digit card number that the server refuses.
		card("12345", "123456");
		Phone.waitFor("the refusal", () -> accountText().indexOf("充值结果：充值失败：卡号或密码错误") > 0);
		card("2000123456", "123456");
		Phone.waitFor("the recharge", () -> accountText().indexOf("充值结果：充值成功：10元已到帐") > 0);
		assertTrue(accountText(), accountText().indexOf("帐户余额：20元") > 0);
		assertTrue(asked("myaccountinfo.action?imei=&ua=MicroEmulator&lan=zh&chan=8888&uid=105&ver=jr.1.0.0&&cardno=2000123456&password=123456&pid=C1&price=10"));

		Phone.choose("短信充值");
		alert("短信发送成功!");
		assertEquals("10661234 CZ10", lastSms());
		Phone.press(-7); // 返回: my account again with pid=
		Phone.waitFor("the sms result", () -> accountText().indexOf("充值结果：短信充值请求已发送") > 0);

		Phone.choose("WAP充值");
		Phone.waitFor("the browser", () -> Phone.platformRequests.size() > 0);
		// platformRequest only records the URL, so no browser opens.
		assertEquals("http://127.0.0.1:" + Phone.server.port() + "/reader/wapcharge.action?uid=105", Phone.platformRequests.get(Phone.platformRequests.size() - 1));
	}

	static String accountText() {
		BaseScreen s = Phone.current();
		// Returns "" on other screens, so the callers' indexOf(...) > 0 stays false while waiting.
		return s instanceof MyAccountScreen && s.contentView.children.size() > 0 && s.contentView.children.get(0) instanceof MenuTextItem
				? ((MenuTextItem) s.contentView.children.get(0)).text : "";
	}

	/** 充值卡充值: the form's card number and password typed, the first value chosen, 确定. */
	static void card(String number, String password) throws Exception {
		Phone.choose("充值卡充值");
		// The form is ready once its first child is a text input.
		Phone.waitFor("the card form", () -> Phone.current().contentView.children.get(0) instanceof TextInputItem);
		TabPage form = Phone.current().contentView;
		for (int n = 0; form.focusIndex > 0 && n < 10; n++)
			Phone.press(-1);
		Phone.press(-5);
		Phone.type(number);
		Phone.waitFor("the form", () -> Phone.current() instanceof MyAccountScreen);
		Phone.press(-2, -5);
		Phone.type(password);
		Phone.waitFor("the form", () -> Phone.current() instanceof MyAccountScreen);
		// Checks that the typed number reached the first field before confirming.
		assertEquals(number, ((TextInputItem) form.children.get(0)).getValue());
		Phone.choose("确定");
	}

	@Test
	public void job25_storeWapAndTelItemsGoToThePlatform() throws Exception {
		// Counts only the platform requests made from here, since earlier tests may have added
		// some.
		int before = Phone.platformRequests.size();
		storeRow("访问河马WAP站");
		Phone.waitFor("the browser", () -> Phone.platformRequests.size() > before);
		assertEquals("http://127.0.0.1:" + Phone.server.port() + "/reader/wap.action?from=store", Phone.platformRequests.get(before));
		storeRow("客服电话");
		Phone.waitFor("the call", () -> Phone.platformRequests.size() > before + 1);
		assertEquals("tel:4008001234", Phone.platformRequests.get(before + 1));
	}

	@Test
	public void job26_storeSmsItemSendsThenFetchesItsCallback() throws Exception {
		storeRow("短信订阅书讯", 0);
		synchronized (Phone.server) { // the callback page waits: the dialog that follows the send shows
			// The press and the alert check both run inside the block, so the alert is seen before
			// the monitor is released.
			Phone.press(-5);
			alert("短信发送成功!");
		}
		Phone.waitFor("the callback", () -> asked("smscallback.action?imei=&ua=MicroEmulator&lan=zh&chan=8888&uid=105&ver=jr.1.0.0&code=DY1001&cat=novel"));
		assertEquals("10661234 DY1001", lastSms());
		// After the callback, the store shows its tab again with more than three rows.
		Phone.waitFor("the store page again", () -> Phone.current() instanceof LibraryScreen && Phone.storePage().children.size() > 3);
	}
}
