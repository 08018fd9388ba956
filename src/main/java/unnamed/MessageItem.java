package unnamed;

/**
 * Container for message item data, without logic.
 */
public class MessageItem {

	public String title, summary, source, target, detail, prefix, suffix,
			key;

	public boolean checked;

	public long timestamp;

	public ButtonInfo leftIcon, rightIcon;

	public MessageItem() {

	}

}
