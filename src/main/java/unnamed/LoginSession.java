/*
 * Keeps the app's single login session: construction reads app and system properties and restores
 * a saved uid, and the first isLoggedIn call builds the login URL and starts an HttpRequestTask
 * with this session as handler. The reply reaches onConnection, which parses the XML and, for a
 * reg page, scans each element for uid, prefix and about. A uid sets the shared static state to
 * logged in, starts the TaskQueue worker and saves the uid in the RMS user table. mapError marks
 * failure instead, and resetState turns a failure back into initial so the next isLoggedIn
 * retries.
 */
package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public class LoginSession implements ActionHandler,Runnable {
	public  String secureKey="";
	public String appVersion = "1.0.0";
	public String uid=null;
	public String imei="";
	public String language="zh";
	public String channel="8888";
	public String screenWidth="240";
	public String screenHeight="320";
	public String platform="";
	public String prefix;
	public AboutInfo aboutInfo;
	/**
	 * Static, so a url app property read in loadProperties replaces it for every URL built
	 * afterwards, the login URL included.
	 */
	public static String baseUrl="http://books.example:8080/reader/";
	private String loginUrl;
	private HttpRequestTask loginTask;
	private  HttpConnection connection;
	private PageInfo response;
	private BookItem resultItem;
	
	public static final byte LOGIN_TIME_INITIAL=1;
	public static final byte LOGIN_TIME_INPROGRESS=2;
	public static final byte LOGIN_TIME_LOGED=3;
	public static final byte LOGIN_TIME_ERROR=4;
	/**
	 * Shared login phase; isLoggedIn, parseUid, mapError and resetState move it between the four
	 * values above.
	 */
	public static byte state=LOGIN_TIME_INITIAL;
	
	private LoginSession(){
		loadProperties();
		loadUidFromDb();
	}

	
	protected void loadProperties() {
		// Each property is read in its own try block so one failure does not skip the rest; the
		// MIDlet is ReaderMidlet's instance when there is one, else MainMidlet's.
		try {
			String appVersion1 = (ReaderMidlet.getInstance() != null ? ReaderMidlet.getInstance() : MainMidlet.instance).getAppProperty(
					"MIDlet-Version");
			if(appVersion1!=null&&appVersion1.trim().length()>0)
				this.appVersion=appVersion1;	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			String url = (ReaderMidlet.getInstance() != null ? ReaderMidlet.getInstance() : MainMidlet.instance).getAppProperty("url");
			if (url != null && url.trim().length() > 0) {
				baseUrl=url.trim();
				url=null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			String channel0 = (ReaderMidlet.getInstance() != null ? ReaderMidlet.getInstance() : MainMidlet.instance).getAppProperty("channel");
			if (channel0 != null && channel0.trim().length() > 0) {
				channel=channel0;
				channel0=null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			String platform1 = System.getProperty("microedition.platform");
			// A platform value ending in SunMicrosystems_wtk is not stored, so platform keeps its
			// empty default there.
			if (platform1!=null&&platform1.trim().length()>0&&!platform1.endsWith("SunMicrosystems_wtk")) {
				platform=platform1;
				platform1=null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			String imei0=System.getProperty("com.nokia.mid.imei");
			if (imei0!=null&&imei0.trim().length()>0) {
				imei=imei0;
				imei0=null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}			
	}


	public boolean isLoginFailed(){
		// Only the error state counts as failed; initial, in-progress and logged-in all give
		// false.
		boolean result=false;
		if(state==LOGIN_TIME_ERROR) result=true;
		else if(state==LOGIN_TIME_INITIAL) result=false;
		else if(state==LOGIN_TIME_LOGED) result=false;
		else if(state==LOGIN_TIME_INPROGRESS) result=false;
		return result;
	}
	

	public void resetState(){
		// Only an error is cleared; during a login or after success this changes nothing.
		if(state==LOGIN_TIME_ERROR) state=LOGIN_TIME_INITIAL;
	}
	private static LoginSession instance;
	/**
	 * Creates the session on first use and returns that same object afterwards.
	 */
	public static LoginSession getInstance() {
		if (instance == null) instance = new LoginSession();
		return instance;
	}
	// The first call starts the login; later calls report whether it has succeeded.
	public boolean isLoggedIn() {
		// An error keeps returning false and starts no new attempt until resetState moves the
		// state back to initial.
		boolean logged=false;		
		if(state==LOGIN_TIME_INITIAL) {
			buildLoginUrl();
			startLogin();
			state=LOGIN_TIME_INPROGRESS;
		}
		else if(state==LOGIN_TIME_INPROGRESS) {			
			logged=false;
		}
		else if(state==LOGIN_TIME_ERROR){
			logged=false;
		}
		else if(state==LOGIN_TIME_LOGED){
			logged=true;
		}
		return logged;
	}
	private void buildLoginUrl() {
			// With the default screen sizes this gives baseUrl followed by
			// userlogin.action?width=240&height=320&abver=2.0.1&securekey= and then secureKey.
			StringBuffer sb = new StringBuffer();
			sb.append(baseUrl);
			sb.append("userlogin.action").append("?");
			sb.append("width=").append(screenWidth).append("&");
			sb.append("height=").append(screenHeight).append("&");
			sb.append("abver=").append("2.0.1");
			sb.append("&").append("securekey=").append(secureKey);
			this.loginUrl = sb.toString();
	}
	
	private void startLogin() {
		try{
		this.loginTask = null;			
		this.loginTask = new HttpRequestTask(this, loginUrl,(byte) 1);
		loginTask.stop();
		FileLogger.writeLog("login beginng....");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	public void onConnection(HttpConnection connection) {
		InputStream in = null;
		
		try{
		if (connection != null) {
			this.connection = connection;
			in = this.connection.openInputStream();
			if (in != null) {
				// parseStream catches its own exceptions, so the message check thread starts even
				// when the reply could not be parsed.
				parseStream(in);		
				MessageCenter.getInstance().startCheckThread();
			}
		}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Stream and connection are closed whatever happened above, and closeConnection leaves
			// the field null.
			try{if(in!=null){ in.close();in=null;}closeConnection();}catch(Exception e){e.printStackTrace();}
		}
		
	}

	private void parseStream(InputStream in) {
		Element parser;
		try {
			parser = XmlUtil.parseDocument(in, "UTF-8");		
			this.response = XmlUtil.parsePagination(parser);
			// Only a reg page is scanned; a null type throws, is caught below and leaves the state
			// unchanged.
			if (response.type.equals("reg")) {
				Vector nodes = XmlUtil.getElements(parser);
				processNodes(nodes);
			} 
			System.out.println("more book list ...........");
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			try{if(in!=null){ in.close();in=null;}}catch(Exception e){e.printStackTrace();}
		}
	}

	private void processNodes(Vector nodes) {
		try {
		if(nodes==null) return;
		// Every element goes through all three parsers, each returning unless the element name
		// matches, so resultItem ends holding the item parsed from the last element.
		for (int i = 0; i < nodes.size(); i++) {
			Object obj = nodes.elementAt(i);
			if (obj instanceof Element) {
				Element node2 = (Element) obj;	
				
				XmlUtil.sendMessages(node2);
				this.resultItem = XmlUtil.parseItem(node2);
				parseUid(node2);
				parsePrefix(node2);
				parseAbout(node2);	
			}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void parsePrefix(Element node2) {
		try{
		if(!node2.getName().equals("prefix")) return;
		
		String prefix0 = node2.getText();
		if (prefix0 != null){
			prefix = prefix0;
		}
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	private void parseAbout(Element node2) {
		try{
		if(!node2.getName().equals("about")) return;
		aboutInfo = new AboutInfo();
		String name = node2.getText();
		if (name != null){
			aboutInfo.name = name;
		}
		Vector attrs = node2.getAttributes();
		if(attrs==null) return;
		
		// Only the ver attribute is kept, as the about value; a later ver overwrites an earlier
		// one.
		for(int i=0;i<attrs.size();){
			XmlAttribute attr =(XmlAttribute) attrs.elementAt(i++);
			String name1=attr.getName();
			String value=attr.getValue();
			if(name1.equals("ver")) aboutInfo.value=value;
		}
		
		Vector nodes = XmlUtil.getElements(node2);
		if(nodes==null) return;
		
		for(int i=0;i<nodes.size();){
			Object obj = nodes.elementAt(i++);
			if(obj instanceof Element) {
				Element n = (Element)obj;
			}
		}
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	private void parseUid(Element node2) {
		try{
		if(!node2.getName().equals("uid")) return;
		
		String uid0 = node2.getText();
		// Any non-null text, even empty, counts as a uid and marks the session logged in.
		if (uid0 != null){
			uid = uid0;
			state=LOGIN_TIME_LOGED;
			TaskQueue.getInstance().startWorker();
			saveUidToDb();
		}
		}catch(Exception e){
			e.printStackTrace();
		}		
	}


	private void saveUidToDb() {
		try{
		String tabName = null;
		RmsSqlEngine repo=RmsSqlEngine.getInstance();
		// The first save creates the table and inserts the row; later saves update it. For uid 42
		// the update reads update user fields(name,value)values(uid,42)where name=uid.
		if(!repo.tableExists("user")) {
			repo.createTable("create user (name String 60,value String 60)");
			repo.insert("insert user fields(name,value) values(uid,"+uid+")", null);
		}
		else {
			repo.update("update user fields(name,value)values(uid,"+uid+")where name="+"uid");
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
private void loadUidFromDb() {
	try{
		String tabName = null;
		RmsSqlEngine repo=RmsSqlEngine.getInstance();
		if(repo.tableExists("user")) {
			// The first row named uid wins and ends the scan; with no user table uid stays as it
			// was.
			RecordReader cur=repo.query("select user where name=uid");
			while(cur.hasNext()){
				cur.next();
				String fname=cur.readField("name");
				String fvalue=cur.readField("value");
				 if(fname.equals("uid")) {
					uid=fvalue;
					return;
				}
				System.out.println("name="+fname+" value="+fvalue);
			}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void closeConnection() {
		try {
		if(connection!=null) {
			connection.close();
			connection=null;
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void run() {
		
	}
	
	/**
	 * Marks the login as failed yet still starts the TaskQueue worker, as a found uid does, and
	 * returns null rather than a mapped exception.
	 */
	public Exception mapError(Exception e) {
		 state=LOGIN_TIME_ERROR;
		 FileLogger.writeLog("login end....,faield");
		 TaskQueue.getInstance().startWorker();
		return null;
	}

	public int getResponseCode() {
		return 0;
	}

}
