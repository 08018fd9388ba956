package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * This class represents the search results screen of the book search form.
 * 
 */
public class BookSearchForm extends BaseScreen implements ActionHandler, ProgressListener, CommandHandler, ItemCommandListener {
	/** URL for retrieving search results. */
	private String searchUrl;
	/** User-entered search keyword. */
	private String keyword;
	/** HTTP request task for fetching results. */
	protected HttpRequestTask fetcher;
	/** Listener notified when the first fetch completes or fails. */
	private ProgressListener callback;
	/** Input control for the search keyword entered by the user. */
	private ActionInputItem keywordForm;
	/** Temporary counter of the items added so far. */
	private int itemCount = 0;
	/** Temporary holder of the screen being transited to. */
	private BaseScreen pendingScreen;
	/** Connection currently assigned to this screen. */
	private HttpConnection connection;
	/** Pagination parameters returned by the server. */
	private PageInfo pageInfo;
	/** Tip string returned by the server. */
	private StringHolder tipItem;
	/** Total page count (the request asks for 10 items per page). */
	private int pageCount;
	/** 1-based index of the currently viewed page. */
	private int currentPage = 1;
	/** Total count of matching items according to server replies. */
	private int totalCount;
	/** Command options set for the pager button. */
	private String[] pagerOptions = null;
	/** Set when a fetch was cancelled, so its results are ignored. */
	private boolean pageChanging = false;
	
