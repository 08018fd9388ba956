package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** Job 27 (issue #8): the stand-in's news messages pop up where their pos says, are listed in 河马书讯, open, lead to
 *  their book and are deleted. */
public class NewsTest {

	static AlertScreen popup(String title) throws Exception {
		Phone.waitFor("the message " + title, () -> Phone.current() instanceof AlertScreen && title.equals(Phone.current().title));
		return (AlertScreen) Phone.current();
	}

	static MessageItem message(int row) {
		return (MessageItem) ((Component) Phone.current().contentView.children.get(row)).tag;
	}

	static String[] files() {
		// File.list has no fixed order, so the names are sorted. A missing msgs folder makes list
		// return null.
		String[] names = new File(Phone.root("e"), "hipporeader/msgs").list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void job27_messagesPopUpAreListedOpenLeadToTheirBookAndAreDeleted() throws Exception {
		ShelfScreen shelf = Phone.startReader();
		// News is turned on only after the shelf is up, and the store's reply then carries the
		// messages.
		Phone.server.news(true);

		Phone.press(-7); // the store: its reply carries the four messages; the two for pos=novel pop up there
		assertEquals("《红楼梦》已上架，欢迎阅读。", popup("新书上架").getText());
		Phone.press(-7);
		popup("书讯订阅");
		Phone.press(-7);
		Phone.waitFor("the store", () -> Phone.current() instanceof LibraryScreen);
		// Each message is a file: its number, then new while not yet shown or opened and old
		// after. The two popped up in the store are old.
		assertEquals("[1rold.lt, 2rnew.lt, 3rold.lt, 4rnew.lt]", Arrays.asList(files()).toString());

		Phone.menu("示例书讯");
		Phone.waitFor("河马书讯", () -> Phone.current() instanceof MessageCenter && "共有4条消息!".equals(Phone.current().status));
		assertEquals("河马书讯", Phone.current().title);
		// Rows run newest first, so row 0 is message 4 and row 3 is message 1.
		assertEquals("每日推荐", message(0).title); // newest first
		assertEquals("新书上架", message(3).title);
		assertFalse(message(0).handled);
		assertTrue(message(3).handled);

		Phone.press(-5); // 打开 marks it read
		AlertScreen opened = popup("每日推荐");
		assertEquals("今日推荐《论语》，欢迎阅读。", opened.getText());
		// This reads through the MessageCenter instance because the current screen is now the
		// popup.
		assertTrue(message0Handled());
		assertEquals("[1rold.lt, 2rnew.lt, 3rold.lt, 4rold.lt]", Arrays.asList(files()).toString());
		Phone.press(-6); // 查看: the book's detail
		Phone.waitFor("the detail of 论语", () -> Phone.current() instanceof BookDetailScreen && "书籍简介".equals(Phone.current().title));
		assertTrue(Phone.server.requests().toString().indexOf("bookinfo.action?imei=&ua=MicroEmulator&lan=zh&chan=8888&uid=105&ver=jr.1.0.0&bookid=3001") >= 0);

		Phone.menu("我的书架"); // the pos=mainview message pops up on the shelf
		assertEquals("《李白诗选》全本免费下载。", popup("限时免费").getText());
		Phone.press(-7);
		Phone.waitFor("the shelf", () -> Phone.current() == shelf);

		Phone.menu("示例书讯");
		Phone.waitFor("河马书讯", () -> Phone.current() instanceof MessageCenter && "共有4条消息!".equals(Phone.current().status));
		Phone.menu("删除"); // the focused, newest one
		Phone.waitFor("three messages", () -> "共有3条消息!".equals(Phone.current().status));
		assertEquals("书讯订阅", message(0).title);
		// Deleting the newest removed file 4, and the popup on the shelf turned 2 old.
		assertEquals("[1rold.lt, 2rold.lt, 3rold.lt]", Arrays.asList(files()).toString());
		Phone.menu("删除全部");
		Phone.waitFor("no messages", () -> "共有0条消息!".equals(Phone.current().status));
		assertEquals(0, files().length);
	}

	private static boolean message0Handled() throws Exception {
		MessageCenter center = MessageCenter.getInstance();
		return ((MessageItem) ((Component) center.contentView.children.get(0)).tag).handled;
	}
}
