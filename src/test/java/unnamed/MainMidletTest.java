/*
 * Runs MainMidlet against the bookstore server that Phone starts, and checks how its download
 * screen ends. The first test waits until the screen reports response code 100 and a finished
 * status. It then fetches the same pay history itself and polls until root1/test.txt holds those
 * exact bytes. The second test puts a folder where the file goes, so writing fails and the status
 * shows failure. Both tests finish by firing exitCommand and waiting for another MIDlet to become
 * current.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 31: MainMidlet's download test screen fetches the pay history into root1/test.txt; 退出 quits. */
public class MainMidletTest {

	@Test
	public void downloadsThePayHistoryIntoRoot1ThenExits() throws Exception {
		Phone.start("unnamed.MainMidlet");
		MainMidlet midlet = MainMidlet.instance;
		// statusText is a static field of DownloadThread. It is read here from the test thread and
		// polled by waitFor for up to 20 seconds.
		Phone.waitFor("the download to finish", () -> midlet.mainScreen != null && midlet.mainScreen.model.getResponseCode() == 100
				&& DownloadThread.statusText.startsWith("数据读取完毕"));

		byte[] reply;
		// The comparison below assumes that the server answers this direct request with the same
		// bytes it gave the midlet's own request.
		try (InputStream in = new URL("http://127.0.0.1:" + Phone.server.port() + "/reader/payhistory.action?uid=105").openStream()) {
			reply = in.readAllBytes();
		}
		File file = new File(Phone.root("root1"), "test.txt");
		// The file may still be incomplete or missing when the status changes, so it is polled. A
		// read error counts as not yet equal.
		Phone.waitFor("root1/test.txt to hold the reply", () -> {
			try {
				return Arrays.equals(reply, Files.readAllBytes(file.toPath()));
			} catch (Exception e) {
				return false;
			}
		});
		assertTrue(new String(reply, "UTF-8").startsWith("<nb ret=\"payhistory\""));
		// Only the midlet's request starts with imei=, which tells it apart from the direct fetch
		// above, which starts with uid=.
		assertTrue(Phone.server.requests().stream().anyMatch(r -> r.startsWith("/reader/payhistory.action?imei=")));

		midlet.mainScreen.commandAction(midlet.mainScreen.exitCommand, midlet.mainScreen);
		Phone.waitFor("MainMidlet to quit", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet));
	}

	@Test
	public void aFileThatCannotBeWrittenShowsTheDownloadFailed() throws Exception {
		File file = new File(Phone.root("root1"), "test.txt");
		// mkdir fails where a file already exists, so a test.txt left by the other test is removed
		// first.
		file.delete();
		file.mkdir(); // a folder where the reply's file goes: it cannot be opened for writing
		try {
			Phone.start("unnamed.MainMidlet");
			Phone.waitFor("the download shown failed", () -> DownloadThread.statusText.startsWith("联网失败"));
			MainMidlet midlet = MainMidlet.instance;
			midlet.mainScreen.commandAction(midlet.mainScreen.exitCommand, midlet.mainScreen);
			Phone.waitFor("MainMidlet to quit", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet));
		} finally {
			// File.delete removes the empty folder, so the other test in this class can write
			// test.txt whatever order they run in.
			file.delete();
		}
	}
}
