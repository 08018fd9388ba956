/*
 * Keeps pop-up messages that arrive as XML and stores each new one whose center attribute is not
 * "false" as a file under the app's msgs directory. It shows them as a paged list and as alert
 * dialogs with up to two action buttons. The singleton constructor reads two counters from an RMS
 * table and starts a load thread. run() then chains loading, sorting, trimming and drawing, and
 * finally a check thread that pops up unhandled messages. Read state lives in the file name
 * itself, "<id>rnew.lt" becoming "<id>rold.lt", so it survives restarts, and all six worker
 * threads share this object as their Runnable.
 */
package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Receives its own screen commands, list-item commands, SMS results and download callbacks, so
 * every callback lands on this single instance.
 */
public class MessageCenter extends BaseScreen implements ActionHandler,ProgressListener, CommandHandler,
		ItemCommandListener, Runnable, ResultCallback {

	private static String appTitle = "河马书讯";

	/**
	 * Each of these threads runs this object's run(), which picks its branch by comparing the
	 * current thread with these fields, so a field must hold the thread before it starts.
	 */
	private Thread checkThread;
	private Thread loadThread;
	private Thread refreshThread;
	private Thread deleteThread;
	private Thread openThread;
	private Thread clearThread;

	/**
	 * Text block whose open or delete command was chosen; it is set on the command callback just
	 * before the open or delete thread starts, and that thread reads it.
	 */
	private Object pendingItem;

	/**
	 * Listed messages (center "true" or "default"), sorted at load by the numeric id in their file
	 * name; later ones are appended with higher ids, so the oldest sits at index 0.
	 */
	private Vector messages = new Vector(0);
	/**
	 * Unhandled messages with center "false"; they never appear in the list and are only popped up
	 * by checkNewMessages or collectPendingViews.
	 */
	private Vector hiddenMessages = new Vector(0);

	private static MessageCenter instance;
	private Image openIcon;
	private Image newIcon;
	
	/**
	 * Counters kept in the msgpop RMS table: msgTotal numbers each new message and becomes its
	 * file id, and centerTotal counts saved ones until showPagingBar overwrites it with the list
	 * size.
	 */
	private long centerTotal = 0;
	private long msgTotal = 0;
	private AlertScreen alertView;
	
	/**
	 * Keys are the file URLs found in the msgs directory at start-up; loadMessageFiles opens each
	 * one.
	 */
	private Hashtable msgFiles;
	/**
	 * Pages hold ten messages; pageIndex is 1-based and computePages clamps it.
	 */
	private int pageCount;
	private int pageIndex;
	/**
	 * Screen opened from a message button while its data loads; onProgress shows it at 100, and
	 * cancel or error drops it. While it is set, a second book request is not started.
	 */
	private BaseScreen currentView;
	protected HttpRequestTask downloader;
	private String downloadUrl;
	/**
	 * initDatabase must load the counters before the directory scan, because an empty directory
	 * resets both counters to zero and saves them, so the next new message gets id 1. Loading then
	 * continues on loadThread, and the constructor returns without waiting for it.
	 */
	private  MessageCenter() {
		try {
			super.resetLayout();
			setTitle(appTitle);
			setDisplay(AppContext.canvas);
			setBorderVisible(true);
			initDatabase();
			loadImages();
			msgFiles = XmlUtil.scanDirectory("file:///" + Book.APP_DIR_NAME +"/msgs", true);
			if (msgFiles == null || msgFiles.isEmpty()) {
				centerTotal = 0;
				msgTotal = 0;
				saveCounters();			
			}
			loadThread = new Thread(this);
			loadThread.start();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	/**
	 * Starts a request task for url that reports back to this object through the callbacks near
	 * the end of the class.
	 */
	private void startDownload(String url){
		downloadUrl = url;
		downloader = new HttpRequestTask(this, downloadUrl, (byte) 1);
		downloader.start();
	}
	/**
	 * Each icon is loaded only once; a missing resource leaves it null and is only logged.
	 */
	private void loadImages() {
		try {
			if (openIcon == null) {
				openIcon = Image.createImage("/msgOpen.png");
			}
			if (newIcon == null) {
				newIcon = Image.createImage("/msgNew.png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the instance on the first call, which also starts loading the stored messages.
	 */
	public static MessageCenter getInstance() {
		if (instance == null) {
			instance = new MessageCenter();
		}
		return instance;
	}

	/**
	 * Replaces every '&' with "&amp;" by cutting the string at its next '&' each pass: "a&b&c"
	 * appends "a&amp;", then "b&amp;", then "c", giving "a&amp;b&amp;c". A string with no '&'
	 * comes back unchanged.
	 */
	private String escapeAmpersand(String string){
		StringBuffer buffer = new StringBuffer();
		String first;
		int index = 0;
		while (index >= 0) {
			index = string.indexOf("&");
			if (index >= 0) {
				first = string.substring(0, index);
				string = string.substring(index + 1);
				buffer.append(first + "&amp;");
			} else {
				buffer.append(string);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Entry point for a freshly received XML document: each top-level element goes to parseMessage
	 * as a new message, so the ones that pass its checks get new ids and files. Parse errors are
	 * only logged.
	 */
	protected void processMessages(String xmlDoc) {
		ByteArrayInputStream in = null;
		Vector children = null;
		try {
			String xmlText = escapeAmpersand(xmlDoc);
			in = new ByteArrayInputStream(xmlText.getBytes("UTF-8"));
			if(in!=null)children = XmlUtil.parseChildren(in, "UTF-8");
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					Object o = children.elementAt(i);
					if (o instanceof Element) {
						parseMessage((Element) o, null, true);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				if(in != null){
					in.close();
					in = null;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a MessageItem from an "nr" element that has child elements and a ret attribute of
	 * "pop"; anything else yields null. When isNewMsg is set, the message gets the next msgTotal
	 * as its sequence. Unless center is "false", the element is also written to
	 * "<msgTotal>rnew.lt", whose location replaces the argument, and then the counters are saved.
	 * Stored files are re-read with isNewMsg false and their own location, which leaves the
	 * counters and files unchanged.
	 */
	protected MessageItem parseMessage(Element msgElement, String location[],
			boolean isNewMsg) {
		MessageItem newMsg = null;
		try {
			byte[] data = null;
			if (msgElement == null || !msgElement.getName().equals("nr")) {
				return null;
			}
			Vector children = XmlUtil.getElements(msgElement);
			if (children != null && !children.isEmpty()) {
				newMsg = new MessageItem();
				applyAttributes(msgElement, newMsg);
				if(!newMsg.ret.equals("pop")){
					newMsg = null;
					return null;
				}
				if(isNewMsg) newMsg.handled = false;
				if(isNewMsg) {
					msgTotal ++;
					if(!newMsg.center.equals("false")){
						// The element is serialized back to UTF-8 so loadFile can parse it again
						// at the next start.
						data = (msgElement.toStringInCharset("UTF-8")).getBytes("UTF-8");
						location = saveToFile(data);
						data = null;
						centerTotal ++;
					}
					// sequence matches the number in the file name because saveToFile builds that
					// name from the same msgTotal value.
					newMsg.sequence = msgTotal;
					saveCounters();
				}
				int count = children.size();
				// Each helper checks the child's name itself, so title, msg and btn may come in
				// any order; a later duplicate overwrites an earlier one.
				for (int j = 0; j < count; j++) {
					Object o1 = children.elementAt(j);
					if (o1 instanceof Element) {
						readTitle((Element) o1, newMsg);
						readMessageText((Element) o1, newMsg);
						readButtons((Element) o1, newMsg);
					}
				}
			}
			// location is {path, name}, as returned by saveToFile or loadFile.
			if (location != null) {
				newMsg.fileName = location[1];
				newMsg.filePath = location[0];
			}
			addMessage(newMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newMsg;
	}
	
	/**
	 * Copies the four known attributes; unknown ones are ignored, and missing ones leave the field
	 * as MessageItem initializes it.
	 */
	private void applyAttributes(Element element, MessageItem message){
		Vector attrs = element.getAttributes();
		int n = 0, i = 0;
		if (attrs != null) {
			n = attrs.size();
			while (i < n) {
				XmlAttribute attr = (XmlAttribute) attrs.elementAt(i++);
				String name = attr.getName();
				String value = attr.getValue();
				if (name.equals("ret")) {
					message.ret = value;
				} else if (name.equals("pos")) {
					message.position = value;
				} else if (name.equals("center")) {
					message.center = value;
				} else if (name.equals("autohide")) {
					message.autoHide = value;
				}
			}
		}
	}

	/**
	 * Reads the "ok" and "cancel" children of a "btn" element into the two buttons. Other child
	 * names are parsed but discarded, and a repeated ok or cancel replaces the earlier one.
	 */
	private void readButtons(Element element, MessageItem message) {
		if (!element.getName().equals("btn")) return;
		Vector btns = XmlUtil.getElements(element);
		if (btns != null) {
			int n = btns.size();
			int i = 0;
			while (i < n) {
				Object o = btns.elementAt(i++);
				ButtonInfo buttonInfo = null;
				if (o instanceof Element) {
					Element btn = (Element) o;
					buttonInfo = new ButtonInfo();
					Vector btnAttrs = btn.getAttributes();
					for(int j=0;j<btnAttrs.size();j++){
						XmlAttribute xmlAttr = (XmlAttribute)btnAttrs.elementAt(j);
						String name = xmlAttr.getName();
						String value = xmlAttr.getValue();
						if(name.equals("text")){
							buttonInfo.text = value;
						}else if(name.equals("action")){
							buttonInfo.action= value;
						}else if(name.equals("url")){
							buttonInfo.url = value;
						}else if(name.equals("smscallback")){
							buttonInfo.smsCallback= value;
						}else if(name.equals("smsrept")){
							buttonInfo.smsReport= value;
						}
					}
					if (btn.getName().equals("ok")) {
						buttonInfo.kind = "ok";
						message.okButton = buttonInfo;
					} else if (btn.getName().equals("cancel")) {
						buttonInfo.kind = "cancel";
						message.cancelButton = buttonInfo;
					}
				}
			}
		}
	}

	/**
	 * Takes the element's first child only when it is a String; otherwise the message text is left
	 * as it was.
	 */
	private void readMessageText(Element element, MessageItem message) {
		if (!element.getName().equals("msg")) return;
		Object content = element.elementAt(0);
		if (content != null && content instanceof String) {
			message.message = content.toString();
		}
	}

	private void readTitle(Element element, MessageItem message) {
		if (!element.getName().equals("title")) return;
		Object content = element.elementAt(0);
		if (content != null && content instanceof String) {
			message.title = content.toString();
		}
	}

	/**
	 * Pops a message up only when its position is "any" or "now"; other positions wait for
	 * collectPendingViews. Showing it marks it handled and renames its file to the old suffix, so
	 * it counts as read after a restart.
	 */
	private void showMessage(MessageItem message) {
		String pos = message.position;
		String center = message.center;
		if ((pos.equals("any") || pos.equals("now"))) {
			message.handled = true;
			if(message.fileName!= null&&message.filePath != null){
				String newFileName = buildFileName(message.fileName,"old.lt");
				String newPath = renameFile(message.filePath+message.fileName,newFileName);
				message.fileName = newFileName;
				message.filePath = newPath;
			}
			AlertScreen alert = buildMessageView(message);
			AppContext.canvas.show(alert);
		}
	}

	/**
	 * Restores the read flag from the text after the first 'r' of the file name: "12rnew.lt" gives
	 * "new.lt", which means unhandled. It then files the message by center: "true" or "default" go
	 * to the list, "false" goes to the hidden list only while unhandled, and any other value is
	 * dropped.
	 */
	private void addMessage(MessageItem message) {
		try {
			if (message != null) {
				if(message.fileName != null){
					int currentIndex = message.fileName.indexOf("r");
					String str = message.fileName.substring(currentIndex+1, message.fileName.length());
					if(str.equals("new.lt")){
						message.handled = false;
					}else if(str.equals("old.lt")){
						message.handled = true;
					}
				}
				if (message.center.equals("true")||message.center.equals("default")) {
					messages.addElement(message);
				} else if (message.center.equals("false")) {
					if (message.handled == false) {
						hiddenMessages.addElement(message);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes data to "<msgTotal>rnew.lt" in the msgs directory, creating the file if absent; with
	 * msgTotal 12 the name is "12rnew.lt". Returns {path, name} from the FileConnection, or null
	 * if opening failed; a failed write after that still returns the location. Synchronized with
	 * renameFile and deleteFile, so file work from different threads does not interleave.
	 */
	protected synchronized String[] saveToFile(byte[] data){
		FileConnection fc = null;
		OutputStream out = null;
		String[] location = null;
		try{
			fc = (FileConnection) Connector.open("file:///" + Book.APP_DIR_NAME+"/msgs"+"/"+msgTotal+"r"+"new"+".lt",Connector.READ_WRITE);
			if(!fc.exists()){
				fc.create();
			}
			location = new String[2];
			location[0] = fc.getPath();
			location[1] = fc.getName();
			out = fc.openOutputStream();
			out.write(data);			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(out!=null) {
					out.close();
					out = null;
				}
				if(fc != null) {
					fc.close();
					fc = null;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return location;
	}
	
	protected synchronized String renameFile(String path,String newName){
		if(path == null) return null;
		FileConnection fc = null;
		String newPath = null;
		try{
			int index = path.indexOf(47);
			if(index >= 0)
				path = path.substring(index + 1);
			fc = (FileConnection) Connector.open("file:///"+path,Connector.READ_WRITE);
			if(fc.exists()){
				fc.rename(newName);
				System.out.println("reName::::::::::::::::"+newName);
				FileLogger.writeLog("reName::::::::::::::::"+newName);
				newPath = fc.getPath();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(fc!=null) {
					fc.close();
					fc = null;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return newPath;
	}
	
	/**
	 * Like renameFile, strips a leading '/' from dir before building the URL; a missing file is
	 * ignored.
	 */
	protected synchronized void deleteFile(String dir, String fileName){
		FileConnection fc = null;
		try{
			if ( dir.charAt(0) == '/' )
				dir = dir.substring(1);
			fc = (FileConnection) Connector.open("file:///"+dir+fileName,Connector.READ_WRITE);
			if(fc.exists()){
				fc.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(fc!=null){
					fc.close();
					fc = null;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The ok button becomes a SCREEN command and cancel a BACK command, each labelled with its
	 * text. handleButton later matches the chosen command to a button by that label, using the
	 * message kept as the alert's tag.
	 */
	private AlertScreen buildMessageView(MessageItem message) {
		AlertScreen alert = new AlertScreen();
		try {
			Command ok = null;
			Command cancel = null;
			if (message.okButton != null) {
				ok = new Command(message.okButton.text, Command.SCREEN, 1);
				alert.addCommand(ok);
			}
			if (message.cancelButton != null) {
				cancel = new Command(message.cancelButton.text, Command.BACK, 1);
				alert.addCommand(cancel);
			}
			alert.setTag(message);
			if (message.title != null) {
				alert.setTitle(message.title);
			}

			if (message.message != null) {
				alert.setText((message.message));
			}
			alert.setCommandHandler(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return alert;
	}

	private void showMessageView(MessageItem message) {
		try {
			AlertScreen alert = buildMessageView(message);
			if (alert != null) {
				AppContext.canvas.show(alert);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open and delete run on worker threads through pendingItem, and delete first shows a wait
	 * dialog that the delete thread clears. The paging bar's labels move pageIndex; a move past
	 * either end is undone and reported in an alert instead of refreshing.
	 */
	public void onItemCommand(Command cmd, Component item) {
		try {
			if (item instanceof TextBlock && ((TextBlock) item).tag instanceof MessageItem) {
				if (cmd == UiResources.openCommand) {
					pendingItem = item;
					openThread = new Thread(this);
					openThread.start();
				} else if (cmd == UiResources.deleteCommand) {
					XmlUtil.showDialog(this, null, "请稍候...", null, null,false,null, 0);
					pendingItem = item;
					deleteThread = new Thread(this);
					deleteThread.start();
				}
			}
			if (item instanceof ButtonBar) {
				ButtonBar bar = (ButtonBar) item;
				String label = bar.getLabel(bar.getSelectedIndex());
				if (label.equals("下一页")) {
					pageIndex++;
					if (pageIndex > pageCount) {
						pageIndex = pageCount;
						AlertScreen alert = new AlertScreen();
						alert.setText("已经是结尾了");
						alert.setTimeout(1);
						AppContext.canvas.show(alert);
					}else {
						refreshPage();
					}
				} else if (label.equals("上一页")) {
					pageIndex--;
					if (pageIndex < 1) {
						pageIndex = 1;
						AlertScreen alert = new AlertScreen();
						alert.setText("已经是开头了");
						alert.setTimeout(1);
						AppContext.canvas.show(alert);
					}else {
						refreshPage();
					}
				} else if (label.equals("第一页")) {
					pageIndex = 1;
					refreshPage();
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}

	}

	/**
	 * Deletes the whole msgs directory, recreates it empty and empties the list; hiddenMessages
	 * and the counters are not touched.
	 */
	private void clearAll() {
		try {
			XmlUtil.deleteFile("file:///" + Book.APP_DIR_NAME +"/msgs");
			XmlUtil.createDirectory("file:///" + Book.APP_DIR_NAME +"/msgs");
			messages.removeAllElements();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	private void handleButton(Command cmd, BaseScreen screen) {
		try {
			if (screen instanceof AlertScreen) {
				AlertScreen alert = (AlertScreen) screen;
				String label = null;
				String url = null;
				MessageItem m = null;
				if (alert.getTag() != null && (alert.getTag() instanceof MessageItem)) {
					m = (MessageItem) alert.getTag();
				}
				if (m != null) {
					label = cmd.getLabel();
					String action = null;
					ButtonInfo btn = null;
					if(m.okButton!=null&&label.equals(m.okButton.text)){
						btn = m.okButton;
						System.out.println("ok键 ！！！");
					}
					if(m.cancelButton!=null&&label.equals(m.cancelButton.text)){
						btn=m.cancelButton;
						System.out.println("cancel键 ！！！");
					}
					action = btn.action;
					url = btn.url;
					String smsCallback = btn.smsCallback;
					if (action == null || action.equals("back")) {	
					} else if (action.equals("book")) {
						if(currentView == null&&url!=null){
							String bookUrl = url.substring("book://".length());
							currentView = BookDetailScreen.getInstance();
							XmlUtil.showDialog(this,"",null,null,UiResources.cancelCommand3,true,"正在联网，请稍候...",0);
							((BookDetailScreen)currentView).open(this,bookUrl);
						}
					} else if (action.equals("wapint")) {
						if(url!=null)
							ReaderMidlet.getInstance().platformRequest(url);
					} else if (action.equals("wap")) {
						if(url!=null)
							ReaderMidlet.getInstance().platformRequest(url);
					} else if (action.equals("sms")) {
						String rept = btn.smsReport;
						if(url!=null){
							if(url.indexOf("sms://")>=0)
								url = url.substring(6);
							// the part before ':' is passed as the third argument, the rest as the second
							int mark = url.indexOf(":");
							String str1 = url.substring(0, mark);
							String str2 = url.substring(mark+1, url.length());
							SmsSender sender = new SmsSender(null, str2, str1, this);
							if(smsCallback!=null)
								sender.setToken((Object)smsCallback);
							// smsrept must be a decimal number; otherwise parseInt throws and
							// handling stops before the alert is dismissed.
							if(rept!=null)
								sender.setTotalParts(Integer.parseInt(rept));
							XmlUtil.showDialog(this,"",null,null,null,true,"短信发送中，请稍侯...",0);
							sender.send();
						}
					}
					AppContext.canvas.dismiss(alert);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches screen commands, and any command not matched here, including the message buttons,
	 * goes to handleButton. cancelCommand3 aborts a pending book load and is then still checked
	 * against the chain below, since it sits in a separate if.
	 */
	public void handleCommand(Command cmd, BaseScreen screen) {
		try {
			if (cmd == UiResources.cancelCommand3) {
				XmlUtil.clearDialog();
				if(currentView!=null&&(currentView instanceof BookDetailScreen)){
					((BookDetailScreen)currentView).downloader.cancel();
				}
				currentView =null;
			}
			// On an alert this back command only closes the dialog, such as the SMS result notice;
			// on other screens it goes back.
			if (cmd == UiResources.backCommand1) {
				if (screen instanceof AlertScreen) {
					XmlUtil.clearDialog();
				}else 
					AppContext.canvas.back();
			} else if (cmd == UiResources.deleteAllCommand) {
				XmlUtil.showDialog(this, null, "请稍候...", null, null,false, null,0);
				clearThread = new Thread(this);
				clearThread.start();
			} else if (cmd == UiResources.bookshelfCommand) {
				currentView = ShelfScreen.getInstance();
				AppContext.canvas.show(currentView);
				currentView = null;
			} else if (cmd == UiResources.okCommand5) {
				AlertScreen alert = (AlertScreen) screen;
				if(alert.getTag()!=null){
				}
				AppContext.canvas.dismiss(alert);
			} else {
				handleButton(cmd, screen);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On first run, creates the msgpop table with both counters and deletes any existing msgs
	 * directory, so no leftover files remain beside counters that start at zero. Otherwise it
	 * loads the saved counters.
	 */
	private void initDatabase(){
		try{
			RmsSqlEngine engine = null;
			try {
				engine = RmsSqlEngine.getInstance();
				if (!engine.tableExists("msgpop")) {
					engine.createTable("create msgpop (name String 60,value String 60)");
					engine.insert("insert msgpop fields(name,value) values(msgcentertotal,"+centerTotal+")", null);
					engine.insert("insert msgpop fields(name,value) values(msgtotal,"+msgTotal+")", null);
					XmlUtil.deleteFile("file:///" + Book.APP_DIR_NAME +"/msgs");
				}else{
					centerTotal = queryValue(engine, "msgcentertotal");
					msgTotal = queryValue(engine, "msgtotal");
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the value stored under name, or 0 when no row matches or the value does not parse as
	 * a long.
	 */
	private long queryValue(RmsSqlEngine engine, String name){
		RecordReader reader = null;
		long total = 0;
		try{
			reader = engine.query("select msgpop where name="+name);
			while (reader.hasNext()) {
				String field = null;
				reader.next();
				field = reader.readField("name");
				String valueField = reader.readField("value");
				if (field.equals(name)) {
					total = Long.parseLong(valueField);
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return total;
	}
	
	/**
	 * Writes both counters back, and does nothing until initDatabase has created the table.
	 */
	private void saveCounters() {
		try {
			RmsSqlEngine engine = null;
			engine = RmsSqlEngine.getInstance();
			if (engine.tableExists("msgpop")) {
				engine.update("update msgpop fields(name,value)values(msgcentertotal,"+centerTotal
						+ ")where name=" + "msgcentertotal");
				engine.update("update msgpop fields(name,value)values(msgtotal,"+msgTotal
						+ ")where name=" + "msgtotal");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hashtable order is arbitrary, which is why run() sorts both lists after this.
	 */
	private void loadMessageFiles(){
		if(msgFiles!=null&&!msgFiles.isEmpty()){
			// 消息加入到中心
			Enumeration it = msgFiles.keys();
			while (it.hasMoreElements()) {
				String key = it.nextElement().toString();
				loadFile(key);
			}
		}
	}
	
	/**
	 * Re-reads one stored message with isNewMsg false, passing its own path and name, so the
	 * message keeps pointing at this file and takes its read state from the name.
	 */
	private void loadFile(String fullFileName){
		InputStream reader = null;
		InputStreamReader isr = null;
		FileConnection fc = null;
		String[] location = null;
		try {
			fc = (FileConnection) Connector.open(fullFileName, Connector.READ_WRITE);
			if(fc.exists()){
				reader = fc.openInputStream();
				location = new String[2];
				location[0] = fc.getPath();
				location[1] = fc.getName();
			}
			if(reader!=null){
				parseMessage(XmlUtil.parseDocument(reader, "UTF-8"), location, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				if(isr!=null){
				isr.close();
				isr=null;
				}
				if(reader!=null){
					reader.close();
					reader = null;
				}
				if(fc!=null){
					fc.close();
					fc=null;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private void setupCommands() {
		addCommand(UiResources.deleteAllCommand);
		addCommand(UiResources.bookshelfCommand);
		addCommand(UiResources.backCommand1);
		setCommandHandler(this);
	}

	/**
	 * Adds the previous/next bar only when there are more than ten messages. It also sets
	 * centerTotal to the list size, which the next saveCounters call stores.
	 */
	private void showPagingBar(){
		try{
			ButtonBar buttonBar = null;
			centerTotal = messages.size();
			if(centerTotal > 10){
				String btnLabels[] = new String[] { "上一页", "下一页" };
				buttonBar = new ButtonBar(btnLabels);
				buttonBar.setListener(this);
				buttonBar.setAlignment(1);
				buttonBar.setBorderVisible(false);
				addComponent(buttonBar);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * pageCount is the number of ten-message pages, and at least 1: 23 messages give 23/10 = 2,
	 * plus 1 for the remainder, so 3. pageIndex is then clamped into 1..pageCount, for example
	 * after deletions shrink the list.
	 */
	private void computePages() {
		if (messages.size() <= 10)pageCount = 1;
		else {
			pageCount = messages.size()/10;
			if(messages.size()%10!=0)
				pageCount++;
		}
		if (pageIndex >= pageCount) pageIndex = pageCount;
		else if (pageIndex <= 1) pageIndex = 1;
		updateStatus();
	}
	
	/**
	 * Returns the part of a file name before its first 'r', so "12rold.lt" gives "12"; a name
	 * without an 'r' yields null.
	 */
	private String getIdPrefix(String s){
		String id = null;
		int index = 0;
		try{
			index =s.indexOf("r");
			id = s.substring(0, index);
		}catch(Exception e){
			e.printStackTrace();
		}
		return id;
	}
	/**
	 * Exchange sort, ascending, on the numeric id taken from each file name, so the oldest message
	 * ends up first. Every element needs a file name with a numeric prefix, or parsing throws out
	 * of the sort.
	 */
	private void sortMessages(Vector v){
		int s = v.size();
		String id = null;
		long firstId = 0;
		long secondId = 0;
		for(int i=0;i<s;i++){
			for(int j = s-1;j>i;j--){
				MessageItem first = (MessageItem)v.elementAt(i);
				MessageItem second = (MessageItem)v.elementAt(j);
				id =getIdPrefix(first.fileName);
				firstId = Long.parseLong(id);
				id =getIdPrefix(second.fileName);
				secondId = Long.parseLong(id);
				if(secondId < firstId){
					v.setElementAt(second, i);
					v.setElementAt(first, j);
				}
			}
		}
	}
	/**
	 * Rebuilds the list from page 1; refreshPage does the same but keeps the current page.
	 */
	protected void reload() {
		clearItems(true);
		pageIndex = 1;
		computePages();
		showPageItems();
		showPagingBar();
	}

	private void refreshPage(){
		clearItems(true);
		computePages();
		updateStatus();
		showPageItems();
		showPagingBar();
	}

	/**
	 * Shows the message count and "page/pages", such as "2/3"; the page label is blank when the
	 * list is empty.
	 */
	private void updateStatus(){
		StringBuffer pageInfo = null;
		if (!messages.isEmpty()) {
			pageInfo = new StringBuffer();
			pageInfo.append(pageIndex + "/" + pageCount);
		}
		setStatus("共有" + messages.size() + "条消息!");
		if (pageInfo != null) {
			setPageLabel(pageInfo.toString());
		} else {
			setPageLabel("");
		}
		pageInfo = null;
	}

	/**
	 * Page p starts at index size-1-(p-1)*10 and shows at most ten entries. With 23 messages, page
	 * 1 shows indexes 22 down to 13 and page 3 shows 2 down to 0.
	 */
	private void showPageItems() {
		try {
			setupCommands();
			Image image = null;
			int i = (messages.size() - 1) - (pageIndex - 1) * 10;
			int n = 0;
			String title = null;
			TextBlock textBlock = null;
			MessageItem message = null;
			// newest messages first, ten per page
			while (n < 10 && i >= 0) {
				textBlock = null;
				message = (MessageItem) messages.elementAt(i--);
				title = message.title;
				// The icon shows read state: the open icon for handled messages and the new icon
				// otherwise.
				if (message.handled) {
					image = openIcon;
					textBlock = new TextBlock(null, image, null);
					title = XmlUtil.truncateText(title, image.getWidth());
				} else {
					image = newIcon;
					textBlock = new TextBlock(null, image, null);
					title = XmlUtil.truncateText(title, image.getWidth());
				}
				textBlock.setTexts(new String[] { message.title });
				// The border is hidden only on the last row, and only when every message fits on
				// one page.
				if (i == -1 && messages.size() <= 10) {
					textBlock.setBorderVisible(false);
				}
				textBlock.addCommand(UiResources.openCommand);
				textBlock.addCommand(UiResources.deleteCommand);
				textBlock.tag = message;
				textBlock.setDefaultCommand(UiResources.openCommand);
				textBlock.setListener(this);

				setCommandHandler(this);
				addComponent(textBlock);
				n++;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	// replaces everything after the first 'r' of the file name
	private String buildFileName(String oldName, String endName){
		// "12rnew.lt" with "old.lt" gives "12rold.lt"; with no 'r', indexOf gives -1, the prefix
		// is empty, and only endName is returned.
		int currentIndex = (oldName.substring(0, oldName.indexOf("r")+1)).length();
		String newName = oldName.substring(0, currentIndex)+endName;
		return newName;
	}

	/**
	 * Collects alerts for unhandled messages whose position matches the asking screen: "mainview"
	 * for the shelf, "novel" for the library, and null for any other screen. Each match is marked
	 * handled; hidden matches leave their list, and listed ones stay but have their file renamed
	 * to the old suffix. After each match the scan restarts from the end, which terminates because
	 * handled messages no longer match. Returns null when nothing matched.
	 */
	public Vector collectPendingViews(BaseScreen container) {
		Vector alerts = null;
		String requester = null;
		if (container instanceof ShelfScreen) {
			requester = "mainview";
		} else if (container instanceof LibraryScreen) {
			requester = "novel";
		} 
		if (requester == null) return null;
		try {
			int i = hiddenMessages.size()-1;
			while (i >= 0) {
				MessageItem message = (MessageItem) hiddenMessages.elementAt(i--);
				String position = message.position;
				if (requester.equals(position) && !message.handled) {
					AlertScreen alert = buildMessageView(message);
					message.handled = true;
					if (alerts == null) alerts = new Vector(0);
					alerts.addElement(alert);
					hiddenMessages.removeElement(message);				
					i = hiddenMessages.size()-1;
				}
			}
			int j = messages.size()-1;
			while (j >= 0) {
				MessageItem message = (MessageItem) messages.elementAt(j--);
				String position = message.position;
				if(requester.equals(position) && !message.handled){
					AlertScreen alert = buildMessageView(message);
					message.handled = true;
					if(message.fileName!=null&&message.filePath!= null){
						String newName = buildFileName(message.fileName,"old.lt");
						String newPath = renameFile(message.filePath+message.fileName,newName);
						message.fileName = newName;
						message.filePath = newPath;
					}
					if (alerts == null) alerts = new Vector(0);
					alerts.addElement(alert);	
					j = messages.size()-1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return alerts;
	}

	/**
	 * The load branch runs once from the constructor and hands on to refresh, which trims, draws
	 * and starts the check; the other branches serve delete, open, clear-all and check requests.
	 */
	public void run() {
		try {
			if (Thread.currentThread() == loadThread) {
				loadMessageFiles();
				sortMessages(messages);
				sortMessages(hiddenMessages);
				refreshThread = null;
				refreshThread = new Thread(this);
				refreshThread.start();

			} else if (Thread.currentThread() == refreshThread) {
				trimMessages();
				refreshPage();
				startCheckThread();
			}else if (Thread.currentThread() == deleteThread) {
				if (pendingItem != null) {
					// Removes the file and the list entry, redraws, then closes the wait dialog
					// that onItemCommand opened.
					MessageItem m = (MessageItem) ((TextBlock) pendingItem).tag;
					deleteFile(m.filePath, m.fileName);
					messages.removeElement(m);
					refreshPage();
					AppContext.canvas.repaint();
					XmlUtil.clearDialog();
				}
			} else if (Thread.currentThread() == openThread) {
				if (pendingItem != null) {
					TextBlock textBlock = (TextBlock) pendingItem;
					MessageItem message = (MessageItem) textBlock.tag;
					// The first open marks the message read and renames its file, so the read
					// state survives a restart.
					if (message.handled == false) {
						String newFileName = buildFileName(message.fileName, "old.lt");
						String newPath = renameFile(message.filePath+message.fileName,newFileName);
						message.fileName = newFileName;
						message.filePath = newPath;
						message.handled = true;
					}
					textBlock.setImage(openIcon);
					showMessageView(message);
				}
			} else if (Thread.currentThread() == clearThread) {
				// Closes the wait dialog that handleCommand opened before starting this thread.
				clearAll();
				refreshPage();
				AppContext.canvas.repaint();
				XmlUtil.clearDialog();
			}else if(Thread.currentThread() == checkThread){
				checkNewMessages();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps at most 100 listed messages by dropping index 0, the lowest id after sorting, and
	 * deleting its file; 103 messages lose the three oldest.
	 */
	private void trimMessages(){
		while(messages.size()>100){
			MessageItem m = (MessageItem) messages.firstElement();
			if(m.filePath != null&&m.fileName != null)
				deleteFile(m.filePath, m.fileName);
			messages.removeElementAt(0);
		}
	}

	public void onResult(boolean success, Object result) {
		XmlUtil.clearDialog();
		if(success){
			alertView = XmlUtil.showDialog(this,"","短信发送成功!",null,UiResources.backCommand1,false,null,0);
			if(result!=null){
				String url = (String)result;
				if(url.startsWith("http://")){
					startDownload(url);
				}
			}
		}else{
			XmlUtil.showDialog(this,"","短信发送失败！",null,UiResources.backCommand1,false,null,0);
		}
	}

	/**
	 * When progress reaches 100 and a screen waits in currentView, shows it and closes the
	 * connecting dialog; other values are ignored.
	 */
	public void onProgress(int value) {
		try{
		if(value==100){
			if(currentView != null){
				AppContext.canvas.show(currentView);
				currentView = null;
				XmlUtil.clearDialog();
			}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the previous check thread reference, so run() only answers to the latest one.
	 */
	public void startCheckThread() {
		try {
			checkThread = null;
			 checkThread = new Thread(this);
			 checkThread.start();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	/**
	 * Offers every unhandled message, listed ones first, then hidden ones. showMessage skips
	 * positions other than "any" and "now", so those stay pending, and an error in one list does
	 * not stop the other.
	 */
	private void checkNewMessages(){
		int s = 0;
		MessageItem m = null;
		try {
			if (!messages.isEmpty()) {
				s = 0;
				while (s < messages.size()) {
					m = (MessageItem) messages.elementAt(s++);
					if (!m.handled) showMessage(m);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (!hiddenMessages.isEmpty()) {
				int i = 0;
				while (i < hiddenMessages.size()) {
					MessageItem message = (MessageItem) hiddenMessages
							.elementAt(i++);
					if (message.handled == false) {
						showMessage(message);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		m = null;
	}
	
	/**
	 * A null exception is ignored; otherwise the wait dialog is replaced by a network failure
	 * notice and any pending screen is dropped.
	 */
	public void onError(Exception e) {
		if(e==null) return;
			XmlUtil.clearDialog();

			XmlUtil.showDialog(this,"","联网失败!请检查网络状态!",null,UiResources.backCommand1,false,null,0);
			if(currentView != null)
				currentView = null;
	}
	
	/**
	 * Closes the connection at once and ignores close errors.
	 */
	public void onConnection(HttpConnection c) {
		try {
			if (c != null) {
				c.close();
				c = null;
			}
		} catch (Exception exc) {
		}
	}

	/**
	 * Returns null for every exception; getResponseCode below likewise always returns 0.
	 */
	public Exception mapError(Exception exception) {
		return null;
	}

	public int getResponseCode() {
		return 0;
	}

}
