package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import bookstore.BookstoreServer;

/**
 * Test set-up: the phone. MicroEmulator without a window (no-UI display, RMS in memory, the file
 * roots c/ e/ root1/ in a temporary home), the bookstore stand-in on a free port of 127.0.0.1, and a
 * MIDlet started from the project's JAD as the runtime starts it. Each test class runs in its own JVM.
 */
final class Phone {

	/**
	 * Stays null until prepare() runs, so it also marks that the set-up already ran in this JVM.
	 */
	static File home;
	static BookstoreServer server;
	/**
	 * Every URL the MIDlet asks the platform to open, in order; nothing is opened.
	 */
	static final List<String> platformRequests = new ArrayList<>();

	private Phone() {
	}

	/** The file root the shelf uses (the last root the file system lists), made before the start. */
	static File root(String name) {
		// Returns the directory whether mkdirs made it now or it already existed.
		File f = new File(home, ".microemulator/filesystem/" + name);
		f.mkdirs();
		return f;
	}

	static void prepare() throws Exception {
		if (home != null)
			return;
		home = Files.createTempDirectory("phone").toFile();
		// Set before the emulator starts, so the file roots made below are the ones its file
		// system finds under this home.
		System.setProperty("user.home", home.getPath());
		root("c");
		root("e");
		root("root1");
		// Port 0 lets the system pick a free port; server.port() reads the one picked.
		server = BookstoreServer.start(0);
		server.news(false); // news pop-ups would cover the screens; the tests of news turn them on
	}

