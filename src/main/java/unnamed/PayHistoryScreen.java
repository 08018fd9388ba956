/*
 * A paged screen listing payment records loaded over HTTP. The constructor builds the URL for page
 * 1 and starts an HttpRequestTask with this screen as its callback target. onConnection opens the
 * response stream and passes it to parseStream. parseStream parses the XML, reads the paging
 * counters, sets the summary and page label, rebuilds the record rows and adds previous/next
 * buttons. Selecting a row shows its date and title in an AlertScreen. The paging buttons rebuild
 * the URL and start a new request under a cancellable dialog, and cancelling sets reloadPending so
 * that data arriving afterwards is ignored.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;

public class PayHistoryScreen extends BaseScreen
		implements ActionHandler, ProgressListener, CommandHandler,
		ItemCommandListener {

	private String url;// 网址
	protected HttpRequestTask loader;
	/**
	 * Told once about completion (onProgress) or failure (onError) of the first load and then set
	 * to null. Later loads therefore fall back to this screen's own dialogs.
	 */
	private ProgressListener listener;// 下载监听者
	/**
	 * Shown by onProgress when a load reports 100. handleCommand sets it and clears it again
	 * within a single call.
	 */
	private BaseScreen progressScreen;// 下载界面
	private PageInfo response;// 后台返回的文档

	/**
	 * Overwritten for every element in addItems, so only the tips of the last element remain.
	 */
	private StringHolder itemHeader;

	private int pageCount;// 总页数
	/**
	 * Starts at 1 and is replaced by the server's page index after each valid response.
	 */
	private int pageIndex = 1;// 当前页号
	private int totalCount;// 消费记录总数
	private String[] pagingLabels = null;

	private HttpConnection connection;

	/**
	 * Reset to false when a paging button starts a new load.
	 */
	private boolean reloadPending = false;// 用户取消加载后置为true,此时忽略返回的数据

	protected PayHistoryScreen(ProgressListener listener) {
		this.listener = listener;
		resetLayout();
		setTitle("消费记录");
		setBorderVisible(true);// 边框可见
		setDisplay(AppContext.canvas);
		initView();
		buildUrl(pageIndex);// 构建前往网络的网址
		requestPage();// 构建HttpRequestTask loader，连接到网络
	}

	private void initView() {

		addCommand(UiResources.backCommand1);
		setCommandHandler(this);
	}

	// 生成面板对应的URL.
	private void buildUrl(int pageIndex) {

		// For page 3 this appends payhistory.action?pageidx=3&numperpage=10 to the session base
		// URL. The page size is fixed at 10, and addItem compares totalCount against that same 10.
		url = LoginSession.baseUrl + "payhistory.action" + "?"
				+ "pageidx=" + pageIndex + "&"
				+ "numperpage=" + 10;

	}

	// 实例化一个 HttpRequestTask 对象并赋给 loader，以 this 作为侦听程序，
	// 传入要加载的 URL，然后开始下载。
	private void requestPage() {
		// Failures creating or starting the task are only printed, so no error dialog or callback
		// follows from here.
		try {
			loader = new HttpRequestTask(this, url, (byte) 1);
			loader.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counters missing from the response keep their previous values. A non-numeric value throws,
	 * and parseStream's catch then skips the rest of that page's update.
	 */
	private void readResponseHeader() {
		if (response == null)
			return;
		if (response.pageIndex != null)
			pageIndex = Integer.parseInt(response.pageIndex);
		if (response.pageCount != null)
			pageCount = Integer.parseInt(response.pageCount);
		if (response.totalCount != null)
			totalCount = Integer.parseInt(response.totalCount);
	}

	private void updatePageTitle() {
		StringBuffer sb = null;
		try {
			// The label is only set for a non-empty history. Page 2 of 5, for example, gives
			// "2/5".
			if (totalCount > 0) {
				sb = new StringBuffer();
				String pageTitle = "" + pageIndex + "/" + pageCount;
				sb.append(pageTitle);
				setPageLabel(sb.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
			sb = null;
		} finally {
			sb = null;
		}

	}
	private String buildSummary() {
		StringBuffer sb = null;
		sb = new StringBuffer();
		// For 23 records the summary reads 共23条消费记录。
		sb.append("共" + totalCount + "条消费记录" + "。");
		String summary = sb.toString();
		return summary;
	}
	
	private void addPagingButtons() {
		// The bar is added only when there is more than one page. onItemCommand identifies each
		// button by its label text.
		if (pageCount > 1) {// 有不止一个页面.
			pagingLabels = null;
			if (pageCount > 1) {// 有不止一个页面->加入[上一页下一页]导航按钮
				String[] strings = { "上一页", "下一页" };
				pagingLabels = strings;
			}
			ButtonBar tools = new ButtonBar(pagingLabels);
			tools.setAlignment(1);
			tools.setBorderVisible(false);
			tools.setListener(this);// 按钮面板的监听者是本界面.
			addComponent(tools);
		}
	}

	// 服务程序返回当前界面数据的输入流
	public void parseStream(InputStream in) {

		InputStreamReader reader = null;
		Element root;
		try {
			root = XmlUtil.parseDocument(in, "UTF-8");
			response = XmlUtil.parsePagination(root);
			if (response != null) {
				// Only responses of type payhistory are shown, and stale ones are dropped through
				// reloadPending. Either way, the completion or dialog-clearing step below still
				// runs.
				if (response.type.equals("payhistory")) {
					if (!reloadPending) {// 有效的.
						readResponseHeader();
						String summary = buildSummary();
						if (summary != null) {
							setStatus(summary);// 设置小结.
						}
						updatePageTitle();// 更新页面标题.

						addItems(XmlUtil.getElements(root));
						
						addPagingButtons();
					}
				} 
			}
			// The first completed parse reports 100 to the construction-time listener. Later loads
			// instead clear the waiting dialog that onItemCommand opened.
			if (listener != null) {
				listener.onProgress(100);
				listener = null;
			} else
				XmlUtil.clearDialog();// 清除提示对话框.
		} catch (Exception e) {
			e.printStackTrace();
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
    private void addItem(Element e, boolean isLast) {
    	if (!e.getName().equals("item"))
			return;
		String caption = e.getText();// 条目文本
		Vector attributes = e.getAttributes();
		BookItem book = null;
		MenuTextItem item = null;
		try {
			// Elements without attributes add no row. Of the attributes, only date is read, into
			// the BookItem.
			if (attributes != null) {
				book = new BookItem();
				book.title = caption;
				for (int i = 0; i < attributes.size();) {
					XmlAttribute attr = (XmlAttribute) attributes
							.elementAt(i++);
					String name = attr.getName();
					String value = attr.getValue();
					if (name.equals("date")) {
						book.date = value;
					}
				}
				item = new MenuTextItem(caption);
				// The last row's border is hidden only when totalCount is 10 or fewer.
				if (isLast) {
					if (totalCount <= 10) {
						item.setBorderVisible(false);
					}
				}
				// The BookItem stored in tag is read back in onItemCommand to build the alert
				// text.
				item.tag = book;
				item.setListener(this);

				this.addComponent(item);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			item = null;
		} finally {
			item = null;
		}

    }

	private void addItems(Vector items) {
    	if(items==null)
    		return;
		int size = items.size();
		boolean isLast = false;
		// The list is cleared before the new rows are added, and initView then sets the back
		// command and command handler again.
		clearItems(true);
		initView();
		for (int i = 0; i < size;) {
			Object o = items.elementAt(i++);
			// isLast is computed after the increment. With 3 elements it is true only while
			// handling the third one.
			isLast =( i == size );
			if (o instanceof Element) {
				Element e = (Element) o;
				this.itemHeader = XmlUtil.parseTips(e);
				addItem(e,isLast);
			}
		}
	}

	
    public void onProgress(int percent) {
		// Only a percent of exactly 100 shows the pending screen and clears the dialog.
		if (progressScreen != null && percent == 100) {// 下载完毕
			AppContext.canvas.show(progressScreen);// 在主框架中展现界面
			progressScreen = null;
			XmlUtil.clearDialog();// 清除提示对话框.
		}
	}

	public void onError(Exception e) {
		if (e == null)
			return;
		XmlUtil.clearDialog();// 清除提示对话框.
		XmlUtil.showDialog(this, "", "联网失败!请检查网络状态!", null,
				UiResources.backCommand1, false, null,0);
		if (progressScreen != null) {
			progressScreen = null;
		}
	}

	/**
	 * A record row shows its date and title in an alert whose OK command handleCommand dismisses.
	 */
	public void onItemCommand(Command c, Component com) {
		if (com instanceof MenuTextItem) {
			MenuTextItem item = (MenuTextItem) com;
			BookItem book = (BookItem) item.tag;

			AlertScreen alert = new AlertScreen();
			alert.setText(book.date + "\n" + book.title);
			alert.addCommand(UiResources.okCommand5);
			alert.setCommandHandler(this);
			AppContext.canvas.show(alert);
		} else if (com instanceof ButtonBar) {
			ButtonBar buttonBar = (ButtonBar) com;

			String caption = buttonBar
					.getLabel(buttonBar.getSelectedIndex());
			if (caption == null)
				return;
			boolean reload = false;
			int page = 0;

			// Going past the end shows a one-unit timeout alert and sends no request. For example,
			// on page 5 of 5 the next page would be 6, which exceeds 5.
			if (caption.equals("下一页")) {
				reloadPending = false;
				page = pageIndex + 1;
				if (page > pageCount) {
					AlertScreen alert = new AlertScreen();
					alert.setText("已经是结尾了");
					alert.setTimeout(1);
					AppContext.canvas.show(alert);
				} else {
					reload = true;
				}
			} else if (caption.equals("上一页")) {
				reloadPending = false;
				page = pageIndex - 1;
				if (page < 1) {
					AlertScreen alert = new AlertScreen();
					alert.setText("已经是开头了");
					alert.setTimeout(1);
					AppContext.canvas.show(alert);
				} else {
					reload = true;
				}
			} else if (caption.equals("第一页")) {
				reload = true;
				reloadPending = false;
				page = 1;
			}

			// The request starts before the cancellable dialog appears. cancelCommand3 in
			// handleCommand then sets reloadPending and cancels the loader.
			if (reload) {
				if (page > 0) {
					buildUrl(page);
				}
				requestPage();
				XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3,
						true, "正在联网，请稍候...",0);
			}
		}

	}

	/**
	 * Each command is tested separately rather than with else-if, so every matching branch runs.
	 */
	public void handleCommand(Command c, BaseScreen screen) {
		if (c == UiResources.backCommand1) {
			// Back on an alert only clears the dialog. Back anywhere else navigates the canvas
			// back.
			if (screen instanceof AlertScreen) {
				XmlUtil.clearDialog();// 清除提示对话框.
			} else
				AppContext.canvas.back();
		}
		if (c == UiResources.bookshelfCommand) {
			progressScreen = ShelfScreen.getInstance();
			AppContext.canvas.show(progressScreen);
			progressScreen = null;
		}

		if (c == UiResources.okCommand5) {
			if (screen instanceof AlertScreen) {
				AppContext.canvas.dismiss(screen);
			}
		}
		if (c == UiResources.cancelCommand3) {
			reloadPending = true;
			XmlUtil.clearDialog();// 清除提示对话框.
			if (loader != null)
				loader.cancel();// 终止下载
		}
	}

	/**
	 * The stream and the connection are closed in finally, even when parsing throws.
	 */
	public void onConnection(HttpConnection connection) {
		InputStream in = null;
		try {
			if (connection != null) {
				this.connection = connection;
				in = this.connection.openInputStream(); // 打开连接,读出服务程序
				if (in != null) {// 服务程序返回当前界面数据的输入流,解析
					parseStream(in);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
				closeConnection();// 关闭连接
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void closeConnection() {
		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first failure goes to the construction-time listener, and later ones show the failure
	 * dialog. The same exception is returned unchanged.
	 */
	public Exception mapError(Exception e) {
		if (listener != null) {
			listener.onError(e);
			listener = null;
		} else {
			XmlUtil.clearDialog();// 清除提示对话框.
			XmlUtil.showDialog(this, "", "联网失败!请检查网络状态!", null,
					UiResources.backCommand1, false, null,0);
		}
		return e;
	}

	/**
	 * Returns 0 whatever the connection reports.
	 */
	public int getResponseCode() {
		return 0;
	}

}
