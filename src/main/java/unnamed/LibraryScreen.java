/*
 * Drives an online library carousel whose tabs are categories. The constructor requests a home
 * catalog, and each response is parsed as XML: a catlist element fills the tab titles and
 * categories, and a cat element fills the list of the tab whose id it names. A tab is fetched only
 * while its BookItem is not flagged loaded, and refresh clears that flag and fetches again.
 * Commands and item clicks create other screens, park them in currentScreen behind a wait dialog
 * and show them on onProgress(100); cancel uses currentScreen's type to stop that screen's own
 * request.
 */
package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * The screen is its own handler for commands, items, progress and results, so it passes this to
 * HttpRequestTask, SmsSender and the screens it creates.
 */
public class LibraryScreen extends CarouselView implements ActionHandler,
		ProgressListener, CommandHandler, ItemCommandListener,
		ResultCallback {

	/**
	 * This is the latest request started by this screen, and it is replaced on every start, so
	 * only the newest one can be cancelled through it.
	 */
	protected HttpRequestTask loader;
	private ActionInputItem searchForm;
	/**
	 * There is one entry per tab, in tab order, built from the catlist response; each entry's
	 * loaded flag prevents a second fetch of that tab.
	 */
	private BookItem[] categories;
	/**
	 * This tab index is used by the latest response or tab change; indexOfCategory sets it to
	 * categories.length when no id matches.
	 */
	private int currentIndex;
	private static final String[] moreLabels = new String[] { "更多" };
	/**
	 * The listener is told only once, on the first parse or the first mapped error, and is then
	 * set to null so later outcomes use the dialogs instead.
	 */
	private ProgressListener listener;
	/**
	 * This is the screen waiting behind the wait dialog; onProgress(100) shows it and clears it,
	 * and cancel or exit use its type to stop its request.
	 */
	private BaseScreen currentScreen;
	private ShelfScreen bookshelfScreen;
	private HttpConnection connection;

	/**
	 * Title and commands are set before the home request starts; any failure is only printed,
	 * leaving an empty screen.
	 */
	protected LibraryScreen(ProgressListener listener) {
		this.listener = listener;
		super.resetLayout();
		try {
			(this).setBorderVisible(true);
			(this).setTitle("网上书城");
			(this).addCommands();
			(this).startRequest((this).buildHomeUrl());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The input is prefilled with a hint text, which onItemCommand treats as an empty search.
	 */
	private void showSearchForm(int index) {
		try {
			Display display = Display.getDisplay(ReaderMidlet.getInstance());
			(this).searchForm = new ActionInputItem(display);
			(this).searchForm.setText("搜索图书或作者");
			(this).searchForm.setListener((ItemCommandListener) this);
			(this).setItemContent((Component) this.searchForm, index);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Returns the matching category index, or the category count when none matches.
	private int indexOfCategory(StringHolder holder) {
		// With no holder or no categories the result stays 0, so the first tab is used.
		int index = 0;
		try {
			if ((holder != null) && (categories != null)) {
				for (; index < categories.length; index++) {
					BookItem item = categories[index];
					// Matching is by prefix and the first match in array order wins; for example,
					// a value of novel2 matches a category with id novel.
					if (holder.value.startsWith(item.id)) {
						return index;
					}
				}
				return index;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return index;
	}

	private void loadCategoryItems(Element element) {
		Vector elements = null;
		try {
			String name = element.getName();
			if (!(name.equals("cat"))) {
				return;
			}
			elements = XmlUtil.getElements(element);
			// The cat element's id attribute picks the tab through indexOfCategory.
			XmlAttribute attribute = element.getValue("id");
			StringHolder holder = new StringHolder();
			holder.value = attribute.getValue();
			// currentIndex is updated even when the element has no children, so processResponse
			// still selects that tab.
			currentIndex = indexOfCategory(holder);
			if ((elements == null) || (elements.isEmpty())) {
				return;
			}
			(this).updateItem(currentIndex);
			(this).showSearchForm(currentIndex);
			// isLast becomes true only for the final child; with three children it is set when i
			// is 2.
			boolean isLast = false;
			for (int i = 0; i < elements.size(); i++) {
				if (i == elements.size() - 1)
					isLast = true;
				Element elem = (Element) elements.elementAt(i);
				(this).addListEntry(elem, currentIndex);
				XmlUtil.buildSubcategory(elem, null, this, this,
						currentIndex, null, isLast);

			}
			(this).select(currentIndex);
			(this).setCategoryLoaded(currentIndex, true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			elements = null;
		}
	}

	/**
	 * The index is not range-checked; an out-of-range index or an empty slot throws, the exception
	 * is printed and the flag stays unchanged.
	 */
	private void setCategoryLoaded(int index, boolean loaded) {
		try {
			if (categories != null)
				categories[index].loaded = loaded;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An out-of-range index or an empty slot throws and yields false, so that tab counts as
	 * unloaded and is fetched again.
	 */
	private boolean isCategoryLoaded(int index) {
		boolean result = false;
		try {
			if (categories != null)
				result = categories[index].loaded;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A button row is added only when the element has both a name and an id attribute; its
	 * StringPair tag later makes onItemCommand open a BookListScreen.
	 */
	private void addListEntry(Element element, int index) {
		try {
			StringPair pair = new StringPair();
			Vector attributes = element.getAttributes();
			if (attributes == null)
				return;
			for (int i = 0; i < attributes.size(); i++) {
				XmlAttribute attribute = (XmlAttribute) attributes
						.elementAt(i);
				String name = attribute.getName();
				String value = attribute.getValue();
				if (name.equals("name")) {
					pair.name = value;
				} else if (name.equals("id")) {
					pair.value = value;
				}
			}
			if ((pair.name != null) && (pair.value != null)) {
				ButtonBar buttons = new ButtonBar(moreLabels, true);
				buttons.setText(pair.name);
				buttons.setDrawBackground(true);
				buttons.tag = pair;
				buttons.setListener((ItemCommandListener) this);
				(this).setItemContent((Component) buttons, index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a catlist element is handled: each child's id, name and focus attributes become a
	 * BookItem at the same position, and the names become the tab titles.
	 */
	private void loadCategoryList(Element element) {
		Vector elements = null;
		Vector attributes = null;
		String[] titles = null;
		try {
			if (!(element.getName().equals("catlist")))
				return;
			elements = XmlUtil.getElements(element);
			int nlen = 0;
			int alen = 0;
			if ((elements != null) && (!(elements.isEmpty()))) {
				nlen = elements.size();
				titles = new String[nlen];
				// The array is created only on the first catlist; later ones write into the same
				// array by position.
				if (categories == null) {
					categories = new BookItem[nlen];
				}
				for (int i = 0; i < nlen; i++) {
					Element elem = (Element) elements.elementAt(i);
					BookItem cat = new BookItem();
					attributes = elem.getAttributes();
					if ((attributes == null) || (attributes.isEmpty())) {
						alen = 0;
					} else {
						alen = attributes.size();
					}
					for (int j = 0; j < alen; j++) {
						XmlAttribute attr = (XmlAttribute) attributes
								.elementAt(j);
						String name = attr.getName();
						String value = attr.getValue();
						if (name.equals("id")) {
							cat.id = value;
						} else if (name.equals("name")) {
							cat.name = value;
							// Only a name attribute fills a title, so a child without one leaves a
							// null title at its index.
							titles[i] = value;
						} else if (name.equals("focus")) {
							cat.focus = value;
						}
					}
					// A new BookItem replaces the old one at this position, so that tab's loaded
					// flag starts from a fresh item.
					categories[i] = cat;
					attributes = null;
				}
			}
			if ((categories != null) && (titles != null)) {
				(this).setTitles(titles);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			elements = null;
			attributes = null;
			titles = null;
		}
	}

	/**
	 * Each element is passed to all three handlers, and each handler ignores names it does not
	 * handle, so one response can carry messages, a category list and category items together.
	 */
	private void processResponse(Vector items) {
		try {
			if ((items == null) || (items.isEmpty())) {
				return;
			}
			Object obj = null;
			Element element = null;
			for (int i = 0, len = items.size(); i < len; i++) {
				obj = items.elementAt(i);
				if (obj instanceof Element) {
					element = (Element) obj;
					XmlUtil.sendMessages(element);
					(this).loadCategoryList(element);
					(this).loadCategoryItems(element);
				}
				obj = null;
				element = null;
			}
			(this).select(currentIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The stream is parsed as UTF-8. After the first successful parse the constructor's listener
	 * receives 100 and is dropped; every later parse just closes the wait dialog.
	 */
	public void parseStream(InputStream is) {
		InputStreamReader isr = null;
		Vector items = null;
		try {
			items = XmlUtil.parseChildren(is, "UTF-8");
			(this).processResponse((Vector) items);
			if (listener != null) {
				(listener).onProgress(100);
				listener = null;
			} else {
				XmlUtil.clearDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Setting is to null affects only this parameter; onConnection still closes its
				// own reference afterwards.
				if (is != null) {
					is.close();
					is = null;
				}
				if (isr != null) {
					isr.close();
					isr = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * For a base URL B the result is B followed by library.action?&cat=novel; a null base URL is
	 * appended by StringBuffer as the text null.
	 */
	private String buildHomeUrl() {
		StringBuffer buff = new StringBuffer();
		String url = null;
		try {
			buff.append(LoginSession.baseUrl);
			buff.append("library.action?");
			buff.append("&cat=novel");
			url = buff.toString();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			buff = null;
		}
		return url;
	}

	/**
	 * This has the same form as the home URL with the given id in place of novel; id abc gives
	 * library.action?&cat=abc after the base URL. The id is appended as it is, without encoding.
	 */
	private String buildCategoryUrl(String categoryId) {
		StringBuffer buff = new StringBuffer();
		try {
			buff.append(LoginSession.baseUrl);
			buff.append("library.action?");
			String param = "&cat=";
			param += categoryId;
			buff.append(param);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buff.toString();
	}

	/**
	 * A new task is created and started each time and the previous loader is not cancelled here;
	 * callers that need it stopped cancel it first, as beforeTabChange does.
	 */
	private void startRequest(String url) {
		try {
			loader = new HttpRequestTask(this, url, (byte) 1);
			(loader).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addCommands() {
		try {
			(this).addCommand(UiResources.refreshCommand);
			(this).addCommand(UiResources.searchBookCommand);
			(this).addCommand(UiResources.bookNewsCommand);
			(this).addCommand(UiResources.myAccountCommand);
			(this).addCommand(UiResources.downloadCenterCommand);
			(this).addCommand(UiResources.exitCommand);
			(this).addCommand(UiResources.bookshelfCommand);
			(this).setCommandHandler((CommandHandler) this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each command is tested in its own if rather than in one else-if chain, so every block is
	 * checked for every call. Both cancel and exit stop the pending screen's request when one is
	 * parked, and otherwise this screen's loader.
	 */
	public void handleCommand(Command cmd, BaseScreen screen) {
		try {
			if (cmd == UiResources.backCommand1) {
				if (screen instanceof AlertScreen) {
					XmlUtil.clearDialog();
				}
			} else if (cmd == UiResources.okCommand5) {
				if (currentScreen != null) {
					currentScreen = null;
				}
				if (screen instanceof AlertScreen) {
					AlertScreen alertScreen = (AlertScreen) screen;
					if (alertScreen.getText() != null) {
					}
					AppContext.canvas.dismiss(alertScreen);
				}
			}

			if (cmd == UiResources.cancelCommand3) {
				XmlUtil.clearDialog();
				if (currentScreen != null) {
					// SearchActivity, BookSearchForm, BookListScreen and MyAccountScreen each have
					// their request object cancelled, while a BookSearchScreen instead sets the
					// shelf's scanCancelled flag.
					if (currentScreen instanceof SearchActivity) {
						((SearchActivity) currentScreen).connection
								.cancel();
					} else if ((currentScreen != null)
							&& (currentScreen instanceof BookSearchScreen)) {
						AppContext.shelf.scanCancelled = true;
					} else if (currentScreen instanceof BookSearchForm) {
						((BookSearchForm) currentScreen).fetcher
								.cancel();
					} else if (currentScreen instanceof BookListScreen) {
						((BookListScreen) currentScreen).loader
								.cancel();
					} else if (currentScreen instanceof MyAccountScreen) {
						((MyAccountScreen) currentScreen).request
								.cancel();
					} else if (currentScreen instanceof BookDetailScreen) {
						// A detail screen may have no downloader, so it is checked before cancel.
						BookDetailScreen detailScreen = (BookDetailScreen) currentScreen;
						if (detailScreen.downloader != null) {
							(detailScreen.downloader)
									.cancel();
						}
					}
					currentScreen = null;
				} else {
					if (loader != null)
						(loader).cancel();
				}

			}

			if (cmd == UiResources.bookshelfCommand) {
				(this).toggleBookshelf();
			}
			if (cmd == UiResources.myAccountCommand) {
				(this).openMyAccount();
			}

			if (cmd == UiResources.downloadCenterCommand) {
				(this).showDownloadCenter();
			}
			if (cmd == UiResources.communityCommand) {
				(this).doNothing();
			}
			if (cmd == UiResources.bookNewsCommand) {
				(this).openMessageCenter();
			}

			if (cmd == UiResources.helpAboutCommand) {
				(this).showHelp();
			}
			if (cmd == UiResources.searchBookCommand) {
				(this).openSearch();
			}
			if (cmd == UiResources.refreshCommand) {
				(this).reloadCategory();
			}

			// Exit stops only a pending search form or book list, or this screen's loader when
			// nothing is pending, and then shows ExitDialog.
			if (cmd == UiResources.exitCommand) {
				if (currentScreen != null) {
					if (currentScreen instanceof BookSearchForm) {
						((BookSearchForm) currentScreen).fetcher
								.cancel();
					} else if (currentScreen instanceof BookListScreen) {
						((BookListScreen) currentScreen).loader
								.cancel();
					}
					currentScreen = null;
				} else {
					if (loader != null)
						(loader).cancel();
				}
				currentScreen = null;
				currentScreen = new ExitDialog();
				AppContext.canvas.show(currentScreen);
				// currentScreen is cleared right after show so a later onProgress(100) does not
				// show the same screen again; showHelp and openMessageCenter follow the same
				// pattern.
				currentScreen = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showHelp() {
		currentScreen = null;
		currentScreen = new HelpScreen();
		AppContext.canvas.show(currentScreen);
		currentScreen = null;
	}

	public void onItemCommand(Command cmd, Component item) {
		try {
			if (item instanceof ActionInputItem) {
				String keyword = ((ActionInputItem) item).getText();
				// The untouched hint text counts as no keyword, so the search runs with an empty
				// string.
				if ((keyword == null) || (keyword.equals("搜索图书或作者"))) {
					keyword = "";
				}
				if (keyword != null)
					keyword = keyword.trim();
				currentScreen = null;
				currentScreen = new BookSearchForm(keyword, this);
				XmlUtil.showDialog(this, "", null, null,
						UiResources.cancelCommand3, true, "正在联网，请稍候...", 0);
			}
			if ((item.tag != null) && (item.tag instanceof StringPair)) {
				// A list button is ignored while another screen is pending, so repeated presses do
				// not start a second list load.
				if (currentScreen == null) {
					StringPair pair = (StringPair) item.tag;
					currentScreen = new BookListScreen(pair, this);
					XmlUtil.showDialog(this, "", null, null,
							UiResources.cancelCommand3, true, "正在联网，请稍候...", 0);
				}
			} else if ((item.tag != null) && (item.tag instanceof BookItem)) {
				BookItem book = (BookItem) item.tag;
				// For booklist and piclist items, the shared detail screen is parked before open
				// is called, so onProgress(100) can show it.
				if ((book.type.equals("booklist"))
						|| (book.type.equals("piclist"))) {
					currentScreen = null;
					currentScreen = BookDetailScreen.getInstance();
					XmlUtil.showDialog(this, "", null, null,
							UiResources.cancelCommand3, true, "正在联网，请稍候...", 0);
					((BookDetailScreen) currentScreen).open(this, book.id);
				} else if (book.type.equals("wap")) {
					String url = book.url;
					if (url != null) {
						ReaderMidlet.getInstance().platformRequest(url);
					}
				} else if (book.type.equals("wapint")) {
				} else if (book.type.equals("sms")) {
					String address, text, total, token;
					String url = book.url;
					total = book.totalParts;
					token = book.token;
					if (url != null) {
						if (url.indexOf("sms://") >= 0) {
							url = url.substring(6);
						}
						int pos = url.indexOf(":");
						address = url.substring(0, pos);
						text = url.substring(pos + 1, url.length());
						SmsSender smsSender = new SmsSender(null, text,
								address, this);
						smsSender.setToken((Object) token);
						if (total != null)
							smsSender.setTotalParts(Integer.parseInt(total));
						XmlUtil.showDialog(this, "", null, null, null, true,
								"短信发送中，请稍侯...", 0);
						smsSender.send();
					}
				} else if (book.type.equals("tel")) {
					String url = book.url;
					String number;
					if (url != null) {
						if ((url.indexOf("tel://")) != -1) {
							number = url.substring(6, url.length());
							url = "tel:" + number;
						}
						ReaderMidlet.getInstance().platformRequest(url);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The result is null when categories is missing or the index is past its end; a negative index
	 * throws and also gives null.
	 */
	private String getCategoryId(int index) {
		String result = null;
		try {
			if (categories != null) {
				if (index < categories.length) {
					result = categories[index].id;
				}
			} else {
				result = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * This only logs the new index.
	 */
	public void afterTabChanged(int currentTabIndex, int tabIndex) {
		System.out.println("afterTabChanged index:::::::" + tabIndex);
	}

	/**
	 * The method returns true, allowing the switch, only for a tab already loaded. For an unloaded
	 * tab it returns false and starts a fetch, and loadCategoryItems selects the tab when its
	 * items arrive. currentIndex is set first in both cases.
	 */
	public boolean beforeTabChange(int currentTabIndex, int tabIndex) {
		boolean result = false;
		currentIndex = tabIndex;
		if ((this).isCategoryLoaded(tabIndex)) {
			result = true;
		} else {
			String id = (this).getCategoryId(tabIndex);
			// The running loader is cancelled only while the tab being left is still unloaded, so
			// its pending fetch is dropped before the new request starts.
			if (!((this).isCategoryLoaded(currentTabIndex))) {
				if (loader != null) {
					loader.cancel();
				}
			}
			if (id != null) {
				(this).startRequest((this).buildCategoryUrl(id));
				XmlUtil.showDialog(this, "", null, null,
						UiResources.cancelCommand3, true, "正在联网，请稍候...", 0);
			}
		}
		return result;
	}

	/**
	 * The flag is cleared before the request, so if the reload fails the tab is fetched again on
	 * the next visit.
	 */
	private void reloadCategory() {
		try {
			(this).setCategoryLoaded(currentIndex, false);
			String id = (this).getCategoryId(currentIndex);
			if (id != null) {
				(this)
						.startRequest((this).buildCategoryUrl(id));
				XmlUtil.showDialog(this, "", null, null,
						UiResources.cancelCommand3, true, "正在联网，请稍候...", 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The SearchActivity singleton is parked and reports progress to this screen; cancel stops its
	 * connection.
	 */
	private void openSearch() {
		currentScreen = null;
		currentScreen = SearchActivity.getInstance();
		SearchActivity.getInstance().startSearch((ProgressListener) this);
		XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3,
				true, "正在联网，请稍候...", 0);
	}

	private void openMessageCenter() {
		try {
			currentScreen = null;
			MessageCenter.getInstance().reload();
			currentScreen = MessageCenter.getInstance();
			AppContext.canvas.show(currentScreen);
			currentScreen = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is the target of communityCommand and has no effect.
	 */
	private void doNothing() {

	}

	/**
	 * The download center is shown at once, with animation off, and is not parked behind a wait
	 * dialog.
	 */
	private void showDownloadCenter() {

		DownloadCenter downloads = DownloadCenter.getInstance();
		downloads.setAnimated(false);
		AppContext.canvas.show(downloads);

	}

	private void openMyAccount() {
		currentScreen = null;
		currentScreen = new MyAccountScreen(this);
		XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3,
				true, "正在联网，请稍候...", 0);
	}

	/**
	 * If the shelf is on top, this goes back; otherwise it shows the shelf. Its book list is set
	 * only on the first open, and later opens reuse the cached screen.
	 */
	private void toggleBookshelf() {
		if (AppContext.canvas.getCurrent() instanceof ShelfScreen) {
			AppContext.canvas.back();
		} else if (bookshelfScreen != null) {
			AppContext.canvas.show(bookshelfScreen);
		} else {
			(this).bookshelfScreen = ShelfScreen.getInstance();
			(ShelfScreen.getInstance())
					.setBooks((AppContext.shelf)
							.getBooks());
			AppContext.canvas.show(bookshelfScreen);
		}
	}

	/**
	 * Only 100 has an effect; lower values are ignored.
	 */
	public void onProgress(int progress) {
		try {
			if (progress == 100) {
				XmlUtil.clearDialog();

				if (currentScreen != null) {
					AppContext.canvas
							.show(currentScreen);
					currentScreen = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null exception is ignored. The pending screen is dropped so a later completion cannot show
	 * it.
	 */
	public void onError(Exception e) {
		if (e == null)
			return;
		XmlUtil.clearDialog();
		XmlUtil.showDialog(this, "", "联网失败!请检查网络状态!", null,
				UiResources.backCommand1, false, null, 0);
		if (currentScreen != null)
			currentScreen = null;
	}

	public void onConnection(HttpConnection conn) {
		InputStream is = null;
		try {
			if (conn != null) {
				// The connection is stored before reading so closeConnection in the finally block
				// closes it even when reading or parsing fails.
				connection = conn;
				is = connection.openInputStream();
				if (is != null)
					(this).parseStream(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
					is = null;
				}
				this.closeConnection();
			} catch (Exception ex) {
				ex.printStackTrace();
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
	 * This always reports 0.
	 */
	public int getResponseCode() {

		return 0;
	}

	/**
	 * This follows the same one-time rule as parseStream: the constructor's listener receives the
	 * first error and is dropped, and later errors show the failure dialog. The exception is
	 * returned unchanged.
	 */
	public Exception mapError(Exception e) {
		XmlUtil.clearDialog();
		if (listener != null) {
			listener.onError(e);
			listener = null;
		} else {
			XmlUtil.showDialog(this, "", "联网失败!请检查网络状态!", null,
					UiResources.backCommand1, false, null, 0);
		}
		return e;
	}

	/**
	 * This does the same as startRequest but lets exceptions from creating or starting the task
	 * propagate.
	 */
	private void restartRequest(String url) {
		loader = new HttpRequestTask(this, url, (byte) 1);
		loader.start();
	}

	public void onResult(boolean success, Object result) {
		XmlUtil.clearDialog();
		if (success) {
			XmlUtil.showDialog(this, "", "短信发送成功!", null,
					UiResources.backCommand1, false, null, 0);
			if (result != null) {
				String value = (String) result;
				if (value.startsWith("http://")) {
					(this).restartRequest(value);
				}
			}
		} else {
			XmlUtil.showDialog(this, "", "短信发送失败！", null,
					UiResources.backCommand1, false, null, 0);
		}
	}
}
