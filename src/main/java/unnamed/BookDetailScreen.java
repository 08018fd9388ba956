/*
 * Shows the detail page for one book. When the screen opens, a worker thread builds the info and
 * cover URLs. It then reads the book's XML from a cached file under the app's download directory,
 * or fetches it over HTTP, in which case the reply arrives in onConnection. Either path fills the
 * shared BookReader and the chapter and comment vectors through parseBookXml, then lays out the
 * components in showBookInfo. Button presses go through onItemCommand and softkey or dialog
 * commands through handleCommand; these lead to downloading, reading or posting a comment. A
 * ResponseHandler held in loader drives downloads and payment steps and reports back through
 * onEvent, while onProgress and onError close out waits that showWaiting started.
 */
package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * One shared instance is reused for every book; open resets its items and book before each load,
 * but other fields keep their last values.
 */
public class BookDetailScreen extends BaseScreen implements Callback,
		ActionHandler,
		ProgressListener,
		CommandHandler,
		ItemCommandListener,
		Runnable
{
	/**
	 * Set in run and used by loadCachedBook only when no cached XML file exists.
	 */
	private String bookInfoUrl = "";
	/**
	 * URL of the cover at coverSize, handed to the info block whenever coverImage is still null.
	 */
	private String coverUrl = "";
	private String downloadUrl = "";
	/**
	 * Gets onProgress(100) once the info is shown, or one onError; mapError clears it after
	 * reporting, so later errors fall back to a dialog.
	 */
	ProgressListener listener;
	private Thread worker = null;
	private BookReader book = null;
	private static BookDetailScreen instance = null;
	/**
	 * Set in showBookInfo; false means the comment bar holds a single button, so onItemCommand
	 * treats any press on it as a request to post.
	 */
	private boolean hasComments = true;
	protected HttpRequestTask downloader;
	private Command shelfCommand = new Command(
			"\u6211\u7684\u4e66\u67b6", Command.SCREEN, 1);

	/**
	 * Lazily creates the screen on the first call and returns the same object afterwards.
	 */
	public static BookDetailScreen getInstance()
	{
		if (instance == null)
		{
			instance = new BookDetailScreen();
		}
		return instance;
	}

	/**
	 * Clears the previous book's components, then loads the new book off the calling thread;
	 * listener must be non-null because both load paths call it.
	 */
	public void open(ProgressListener listener, String bookId)
	{
		if(instance!=null){
			instance.setBorderVisible(true);
			instance.clearItems(false);
		}
		// A fresh BookReader per open keeps parsed fields from the previous book from leaking into
		// this one.
		book = new BookReader();
		book.bookId = bookId;
		resetLayout();
		setDisplay(AppContext.canvas);
		this.listener = listener;
		worker = new Thread(this);
		worker.start();
	}
	
	/**
	 * Needs parseBookXml to have run first, since comments is read unguarded; any exception is
	 * printed and leaves the screen partly built. The order of addComponent calls sets the
	 * on-screen order: info block, action bar, description, comment header, each comment, then the
	 * comment bar.
	 */
	private void showBookInfo(){
		try {
			setTitle("\u4E66\u7C4D\u7B80\u4ECB");
			String[] infoLines = {
					"\u4F5C\u8005\uFF1A" + book.authorName,
					"\u63D0\u4F9B\u5546\uFF1A" + book.provider,
					book.displayLines };
			infoPage = new TextBlock(infoLines, coverImage, null);
			// book.fileUrl holds the value parsed from the root's title attribute, not a URL.
			infoPage.setText("\u4E66\u540D\uFF1A" + book.fileUrl);
			infoPage.setEnabled(false);
			if (coverImage == null)
			{
				infoPage.setUrl(coverUrl);
			}
			addComponent(infoPage);
			// Index 0 goes to onDownloadRequested and index 1 to openLocalOrRemote, as dispatched
			// in onItemCommand.
			actionList = new ButtonBar(new String[]
			{ "\u4E0B\u8F7D\u5168\u672C", "\u5728\u7EBF\u9605\u8BFB" });
			actionList.setDrawBackground(true);
			actionList.setListener(this);
			addComponent(actionList);
			descriptionItem = new MenuTextItem(book.intro);
			descriptionItem.setTitle("[\u4E66\u7C4D\u7B80\u4ECB]");
			descriptionItem.setEnabled(false);
			descriptionItem.setForeground(0x464646);
			addComponent(descriptionItem);

			// With no comments the bar gets one button; otherwise index 0 opens the comment list
			// and index 1 posts a comment.
			if (comments.size() == 0)
			{
				commentHeader = new MenuTextItem("\u672C\u4E66\u6682\u65E0\u4E66\u8BC4\u3002");
				commentHeader.setForeground(0x464646);
				commentHeader.setTitle("[\u4E66\u8BC4]");
				commentHeader.setEnabled(false);
				commentActions = new ButtonBar(new String[]
				{ "\u53D1\u8868\u4E66\u8BC4" });
				hasComments = false;
			}
			else
			{

				commentHeader = new MenuTextItem("[\u4E66\u8BC4]");
				commentHeader.setEnabled(false);
				commentActions = new ButtonBar(new String[]
				{
						"\u66F4\u591A\u4E66\u8BC4",
						"\u53D1\u8868\u4E66\u8BC4"
				});
				hasComments = true;
			}
			addComponent(commentHeader);

			for (int i = 0; i < comments.size(); i += 1)
			{
				CommentInfo comment = (CommentInfo) comments.elementAt(i);
				// Each comment shows its user on one line and its text below.
				MenuTextItem commentItem = new MenuTextItem(comment.user
					+ "\n"
					+ comment.text);
				commentItem.setForeground(0x464646);
				commentItem.setEnabled(false);
				addComponent(commentItem);
			}
			commentActions.setBorderVisible(false);
			commentActions.setListener(this);
			addComponent(commentActions);
			addCommand(UiResources.searchBookCommand);
			addCommand(UiResources.downloadCenterCommand);
			addCommand(shelfCommand);
			addCommand(UiResources.backCommand1);
			// All four commands added above are dispatched in handleCommand.
			setCommandHandler(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	private void loadCachedBook()
	{
		FileConnection connection = null;
		DataInputStream in = null;
		try
		{
			connection = (FileConnection) Connector
					.open("file:///"
							+ Book.APP_DIR_NAME
							+ "/"
							+ downloadDir
							+ "/"
							+ book.bookId
							+ "/"
							+ book.bookId
							+ coverSuffix);
			if (connection.exists())
			{
				in = new DataInputStream(connection
						.openInputStream());

				int fileSize = (int) connection
						.fileSize();

				byte []data = new byte[fileSize];
				in.read(data);
				// Kept as text in bookXml, then re-encoded because parseBookXml takes bytes.
				bookXml = new String(data, "UTF-8");
				parseBookXml(bookXml
						.getBytes("UTF-8"));
				showBookInfo();
				XmlUtil
						.hideDialog();
				listener
						.onProgress(100);
			}
			else
			{
				startFetch(bookInfoUrl);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			// Closes the stream before its connection; close failures are only printed.
			try
			{
				if (in != null)
				{
					in.close();
					in = null;
				}
				if (connection != null)
				{
					connection.close();
					connection = null;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private Image coverImage;
	/**
	 * Sent as the size parameter for coverUrl; smallCoverSize is sent for book.coverUrl.
	 */
	private String coverSize = "58_84";
	private String smallCoverSize = "35_50";

	private AlertScreen dialog;

	private String coverUrlLarge = "";

	/**
	 * ChapterInfo entries from the chapters element; given to ChapterListScreen when the book is
	 * not on the shelf.
	 */
	private Vector chapters;

	private Vector comments;

	private TextBlock infoPage;

	private MenuTextItem descriptionItem;
	private MenuTextItem commentHeader;
	private ButtonBar actionList;

	private ButtonBar commentActions;
	private String commentUrl;

	private TextInputItem commentInput;

	/**
	 * Set by isBookLocal to the shelf entry that matched the current book id.
	 */
	private Book localBook = null;

	/**
	 * Screen waiting for a network load, shown by onProgress; its type also tells the cancel
	 * command which request to stop.
	 */
	private BaseScreen nextScreen;

	/**
	 * Filled by parseNotice from a reply whose body contains "pop".
	 */
	private CommentInfo noticeInfo;

	/**
	 * Builds two cover URLs that differ only in size; for id 42 on a 240x320 screen the first is
	 * baseUrl + "cover.action?id=42&resolution=240_320&size=58_84".
	 */
	private void buildCoverUrl(){
		StringBuffer buf = new StringBuffer();
		buf
				.append(
						LoginSession.baseUrl)
				.append(
						"cover.action?")
				.append("id=")
				.append(book.bookId)
				.append("&")
				.append("resolution=")
				.append(
						AppContext.session.screenWidth)
				.append(
						"_")
				.append(
						AppContext.session.screenHeight)
				.append("&")
				.append(
						"size=")
				.append(coverSize);

		coverUrl = buf
				.toString();
		buf = null;
		buf = new StringBuffer();
		buf.append(
				LoginSession.baseUrl)
				.append(
						"cover.action?")
				.append("id=").append(book.bookId).append(
						"&").append(
						"resolution=").append(
						AppContext.session.screenWidth).append("_").append(
						AppContext.session.screenHeight)
				.append("&").append("size=").append(smallCoverSize);
		book.coverUrl = 
				buf.toString();
		buf = null;
	}
	/**
	 * For id 42 on a 240x320 screen this yields baseUrl +
	 * "download.action?cid=42&width=240&height=320".
	 */
	private void buildDownloadUrl(){
		
		StringBuffer buf = new StringBuffer();
		buf
				.append(
						LoginSession.baseUrl)
				.append(
						"download.action?")
				.append("cid=")
				.append(book.bookId)
				.append("&")
				.append("width=")
				.append(
						AppContext.session.screenWidth)
				.append(
						"&")
				.append(
						"height=")
				.append(
						AppContext.session.screenHeight);
		downloadUrl =  buf
				.toString();
		buf = null;
	}

	/**
	 * Each call replaces downloader, which handleCommand cancels only when loader is null; the
	 * response comes back through onConnection.
	 */
	private void startFetch(String url)
	{
		downloader = new HttpRequestTask(
				this,
				url,
				(byte) 1);
		downloader
				.start();
	}

	private final String downloadDir = "download";

	private final String coverSuffix = ".bookcover";

	private final String imageSuffix = ".png";

	/**
	 * Latest book XML text, from the cache file or from the HTTP reply.
	 */
	private String bookXml = "";

	/**
	 * Returns the integer in the first top-level size element, or 0 if there is none or parsing or
	 * the number conversion throws.
	 */
	private int parseSize(byte[] data){
		int size = 0;
		InputStreamReader stream = null;
		try {
			stream = new InputStreamReader(
					new ByteArrayInputStream(data),
					"UTF-8");
			XmlReader parser = new XmlReader(stream);
			XmlDocument document = new XmlDocument();
			document.parse(parser);
			Element root = document.getRoot();
			Vector items = NodeFilter.childElements(root);
			for (int index = 0; index < items.size(); index += 1)
			{
				Element e = (Element) items
						.elementAt(index);
				String text = "";
				if (e.getName().equals("size"))
				{
					text = e.getText();
					size = Integer.parseInt(text);
					break;
				}
				text = null;
			}
			stream = null;
			parser = null;
			document = null;
			root = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}
	
	/**
	 * Fills the book and both vectors from the XML. The vectors are created before parsing, so an
	 * exception partway through leaves them non-null but possibly only partly filled.
	 */
	private void parseBookXml(byte[] data)
	{
		try
		{
			chapters = new Vector();
			comments = new Vector();
			InputStreamReader stream = null;
			stream = new InputStreamReader(
					new ByteArrayInputStream(
							data),
					"UTF-8");
			XmlReader parser = new XmlReader(
					stream);
			XmlDocument document = new XmlDocument();
			document.parse(parser);
			Element root = document
					.getRoot();
			// title, comment_flag and type are read only when the root is named nb; the children
			// below are read whatever the root's name.
			if (root.getName()
					.equals("nb"))
			{
				book.fileUrl = root
						.getValue(
								"title")
						.getValue();
				book.commentFlag = root
						.getValue(
								"comment_flag")
						.getValue();
				book.type = root.getValue(
						"type").getValue();
			}
			Vector items = NodeFilter
					.childElements(root);
			for (int index = 0; index < items
					.size(); index += 1)
			{
				Element e = (Element) items
						.elementAt(index);
				String name = e.getName();
				String text = "";
				if (name.equals("id"))
				{
					text = e.getText();
					book.bookId = text;
				}
				else if (name
						.equals("keys"))
				{
					// Within keys, each child maps by name: author, publisher, score and
					// paper_link; other names are ignored.
					Vector subItems = NodeFilter
							.childElements(e);
					for (int subIndex = 0; subIndex < subItems
							.size(); subIndex += 1)
					{
						Element subEle = (Element) subItems
								.elementAt(subIndex);
						String subEleName = subEle
								.getName();
						if (subEleName
								.equals("author"))
						{
							text = subEle
									.getText();
							book.authorName = text;
						}
						else if (subEleName
								.equals("publisher"))
						{
							text = subEle
									.getText();
							book.provider = text;
						}
						else if (subEleName
								.equals("score"))
						{
							text = subEle
									.getText();
							book.score = text;
						}
						else if (subEleName
								.equals("paper_link"))
						{
							book.paperLink = subEle
								.getText();
						}
						text = null;
						subEle = null;
						subEleName = null;
					}
				}
				else if (name
						.equals("display_lines"))
				{
					book.displayLines = e
							.getText();
				}
				else if (name
						.equals("description"))
				{
					book.intro = e
							.getText();
				}
				else if (name
						.equals("comments"))
				{
					Vector subItems = NodeFilter
							.childElements(e);
					for (int subIndex = 0; subIndex < subItems
							.size(); subIndex += 1)
					{
						Element subEle = (Element) subItems
								.elementAt(subIndex);
						// A CommentInfo is added for every child, so a non-item child adds an
						// entry with empty fields.
						CommentInfo info = new CommentInfo();
						if (subEle.getName()
								.equals("item"))
						{
							info.date = subEle
									.getValue(
											"date")
									.getValue();
							info.user = subEle
									.getValue(
											"user")
									.getValue();
							info.userId = subEle
								.getValue(
										"user")
								.getValue();
							text = subEle
									.getText();
							info.text = text;
						}
						comments
								.addElement(info);
						info = null;
					}
				}
				else if (name
						.equals("chapters"))
				{
					String totalChapters = e
							.getValue(
									"total")
							.getValue();
					// Parsed only when non-empty; a non-numeric total throws, which ends parsing
					// through the outer catch.
					if (!"".equals(totalChapters)
							&& null != totalChapters)
					{
						book.chapterCount = Integer.parseInt(totalChapters);
						totalChapters = null;
					}
					Vector subItems = NodeFilter
								.childElements(e);
					for (int subIndex = 0; subIndex < subItems
							.size(); subIndex += 1)
					{
						Element subEle = (Element) subItems
								.elementAt(subIndex);
						// Fields are filled as written: capt goes to author, id to publisher and
						// the element text to coverUrl.
						ChapterInfo info = new ChapterInfo();
						if (subEle.getName()
								.equals("item"))
						{
							info.author = subEle
									.getValue(
											"capt")
									.getValue();
							info.publisher = subEle
									.getValue(
											"id")
									.getValue();
							info.coverUrl = subEle
									.getText();
						}
						chapters
								.addElement(info);
						info = null;
					}
				}
				e = null;
			}
			items = null;
			stream = null;
			parser = null;
			document = null;
			root = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches on which component raised the command, and for the button bars on the selected
	 * index.
	 */
	public void onItemCommand(Command cmd,
			Component item)
	{
		if (item == actionList)
		{
			if (actionList
					.getSelectedIndex() == 0)
			{
				onDownloadRequested();
			}
			else if (actionList
					.getSelectedIndex() == 1)
			{
				openLocalOrRemote();
			}
		}
		else if (item == commentActions)
		{
			// A one-button bar means posting is the only action, whatever index is selected.
			if (!hasComments)
			{
				dialog = new AlertScreen();
				dialog
						.setText(" \u8BF7\u53D1\u8868\u8BC4\u8BBA");
				dialog.addCommand(UiResources.publishReviewCommand);
				dialog
						.addCommand(UiResources.cancelCommand2);
				dialog
						.setCommandHandler(this);
				commentInput = new TextInputItem(
						"",
						"",
						100,
						ReaderMidlet.display);
				commentInput
						.setFocused(false);
				dialog.addComponent(commentInput);
				dialog
						.setDismissable(false);
				AppContext.canvas
						.show(dialog);
			}
			else if (commentActions
					.getSelectedIndex() == 0)
			{
				showWaiting();
				// The list screen gets this as its callback; showing it is left to onProgress.
				nextScreen = new CommentListScreen(this, book, true);
			}
			else if (commentActions
					.getSelectedIndex() == 1)
			{
				dialog = new AlertScreen();
				dialog
						.setText(" \u8BF7\u53D1\u8868\u8BC4\u8BBA");
				dialog.addCommand(UiResources.publishReviewCommand);
				dialog
						.addCommand(UiResources.cancelCommand2);
				dialog
						.setCommandHandler(this);
				commentInput = new TextInputItem(
						"",
							"",
							100,
							ReaderMidlet.display);
					commentInput
						.setFocused(false);
					dialog.addComponent(commentInput);
					dialog
						.setDismissable(false);
					AppContext.canvas
						.show(dialog);
			}
		}
		else if (item instanceof MenuTextItem)
		{
			// Requires the item's tag to be a ChargeItem and loader to exist already, or the cast
			// or call throws.
			ChargeItem payItem = (ChargeItem) item.tag;
			loader.pendingText = payItem.text;
			loader.handlePayItem(payItem);
		}
	}

	/**
	 * Empty or null input brings up a short alert. Otherwise the text is URL-encoded as UTF-8 and
	 * sent; for id 42 and text "hi" the URL ends "comment.action?cid=42&content=hi".
	 */
	private void sendComment(){
		String text;
		try {
			text = commentInput
					.getValue();
			// "".equals(null) is false, so a null value fails on the second test and also goes to
			// the alert.
			if (!"".equals(text)
					&& null != text)
			{
				XmlUtil.clearDialog();
				showWaiting();
				StringBuffer buf = new StringBuffer();
				buf
						.append(
								LoginSession.baseUrl)
						.append(
								"comment.action?")
						.append("cid=").append(book.bookId).append(
								"&").append(
								"content=").append(
								UrlCodec.encode(
										text,
										"UTF-8"));

				commentUrl = buf
						.toString();
				buf = null;
				startFetch(commentUrl);
			}
			else
			{
				dialog = new AlertScreen();
				dialog
						.setText("\u8BC4\u8BBA\u4E0D\u80FD\u4E3A\u7A7A,\u8BF7\u91CD\u65B0\u8F93\u5165");
				dialog
						.setTimeout(5);
				dialog.addCommand(UiResources.okCommand4);
				dialog
						.setCommandHandler(this);
				AppContext.canvas
						.show(dialog);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog's cancel command is cancelCommand3, which handleCommand turns into cancelling the
	 * pending request.
	 */
	private void showWaiting(){
		XmlUtil
			.showDialog(
				this,
					"",
					null,
					null,
					UiResources.cancelCommand3,
					true,
					"\u6B63\u5728\u8054\u7F51\uFF0C\u8BF7\u7A0D\u5019...",
				0);
	}

	/**
	 * Reached from okCommand1; same request as onDownloadRequested but skips the shelf check.
	 */
	private void startOverwriteDownload()
	{
		buildDownloadUrl();
		showWaiting();
		loader = new ResponseHandler(book,this,downloadUrl,this,this);
		loader.requestCurrentUrl();
	}
	
	/**
	 * A book already on the shelf only gets a timed notice; otherwise a download URL is built and
	 * a new ResponseHandler requests it.
	 */
	private void onDownloadRequested()
	{
		if(isBookLocal()){
			dialog = new AlertScreen();
			dialog
				.setText("\u4E66\u7C4D\u5DF2\u5B58\u5728");
			dialog
				.setTimeout(5);
			dialog.addCommand(UiResources.okCommand4);
			dialog
				.setCommandHandler(this);
			AppContext.canvas
				.show(dialog);
		}
		else{
			showWaiting();
			
			buildDownloadUrl();
			loader = new ResponseHandler(book,this,downloadUrl,this,this);
			loader.requestCurrentUrl();
		}
	}

	
	/**
	 * Returns true on the first shelf entry that is a BookReader with the same id, and stores it
	 * in localBook. With no match localBook keeps whatever it held before.
	 */
	private boolean isBookLocal(){
		Vector bookList = AppContext.shelf.getBooks();
		boolean installed = false;
		Book item;
		for (int index = 0; index < bookList
				.size(); index += 1)
		{
			item = (Book) bookList
					.elementAt(index);
			if (item instanceof BookReader && item.bookId
					.equals(book.bookId))
			{
				installed = true;
				localBook = item;
				break;

			}
		}
		return installed;
	}
	/**
	 * A shelf copy opens its own chapter list, unless checkBookmark reports a protected chapter,
	 * in which case ResponseHandler.checkAndProceed takes over. A book not on the shelf opens a
	 * list built from the parsed chapters.
	 */
	private void openLocalOrRemote(){
		
		if (isBookLocal())
		{
			//本地有该书
			System.out.println("本地存在该书，从本地读取。。。");
			((BookReader)book).unlocked = true;
			if(((BookReader)localBook).checkBookmark(localBook.chapterIndex))
			{
				 System.out.println("有保护位，需要校验");
				 loader = new ResponseHandler((BookReader) localBook,this,this,this);
				 loader.checkAndProceed();
			}
			else
			{
				AppContext.shelf
				.markOpened(localBook);
		
				ChapterListScreen chapters = new ChapterListScreen(
						localBook);
	
				chapters
						.setAnimated(false);
				AppContext.canvas
						.show(chapters);
			}
		}
		else
		{
			//本地不存在该书，直接到章节列表。
			System.out.println("本地不存在该书，跳转到该书的章节列表。。。");
			((BookReader)book).unlocked = false;
			ChapterListScreen chapters = 
					new ChapterListScreen(
							this.chapters,
							book);
			chapters
					.setAnimated(true);
			AppContext.canvas
					.show(chapters);
		}
	
	}
	/**
	 * Central handler for softkeys and for every dialog that set this as its handler.
	 */
	public void handleCommand(Command cmd,
			BaseScreen screen)
	{
		// Order matters: a pending search or comment list is cancelled first, then any
		// ResponseHandler, and only when loader is null the plain HTTP fetch.
		if (cmd == UiResources.cancelCommand3)
		{
			if(nextScreen instanceof SearchActivity){
				XmlUtil.clearDialog();
				((SearchActivity)nextScreen).connection.cancel();
				nextScreen = null;
			}
			else if(nextScreen instanceof CommentListScreen){
				XmlUtil.clearDialog();
				((CommentListScreen)nextScreen).loader.cancel();
				nextScreen = null;
			}
			else if(loader!=null){
				loader.cancelWorker();
			}
			else{
				XmlUtil.clearDialog();
				downloader.cancel();
			}
		}
		else if (cmd == UiResources.publishReviewCommand)
		{
			sendComment();
		}
		else if (cmd == UiResources.okCommand3)
		{
			// The okCommand3 and okCommand2 branches both need loader to exist.
			loader.requestPayment();
		}
		else if (cmd == UiResources.okCommand2)
		{
			BaseScreen dlg = AppContext.canvas.getCurrent();
			// The ChargeItem comes from the selected item's tag, or from the dialog's own tag when
			// nothing is selected.
			ChargeItem item = (ChargeItem)(dlg.getSelectedItem() != null ? dlg.getSelectedItem().tag : dlg.getTag());
			loader.pendingText = item.text;
			loader.handlePayItem(item);
		}
		else if (cmd == UiResources.searchBookCommand)
		{
			// nextScreen is set so onProgress can show the search screen and cancel can stop its
			// connection.
			showWaiting();
			nextScreen = null;
			nextScreen = SearchActivity.getInstance();
			SearchActivity.getInstance().startSearch(this);
		}
		else if (cmd == UiResources.downloadCenterCommand)
		{
			DownloadCenter center = DownloadCenter.getInstance();
			center.setAnimated(false);
			AppContext.canvas.show(center);
		}
		else if (cmd == shelfCommand)
		{
			AppContext.canvas.show(ShelfScreen.getInstance());
		}
		else if (cmd == UiResources.backCommand1)
		{
			AppContext.canvas.back();
		}
		else if (cmd == UiResources.okCommand1)
		{
			System.out.println("开始下载覆盖该书籍");
			startOverwriteDownload();
		}
		else if (cmd == UiResources.cancelCommand2)
		{
			XmlUtil.hideDialog();
		}
		else if (cmd == UiResources.okCommand4)
		{
			XmlUtil.hideDialog();
		}
		else if (cmd == UiResources.backCommand2)
		{
			XmlUtil.hideDialog();
		}
	}

	/**
	 * Worker body. For id 42 on 240x320 the info URL is baseUrl +
	 * "bookinfo.action?bookid=42&width=240&height=320". The cover URLs are built before
	 * loadCachedBook because showBookInfo reads coverUrl.
	 */
	public void run(){
		StringBuffer buf = new StringBuffer();
		buf.append(LoginSession.baseUrl).append("bookinfo.action?").append(
				"bookid=").append(book.bookId).append("&").append(
				"width=").append(AppContext.session.screenWidth)
				.append("&").append("height=").append(
						AppContext.session.screenHeight);
		bookInfoUrl = buf.toString();
		buf = null;
		buildCoverUrl();
		loadCachedBook();
	}

	/**
	 * Creates the download directory and the book's directory one level at a time before creating
	 * the file. If the file already exists it is written over without being deleted first.
	 */
	private void saveBookInfo(String bookXml)
	{
		FileConnection connection = null;
		DataOutputStream out = null;
		ByteArrayOutputStream buffer = null;
		try
		{
			connection = (FileConnection) Connector
					.open("file:///"
							+ Book.APP_DIR_NAME
							+ "/"
							+ downloadDir);
			if (!connection.exists())
			{
				connection.mkdir();
			}
			connection.close();

			connection = (FileConnection) Connector
					.open("file:///"
							+ Book.APP_DIR_NAME
							+ "/"
							+ downloadDir
							+ "/"
							+ book.bookId);
			if (!connection.exists())
			{
				connection.mkdir();
			}
			connection.close();

			connection = (FileConnection) Connector
					.open("file:///"
							+ Book.APP_DIR_NAME
							+ "/"
							+ downloadDir
							+ "/"
							+ book.bookId
							+ "/"
							+ book.bookId
							+ coverSuffix);
			if (!connection.exists())
			{
				connection.create();
			}

			out = new DataOutputStream(
					connection
							.openOutputStream());
			out.write(bookXml
			    .getBytes("UTF-8"));
			// The connection is closed before the stream here; the finally block then closes
			// whatever is still non-null.
			connection.close();
			connection = null;
			out.close();
			out = null;
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try {
				if (buffer != null) {
					buffer.close();
					buffer = null;
				}
				if (out != null) {
					out.close();
					out = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Reads the whole body, then acts only if the content-type contains "text/XML" in exactly that
	 * case. A body containing "bookinfo" is saved, parsed and shown; one containing "pop" becomes
	 * a notice dialog.
	 */
	public void onConnection(HttpConnection connection)
	{
		XmlUtil
				.hideDialog();
		FileConnection file = null;
		DataOutputStream out = null;
		ByteArrayOutputStream buffer = null;
		InputStream in = null;
		try
		{
			buffer = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			int n;
			String header;
			int bookSize;
			in = connection
					.openDataInputStream();
			while ((n = in.read(bytes)) != -1)
			{
				buffer.write(bytes, 0, n);
			}
			byte data[] = buffer.toByteArray();
			header = connection
					.getHeaderField("content-type");
			if (null != header
					&& header
							.indexOf("text/XML") != -1)
			{
				String xml = new String(
						data,
						"UTF-8");
				// Parsed from every XML reply, before its kind is known; 0 when the reply has no
				// size.
				bookSize = parseSize(data);
				if (xml
						.indexOf("bookinfo") != -1)
				{
					
					bookXml = xml;
					// When slashedPaths is set the free-space check is skipped.
					if(AppContext.shelf.slashedPaths){
						saveBookInfo(bookXml);
			
						parseBookXml(data);
						showBookInfo();
						listener.onProgress(100);
					}
					else{
						// The headroom is 5 MiB when rootCount is at least 2, else 1 MiB. For
						// example, a bookSize of 200000 with one root needs 200000 + 1048576 =
						// 1248576 bytes free.
						long minimum = 0;
						if(Book.rootCount>=2){
							minimum = 1024 * 1024 *5;
						}
						else{
							minimum = 1024 * 1024;
						}
						if(FileUtils.hasFreeSpace(Book.ROOT_DIR, bookSize+minimum)){
							
							saveBookInfo(bookXml);
					
							parseBookXml(data);
							showBookInfo();
							listener.onProgress(100);
						}
						else{
							XmlUtil.hideDialog();
							dialog = new AlertScreen();
							dialog.setText("磁盘空间不足，请删除部分文件");
							dialog.setTimeout(2);
							dialog.addCommand(UiResources.okCommand1);
							AppContext.canvas.show(dialog);
						}
					}
					
				}
				else if (xml
						.indexOf("pop") != -1)
				{
					parseNotice(data);
					// Removes any previous dialog first and ignores any exception that throws.
					try{
						if(dialog!=null)
							AppContext.canvas.dismiss(dialog);
					}catch(Exception e){
						
					}
					dialog = new AlertScreen();
					// Only the exact string "true" makes the notice close by itself; otherwise it
					// stays until backCommand2.
					if ("true".equals(noticeInfo
							.autoHide))
					{
						dialog
								.setTimeout(2);
					}
					dialog
							.setText(noticeInfo.message);
					dialog
							.addCommand(UiResources.backCommand2);
					dialog
							.setCommandHandler(this);
					AppContext.canvas
						.show(dialog);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (buffer != null) {
					buffer.close();
					buffer = null;
				}
				if (out != null) {
					out.close();
					out = null;
				}
				if (file != null) {
					file.close();
					file = null;
				}
				if (in != null) {
					in.close();
					in = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Root attributes are read only when the root is named nr. The title and msg children fill
	 * title and message, which stay null if absent.
	 */
	private void parseNotice(byte[] data){


		try
		{
			noticeInfo = new CommentInfo();
			InputStreamReader stream = null;
			stream = new InputStreamReader(
					new ByteArrayInputStream(
							data),
					"UTF-8");
			XmlReader parser = new XmlReader(
					stream);
			XmlDocument document = new XmlDocument();
			document.parse(parser);
			Element root = document
					.getRoot();
			if (root.getName()
					.equals("nr"))
			{
				noticeInfo.center = root
						.getValue(
								"center")
						.getValue();
				noticeInfo.autoHide = root
						.getValue(
								"autohide")
						.getValue();
			}
			Vector items = NodeFilter
					.childElements(root);
			for (int index = 0; index < items
					.size(); index += 1)
			{
				Element e = (Element) items
						.elementAt(index);
				String name = e.getName();
				if (name.equals("title"))
				{
					noticeInfo.title = e.getText();
				}
				else if (name.equals("msg"))
				{
					noticeInfo.message = e
							.getText();
				}
				
			}
			items = null;
			stream = null;
			parser = null;
			document = null;
			root = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
	}
	/**
	 * The first error goes to listener, which is then cleared; later errors show a dialog whose
	 * back command leaves the screen. The same exception is returned.
	 */
	public Exception mapError(Exception error)
	{
		if (listener != null) {
			listener.onError(error);
			listener = null;
		}
		else {
			XmlUtil
			.hideDialog();
			XmlUtil
					.showDialog(this,
						"",
						"联网失败!请检查网络状态!",
						null,
						UiResources.backCommand1,
						false,
						null,
						0);
		}
		return error;
	}
	

	/**
	 * Always returns 0.
	 */
	public int getResponseCode()
	{
		return 0;
	}
	/**
	 * Makes this the alert's handler so its commands, such as the payment confirmations, reach
	 * handleCommand.
	 */
	public void onEvent(AlertScreen alert) {
		alert.setCommandHandler(this);
		AppContext.canvas.show(alert);
	}

	/**
	 * Opens a book handed back by the ResponseHandler the same way openLocalOrRemote opens an
	 * unprotected shelf copy.
	 */
	public void onEvent(Book book) {
		AppContext.shelf.markOpened(book);
		ChapterListScreen chapters = new ChapterListScreen(book);
		chapters.setAnimated(false);
		AppContext.canvas.show(chapters);

	}

	public void onFinish() {

	}

	/**
	 * Ignores percent; shows the waiting screen held in nextScreen and clears it.
	 */
	public void onProgress(int percent) {
		XmlUtil.clearDialog();
		AppContext.canvas.show(nextScreen);
		nextScreen = null;
	}

	
	/**
	 * Drops the pending screen and replaces the wait dialog with a network failure alert.
	 */
	public void onError(Exception e) {

		nextScreen = null;
		XmlUtil.clearDialog();
		dialog = new AlertScreen();
		dialog
				.setText("联网失败!请检查网络状态!");
		dialog.addCommand(UiResources.okCommand4);
		dialog
				.setCommandHandler(this);
		AppContext.canvas
				.show(dialog);
	}

	/**
	 * Null until a download or protected-book check runs; while null, cancel falls back to the
	 * HTTP fetch in downloader.
	 */
	private ResponseHandler loader;
}
