package unnamed;

import java.io.File;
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

	static File home;
	static BookstoreServer server;
	static final List<String> platformRequests = new ArrayList<>();

	private Phone() {
	}

	/** The file root the shelf uses (the last root the file system lists), made before the start. */
	static File root(String name) {
		File f = new File(home, ".microemulator/filesystem/" + name);
		f.mkdirs();
		return f;
	}

	static void prepare() throws Exception {
		if (home != null)
			return;
		home = Files.createTempDirectory("phone").toFile();
		System.setProperty("user.home", home.getPath());
		root("c");
		root("e");
		root("root1");
		server = BookstoreServer.start(0);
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
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				platformRequests.add(url);
				return false;
			}
		};
		Common common = new Common(context);
		List<String> args = new ArrayList<>();
		for (String a : new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "--impl",
				"org.microemu.cldc.file.FileSystem", midlet, "--propertiesjad", jadFile.getPath() })
			args.add(a);
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		common.initMIDlet(true);
	}

	/** Starts the reader and waits for its bookshelf. */
	static ScreenFactory startReader() throws Exception {
		start("com.seltalix.midlet.ReaderMidlet");
		waitFor("the bookshelf", () -> current() instanceof ScreenFactory);
		return (ScreenFactory) current();
	}

	static BaseScreen current() {
		return MainCanvas2.getInstance().getCurrent();
	}

	/** Presses keys on the canvas: MIDP key codes (-6/-7 soft keys, -5 fire, -1..-4 arrows, '0'..'9', '*', '#'). */
	static void press(int... keys) throws Exception {
		for (int k : keys) {
			MainCanvas2.getInstance().keyPressed(k);
			Thread.sleep(100);
		}
	}

	/** Opens the soft-key menu and chooses the entry with this label (menus and sub-menus by label path). */
	static void menu(String... labels) throws Exception {
		BaseScreen s = current();
		SoftKeyMenu keys = s.softKeys;
		press(-6);
		TabPage list = keys.menuView;
		for (int l = 0; l < labels.length; l++) {
			int index = -1;
			for (int i = 0; i < list.children.size(); i++)
				if (labels[l].equals(((MenuItem) list.children.get(i)).label))
					index = i;
			if (index < 0)
				throw new AssertionError("no menu entry " + labels[l]);
			while (list.focusIndex != index)
				press(list.focusIndex < index ? -2 : -1);
			MenuItem item = (MenuItem) list.children.get(index);
			if (l < labels.length - 1) {
				press(-6);
				list = item.subMenu;
			}
		}
		press(-6);
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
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
}