	/** Starts the MIDlet (ReaderMidlet or MainMidlet) with the project's JAD, pointed at the stand-in. */
	static void start(String midlet) throws Exception {
		prepare();
		String hostPort = "127.0.0.1:" + server.port();
		String jad = new String(Files.readAllBytes(new File("hippo-reader.jad").toPath()), StandardCharsets.UTF_8)
				.replace("127.0.0.1:18080", hostPort);
		File jadFile = new File(home, "test.jad");
		try (FileOutputStream out = new FileOutputStream(jadFile)) {
			out.write(jad.getBytes(StandardCharsets.UTF_8));
		}
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources are looked up through the running MIDlet's class, so they are found
				// only while a MIDlet is current.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				platformRequests.add(url);
				// In MIDP, false tells the MIDlet it need not exit for the request to be served,
				// so it keeps running.
				return false;
			}
		};
		Common common = new Common(context);
		List<String> args = new ArrayList<>();
		// The 240x320 screen is what the login request reports as width and height (StoreTest
		// checks it).
		for (String a : new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "--impl",
				"org.microemu.cldc.file.FileSystem", midlet, "--propertiesjad", jadFile.getPath() })
			args.add(a);
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		common.initMIDlet(true);
	}

	/** Starts the reader and waits for its bookshelf. */
	static ShelfScreen startReader() throws Exception {
		start("com.seltalix.midlet.ReaderMidlet");
		waitFor("the bookshelf", () -> current() instanceof ShelfScreen);
		return (ShelfScreen) current();
	}

	/** Types into the TextBox a text field opened (after fire on it) and confirms it with an OK command. */
	static void type(String text) throws Exception {
		org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		waitFor("a text box", () -> display.getCurrent() instanceof javax.microedition.lcdui.TextBox);
		javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) display.getCurrent();
		box.setString(text);
		display.commandAction(new javax.microedition.lcdui.Command("确定", javax.microedition.lcdui.Command.OK, 1), box);
	}

	/** Moves the focus down to the item showing this label (a MenuTextItem whose text starts with it, or a ButtonBar
	 *  with such a button, which the left and right keys then select) and fires it. */
	static void choose(String label) throws Exception {
		TabPage page = current().contentView;
		// Gives up after twice as many presses as the page has items, so a missing label fails
		// instead of looping forever.
		for (int n = 0; !shows(page.focusedChild, label); n++) {
			if (n > 2 * page.children.size())
				throw new AssertionError("no item " + label + " on " + describe(current()));
			press(-2);
		}
		if (page.focusedChild instanceof ButtonBar) {
			ButtonBar bar = (ButtonBar) page.focusedChild;
			// Left until the first button is selected, then right until the label matches. Each
			// walk stops at five presses, so a button past the sixth is never reached.
			for (int n = 0; bar.getSelectedIndex() > 0 && n < 5; n++)
				press(-3);
			for (int n = 0; !label.equals(bar.getLabel(bar.getSelectedIndex())) && n < 5; n++)
				press(-4);
		}
		// Fire on the focused item, or on the button just selected.
		press(-5);
	}

	private static boolean shows(Component c, String label) {
		if (c instanceof MenuTextItem)
			return ((MenuTextItem) c).text != null && ((MenuTextItem) c).text.startsWith(label);
		// The bar's labels are read by index until getLabel throws, because no button count is
		// used here.
		for (int i = 0; c instanceof ButtonBar; i++)
			try {
				if (label.equals(((ButtonBar) c).getLabel(i)))
					return true;
			} catch (ArrayIndexOutOfBoundsException e) {
				return false;
			}
		return false;
	}

	static BaseScreen current() {
		return ScreenCanvas.getInstance().getCurrent();
	}

	/** Presses keys on the canvas: MIDP key codes (-6/-7 soft keys, -5 fire, -1..-4 arrows, '0'..'9', '*', '#'). */
	static void press(int... keys) throws Exception {
		for (int k : keys) {
			// the canvas drops keys while a new screen slides in (from show() until the slide ends)
			waitFor("the slide to end", () -> ScreenCanvas.getInstance().getPreviousScreen() == null);
			ScreenCanvas.getInstance().keyPressed(k);
			// Gives each key time to take effect before the next one, or before the caller looks
			// at the screen.
			Thread.sleep(100);
		}
	}

	/** Opens the soft-key menu and chooses the entry with this label (menus and sub-menus by label path). */
	static void menu(String... labels) throws Exception {
		BaseScreen s = current();
		SoftKeyMenu keys = s.softKeys;
		// the first paint lays the soft keys out, which closes a menu opened before it
		waitFor("the soft keys of " + describe(s) + " laid out", () -> keys.laidOut);
		press(-6);
		TabPage list = keys.menuView;
		for (int l = 0; l < labels.length; l++) {
			int index = -1;
			// If two entries share a label, the last one is chosen.
			for (int i = 0; i < list.children.size(); i++)
				if (labels[l].equals(((MenuItem) list.children.get(i)).label))
					index = i;
			if (index < 0)
				throw new AssertionError("no menu entry " + labels[l]);
			// Down while the focus is above the entry, up while below. The cap of twice the entry
			// count stops a focus that never lands.
			for (int n = 0; list.focusIndex != index; n++) {
				if (n > 2 * list.children.size())
					throw new AssertionError("the menu focus stays off " + labels[l] + "; screen: " + describe(current()));
				press(list.focusIndex < index ? -2 : -1);
			}
			MenuItem item = (MenuItem) list.children.get(index);
			if (l < labels.length - 1) {
				// The left soft key on an entry that is not the last label opens its sub-menu. The
				// next label is then looked up there.
				press(-6);
				list = item.subMenu;
			}
		}
		// Chooses the last entry.
		press(-6);
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// Twenty seconds in all, checked every 100 ms. A condition already true returns at once,
		// without sleeping.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; screen: " + describe(current()));
			Thread.sleep(100);
		}
	}

	static String describe(BaseScreen s) {
		if (s == null)
			return "none";
		String text = s instanceof AlertScreen ? " text=" + ((AlertScreen) s).getText() : "";
		return s.getClass().getSimpleName() + " title=" + s.title + " status=" + s.status + text;
	}

	/** A field of the program's object, by name, for what no member exposes (private state of its screens). */
	static Object field(Object o, String name) throws Exception {
		// Walks up the superclasses, so the nearest declaration of the name wins.
		// NoSuchFieldException comes only after Object is searched too.
		for (Class<?> c = o.getClass();; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c == Object.class)
					throw e;
			}
	}


	/** The store's (LibraryScreen's) shown tab page. */
	static TabPage storePage() {
		try {
			TabBar tabs = (TabBar) field(current(), "selector");
			// Tab pages are keyed by the tab's index as a string, e.g. "0" for the first tab.
			return (TabPage) ((java.util.Hashtable<?, ?>) field(current(), "items")).get("" + tabs.getSelectedIndex());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
