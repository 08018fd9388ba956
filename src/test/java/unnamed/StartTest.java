/*
 * Walks one session from startup through help and two exit attempts. It checks the shelf's title
 * and status, its single help book, and that ReaderMidlet is no longer the current MIDlet after
 * the exit is confirmed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1, 28, 30: the reader starts on its bookshelf with the help book; help scrolls; exit asks. */
public class StartTest {

	@Test
	public void startsOnTheShelfWithTheHelpBookThenHelpAndExit() throws Exception {
		ShelfScreen shelf = Phone.startReader();
		assertEquals("河马读书", shelf.title);
		assertEquals("我的书架(共1本书)", shelf.status);
		// The status says the shelf holds one book, so index 0 is that book.
		Book help = (Book) AppContext.shelf.getBooks().elementAt(0);
		assertTrue(help instanceof BookReader);
		// The comparison trims the stored title first.
		assertEquals("河马读书帮助", ((BookReader) help).title.trim());

		Phone.menu("帮助关于");
		Phone.waitFor("help", () -> Phone.current() instanceof HelpScreen);
		// Scrolls the help twice; the test checks only that the back key then returns to the same
		// shelf.
		Phone.press('8', '8');
		Phone.press(-7);
		Phone.waitFor("the shelf again", () -> Phone.current() == shelf);

		Phone.menu("退出");
		Phone.waitFor("the exit question", () -> Phone.current() instanceof ExitDialog);
		Phone.press(-7);
		// Declining the question keeps the same shelf instance on screen.
		Phone.waitFor("the shelf after 否", () -> Phone.current() == shelf);

		Phone.menu("退出");
		Phone.press(-6);
		// Quitting is proven by the current MIDlet no longer being a ReaderMidlet.
		Phone.waitFor("the reader to quit", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof com.seltalix.midlet.ReaderMidlet));
	}
}
