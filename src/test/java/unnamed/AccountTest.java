/*
 * Drives the running reader app through its account screens with simulated key presses, then
 * checks what the screens show and what requests the local HTTP server received. Before each test,
 * the shared shelf screen is shown again and 我的帐户 is opened. The test then waits until the account
 * rows are filled in, because they arrive after the screen appears. One test pages the spending
 * history forward and back. Another serves an altered account page whose card inputs carry titles,
 * reopens the account, and submits the card form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Jobs 22 and 24 (issue #8): my account with the stand-in's account lines and recharge buttons; the spending history. */
public class AccountTest {

	private static ShelfScreen shelf;

	@BeforeClass
	public static void start() throws Exception {
		shelf = Phone.startReader();
	}

	@Before
	public void myAccount() throws Exception {
		AppContext.canvas.show(shelf);
		Phone.menu("我的帐户");
		// Waiting on a non-empty row list matters: asserting as soon as the screen is current
		// would see no rows.
		Phone.waitFor("my account", () -> Phone.current() instanceof MyAccountScreen && Phone.current().contentView.children.size() > 0);
	}

	static String text(int i) {
		return ((MenuTextItem) Phone.current().contentView.children.get(i)).text;
	}

	static String buttons(int i) {
		ButtonBar bar = (ButtonBar) Phone.current().contentView.children.get(i);
		// Joins a button bar's first two labels with a comma, e.g. "充值卡充值,短信充值".
		return bar.getLabel(0) + "," + bar.getLabel(1);
	}

	@Test
	public void job22_accountLinesAndRechargeButtons() throws Exception {
		assertEquals("我的帐户", Phone.current().title);
		assertEquals("[帐户信息]\n用户ID：105\n帐户余额：10元\n已购书籍：0本\n", text(0));
		assertEquals("[帐户充值]", text(1));
		assertEquals("充值卡充值,短信充值", buttons(2));
		assertEquals("WAP充值,充值说明", buttons(3));
		assertEquals(4, Phone.current().contentView.children.size());
	}

	@Test
	public void job24_spendingHistoryPageByPage() throws Exception {
		Phone.menu("消费记录");
		Phone.waitFor("page 1/2", () -> Phone.current() instanceof PayHistoryScreen && "1/2".equals(Phone.current().rightText));
		assertEquals("消费记录", Phone.current().title);
		assertEquals("共12条消费记录。", Phone.current().status);
		// Twelve records at ten per page give 10 rows plus the pager on page 1, and 2 rows plus
		// the pager (3 children) on page 2.
		assertEquals(11, Phone.current().contentView.children.size()); // ten records and the pager
		assertEquals("购买《孟子》 2元", text(0));
		Phone.press(-5);
		Phone.waitFor("the record", () -> Phone.current() instanceof AlertScreen);
		assertEquals("2009-03-20 09:12\n购买《孟子》 2元", ((AlertScreen) Phone.current()).getText());
		Phone.press(-6);
		Phone.waitFor("the history", () -> Phone.current() instanceof PayHistoryScreen);

		Phone.choose("下一页");
		Phone.waitFor("page 2/2", () -> "2/2".equals(Phone.current().rightText) && Phone.current().contentView.children.size() == 3);
		assertEquals("充值卡充值 10元", text(0));
		assertEquals("开户赠送 5元", text(1));
		Phone.choose("下一页");
		// Past the last page an alert appears, and the next wait needs no key press to get back to
		// the history.
		Phone.waitFor("the end", () -> Phone.current() instanceof AlertScreen && "已经是结尾了".equals(((AlertScreen) Phone.current()).getText()));
		Phone.waitFor("the history", () -> Phone.current() instanceof PayHistoryScreen);
		Phone.choose("上一页");
		Phone.waitFor("page 1/2", () -> "1/2".equals(Phone.current().rightText));
		assertEquals("购买《孟子》 2元", text(0));
		// Page 2 was asked with pageidx=2 and numperpage=10.
		assertTrue(Phone.server.requests().toString().indexOf("payhistory.action?imei=&ua=MicroEmulator&lan=zh&chan=8888&uid=105&ver=jr.1.0.0&pageidx=2&numperpage=10") >= 0);
	}

	@Test
	public void job23_cardFormWhoseInputsHaveTitlesSendsTheTypedCard() throws Exception {
		String base = "http://127.0.0.1:" + Phone.server.port() + "/reader/";
		// The real page is fetched first and only gains title attributes on its two inputs; its
		// UTF-8 bytes are sent with their exact length.
		byte[] page = new String(new java.net.URL(base + "myaccountinfo.action?uid=105").openStream().readAllBytes(), UTF_8)
				.replace("name=\"cardno\"", "name=\"cardno\" title=\"卡号\"").replace("name=\"password\"", "name=\"password\" title=\"密码\"")
				.getBytes(UTF_8);
		HttpServer http = (HttpServer) Phone.field(Phone.server, "http");
		http.createContext("/reader/myaccountinfo.action", ex -> {
			ex.getResponseHeaders().set("Content-Type", "text/XML; charset=UTF-8");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		// Kept so the wait can tell the newly built account screen from the one opened before the
		// test.
		BaseScreen before = Phone.current();
		try {
			AppContext.canvas.show(shelf);
			Phone.menu("我的帐户");
			Phone.waitFor("my account anew", () -> Phone.current() instanceof MyAccountScreen && Phone.current() != before
					&& Phone.current().contentView.children.size() == 4);
		} finally {
			// Removed in finally, so a failed wait does not leave this handler installed for the
			// other tests.
			http.removeContext("/reader/myaccountinfo.action");
		}
		Phone.choose("充值卡充值");
		Phone.waitFor("the form", () -> Phone.current().contentView.children.size() == 4
				&& Phone.current().contentView.children.get(0) instanceof TextInputItem);
		Phone.press(-5);
		Phone.type("2000123456");
		Phone.press(-2, -5);
		Phone.type("000000");
		Phone.choose("确定");
		// The typed card number and password are sent together with the card form's pid and price.
		Phone.waitFor("the card sent", () -> Phone.server.requests().toString().indexOf("&&cardno=2000123456&password=000000&pid=C1&price=10") >= 0);
	}
}
