/*
 * Drives one book's server exchanges on a J2ME device: DRM checks, payment prompts, download
 * registration and saving of downloaded book data. Each request goes out through startRequest on a
 * new HttpRequestTask. The reply is handled in onConnection, which reads the whole body and picks
 * a branch by content type and by keywords in the body. Replies and user choices reach the UI
 * through uiHandler and the shared pendingMessage alert. Between requests, url, chargeInfo,
 * payInfo and payItem carry state, so payment steps depend on an earlier charge or pay reply
 * having been parsed. Errors are mostly printed and swallowed.
 */
package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public class ResponseHandler implements ActionHandler, UiResources,
		ResultCallback {

	/**
	 * Current request address; buildDrmUrl and requestPayment overwrite it, and onResult and the
	 * form screen read the latest value.
	 */
	private String url;

	private Book task;

	private HttpRequestTask worker;

	private Callback uiHandler;

	private ProgressListener callback;

	/**
	 * Set only by the first constructor; the DRM methods read and update it.
	 */
	private BookReader item;

	private ItemCommandListener context;

	/**
	 * keyValue, sec0 and sec1 cache the last DRM reply, but verifySign and writeDrmFile use the
	 * copies stored on item.
	 */
	private int keyValue;

	private String sec0;

	private String sec1;

	private ContentInfo downloadInfo;

	public ChargeItem payItem;

	public String pendingText;

	public String chargeId;

	public ResponseParser chargeInfo;

	public BookResponseParser payInfo;

	public boolean hasPendingDownload = false;

	/**
	 * Most recent alert built by this handler; each new message replaces it.
	 */
	private AlertScreen pendingMessage;

	/**
	 * Recomputes the book's signature and compares it with the stored sec0 held in item.title. The
	 * stored key is XORed with the numeric session uid, and the result is saved into
	 * item.pageOffset even when the check fails. A non-numeric uid or any other exception yields
	 * false, which makes checkAndProceed ask the server instead.
	 */
	private boolean verifySign() {
		try {
			int oldKey = item.xorKey;
			int newKey = oldKey ^ Integer.parseInt(AppContext.session.uid);
			item.pageOffset = newKey;
			String baseStr = AppContext.session.uid + String.valueOf(newKey)
					+ item.bookId2.trim();
			// The hash input is the uid, then the derived key as decimal text, then the trimmed
			// bookId2; uid "5" and key 12 give the prefix "512".
			String generatedSign = TextUtils.hashUtf8(baseStr);
			String storedSign = item.title;
			if (generatedSign.equals(storedSign)) {
				return true;
			} else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Each call builds a new task with the byte flag 1 and this handler, replacing the previous
	 * worker reference, so cancelWorker only reaches the latest request.
	 */
	public void startRequest(String url) {
		worker = new HttpRequestTask(this, url, (byte) 1);
		worker.start();
	}

	public void requestCurrentUrl() {
		this.startRequest(this.url);
	}

	/**
	 * Constructor for the DRM path: stores the book as the BookReader item and leaves task and url
	 * null, so methods that read task need the other constructor. A Book that is not a BookReader
	 * fails the cast.
	 */
	public ResponseHandler(Book task, Callback uiHandler,
			ProgressListener callback, ItemCommandListener context) {
		this.callback = callback;
		this.item = (BookReader) task;
		this.uiHandler = uiHandler;
		this.context = context;
	}

	/**
	 * Constructor for the download and payment path: keeps task and the starting url while item
	 * stays null, so the DRM methods must not be used on this instance.
	 */
	public ResponseHandler(Book task, Callback uiHandler, String url,
			ProgressListener callback, ItemCommandListener context) {

		this.callback = callback;
		this.task = task;
		this.uiHandler = uiHandler;
		this.url = url;
		this.context = context;

	}

	/**
	 * Builds the drmcheck request into url from the server base, the screen size and the book's
	 * key, sec0 and trimmed sec1. The cid comes from bookId when the book has a bookmark and from
	 * chapterTitle otherwise.
	 */
	private void buildDrmUrl() {
		StringBuffer sb = new StringBuffer();
		if (item.hasBookmark) {
			sb.append(LoginSession.baseUrl).append("drmcheck.action?").append(
					"cid=").append(item.bookId).append("&").append("width=")
					.append(AppContext.session.screenWidth).append("&").append(
							"height=").append(AppContext.session.screenHeight)
					.append("&").append("key=").append(item.xorKey).append("&")
					.append("sec0=").append(item.title).append("&").append(
							"sec1=").append(item.author2.trim());
		} else {
			sb.append(LoginSession.baseUrl).append("drmcheck.action?").append(
					"cid=").append(item.chapterTitle).append("&").append(
					"width=").append(AppContext.session.screenWidth).append(
					"&").append("height=").append(
					AppContext.session.screenHeight).append("&")
					.append("key=").append(item.xorKey).append("&").append(
							"sec0=").append(item.title).append("&").append(
							"sec1=").append(item.author2.trim());
		}
		url = sb.toString();
		sb = null;
	}

	/**
	 * Shows a cancellable waiting dialog before sending; onConnection hides it again once the
	 * reply has been read.
	 */
	private void requestWithWait() {
		try {
			XmlUtil.showDialog(new CloseListener(this), "", null, null,
					cancelCommand1, true, "正在联网，请稍候...", 0);
			buildDrmUrl();
			startRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the local signature matches, hands the book straight to uiHandler and returns true.
	 * Otherwise starts the server check and returns false, leaving the book to be delivered by the
	 * DRM branch of onConnection.
	 */
	public boolean checkAndProceed() {
		boolean isVerified = false;
		try {
			isVerified = verifySign();
			if (!isVerified) {
				requestWithWait();
			} else {
				this.uiHandler.onEvent(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isVerified;
	}

	/**
	 * Writes the refreshed DRM fields back into the book file at item.fullPath in a fixed order:
	 * header, key bytes, bookId2, sec0 from item.title, then sec1 from item.author2, the strings
	 * as UTF-8. Failures are only printed, so the caller still goes on to show the book.
	 */
	private void writeDrmFile() {
		FileConnection fc = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		try {
			fc = (FileConnection) Connector.open(item.fullPath,
					Connector.READ_WRITE);
			dis = fc.openDataInputStream();
			dos = fc.openDataOutputStream();
			dos.write(item.header.getBytes("UTF-8"));
			dos.write(ByteUtil.intToBytes(item.xorKey));
			dos.write(item.bookId2.getBytes("UTF-8"));
			dos.write(item.title.getBytes("UTF-8"));
			dos.write(item.author2.getBytes("UTF-8"));
			System.out.println("重写NBP sec0,sec1成功");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
				if (dos != null) {
					dos.close();
					dos = null;
				}
				if (fc != null) {
					fc.close();
					fc = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pulls key, sec0 and sec1 from the item element inside the nr element and stores them on item
	 * and in the matching fields. Parsing stops at the closing nr tag or at an event of type 8. An
	 * exception ends parsing and leaves whatever fields were already assigned.
	 */
	private void parseDrmResponse(byte[] resultBytes) {
		try {
			XmlReader xr = null;
			InputStreamReader isb = new InputStreamReader(new ByteArrayInputStream(
					resultBytes), "UTF-8");
			xr = new XmlReader(isb);
			ParseEvent pe = null;
			boolean doNext = true;
			while (doNext && (pe == null || pe.getType() != 8)) {
				pe = xr.next();
				// 64: start tag, 16: end tag
				if (pe.getType() == 64) {
					String tag = pe.getPrefix();
					if (tag.equals("nr")) {
						while ((pe.getType() != 16
								|| !pe.getPrefix().equals(tag)) && pe.getType() != 8) {
							pe = xr.next();
							String name = pe.getPrefix();
							if (pe.getType() == 64) {
								if (name.equals("item")) {
									String tt = pe.find("key").getValue();
									keyValue = Integer.parseInt(tt);
									item.xorKey = keyValue;
									tt = pe.find("sec0").getValue();
									sec0 = tt;
									item.title = sec0;
									tt = pe.find("sec1").getValue();
									sec1 = tt;
									StringBuffer sb = new StringBuffer(sec1);
									// Pads sec1 with spaces to at least 32 characters, so "abc"
									// becomes "abc" plus 29 spaces; longer values stay unchanged.
									while (sb.length() < 32) {
										sb.append(" ");
									}
									sec1 = sb.toString();
									item.author2 = sec1;
									tt = null;
									sb = null;
								}
							}
						}
					}
				}
				if (pe.getType() == 16) {
					if (pe.getPrefix().equals("nr")) {
						doNext = false;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows a pay reply: appends that reply's sid to the stored url and sends it, so payInfo
	 * must already be set by the pay branch of onConnection.
	 */
	public void requestPayment() {
		try {
			showMessage("付费中，请稍候...");
			url = new StringBuffer().append(url).append("&sid=").append(payInfo.sid)
					.toString();
			startRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the parsed download details onto task and shows a two-second confirmation, and only
	 * then queues task in DownloadCenter, so the fields are set before the book is added.
	 */
	public void onDownloadAdded() {
		try {
			task.fileUrl = downloadInfo.content;
			task.publisher = downloadInfo.link;
			task.fileSize = downloadInfo.size;

			XmlUtil.hideDialog();

			pendingMessage = new AlertScreen();
			pendingMessage.setText("成功添加到下载中心");
			pendingMessage.setTimeout(2);

			pendingMessage.addCommand(backCommand2);
			uiHandler.onEvent(pendingMessage);

			DownloadCenter.getInstance().addBook(task);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Replaces any open dialog with a plain message alert that carries only the cancel command.
	 */
	public void showMessage(String msg) {
		XmlUtil.hideDialog();
		pendingMessage = new AlertScreen();
		pendingMessage.setText(msg);
		pendingMessage.addCommand(cancelCommand1);
		this.uiHandler.onEvent(pendingMessage);
	}

	/**
	 * Acts on the charge option picked, by its type. sms sends a text message, wap opens
	 * payItem.url through the platform, txt shows the item text for ten seconds, and form loads a
	 * form screen. Any other type does nothing beyond hiding the dialog.
	 */
	public void handlePayItem(ChargeItem item) {
		try {
			XmlUtil.hideDialog();
			payItem = item;
			String type = payItem.type;
			if (type.equals("sms")) {
				showMessage("付费中，请稍候...");
				String target = item.url;
				String dest = "", number = "";
				// Splits the sms url at its last colon into dest before it and number after it, so
				// "a:b:c" gives dest "a:b" and number "c". A colon at index 0 is never checked,
				// and with no colon both stay empty.
				for (int i = target.length() - 1; i > 0; i--) {
					if (target.charAt(i) == ':') {
						dest = target.substring(0, i);
						number = target.substring(i + 1);
						break;
					}
				}
				SmsSender sender = new SmsSender("", number, dest, this);
				sender.setTotalParts(payItem.smsRept);
				sender.send();
				sender = null;
			} else if (type.equals("wap")) {
				ReaderMidlet.getInstance().platformRequest(payItem.url);
			} else if (type.equals("txt")) {
				// alert the user
				pendingMessage = new AlertScreen();
				pendingMessage.setTimeout(10);
				pendingMessage.setText(payItem.text);
				pendingMessage.addCommand(okCommand6);
				uiHandler.onEvent(pendingMessage);
			} else if (type.equals("form")) {
				// Reuses a FormScreen that is already showing by loading the new url into it;
				// otherwise opens a non-closeable one bound to this handler, the current url and
				// chargeInfo.
				BaseScreen w1 = AppContext.canvas.getCurrent();
				if (w1 instanceof FormScreen) {
					((FormScreen) w1).loadUrl(payItem.url);
				} else {
					FormScreen screen = new FormScreen(this, payItem, url,
							chargeInfo);
					screen.setCloseable(false);
					AppContext.canvas.show(screen);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On success sends url with the chosen payItem id and the chargeInfo sid, so both must already
	 * be set. On failure shows a two-second failure alert.
	 */
	public void onResult(boolean isOK, Object obj) {
		if (isOK) {
			this.startRequest(url + "&pid=" + payItem.id + "&sid="
					+ chargeInfo.sid);
		} else {
			XmlUtil.hideDialog();
			pendingMessage = new AlertScreen();
			pendingMessage.setText("发送失败");
			pendingMessage.setTimeout(2);
			pendingMessage.addCommand(okCommand1);
			uiHandler.onEvent(pendingMessage);
		}
	}

	/**
	 * Drops the parsed charge and pay state after calling their own cleanup methods; a second call
	 * does nothing because each field is nulled.
	 */
	public void releaseResources() {
		if (chargeInfo != null) {
			chargeInfo.release();
			chargeInfo = null;
		}
		if (payInfo != null) {
			payInfo.onStart();
			payInfo = null;
		}
	}

	/**
	 * Reads the pop, center and autohide attributes of the root element and the text of msg
	 * children into a PopupInfo; if there are several msg children, the last one wins. Absent
	 * attributes and parse errors leave the matching fields untouched, and the popup is returned
	 * either way.
	 */
	private PopupInfo parsePopup(byte[] resultBytes) {
		PopupInfo popup = new PopupInfo();
		try {
			System.out.println(new String(resultBytes, "UTF-8"));
			String pop = null, centre = null, autohide = null, msg = null;
			XmlReader xr = null;
			InputStreamReader isb = new InputStreamReader(new ByteArrayInputStream(
					resultBytes), "UTF-8");
			xr = new XmlReader(isb);
			XmlDocument document = new XmlDocument();
			document.parse(xr);
			Element root = document.getRoot();
			XmlAttribute att = root.getValue("pop");
			if (att != null) {
				pop = att.getValue();
				popup.pop = pop;
			}
			att = root.getValue("center");
			if (att != null) {
				centre = att.getValue();
				popup.center = centre;
			}
			att = root.getValue("autohide");
			if (att != null) {
				autohide = att.getValue();
				popup.autoHide = autohide;
			}
			Vector children = NodeFilter.childElements(root);
			int size = children.size();
			for (int i = 0; i < size; i++) {
				Element element = (Element) children.elementAt(i);
				if (element.getName().equals("msg")) {
					msg = element.getText();
					popup.message = msg;
				}
			}
			return popup;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return popup;
	}

	/**
	 * http请求回调函数
	 * 
	 * @param connection
	 */
	public void onConnection(HttpConnection connection) {
		// The whole body is read into memory before any header is looked at, so a large reply is
		// held entirely in baos.
		ByteArrayOutputStream baos = null;
		InputStream is = null;
		FileConnection fc = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			is = connection.openDataInputStream();
			while ((length = is.read(buffer)) != -1) {
				baos.write(buffer, 0, length);
			}
			byte[] resultBytes = baos.toByteArray();

			XmlUtil.hideDialog();
			String contentTypes = connection.getHeaderField("content-type");
			// Without a content-type header nothing is handled, though the streams and the
			// connection are still closed.
			if (null != contentTypes) {
				// The match on "text/XML" is case-sensitive. The body branches are tried in order
				// and the first keyword found anywhere in the text wins, so "chargedef" must stay
				// ahead of "charge", which it contains.
				if (contentTypes.indexOf("text/XML") != -1) {
					String json = new String(resultBytes, "UTF-8");
					// parse drm response
					if (json.indexOf("drm") != -1) {
						// The book is delivered after the rewrite even if parsing or writing
						// failed, since both only print their errors.
						parseDrmResponse(resultBytes);
						writeDrmFile();
						uiHandler.onEvent(item);
					} else if (json.indexOf("pop") != -1) {
						PopupInfo info = parsePopup(resultBytes);
						XmlUtil.hideDialog();
						AlertScreen popup = new AlertScreen();
						// Only the exact value "true" gives the two-second timeout; any other
						// value leaves the popup open.
						if (info.autoHide.equals("true")) {
							popup.setTimeout(2);
						}
						popup.setText(info.message);
						popup.addCommand(backCommand2);
						popup.setCommandHandler(new CancelListener(
								this));
						AppContext.canvas.show(popup);
					} else if (json.indexOf("pay") != -1) {
						// Keeps the parsed pay reply in payInfo for requestPayment, then shows its
						// title and text with confirm and back commands.
						payInfo = new BookResponseParser();
						payInfo.parse(resultBytes);
						pendingMessage = new AlertScreen();
						if (payInfo.title != null) {
							pendingMessage.setTitle(payInfo.title);
						}
						if (payInfo.text != null) {
							pendingMessage.setText(payInfo.text);
						}
						pendingMessage.addCommand(okCommand3);
						pendingMessage.addCommand(backCommand2);
						uiHandler.onEvent(pendingMessage);
					} else if (json.indexOf("chargedef") != -1) {
						chargeInfo = new ResponseParser();
						chargeInfo.clearItems();
						chargeInfo.parseCharges(resultBytes);
						// The alert shows only the first charge item, stored as its tag, and an
						// empty item list throws into the outer catch.
						chargeId = chargeInfo.sid;

						pendingMessage = new AlertScreen();
						// !"".endsWith(msg) is true only for a non-empty msg, so an empty message
						// leaves the title unset.
						if (chargeInfo.msg != null
								&& !"".endsWith(chargeInfo.msg)) {
							pendingMessage.setTitle(chargeInfo.msg);
						}
						ChargeItem item = ((ChargeItem) chargeInfo.chargeItems
								.elementAt(0));
						pendingMessage.setTag(item);
						pendingMessage.setText(item.text);
						pendingMessage.addCommand(okCommand2);
						pendingMessage.addCommand(cancelCommand1);
						uiHandler.onEvent(pendingMessage);
					} else if (json.indexOf("charge") != -1) {
						chargeInfo = new ResponseParser();
						chargeInfo.clearItems();
						chargeInfo.parseCharges(resultBytes);
						chargeId = chargeInfo.sid;

						pendingMessage = new AlertScreen();
						if (chargeInfo.msg != null
								&& !"".endsWith(chargeInfo.msg)) {
							pendingMessage.setTitle(chargeInfo.msg);
						}
						// Each charge item becomes a menu entry tagged with its ChargeItem and
						// listened to by context.
						for (int i = 0; i < chargeInfo.chargeItems.size(); i++) {
							ChargeItem item = ((ChargeItem) chargeInfo.chargeItems
									.elementAt(i));
							MenuTextItem menuItem = new MenuTextItem(item.name);
							menuItem.tag = item;
							menuItem.setListener(context);
							pendingMessage.addComponent(menuItem);
						}
						pendingMessage.addCommand(okCommand2);
						pendingMessage.addCommand(cancelCommand1);
						uiHandler.onEvent(pendingMessage);
					} else if (json.indexOf("form") != -1) {
						chargeInfo = new ResponseParser();
						chargeInfo.clearItems();
						// Replaces payItem with the re-parsed form and shows a one-second alert
						// asking for the data to be entered again.
						payItem = chargeInfo.parseForm(resultBytes);
						pendingMessage = new AlertScreen();
						pendingMessage.setText("您输入的信息有误，请重新输入...");
						pendingMessage.setTimeout(1);
						AppContext.canvas.show(pendingMessage);
					} else if (json.indexOf("download") != -1) {
						// With a download pending, the screen currently shown is dismissed before
						// the confirmation appears.
						if (hasPendingDownload) {
							AppContext.canvas.dismiss(AppContext.canvas.getCurrent());
						}
						downloadInfo = new ContentInfo();
						downloadInfo.parseXml(resultBytes);
						onDownloadAdded();
					}
				}

				// Book data is checked apart from the XML branches. It is saved at once when the
				// shelf uses slashed paths, otherwise only after a free-space check under
				// Book.ROOT_DIR, and uiHandler.onFinish runs only after a successful save.
				if (contentTypes.indexOf("application/nbp") != -1) {
					if (AppContext.shelf.slashedPaths) {
						if (saveFile(resultBytes)) {
							uiHandler.onFinish();
						}
					} else if (FileUtils.hasFreeSpace(
							Book.ROOT_DIR, resultBytes.length)) {
						if (saveFile(resultBytes)) {
							uiHandler.onFinish();
						}
					} else {
						XmlUtil.hideDialog();
						pendingMessage = new AlertScreen();
						pendingMessage.setText("磁盘空间不足，请删除部分文件");
						pendingMessage.setTimeout(3);
						pendingMessage.addCommand(okCommand4);
						AppContext.canvas.show(pendingMessage);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes everything, the connection included, whichever branch ran; an exception while
			// closing one of them skips the rest.
			try {
				if (baos != null) {
					baos.close();
					baos = null;
				}
				if (dos != null) {
					dos.close();
					dos = null;
				}
				if (fc != null) {
					fc.close();
					fc = null;
				}
				if (is != null) {
					is.close();
					is = null;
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
	 * Writes the whole body to task.fullPath, creating the file when it is missing. On failure the
	 * error goes to mapError and false is returned, so onFinish is not called.
	 */
	private boolean saveFile(byte[] resultBytes) {
		FileConnection fc = null;
		DataOutputStream os = null;
		InputStream input = null;
		try {
			fc = (FileConnection) Connector.open(task.fullPath);
			if (!fc.exists()) {
				fc.create();
			}
			os = new DataOutputStream(fc.openOutputStream());
			os.write(resultBytes);
			os.flush();
			os.close();
			os = null;
			fc.close();
			fc = null;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			mapError(e);
		} finally {
			try {
				if (os != null) {
					os.close();
					os = null;
				}
				if (fc != null) {
					fc.close();
					fc = null;
				}
				if (input != null) {
					input.close();
					input = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Needs an earlier startRequest, since it cancels the latest worker.
	 */
	public void cancelWorker() {
		XmlUtil.hideDialog();
		this.worker.cancel();
	}

	/**
	 * The progress listener hears only the first error, because the callback is cleared after use;
	 * later errors merely hide the dialog. The same exception is returned to the caller.
	 */
	public Exception mapError(Exception ex) {
		if (callback != null) {
			callback.onError(ex);
			callback = null;
		} else {
			XmlUtil.hideDialog();
		}
		return ex;
	}

	/**
	 * Always reports 0; no status code is read here.
	 */
	public int getResponseCode() {
		return 0;
	}

	/**
	 * Gives code in the same package access to a handler's private worker.
	 */
	static HttpRequestTask getWorker(ResponseHandler handler) {
		return handler.worker;
	}
}
