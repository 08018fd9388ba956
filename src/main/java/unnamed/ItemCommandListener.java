package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Receives commands fired on a component.
 */
public interface ItemCommandListener {
	/**
	 * Called with the fired command and the component it fired on.
	 */
	public void onItemCommand(Command c,Component item);
	
}
