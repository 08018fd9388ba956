/*
 * Builds a payment form from item.formItems and submits it by adding query parameters to the form
 * address. loadUrl creates one component for each input or choice entry and records the matching
 * definitions in fields in the same order. handleCommand relies on that order to pair definition i
 * with list item i. OK appends the name=value pairs URL-encoded as UTF-8, plus sid when present,
 * and hands the URL to the ResponseHandler.
 */
package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * 付费表单界面：按 ChargeItem.formItems 生成输入框(InputField)和选择框(CategoryInfo)，确定后提交到表单地址
 */
public class FormScreen extends BaseScreen implements CommandHandler {

	private final ResponseHandler handler;
	private final ChargeItem item;
	private final ResponseParser info;
	/**
	 * Definitions parallel to the content list; entries of other types are skipped in both.
	 */
	private final Vector fields = new Vector();
	private String action;
	private boolean closeable = true;

	public FormScreen(ResponseHandler handler, ChargeItem item, String url, ResponseParser info) {
		this.handler = handler;
		this.item = item;
		this.info = info;
		resetLayout();
		setTitle(item.title);
		addCommand(UiResources.okCommand1);
		addCommand(UiResources.backCommand1);
		setCommandHandler(this);
		// item.url takes precedence over the url argument.
		loadUrl(item.url != null ? item.url : url);
	}

	public void setCloseable(boolean closeable) {
		this.closeable = closeable;
	}

	/** 重新生成表单，提交地址为 formAction */
	public void loadUrl(String formAction) {
		action = formAction;
		// The soft-key commands stay; only the items are cleared.
		clearItems(false);
		fields.removeAllElements();
		for (int i = 0; i < item.formItems.size(); i++) {
			Object o = item.formItems.elementAt(i);
			Component c = null;
			if (o instanceof InputField) {
				InputField f = (InputField) o;
				// A missing or empty maxLength defaults to 32; a non-numeric value throws
				// NumberFormatException.
				int max = f.maxLength != null && f.maxLength.length() > 0 ? Integer.parseInt(f.maxLength) : 32;
				c = new TextInputItem(f.title, f.value != null ? f.value : "", max, ReaderMidlet.display);
			} else if (o instanceof CategoryInfo) {
				CategoryInfo sel = (CategoryInfo) o;
				String[] labels = new String[sel.entries.size()];
				int selected = 0;
				for (int j = 0; j < labels.length; j++) {
					TextEntry e = (TextEntry) sel.entries.elementAt(j);
					labels[j] = e.hint;
					// The last entry with a non-null value is preselected; if no entry has one,
					// index 0 is used.
					if (e.value != null)
						selected = j;
				}
				ChoiceGroup group = new ChoiceGroup(labels);
				group.setTitle(sel.label);
				group.setSelectedIndex(selected);
				c = group;
			}
			if (c != null) {
				fields.addElement(o);
				addComponent(c);
			}
		}
		if (canvas != null)
			canvas.repaint();
	}

	public void handleCommand(Command c, BaseScreen screen) {
		if (c == UiResources.backCommand1) {
			AppContext.canvas.back();
		} else if (c == UiResources.okCommand1) {
			StringBuffer sb = new StringBuffer(action);
			// Continues an existing query string: pay?a=1 gets &name=..., while pay gets
			// ?name=....
			char sep = action.indexOf('?') < 0 ? '?' : '&';
			try {
				for (int i = 0; i < fields.size(); i++) {
					Object o = fields.elementAt(i);
					Component comp = (Component) getItemList().get(i);
					String name, value;
					if (o instanceof InputField) {
						name = ((InputField) o).name;
						value = ((TextInputItem) comp).getValue();
					} else {
						CategoryInfo sel = (CategoryInfo) o;
						name = sel.link;
						// A choice field submits the label of the selected entry under the group's
						// link name.
						value = ((TextEntry) sel.entries.elementAt(((ChoiceGroup) comp).getSelectedIndex())).label;
					}
					sb.append(sep).append(name).append('=').append(UrlCodec.encode(value != null ? value : "", "UTF-8"));
					sep = '&';
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (info != null && info.sid != null)
				sb.append(sep).append("sid=").append(info.sid);
			// When closeable, the form leaves the stack before the message is shown and the
			// request starts.
			if (closeable)
				AppContext.canvas.back();
			handler.showMessage("付费中，请稍候...");
			handler.startRequest(sb.toString());
		}
	}
}
