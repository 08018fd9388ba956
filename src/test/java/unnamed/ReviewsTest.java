/*
 * Runs ordered JUnit tests against one book detail screen, opened once in the class setup by way
 * of the online search's hot keywords. Before each test the canvas shows that same screen again.
 * Each test then drives keys and menus through Phone and checks titles, status lines, row texts
 * and the request log kept by Phone.server. The tests share server-side data: the reviews posted
 * by job20, job21 and job21b raise the counts that later tests see. For that reason the
 * NAME_ASCENDING order is part of what each test expects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 19-21 (issue #8): a book's reviews page by page, posting a review from the detail and the reader, my reviews.
 *  Every test starts on the detail of 论语 (3001, free, 11 reviews in the stand-in's data), found by its hot keyword. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReviewsTest {

	private static BookDetailScreen detail;

	@BeforeClass
	public static void openTheDetailOfLunyu() throws Exception {
		Phone.startReader();
		Phone.menu("搜书", "搜索网上书籍");
		// The child count makes the wait last until the keyword rows are laid out, not just until
		// the search screen appears.
		Phone.waitFor("the hot keywords", () -> Phone.current() instanceof SearchActivity && Phone.current().contentView.children.size() > 6);
		Phone.press(-2, -2, -2, -2, -2, -2, -5); // the keyword 论语 (三国 李白 | 论语 道德经 | ...)
		Phone.waitFor("the hits", () -> Phone.current() instanceof BookSearchForm && Phone.current().contentView.children.size() > 1);
		Phone.choose("论语");
		// The title is checked as well as the class, so the screen taken is the one showing the
		// book's summary.
		Phone.waitFor("the detail of 论语", () -> Phone.current() instanceof BookDetailScreen && "书籍简介".equals(Phone.current().title));
		detail = (BookDetailScreen) Phone.current();
	}

	@Before
	public void onTheDetail() throws Exception {
		// Showing the stored screen directly makes every test start from the detail, wherever the
		// previous test left off.
		AppContext.canvas.show(detail);
		Phone.waitFor("the detail", () -> Phone.current() == detail);
	}

	/**
	 * Searches the whole request log for one entry holding both substrings, in any position. The
	 * log grows across the class, so a match may come from an earlier test.
	 */
	static boolean requested(String action, String part) {
		for (int i = 0; i < Phone.server.requests().size(); i++) {
			String r = (String) Phone.server.requests().get(i);
			if (r.indexOf(action) >= 0 && r.indexOf(part) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * The cast fails on a row that is not a MenuTextItem, such as the pager at the end of the
	 * list.
	 */
	static String row(int i) {
		return ((MenuTextItem) Phone.current().contentView.children.get(i)).text;
	}

	/**
	 * All four values must match at once. For example, 11 reviews at ten per page give page "1/2"
	 * on the first page.
	 */
	static void waitForList(String title, String status, String page) throws Exception {
		Phone.waitFor(title + " " + page, () -> Phone.current() instanceof CommentListScreen && title.equals(Phone.current().title)
				&& status.equals(Phone.current().status) && page.equals(Phone.current().rightText));
	}

	@Test
	public void job19_reviewsOfABookPageByPage() throws Exception {
		Phone.choose("更多书评");
		waitForList("更多书评", "共11条书评。", "1/2");
		// The pager is a child of the list, so ten review rows plus the pager make eleven.
		assertEquals(11, Phone.current().contentView.children.size()); // ten reviews and the pager
		assertEquals("读者乙说:\n《论语》温故而知新，常读常新。\n2009-03-01", row(0));

		// Opens the focused first row, which shows the same text in full in an AlertScreen.
		Phone.press(-5);
		Phone.waitFor("the full text", () -> Phone.current() instanceof AlertScreen);
		assertEquals("读者乙说:\n《论语》温故而知新，常读常新。\n2009-03-01", ((AlertScreen) Phone.current()).getText());
		Phone.press(-7);
		Phone.waitFor("the list again", () -> Phone.current() instanceof CommentListScreen);

		Phone.choose("下一页");
		// Eleven reviews leave a single row on page 2.
		waitForList("更多书评", "共11条书评。", "2/2");
		assertEquals("书友小周说:\n《论语》一部论语，半部治天下。\n2009-01-12", row(0));
		assertTrue(requested("commentlist.action", "cid=3001&pageidx=2&numperpage=10"));

		// On the last page, choosing 下一页 shows a notice instead of a list.
		Phone.choose("下一页");
		Phone.waitFor("the end notice", () -> Phone.current() instanceof AlertScreen && "已经是结尾了".equals(((AlertScreen) Phone.current()).getText()));
	}

	@Test
	public void job19a_reviewsWaitCancelledFromTheDetailStaysCancelled() throws Exception {
		// job19 has already fetched page 1, so the earlier count is taken first. That way the wait
		// below notices only the new request.
		String page1 = "cid=3001&pageidx=1&numperpage=10";
		long asked = Phone.server.requests().stream().filter(r -> r.endsWith(page1)).count();
		// The server keeps back its reply to any request ending with page1. The finally block
		// lifts the hold even if the test fails, so the tests that follow are not stalled.
		Phone.server.hold(page1);
		try {
			Phone.choose("更多书评");
			Phone.waitFor("the held request", () -> Phone.server.requests().stream().filter(r -> r.endsWith(page1)).count() > asked);
			Phone.waitFor("the wait dialog", () -> Phone.current() instanceof AlertScreen);
			Phone.press(-7); // 取消
		} finally {
			Phone.server.hold(null);
		}
		// The sleep gives the released reply time to arrive. The assertion then shows that the
		// late reply did not open the list over the detail.
		Thread.sleep(1500); // the held reply comes back and is dropped
		assertTrue(Phone.describe(Phone.current()), Phone.current() == detail);
	}

	@Test
	public void job20_postAReviewFromTheDetailNotEmpty() throws Exception {
		Phone.choose("发表书评");
		Phone.waitFor("the review box", () -> Phone.current() instanceof AlertScreen && " 请发表评论".equals(((AlertScreen) Phone.current()).getText()));
		// Confirming the still-empty box produces the refusal, and no comment request goes out.
		Phone.press(-6);
		Phone.waitFor("the refusal", () -> Phone.current() instanceof AlertScreen && "评论不能为空,请重新输入".equals(((AlertScreen) Phone.current()).getText()));
		// This holds only while no earlier test has posted a review for 3001. job20 sorts before
		// job21 and job21b, which do post.
		assertTrue(!requested("comment.action", "cid=3001"));
		Phone.press(-6);
		Phone.waitFor("the detail", () -> Phone.current() == detail);

		Phone.choose("发表书评");
		Phone.waitFor("the review box", () -> Phone.current() instanceof AlertScreen);
		Phone.press(-5);
		Phone.type("有朋自远方来");
		Phone.press(-6);
		Phone.waitFor("the server's notice", () -> Phone.current() instanceof AlertScreen && "书评发表成功".equals(((AlertScreen) Phone.current()).getText()));
		Phone.waitFor("the detail", () -> Phone.current() == detail);

		Phone.choose("更多书评");
		waitForList("更多书评", "共12条书评。", "1/2");
		// The new review comes first, and the total rises from 11 to 12. The name carries the uid
		// 105 returned by the login.
		assertTrue(row(0), row(0).startsWith("读者105说:\n《论语》有朋自远方来\n"));
	}

	@Test
	public void job21_myReviewsAfterAReviewFromTheReader() throws Exception {
		Phone.choose("在线阅读");
		Phone.waitFor("the chapters", () -> Phone.current() instanceof ChapterListScreen);
		Phone.press(-5);
		Phone.waitFor("the reader", () -> Phone.current() instanceof ReaderPage);
		Phone.menu("点评本书");
		Phone.waitFor("the review box", () -> Phone.current() instanceof AlertScreen);
		Phone.press(-5);
		Phone.type("学而不思则罔");
		Phone.press(-6);
		Phone.waitFor("the server's notice", () -> Phone.current() instanceof AlertScreen && "书评发表成功".equals(((AlertScreen) Phone.current()).getText()));
		// The posted request carries the uid, the book id and the content parameter.
		assertTrue(requested("comment.action", "uid=105&cid=3001&content="));
		// Dismisses the success notice before the shelf and account menus are used.
		Phone.press(-6);

		Phone.menu("我的书架");
		Phone.waitFor("the shelf", () -> Phone.current() instanceof ShelfScreen);
		Phone.menu("我的帐户");
		Phone.waitFor("my account", () -> Phone.current() instanceof MyAccountScreen);
		Phone.menu("我的书评");
		Phone.waitFor("my reviews", () -> Phone.current() instanceof CommentListScreen && "我的书评".equals(Phone.current().title)
				&& Phone.current().contentView.children.size() > 0);
		// Either one or two reviews are accepted, depending on whether job20 also ran in the same
		// run.
		assertTrue(Phone.current().status, Phone.current().status.matches("共[12]条书评。"));
		assertTrue(row(0), row(0).startsWith("读者105说:\n《论语》学而不思则罔\n"));
	}

	/** A review in words wraps at its spaces in the list of reviews, not inside a word (after job21, which counts my reviews). */
	@Test
	public void job21b_aReviewInWordsWrapsAtItsSpaces() throws Exception {
		// Long enough to need several lines in a list row, with spaces as its only break points.
		String words = "Confucius teaches patience and kindness to every student who listens";
		Phone.choose("发表书评");
		Phone.waitFor("the review box", () -> Phone.current() instanceof AlertScreen);
		Phone.press(-5);
		Phone.type(words);
		Phone.press(-6);
		Phone.waitFor("the server's notice", () -> Phone.current() instanceof AlertScreen && "书评发表成功".equals(((AlertScreen) Phone.current()).getText()));
		Phone.waitFor("the detail", () -> Phone.current() == detail);
		Phone.choose("更多书评");
		// indexOf must be above zero, because each row starts with the reviewer's name line.
		Phone.waitFor("the review listed", () -> Phone.current() instanceof CommentListScreen && row(0).indexOf(words) > 0);
		MenuTextItem item = (MenuTextItem) Phone.current().contentView.children.get(0);
		// The lines stay null until the item has been laid out on screen.
		Phone.waitFor("the review laid out", () -> item.lines != null);
		String[] lines = item.lines; // 读者105说: | the review's line, wrapped | the date
		assertTrue(lines.length > 3);
		// Joining the middle lines with single spaces gives back the exact text. That holds only
		// if every break fell at a space, which the break consumed. More than three lines means
		// the text wrapped at least once.
		assertEquals("《论语》" + words, String.join(" ", java.util.Arrays.copyOfRange(lines, 1, lines.length - 1)));
	}
}
