/*
 * MIDlet entry point: the first startApp stores the login session in AppContext and builds the
 * main canvas. Every later start, such as after a pause, shows that same canvas. The constructor
 * publishes the instance statically.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	public static MainMidlet instance;

	public static Display display;
	
	public MainCanvas mainScreen;

	public static String sharedText = "";

	public MainMidlet() {
		instance = this;
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {

	}

	protected void startApp() {
		if(mainScreen == null){
			AppContext.session = LoginSession.getInstance();
			mainScreen = new MainCanvas();
		}
		display = Display.getDisplay(this);
		display.setCurrent(mainScreen);
	}

}