	/**
	 * The commands and keyword box are added before the fetch starts, so parsed results are
	 * appended below them. The URL must be built before startFetch, which reads searchUrl.
	 */
	public BookSearchForm(String keyword, ProgressListener callback) {
		try {
				this.callback = callback;
				this.keyword = keyword;   
				this.setDisplay(AppContext.canvas);  
				AppContext.canvas.setFullScreenMode(true);
				super.resetLayout();
				this.setTitle("\u641c\u7d22\u4e66\u7c4d");//搜索书籍
				this.setFullScreen(true);
				this.addCommands();
				this.showKeywordInput();
				this.buildSearchUrl(1);
				this.startFetch();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	}
	
	/**
	 * Converts the string values in <code>pageInfo</code> to integers.
	 */
	private void loadPageInfo() {
		// A null field leaves its previous value in place. Non-numeric text makes Integer.parseInt
		// throw, which reaches parseStream's catch and is reported through mapError.
		if (this.pageInfo != null) {
			if (this.pageInfo.pageIndex != null) {
				this.currentPage = Integer.parseInt(this.pageInfo.pageIndex);
			}
			if (this.pageInfo.pageCount != null) {
				this.pageCount = Integer.parseInt(this.pageInfo.pageCount);
			}
			if (this.pageInfo.totalCount != null) {
				this.totalCount = Integer.parseInt(this.pageInfo.totalCount);
			}
		}
	}

	/**
	 * Displays the current page and the page count in the label.
	 */
	private void showPageStatus() {
		StringBuffer buffer = null;
		try {
			// The label reads, for example, "2/5" for page 2 of 5. With no matches it is not
			// updated, so it keeps its earlier text.
			if (this.totalCount > 0) {
				buffer = new StringBuffer();
				buffer.append(this.currentPage).append("/").append(this.pageCount);
				this.setPageLabel(buffer.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			buffer = null;
		}
	}

	/**
	 * Composes and caches the search-result URL based on the keyword and page
	 * index.
	 * 
	 * @param pageIndex
	 *            1-based page index.
	 */
	private void buildSearchUrl(int pageIndex) {
		String text = null;
		StringBuffer buffer = null;
		// A null keyword becomes "" and surrounding spaces are trimmed before encoding.
		if (this.keyword == null) {
			this.keyword = "";
		}
		if (this.keyword != null) {
			this.keyword = this.keyword.trim();
		}
		buffer = new StringBuffer();
		try {
			// For keyword "ab" and page 3 this gives baseUrl +
			// "search.action?cat=novel&keyword=ab&pageidx=3&numperpage=10". If encoding throws,
			// searchUrl keeps the previous page's URL.
			buffer.append(LoginSession.baseUrl);
			buffer.append("search.action?");
			buffer.append("cat=novel");
			text = UrlCodec.encode(this.keyword, "UTF-8");
			buffer.append("&keyword=").append(text);
			buffer.append("&pageidx=").append(pageIndex);
			buffer.append("&numperpage=10");
			this.searchUrl = buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			text = null;
			buffer = null;
		}
	}
	
	/**
	 * Constructs and displays the pager button bar.
	 */
	private void showPagerMenu() {
		// The bar is built only when there is more than one page. onItemCommand matches these
		// exact label strings, so both places must change together.
		if (this.pageCount > 1) {
			this.pagerOptions = null;
			if (this.pageCount > 1) {
				this.pagerOptions = new String[2];
				this.pagerOptions[0] = "\u4e0a\u4e00\u9875";//上一页
				this.pagerOptions[1] = "\u4e0b\u4e00\u9875";//下一页
			}
			ButtonBar pagerMenu = new ButtonBar(this.pagerOptions);
			pagerMenu.setAlignment(1);
			pagerMenu.setBorderVisible(false);
			pagerMenu.setListener(this);
			this.addComponent(pagerMenu);
		}
	}

	/**
	 * Adds command options to the screen.
	 */
	private void addCommands() {
		try {
			this.addCommand(UiResources.searchCommand);
			this.addCommand(UiResources.backCommand1);
			this.setCommandHandler(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Starts fetching results using the search URL.
	 */
	private void startFetch() {
		try {
			// Each call replaces the fetcher reference, so a later cancel reaches only the most
			// recent request.
			fetcher = new HttpRequestTask(this, this.searchUrl, (byte) 1);
			fetcher.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Displays the keyword input box on the top of the result list.
	 */
	private void showKeywordInput() {
		try {
			if (null == keywordForm) {
				Display display = Display.getDisplay(ReaderMidlet.getInstance());
				keywordForm = new ActionInputItem(display);
			}
			keywordForm.setText(this.keyword);
			keywordForm.setBorderVisible(false);
			keywordForm.setListener(this);
			this.addComponent(keywordForm);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Called when an item or button in the list has been pressed.
	 * 
	 * @param command
	 *            The command to handle.
	 * @param item
	 *            The item that is being pressed.
	 */
	public void onItemCommand(Command command, Component item) {
		try {
			// pendingScreen is set before open() so that onProgress(100) can show the detail
			// screen and cancel can stop its downloader.
			if (item.tag != null && item.tag instanceof BookItem) {
				BookItem detail = (BookItem) item.tag;
				this.pendingScreen = null;
				this.pendingScreen = BookDetailScreen.getInstance();
				XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3,
						true, "\u6b63\u5728\u8054\u7f51\uff0c\u8bf7\u7a0d\u5019...", 0);//正在联网，请稍候...
				((BookDetailScreen)this.pendingScreen).open(this, detail.id);

			} else if (item instanceof ActionInputItem) {
				// A new search goes back to page 1 and clears the cancelled flag, so its reply is
				// displayed.
				this.itemCount = 0;
				this.pageChanging = false;
				this.keyword = ((ActionInputItem) item).getText();
				this.buildSearchUrl(1);
				this.startFetch();
				XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3, true,
						"\u6b63\u5728\u8054\u7f51\uff0c\u8bf7\u7a0d\u5019...", 0);//正在联网，请稍候...
			} else if (item instanceof ButtonBar) {
				ButtonBar bar = (ButtonBar) item;
				int selectedIndex = bar.getSelectedIndex();
				String label = bar.getLabel(selectedIndex);
				if (label != null) {
					boolean flag = false;
					int index = 0;
					// Moving past the last page shows a one-second alert instead of fetching.
					if (label.equals("\u4e0b\u4e00\u9875")) {//下一页
						this.pageChanging = false;
						index = this.currentPage + 1;
						if (index > this.pageCount) {
							AlertScreen alert = new AlertScreen();
							alert.setText("\u5df2\u7ecf\u662f\u7ed3\u5c3e\u4e86");//已经是结尾了
							alert.setTimeout(1);
							AppContext.canvas.show(alert);
						} else {
							flag = true;
						}
					} else if (label.equals("\u4e0a\u4e00\u9875")) {//上一页
						this.pageChanging = false;
						index = this.currentPage - 1;
						// Moving before page 1 is refused in the same way.
						if (index < 1) {
							AlertScreen alert = new AlertScreen();
							alert.setText("\u5df2\u7ecf\u662f\u5f00\u5934\u4e86");//已经是开头了
							alert.setTimeout(1);
							AppContext.canvas.show(alert);
						} else {
							flag = true;
						}
					} else if (label.equals("\u7b2c\u4e00\u9875")) {//第一页
						this.pageChanging = false;
						flag = true;
						index = 1;
					}
					// Only a valid target page reaches here, and pageChanging was cleared above so
					// the reply will be shown.
					if (flag) {
						if (index > 0) {
							this.buildSearchUrl(index);
						}
						this.startFetch();
						XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3,
								true, "\u6b63\u5728\u8054\u7f51\uff0c\u8bf7\u7a0d\u5019...", 0);//正在联网，请稍候...
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Called when a command is issued by the user.
	 * 
	 * @param command
	 *            The command to handle.
	 * @param display
	 *            The instance that issued the command.
	 */
	public void handleCommand(Command command, BaseScreen display)
	{
		if (command == UiResources.backCommand1)
		{
			// On an alert, back only closes the dialog; otherwise it navigates to the previous
			// screen.
			if (display instanceof AlertScreen)
				XmlUtil.clearDialog();
			else
				AppContext.canvas.back();
		} 
		else if (command == UiResources.searchCommand) {
			this.itemCount = 0;
			this.pageChanging = false;
			this.keyword = this.keywordForm.getText();
			this.buildSearchUrl(1);
			this.startFetch();
			XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3, true,
					"\u6b63\u5728\u8054\u7f51\uff0c\u8bf7\u7a0d\u5019...", 0);//正在联网，请稍候...
		} else if (command == UiResources.okCommand5) {
			XmlUtil.clearDialog();
			if (this.pendingScreen != null) {
				this.pendingScreen = null;
			}
		} else if (command == UiResources.cancelCommand3) {
			// While a detail screen is opening, cancel stops its download. Otherwise it marks the
			// search as cancelled so parseStream ignores its reply.
			XmlUtil.clearDialog();
			if (this.pendingScreen != null) {
				if (this.pendingScreen instanceof BookDetailScreen) {
					BookDetailScreen screen = (BookDetailScreen)this.pendingScreen;
					if (screen.downloader != null) {
						screen.downloader.cancel();
					}
				}
				this.pendingScreen = null;
			} else {
				if (this.fetcher != null) {
					this.pageChanging = true;
					this.fetcher.cancel();
				}
			}
		}
	}

	/**
	 * Displays the result list according to the XML node list returned from the
	 * server.
	 * 
	 * @param nodes
	 *            The XML node list.
	 */
	private void loadBooks(Vector nodes) {
		try {
			// A null list leaves the current results untouched.
			if (nodes == null) {
				return;
			}
			// Clearing removes the commands and keyword box too, so both are added again first to
			// keep them at the top.
			this.clearItems(true);
			this.addCommands();
			this.showKeywordInput();
			Element element = null;
			boolean flag = false;
			for (int i = 0; i < nodes.size(); i++) {
				Object node = nodes.elementAt(i);
				flag = (i == nodes.size() - 1);
				if (node instanceof Element) {
					element = (Element)node;
						XmlUtil.sendMessages(element);
						this.tipItem = XmlUtil.parseTips(element);
						if (this.tipItem != null && element.getName().equals("tips") && this.tipItem.value != null) {
							this.setStatus(this.tipItem.value);
						}
						this.addBookItem(element, flag);
				}
				element = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Creates a MenuTextItem and adds it to the result list.
	 * 
	 * @param node
	 *            The XML node for the result item.
	 * @param islast
	 *            Whether the node is the last one in the list.
	 */
	private void addBookItem(Element node, boolean islast) {
		BookItem detail = null;
		XmlAttribute attr = null;
		Vector attributes = null;
		MenuTextItem menu = null;
		String name = null;
		String value = null;
		try {
			if (node == null) {
				return;
			}
			// Only "item" elements become rows. An item without attributes is skipped even if it
			// has text.
			if(!node.getName().equals("item")) {
				return;
			}
				
				detail = new BookItem();
				try {
					String text = node.getText();
					if (text != null && !text.equals("")) {
						detail.description = text;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				attributes = node.getAttributes();
				if (attributes == null || attributes.isEmpty()) {
					return;
				}
				for (int i = 0; i < attributes.size(); i++) {
					attr = (XmlAttribute) attributes.elementAt(i);
					name = attr.getName();
					value = attr.getValue();
					if (name.equals("id")) {
						detail.id = value;
					} else if (name.equals("name")) {
						detail.name = value;
					} else if (name.equals("score")) {
						detail.score = value;
					} else if (name.equals("author")) {
						detail.author = value;
					}
				}
				menu = new MenuTextItem(detail.name);
				menu.tag = detail;
				menu.setListener(this);
				// The last row drops its border only when all results fit on one page, matching
				// numperpage=10 in the URL.
				if (islast && this.totalCount <= 10)
				{
					menu.setBorderVisible(false);
				}
				this.addComponent(menu);
				this.itemCount++;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			detail = null;
			attr = null;
			attributes = null;
			menu = null;
			name = null;
			value = null;
		}
	}
	
	/**
	 * Parses the input by retrieving XML documents from the stream.
	 * 
	 * @param stream
	 *            The input stream for reading server response.
	 */
	public void parseStream(InputStream stream) {
		InputStream is = stream;
		InputStreamReader isr = null;
		try {
			Vector nodes = null;

			Element element = XmlUtil.parseDocument(stream, "UTF-8");
			this.pageInfo = XmlUtil.parsePagination(element);
			
			// A null pageInfo or type throws here and is reported via mapError. Only "booklist"
			// replies rebuild the list, and never after a cancel.
			if (!this.pageChanging && this.pageInfo.type.equals("booklist")) {
				this.loadPageInfo();
				this.showPageStatus();
				nodes = XmlUtil.getElements(element);
				this.loadBooks(nodes);
				this.showPagerMenu();
			}
			// The constructor's listener is notified once, for the first reply, and then dropped.
			// Later replies only close the progress dialog.
			if (this.callback != null) {
				this.callback.onProgress(100);
				this.callback = null;
			} else {
				XmlUtil.clearDialog();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			this.mapError(ex);
		} finally {
			try {
				if(is!=null)
				{
					// The caller (onConnection) closes this stream again in its own finally block.
					is.close();
					is = null;
				}
				if(isr!=null)
				{
					isr.close();
					isr = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Called when the download progress changes.
	 * 
	 * @param count
	 *            The progress value; 100 means the download is complete.
	 */
	public void onProgress(int count) {
		// Only completion (100) moves to the pending detail screen; partial progress is ignored.
		if (this.pendingScreen != null && count == 100) {
			AppContext.canvas.show(this.pendingScreen);
			this.pendingScreen = null;
			XmlUtil.clearDialog();
		}
	}

	/**
	 * Called when an error has occurred during the downloading process.
	 * 
	 * @param ex
	 *            The thrown exception.
	 */
	public void onError(Exception ex) {
		// A null exception is ignored.
		if (ex == null) {
			return;
		}
		XmlUtil.clearDialog();
		XmlUtil.showDialog(this, "", "\u8054\u7f51\u5931\u8d25!\u8bf7\u68c0\u67e5\u7f51\u7edc\u72b6\u6001!", null,
				UiResources.backCommand1, false, null, 0);
		if (this.pendingScreen != null) {
			this.pendingScreen = null;
		}
	}

	/**
	 * Parses the connection by retrieving XML documents from the input stream.
	 * 
	 * @param connection
	 *            The connection for reading stream data.
	 */
	public void onConnection(HttpConnection connection) {
		InputStream is = null;
		try {
			if (connection == null) {
				return;
			}
			// Stored so that closeConnection in the finally block closes it, even when parsing
			// fails.
			this.connection = connection;
			is = this.connection.openInputStream();
			if (is == null) {
				return;
			}
			this.parseStream(is);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
					is = null;
				}
				this.closeConnection();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Closes the current connection assigned to this screen.
	 */
	public void closeConnection() {
		try {
			if (this.connection != null) {
				this.connection.close();
				this.connection = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Called when a network error has occurred.
	 */
	public Exception mapError(Exception exception) {
		// The first failure goes to the constructor's listener once. After that, failures show the
		// network-error dialog here.
		if (callback != null) {
			callback.onError(exception);
			callback = null;
		} else {
			XmlUtil.clearDialog();
			XmlUtil.showDialog(this, "", "\u8054\u7f51\u5931\u8d25!\u8bf7\u68c0\u67e5\u7f51\u7edc\u72b6\u6001!", null,
					UiResources.backCommand1, false, null, 0);
		}
		return exception;
	}

	public int getResponseCode() {
		// Always reports 0, whatever the server replied.
		return 0;
	}
}
