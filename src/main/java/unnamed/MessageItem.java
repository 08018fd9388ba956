package unnamed;

/**
 * Container for message item data, without logic.
 */
public class MessageItem {

	/**
	 * Every field starts as null, false or 0, and nothing here checks them.
	 */
	public String title, ret, position, center, autoHide, fileName, filePath,
			message;

	public boolean handled;

	public long sequence;

	public ButtonInfo okButton, cancelButton;

	public MessageItem() {

	}

}
