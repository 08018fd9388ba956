/*
 * Shows a paged list of book comments fetched over HTTP as XML, either for one book or for the
 * user's own comments. A constructor builds the request URL and calls startLoad, which runs an
 * HttpRequestTask with this screen as its callback. onConnection opens the stream and
 * parseResponse reads the pagination, then rebuilds the list with one MenuTextItem per comment and
 * a page ButtonBar. Page buttons rebuild the URL for the target page and reload; currentPage and
 * totalPage change only when a response's pagination is parsed.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;

public class CommentListScreen extends BaseScreen implements ActionHandler,
		ProgressListener, CommandHandler, ItemCommandListener {

	private String url;

	/**
	 * The request in flight; the cancel command cancels it and sets dirty.
	 */
	protected HttpRequestTask loader;

	/**
	 * Told the outcome of the first load only (progress 100 or the error), then nulled, so later
	 * page loads clear or show dialogs themselves.
	 */
	private ProgressListener listener;

	private HttpConnection con;

	private PageInfo pageInfo;

	private StringHolder tips;

	/**
	 * Filled from the server's pagination; page buttons check against these instead of counting
	 * items locally.
	 */
	private int totalPage;

	private int currentPage = 1;

	private int totalItem;

	private String[] btns = null;

	private BaseScreen delegateScr;

	private static final String[] extraButtons = { "更多热评", "发表微薄" };

	private Command backCommand = new Command("返回", Command.BACK, 1);

	/**
	 * Set when the user cancels a load, so a response that still arrives updates the counts but
	 * leaves the list untouched; pressing a page button clears it.
	 */
	private boolean dirty = false;

	private BookReader book;
	/**
	 * Picks the URL builder for page navigation; only the public constructor can make it true.
	 */
	private boolean bookList = false;

	/**
	 * book must be assigned before buildBookUrl, which reads book.bookId, and the URL must exist
	 * before startLoad.
	 */
	public CommentListScreen(ProgressListener listener, BookReader book,
			boolean isBookList) {
		super();
		resetLayout();
		bookList = isBookList;
		setTitle("更多书评");
		this.listener = listener;
		this.book = book;
		setDisplay(AppContext.canvas);
		buildBookUrl(currentPage);
		addCommand(UiResources.backCommand1);
		setCommandHandler(this);
		startLoad();
	}

	/**
	 * For page 2 this yields baseUrl + "commentlist.action?cid=<bookId>&pageidx=2&numperpage=10";
	 * the page size of 10 also drives the totalItem <= 10 check in parseComment.
	 */
	private void buildBookUrl(int currentPage) {
		StringBuffer buf = new StringBuffer();

		buf.append(LoginSession.baseUrl).append("commentlist.action?")
				.append("cid=").append(book.bookId).append("&")
				.append("pageidx=").append(currentPage).append("&")
				.append("numperpage=").append(10);
		url = buf.toString();
	}

	/**
	 * Lists the user's own comments: there is no book, so bookList stays false and paging goes
	 * through buildMyUrl.
	 */
	protected CommentListScreen(ProgressListener listener) {
		super();
		this.listener = listener;
		resetLayout();
		setTitle("我的书评");
		setDisplay(AppContext.canvas);
		addCommand(UiResources.backCommand1);
		setCommandHandler(this);
		buildMyUrl(currentPage);
		startLoad();
	}

	private void buildMyUrl(int currentPage) {
		StringBuffer buf = new StringBuffer();
		buf.append(LoginSession.baseUrl).append("commentlist.action")
				.append("?").append("pageidx=").append(currentPage).append("&").append(
						"numperpage=").append(10);
		url = buf.toString();
	}

	/**
	 * Errors creating or starting the task are only printed, so no failure dialog appears for
	 * them.
	 */
	private void startLoad() {
		try {
			loader = new HttpRequestTask(this, url, (byte) 1);
			loader.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Tapping a comment shows its full text, built as in parseComment from the BookItem in tag, in
	 * an AlertScreen closed by backCommand; a ButtonBar press handles paging.
	 */
	public void onItemCommand(Command cmd, Component item) {
		if (item instanceof MenuTextItem) {
			MenuTextItem menuItem = (MenuTextItem) item;
			if (menuItem.tag != null) {
				BookItem book = (BookItem) menuItem.tag;
				StringBuffer buf = new StringBuffer("");
				if (book.user != null) {
					buf.append(book.user + "说:");
				}
				if(book.cname != null)
				{
					buf.append("\n" + "《" + book.cname + "》");
				}
				if (book.content != null) {
					buf.append(book.content);
				}
				if (book.date != null) {
					buf.append("\n" + book.date);
				}

				String content = buf.toString().trim();
				if (!content.equals("")) {
					AlertScreen alertScr = new AlertScreen();
					alertScr.setText(content);
					alertScr.addCommand(backCommand);
					alertScr.setCommandHandler(this);
					AppContext.canvas.show(alertScr);
				}
			}
		} else if (item instanceof ButtonBar) {
			ButtonBar bBar = (ButtonBar) item;
			int sec = bBar.getSelectedIndex();
			String btn = bBar.getLabel(sec);
			if (btn == null) {
				return;
			}
			boolean run = false;
			int pageIdx = 0;

			// Example: currentPage 3 and totalPage 3 give cur 4 > 3, so a brief alert is shown and
			// nothing loads.
			if (btn.equals("下一页")) {
				this.dirty = false;
				int cur = currentPage + 1;
				if (cur > totalPage) {
					AlertScreen alert = new AlertScreen();
					alert.setText("已经是结尾了");
					alert.setTimeout(1);
					AppContext.canvas.show(alert);
				} else {
					run = true;
					pageIdx = cur;
				}

			} else if (btn.equals("上一页")) {
				this.dirty = false;
				int cur = currentPage - 1;
				if (cur < 1) {
					AlertScreen alert = new AlertScreen();
					alert.setText("已经是开头了");
					alert.setTimeout(1);
					AppContext.canvas.show(alert);

				} else {
					run = true;
					pageIdx = cur;
				}

			} else if (btn.equals("第一页")) {
				this.dirty = false;
				run = true;
				pageIdx = 1;
			}  else if (btn.equals(extraButtons[0]) || btn.equals(extraButtons[1])) {
			}
			// currentPage is not changed here; the reloaded response's pagination sets it, so a
			// failed load keeps the old page number.
			if (run) {
				if (pageIdx > 0) {
					if (bookList) {
						buildBookUrl(pageIdx);
					} else {
						buildMyUrl(pageIdx);
					}
				}
				startLoad();
				// A cancelable progress dialog; its cancel command reaches handleCommand, which
				// stops the loader.
				XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3, true,
						"正在联网，请稍候...", 0);
			}
		}
	}

	/**
	 * Commands are matched by identity, and the checks are separate ifs, not else-if, so each is
	 * tested in turn.
	 */
	public void handleCommand(Command arg0, BaseScreen arg1) {
		if (UiResources.backCommand1 == arg0) {
			if (arg1 instanceof AlertScreen) {
				XmlUtil.clearDialog();
			} else {
				AppContext.canvas.back();
			}
		}
		if (UiResources.okCommand5 == arg0) {
			XmlUtil.clearDialog();
		}
		// Marking dirty keeps a response that arrives after cancelling from replacing the shown
		// list.
		if (UiResources.cancelCommand3 == arg0) {
			XmlUtil.clearDialog();
			if (loader != null) {
				loader.cancel();
				dirty = true;
			}
		}
		if (backCommand == arg0) {
			if (arg1 instanceof AlertScreen) {
				AppContext.canvas.dismiss((AlertScreen) arg1);
			}
		}
	}

	/**
	 * Missing values leave the old fields as they are; a non-numeric value throws
	 * NumberFormatException, which parseResponse catches and passes to mapError.
	 */
	private void parsePageInfo() {
		if (pageInfo != null) {
			if (pageInfo.pageIndex != null) {
				currentPage = Integer.parseInt(pageInfo.pageIndex);
			}
			if (pageInfo.pageCount != null) {
				totalPage = Integer.parseInt(pageInfo.pageCount);
			}
			if (pageInfo.totalCount != null) {
				totalItem = Integer.parseInt(pageInfo.totalCount);
			}

		}
	}

	/**
	 * Shows e.g. "2/5"; with no items the label is not set.
	 */
	private void updatePageLabel() {
		try {
			if (totalItem > 0) {
				StringBuffer buf = new StringBuffer();
				buf.append(currentPage + "/" + totalPage);
				setPageLabel(buf.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private String getCountText() {
		StringBuffer buf = new StringBuffer();
		buf.append("共" + totalItem + "条书评" + "。");
		return buf.toString();
	}

	/**
	 * The bar appears only when there is more than one page and always holds both buttons; range
	 * checks happen in onItemCommand.
	 */
	private void showPageNavigation() {
		if (totalPage > 1) {
			btns = null;
			if (totalPage > 1) {
				btns = new String[] { "上一页", "下一页" };
			}
			ButtonBar bar = new ButtonBar(btns);
			bar.setAlignment(1);
			bar.setBorderVisible(false);
			bar.setListener(this);
			addComponent(bar);
		}
	}

	/**
	 * Pagination is parsed first so totalItem is known for the count text and for parseComment's
	 * border rule.
	 */
	public void parseResponse(InputStream is) {
		InputStreamReader reader = null;
		try {
			Element root = XmlUtil.parseDocument(is, "UTF-8");
			pageInfo = XmlUtil.parsePagination(root);
			parsePageInfo();
			String pageInfo = getCountText();
			if (pageInfo != null) {
				setStatus(pageInfo);
			}
			Vector elements = XmlUtil.getElements(root);
			// The local String named pageInfo hides the field, hence this.pageInfo; the list is
			// replaced only for a "comments" response that was not cancelled.
			if (elements != null && dirty == false
					&& this.pageInfo.type.equals("comments")) {
				updatePageLabel();
				parseComments(elements);
				showPageNavigation();
			}
			// The first load reports 100 to its listener, and later loads close the progress
			// dialog.
			if (listener != null) {
				listener.onProgress(100);
				listener = null;
			} else {
				XmlUtil.clearDialog();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			mapError(ex);
		} finally {
			try {
				if (reader != null) {
					reader.close();
					reader = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void parseComments(Vector elements) {
		if (elements == null) {
			return;
		}
		int i = 0;
		// rebuild the list, then restore the back command
		clearItems(true);
		addCommand(UiResources.backCommand1);
		setCommandHandler(this);
		boolean last = false;
		while (i < elements.size()) {
			// last marks the final vector entry by raw index, even if that entry is skipped as a
			// non-Element.
			if (i == elements.size() - 1) {
				last = true;
			}
			Object obj = elements.elementAt(i);
			i++;
			if (!(obj instanceof Element)) {
				continue;
			}
			Element e = (Element) obj;
			// Overwritten per element, so tips ends up holding the last element's value.
			tips = XmlUtil.parseTips(e);
			XmlUtil.sendMessages(e);
			parseComment(e, last);
		}
	}

	/**
	 * Only "item" elements with an attribute list count: the body text is the comment, and the
	 * attributes user, uid, cname and date fill the BookItem, with a repeated key keeping its last
	 * value. Text reads user+"说:", newline, 《cname》, content, newline, date, trimmed; empty text
	 * adds no item.
	 */
	private void parseComment(Element row, boolean last) {
		if (!row.getName().equals("item")) {
			return;
		}

		Vector atts = row.getAttributes();
		if (atts == null) {
			return;
		}
		try {
			int k = 0;
			BookItem book = new BookItem();
			String comment = row.getText();
			if (comment != null) {
				book.content=comment;
			}
			while (k < atts.size()) {
				XmlAttribute ele = (XmlAttribute) atts.elementAt(k);
				k++;
				String key = ele.getName();
				String val = ele.getValue();
				if(key.equals("user"))
				{
					book.user = val;
				}
				if(key.equals("uid"))
				{
					book.uid = val;
				}
				if(key.equals("cname"))
				{
					book.cname = val;
				}
				if(key.equals("date"))
				{
					book.date = val;
				}
			}
			
			StringBuffer buf = new StringBuffer();
			if (book.user != null) {
				buf.append(book.user+ "说:");
			}
			if (book.cname != null) {
				buf.append("\n" + "《" + book.cname + "》");
			}
			if (book.content!= null) {
				buf.append(book.content);
			}
			if (book.date != null) {
				buf.append("\n" + book.date);
			}

			String msg = buf.toString().trim();
			if (msg != null && !msg.equals("")) {
				MenuTextItem item = new MenuTextItem(msg);
				item.tag = book;
				if (last) {
					// When every comment fits on one page, the final row drops its border.
					if (totalItem <= 10) {
						item.setBorderVisible(false);
					}
				}
				item.setListener(this);
				addComponent(item);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			row = null;
		}
	}

	/**
	 * The connection is stored so closeConnection can close it; the finally block closes stream
	 * and connection even if reading fails.
	 */
	public void onConnection(HttpConnection con) {
		InputStream is = null;
		try {
			if (con != null) {
				this.con = con;
				is = this.con.openInputStream();
				if (is != null) {
					parseResponse(is);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
					is = null;
				}
				closeConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void closeConnection() {
		try {
			if (con != null) {
				con.close();
				con = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Errors on the first load go to the listener, and later ones show a failure dialog; the same
	 * exception is returned.
	 */
	public Exception mapError(Exception e) {
		if (listener != null) {
			listener.onError(e);
			listener = null;
		} else {
			XmlUtil.clearDialog();
			XmlUtil.showDialog(this, "", "联网失败!请检查网络状态!", null, UiResources.backCommand1, false, null, 0);
		}
		return e;
	}

	public int getResponseCode() {
		return 0;
	}

	/**
	 * Acts only on 100 while a delegate screen is pending: shows it, drops it and clears the
	 * dialog.
	 */
	public void onProgress(int progress) {
		if (delegateScr != null && progress == 100) {
			AppContext.canvas.show(delegateScr);
			delegateScr = null;
			XmlUtil.clearDialog();
		}
	}

	/**
	 * A null error is ignored; otherwise a failure dialog replaces any progress dialog and any
	 * pending delegate is dropped.
	 */
	public void onError(Exception e) {
		if (e == null) {
			return;
		}
		XmlUtil.clearDialog();
		XmlUtil.showDialog(this, null, "联网失败!请检查网络状态!", UiResources.backCommand1, null, false, null, 0);
		if (delegateScr != null) {
			delegateScr = null;
		}

	}

}
