/*
 * Shows one page of a category's book list fetched over HTTP, with a paging bar and a command menu
 * that opens other screens. The constructor takes a StringPair: its name becomes the title and its
 * value becomes catid in the search URL. It then starts an HttpRequestTask, whose connection
 * reaches onConnection and then handleStream. handleStream parses the XML, stores the paging
 * numbers, rebuilds the items and adds the paging bar. currentScreen holds a screen being prepared
 * behind a waiting dialog, and onProgress(100) shows it. The reloading flag, set when a load is
 * cancelled, makes handleStream skip drawing a late reply.
 */
package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;

public class BookListScreen extends BaseScreen implements ActionHandler,
		ProgressListener, CommandHandler, ItemCommandListener {

	/**
	 * Set from the constructor argument; read again for every page request.
	 */
	private StringPair category;
	/**
	 * Replaced on every startLoading; cancelled by exit or cancel when no sub-screen is pending.
	 */
	protected HttpRequestTask loader;
	private String url;

	/**
	 * Used once, by the first response or failure, then set to null, so later loads report through
	 * this screen's own dialogs.
	 */
	private ProgressListener listener;
	/**
	 * Cleared once shown, cancelled or failed, so onProgress never shows a stale screen.
	 */
	private BaseScreen currentScreen;
	private HttpConnection connection;

	private PageInfo response;

	private StringHolder tips;

	/**
	 * 1-based; overwritten by the server's page index after each load, not when a page is
	 * requested.
	 */
	private int currentPage = 1;
	private int pageCount, totalCount;
	private String[] menuItems = null;
	/**
	 * True after a cancel, until a paging tap or refresh starts a load that should be drawn.
	 */
	private boolean reloading = false;
	/**
	 * Shared by every instance and read by buildSearchUrl; stays 10 unless readPageSizeProperty
	 * finds a value.
	 */
	private static int pageSize = 10;

	public BookListScreen(Object arguments, ProgressListener handler) {

		listener = handler;
		setBorderVisible(true);
		super.resetLayout();
		setDisplay(AppContext.canvas);
		try {
			// A non-StringPair argument throws here and is caught below, so the screen is left
			// without title, commands or request.
			category = (StringPair) arguments;
			setTitle(category.name);
			addCommands();
			initUrl();
			startLoading();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 配置文件获得每页书籍的页数
	public static void readPageSizeProperty() {
		String str = null;
		try {

			str = ReaderMidlet.getInstance().getAppProperty(
					"moreBookListPerPageNums");

			// A missing or blank property keeps the current size; a non-numeric one throws and is
			// caught, also keeping it.
			if (str != null && str.trim().length() > 0) {
				pageSize = Integer.parseInt(str);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startLoading() {
		try {
			loader = null;
			// Uses whatever url holds now, so callers set url first; the task gets this screen as
			// its handler.
			loader = new HttpRequestTask(this, url, (byte) 1);
			loader.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initUrl() {
		url = buildSearchUrl(category.value, currentPage);
	}

	protected String buildSearchUrl(String categoryId, int pageIndex) {
		StringBuffer buffer = new StringBuffer();
		try {
			// With base B, catid 7, page 2 and pageSize 10, this yields B +
			// "search.action?&cat=novel&catid=7&pageidx=2&numperpage=10".
			buffer.append(LoginSession.baseUrl).append("search.action?");
			buffer.append("&cat=novel");
			buffer.append("&catid=").append(categoryId);
			buffer.append("&pageidx=").append(pageIndex);
			// 每页书籍的页数
			buffer.append("&numperpage=").append(pageSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}

	private void resetView() {
		// Rebuilds the page from empty, then adds the command set back after the clear.
		clearItems(true);
		addCommands();
	}

	private void showPageMenu() {

		// The bar appears only when there is more than one page; onItemCommand matches its two
		// labels by text, so they must stay in step.
		if (pageCount > 1) {
			menuItems = null;
			if (pageCount > 1) {
				menuItems = new String[] { "\u4e0a\u4e00\u9875",
						"\u4e0b\u4e00\u9875" };
			}

			ButtonBar menu = new ButtonBar(menuItems);

			menu.setAlignment(1);
			menu.setBorderVisible(false);
			menu.setListener(this);

			addComponent(menu);
		}
	}

	private void renderItems(Vector elements) {
		try {
			// parse elements
			if (elements == null) {
				// A null list leaves the previous page on screen.
				return;
			}

			// Old items are gone from here on; the status and page label use the numbers
			// readPagingInfo just stored.
			resetView();

			String totalText = buildTotalText();

			updateProgress();
			if (totalText != null) {
				setStatus(totalText);
			}

			boolean lastRow = false;
			for (int i = 0; i < elements.size(); i++) {
				Object entry = elements.elementAt(i);
				// The last element loses its border only when every result fits on one page: total
				// 8 with pageSize 10 qualifies, total 25 does not.
				if (i == elements.size() - 1 && totalCount <= pageSize) {
					lastRow = true;

				}
				if (entry instanceof Element) {
					Element element = (Element) entry;

					XmlUtil.sendMessages(element);

					// Overwritten for each element, so the last element's tips are kept.
					tips = XmlUtil.parseTips(element);

					renderBlock(element, lastRow);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private void renderBlock(Element element, boolean lastItem) {
		BookItem book = XmlUtil.parseItem(element);

		if (book == null) {
			return;
		}

		// Only booklist and piclist items are shown; other types, and items XmlUtil cannot build,
		// are dropped.
		if (book.type.equals("booklist") || book.type.equals("piclist")) {
			TextBlock block = XmlUtil.createBookOrPicItem(book);

			if (block != null) {
				// The tag carries the BookItem so onItemCommand can recover its type and id.
				block.tag = book;

				if (lastItem) {
					block.setBorderVisible(false);
				}
				addComponent(block);

				block.setListener(this);

			}
		}
	}

	public void handleStream(InputStream stream) {
		Element element = null;

		try {
			element = XmlUtil.parseDocument(stream, "UTF-8");

			// A null result makes the next line throw, which ends in mapError like any parse
			// failure.
			response = XmlUtil.parsePagination(element);

			// While reloading, the reply is read and closed but the current page stays as it is.
			if (!reloading && response.type.equals("booklist")) {
				readPagingInfo();

				// render view
				Vector items = XmlUtil.getElements(element);

				renderItems(items);

				showPageMenu();
			}

			if (listener != null) {
				listener.onProgress(100);
				listener = null;
			} else {
				XmlUtil.clearDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
			mapError(e);
		} finally {
			try {
				if (stream != null) {
					stream.close();
					stream = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void readPagingInfo() {
		if (response != null) {

			if (response.pageIndex != null) {
				// Each number changes only when the server sent it, so a missing one keeps its old
				// value; a non-numeric one throws to handleStream's catch.
				currentPage = Integer.parseInt(response.pageIndex);
			}

			if (response.pageCount != null) {
				pageCount = Integer.parseInt(response.pageCount);
			}

			if (response.totalCount != null) {
				totalCount = Integer.parseInt(response.totalCount);
			}

		}
	}

	private String buildTotalText() {
		// 共N本书。 ; null while paging info is incomplete
		StringBuffer buffer = null;
		// Any zero, as before the first paging info, yields null, so renderItems leaves the status
		// unchanged.
		if (currentPage > 0 && totalCount > 0 && pageCount > 0) {
			buffer = new StringBuffer();
			buffer.append("共").append(totalCount).append("本书").append("。");
		}
		return buffer == null ? null : buffer.toString();
	}

	private void updateProgress() {

		try {
			// Page 2 of 3 with 25 books gives the label "2/3"; with no books the label is not
			// touched.
			if (totalCount > 0) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(currentPage).append("/").append(pageCount);

				setPageLabel(buffer.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	public void onItemCommand(Command command, Component item) {
		try {
			if (item instanceof TextBlock && item.tag != null) {
				TextBlock clickedItem = (TextBlock) item;

				if (item.tag instanceof BookItem) {
					BookItem book = (BookItem) clickedItem.tag;

					if (book.type.equals("booklist")
							|| book.type.equals("piclist")) {
						currentScreen = null;

						// open receives this screen; onProgress(100) then shows currentScreen and
						// clears the waiting dialog.
						currentScreen = BookDetailScreen.getInstance();

						XmlUtil
								.showDialog(
										this,
										"",
										null,
										null,
										UiResources.cancelCommand3,
										true,
										"\u6b63\u5728\u8054\u7f51\uff0c\u8bf7\u7a0d\u5019...",
										0);
						((BookDetailScreen) currentScreen).open(this, book.id);

					}

				}
			}

			if (item instanceof ButtonBar) {
				ButtonBar menu = (ButtonBar) item;
				int selected = menu.getSelectedIndex();

				String text = menu.getLabel(selected);

				if (text != null) {
					boolean triggerRequest = false;
					int targetPage = 0;
					// This label steps forward; going past pageCount shows a short alert instead
					// of loading.
					if (text.equals("\u4e0b\u4e00\u9875")) {
						reloading = false;
						targetPage = currentPage + 1;
						if (targetPage > pageCount) {
							AlertScreen alert = new AlertScreen();
							alert
									.setText("\u5df2\u7ecf\u662f\u7ed3\u5c3e\u4e86");
							alert.setTimeout(1);
							AppContext.canvas.show(alert);
						} else {
							triggerRequest = true;
						}

					} else if (text.equals("\u4e0a\u4e00\u9875")) {
						reloading = false;
						// This label steps back; going below page 1 shows an alert instead.
						targetPage = currentPage - 1;
						if (targetPage < 1) {
							AlertScreen alert = new AlertScreen();
							alert
									.setText("\u5df2\u7ecf\u662f\u5f00\u5934\u4e86");
							alert.setTimeout(1);
							AppContext.canvas.show(alert);
						} else {
							triggerRequest = true;
						}
					} else if (text.equals("\u7b2c\u4e00\u9875")) {
						// This label jumps straight to page 1.
						reloading = false;
						triggerRequest = true;
						targetPage = 1;
					}

					if (triggerRequest) {
						if (targetPage > 0) {
							url = buildSearchUrl(category.value, targetPage);
						}

						// currentPage is not changed here; it follows the server's page index when
						// the reply arrives.
						startLoading();

						XmlUtil
								.showDialog(
										this,
										"",
										null,
										null,
										UiResources.cancelCommand3,
										true,
										"\u6b63\u5728\u8054\u7f51\uff0c\u8bf7\u7a0d\u5019...",
										0);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	public void handleCommand(Command c, BaseScreen source) {
		try {

			if (c == UiResources.exitCommand) {

				// Exit cancels a pending detail download or else this screen's load, marking it
				// reloading so a late reply is not drawn.
				if (currentScreen != null) {
					if (currentScreen instanceof BookDetailScreen) {
						((BookDetailScreen) currentScreen).downloader.cancel();
					}
				}

				else if (loader != null) {
					reloading = true;
					loader.cancel();
				}
				currentScreen = null;
				currentScreen = new ExitDialog();
				AppContext.canvas.show(currentScreen);
				// Cleared right after the exit dialog is shown so a later onProgress cannot show
				// it again.
				currentScreen = null;

			}
			if (c == UiResources.backCommand1) {
				// Back from an alert only drops the dialog; otherwise it returns to the previous
				// screen.
				if (source instanceof AlertScreen) {
					XmlUtil.clearDialog();
				} else {
					AppContext.canvas.back();
				}
			}

			if (c == UiResources.myAccountCommand) {
				openAccountPage();
			}
			if (c == UiResources.downloadCenterCommand) {
				openDownloadCenter();
			}
			if (c == UiResources.communityCommand) {

			}
			if (c == UiResources.bookNewsCommand) {
				openMessageCenter();
			}
			if (c == UiResources.readSettingsCommand) {

			}

			if (c == UiResources.searchBookCommand) {
				openSearchPanel();

			}

			if (c == UiResources.refreshCommand) {

				retryLoad();

			}
			if (c == UiResources.okCommand5) {
				XmlUtil.clearDialog();
				if (currentScreen != null) {
					currentScreen = null;
				}
			}
			// Cancel on the waiting dialog stops the pending sub-screen's request according to its
			// type, or this screen's own load when none is pending.
			if (c == UiResources.cancelCommand3) {
				XmlUtil.clearDialog();
				if (currentScreen != null) {
					if (currentScreen != null
							&& (currentScreen instanceof BookSearchScreen)) {
						// For a search screen only the shelf's cancel flag is set.
						AppContext.shelf.scanCancelled = true;
					} else {
						if (currentScreen instanceof BookDetailScreen) {
							BookDetailScreen screen = (BookDetailScreen) currentScreen;
							if (screen.downloader != null) {
								screen.downloader.cancel();
							}
						} else if (currentScreen instanceof SearchActivity) {
							((SearchActivity) currentScreen).connection
									.cancel();
						} else if (currentScreen instanceof MyAccountScreen) {
							((MyAccountScreen) currentScreen).request.cancel();
						}
					}

					currentScreen = null;
				} else if (loader != null) {
					reloading = true;
					loader.cancel();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openSearchPanel() {
		currentScreen = null;

		// The waiting dialog stays until onProgress(100) or cancel.
		currentScreen = SearchActivity.getInstance();

		SearchActivity.getInstance().startSearch(this);

		XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3,
				true, "\u6b63\u5728\u8054\u7f51\uff0c\u8bf7\u7a0d\u5019...",
				0);
	}

	private void openMessageCenter() {
		currentScreen = null;

		currentScreen = MessageCenter.getInstance();

		MessageCenter.getInstance().reload();

		// Shown at once without a dialog, then cleared so onProgress does not show it again.
		AppContext.canvas.show(currentScreen);
		currentScreen = null;
	}

	private void openDownloadCenter() {
		try {
			DownloadCenter screen = DownloadCenter.getInstance();

			screen.setBorderVisible(false);
			AppContext.canvas.show(screen);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openAccountPage() {
		currentScreen = null;
		// Only builds the screen and shows the dialog; onProgress(100) later displays it.
		currentScreen = new MyAccountScreen(this);

		XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3,
				true, "\u6b63\u5728\u8054\u7f51\uff0c\u8bf7\u7a0d\u5019...",
				0);

	}

	private void retryLoad() {
		// Reuses url, so a refresh repeats the page last requested, which after a failed paging
		// tap is not the page on screen.
		reloading = false;
		startLoading();
		XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3,
				true, "\u6b63\u5728\u8054\u7f51\uff0c\u8bf7\u7a0d\u5019...",
				0);
	}

	public void addCommands() {
		try {
			addCommand(UiResources.refreshCommand);

			addCommand(UiResources.searchBookCommand);
			addCommand(UiResources.bookNewsCommand);
			addCommand(UiResources.myAccountCommand);
			addCommand(UiResources.downloadCenterCommand);
			addCommand(UiResources.exitCommand);
			addCommand(UiResources.backCommand1);

			// Called again by resetView after every clear.
			setCommandHandler(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onProgress(int progress) {
		if (currentScreen != null) {
			// Intermediate values are ignored, and 100 does nothing when no screen is pending.
			if (progress == 100) {
				AppContext.canvas.show(currentScreen);
				currentScreen = null;
				XmlUtil.clearDialog();
			}
		}
	}

	public void onError(Exception error) {

		if (error == null) {
			return;
		}

		// The waiting dialog is replaced by an error dialog with a back command.
		XmlUtil.clearDialog();

		XmlUtil.showDialog(this, "",
				"\u8054\u7f51\u5931\u8d25!\u8bf7\u68c0\u67e5\u7f51\u7edc\u72b6\u6001!",
				null, UiResources.backCommand1, false, null, 0);

		if (currentScreen != null) {
			currentScreen = null;
		}
	}

	public void onConnection(HttpConnection connection) {

		InputStream stream = null;
		try {
			if (connection == null) {
				return;
			}

			// update current connection
			this.connection = connection;

			// The connection is kept in a field so closeConnection can close it in the finally,
			// whether or not parsing succeeds.
			stream = this.connection.openInputStream();

			if (stream != null) {

				handleStream(stream);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
					stream = null;
				}

				closeConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/** 关闭当前连接 */
	public void closeConnection() {
		try {
			if (this.connection != null) {
				this.connection.close();
				this.connection = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Exception mapError(Exception error) {
		// Same single-use listener rule as handleStream; the exception is returned unchanged.
		if (listener != null) {
			listener.onError(error);
			listener = null;
		} else {
			XmlUtil.clearDialog();

			XmlUtil.showDialog(this, "",
					"\u8054\u7f51\u5931\u8d25!\u8bf7\u68c0\u67e5\u7f51\u7edc\u72b6\u6001!",
					null, UiResources.backCommand1, false, null, 0);
		}
		return error;
	}

	public int getResponseCode() {
		// Always 0; no HTTP status is recorded.
		return 0;
	}

}
