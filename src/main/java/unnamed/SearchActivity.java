/*
 * A single search screen that requests keyword suggestions and lists books. startSearch adds the
 * commands and the input field, builds the keywords URL and sends an HttpRequestTask of type 1
 * with this screen as its listener. onConnection opens the response, and parseResponse parses the
 * XML. For a "keywords" response it rebuilds the screen: input field, result messages, one
 * MenuTextItem per "item" element and rows of keyword buttons from "keys" elements. Choosing a
 * keyword, result row or the search command creates a BookSearchForm as pendingTask behind a wait
 * dialog. onProgress(100) shows that form, while cancel, ok or an error drops it.
 */
package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

public class SearchActivity extends BaseScreen implements ActionHandler, ProgressListener, CommandHandler, ItemCommandListener {

    private String searchUrl;
    protected HttpRequestTask connection;
    private String keyword = "";
    private ProgressListener progressListener;
    private ActionInputItem searchForm;
    private MenuTextItem messageForm;
    private boolean showResultCount = false;
    private int resultCount;
    /**
     * Screen shown when onProgress receives 100; null means no search is waiting, which
     * selectCommand also requires before it acts.
     */
    private BaseScreen pendingTask;
    private HttpConnection httpConnection;
    private PageInfo responseInfo;
    private int pageNumber = 1;
    /**
     * Keyword texts gathered from "keys" elements; cleared at the start of each keywords response
     * and then laid out by buildKeywordList.
     */
    private Vector keywords = new Vector(0);
    /**
     * Created lazily by getInstance; the constructor is private, so every caller shares this one
     * screen and its state.
     */
    private static SearchActivity instance;

    /**
     * The order matters: buildSearchUrl must run before startRequest, because startRequest reads
     * searchUrl.
     */
    protected void startSearch(ProgressListener listener) {
        try {
            progressListener = listener;
            setupCommands();
            showSearchForm();
            buildSearchUrl();
            startRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SearchActivity() {
        try {
            super.resetLayout();
            setTitle("搜索书籍");
            setDisplay(AppContext.canvas);
            AppContext.canvas.setFullScreenMode(true);
            setFullScreen(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SearchActivity getInstance() {
        if (instance == null) {
            instance = new SearchActivity();
        }
        return instance;
    }

    private void buildSearchUrl() {
        StringBuffer sb = new StringBuffer();
        try {
            // The URL ends in "?", so HttpRequestTask appends its device parameters directly as
            // the query.
            sb.append(LoginSession.baseUrl).append("keywords.action?");
            searchUrl = sb.toString();
            sb = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSearchForm() {
        try {
            // The same input field is reused and refilled with the last keyword, so it survives
            // clearItems when results are redrawn.
            if (searchForm == null) {
                Display display = Display.getDisplay(ReaderMidlet.getInstance());
                searchForm = new ActionInputItem(display);
            }

            searchForm.setText(keyword);
            searchForm.setListener(this);
            searchForm.setBorderVisible(false);
            addComponent(searchForm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

// 提示信息
    private void showMessage(String message) {
        try {
            if (messageForm == null) {
                messageForm = new MenuTextItem("");
            }
            messageForm.setText(message);
            addComponent(messageForm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateMessage(String message) {
        // Does nothing until showMessage has created messageForm.
        if (messageForm != null) {
            messageForm.setText(message);
        }
    }

    private void startRequest() {
        try {
            // Type 1 is the value HttpRequestTask.isUiRequest tests for.
            connection = new HttpRequestTask(this, searchUrl, (byte) 1);
            connection.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a keyword from one of three sources: the input field's text, a tapped list row's text
     * (also copied into the input field), or the label of the selected button in a TwoButtonBar. A
     * null keyword becomes "", so the following non-null checks always pass. Each path replaces
     * pendingTask with a new BookSearchForm and opens a wait dialog offering cancelCommand3, the
     * command handleCommand uses to cancel that form's fetcher.
     */
    public void onItemCommand(Command command, Component content) {
        try {
            if (content instanceof ActionInputItem) {
                keyword = ((ActionInputItem) content).getText();
                if (keyword == null) {
                    keyword = "";
                }
                if (keyword != null) {
                    pendingTask = null;
                    pendingTask = new BookSearchForm(keyword, this);
                    XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3, true, "正在联网，请稍候...", 0);
                }
            } else if (content instanceof MenuTextItem) {
                String text = ((MenuTextItem) content).getText();
                if (text != null) {
                    if (searchForm != null) {
                        searchForm.setText(text);
                    }
                    keyword = text;
                    if (keyword == null) {
                        keyword = "";
                    }
                    if (keyword != null) {
                        pendingTask = null;
                        pendingTask = new BookSearchForm(keyword, this);
                        XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3, true, "正在联网，请稍候...", 0);
                    }
                }
            } else if (content instanceof TwoButtonBar) {
                TwoButtonBar buttonBar = (TwoButtonBar) content;
                String[] labels = buttonBar.getLabels();
                int selectedIndex = buttonBar.getSelectedIndex();
                // Only a non-negative selected index and non-null labels are checked; the index is
                // then used directly into labels.
                if (selectedIndex >= 0 && labels != null) {
                    keyword = labels[selectedIndex];
                    if (keyword == null) {
                        keyword = "";
                    }
                    if (keyword != null) {
                        pendingTask = null;
                        pendingTask = new BookSearchForm(keyword, this);
                        XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3, true, "正在联网，请稍候...", 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleCommand(Command command, BaseScreen screen) {
        try {
            if (command == UiResources.backCommand1) {
                // Back on an alert only closes the dialog; from the screen itself it navigates
                // back.
                if (screen instanceof AlertScreen) {
                    XmlUtil.clearDialog();
                } else {
                    AppContext.canvas.back();
                }
            } else if (command == UiResources.searchCommand) {
                if (searchForm != null) {
                    keyword = searchForm.getText();
                    if (keyword == null) {
                        keyword = "";
                    }
                    if (keyword != null) {
                        pendingTask = null;
                        pendingTask = new BookSearchForm(keyword, this);
                        XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3, true, "正在联网，请稍候...", 0);
                    }
                }
            } else if (command == UiResources.selectCommand) {
                Component selected = getSelectedItem();
                // Only acts when no search is pending and the selected row carries a BookItem, the
                // tag that addResultItem sets.
                if (selected.tag instanceof BookItem && pendingTask == null) {
                    BookItem itemInfo = (BookItem) selected.tag;
                    if (itemInfo.name != null) {
                        XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3, true, "正在联网，请稍候...", 0);
                    }
                }
            } else if (command == UiResources.okCommand5) {
                XmlUtil.clearDialog();
                if (pendingTask != null) {
                    pendingTask = null;
                }
            } else if (command == UiResources.cancelCommand3) {
                XmlUtil.clearDialog();
                if (pendingTask != null) {
                    if (pendingTask instanceof BookSearchForm) {
                        BookSearchForm form = (BookSearchForm) pendingTask;
                        // Cancelling the fetcher and dropping pendingTask means a late
                        // onProgress(100) has nothing to show.
                        form.fetcher.cancel();
                        pendingTask = null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSearchResults(Vector list) {
        try {
            // A null list leaves the current screen untouched; otherwise everything is cleared and
            // the commands and input field are added back before the results.
            if (list == null) {
                return;
            }
            clearItems(true);
            setupCommands();
            showSearchForm();
            if (this.showResultCount) {
                showMessage("搜索完成,共" + this.resultCount + "本");
            }
            for (int i = 0; i < list.size(); i++) {
                Object entry = list.elementAt(i);
                // Entries that are not Elements are skipped; each Element is passed to
                // collectKeywords and addResultItem, and each of those ignores elements whose name
                // it does not handle.
                if (entry instanceof Element) {
                    Element element = (Element) entry;
                    XmlUtil.sendMessages(element);
                    collectKeywords(element);
                    addResultItem(element);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups keywords into button rows of at most two. With a, b, c, d, e it adds [a,b] and [c,d]
     * once seq reaches 2, then [e] on the last index. The last-index test comes before seq >= 2,
     * so with four keywords the final pair [c,d] is added in that branch. With one keyword it adds
     * [a]; with none it adds nothing.
     */
    private void buildKeywordList() {
        Vector kList = new Vector(0);
        try {
            int count = keywords.size();
            int seq = 0;
            for (int i = 0; i < count; i++) {
                kList.addElement(keywords.elementAt(i));
                seq++;
                if (count < 2) {
                    String[] str = {(String) kList.firstElement()};
                    TwoButtonBar buttonBar = new TwoButtonBar(str);
                    buttonBar.setBorderVisible(false);
                    buttonBar.setListener(this);
                    addComponent(buttonBar);
                } else if (i == count - 1) {
                    String[] str = null;
                    if (seq < 2) {
                        str = new String[]{(String) kList.firstElement()};
                    } else {
                        str = new String[]{(String) kList.elementAt(0), (String) kList.elementAt(1)};
                    }
                    TwoButtonBar buttonBar = new TwoButtonBar(str);
                    buttonBar.setBorderVisible(false);
                    buttonBar.setListener(this);
                    addComponent(buttonBar);
                } else if (seq >= 2) {
                    String[] str = {(String) kList.elementAt(0), (String) kList.elementAt(1)};
                    TwoButtonBar buttonBar = new TwoButtonBar(str);
                    buttonBar.setBorderVisible(false);
                    buttonBar.setListener(this);
                    addComponent(buttonBar);
                    seq = 0;
                    kList = null;
                    kList = new Vector(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            kList = null;
        }
    }

    private void collectKeywords(Element element) {
        try {
            if (element != null) {
                if (element.getName().equals("keys")) {
                    String sCount = element.getAttributeValue("count");
                    // A missing or non-numeric count attribute throws here, and the outer catch
                    // then skips every keyword of this element.
                    int count = Integer.parseInt(sCount);
                    Vector childs = XmlUtil.getElements(element);
                    if (childs != null && !childs.isEmpty()) {
                        for (int i = 0; i < childs.size(); i++) {
                            Object object = childs.elementAt(i);
                            String keyword = null;
                            if (object instanceof Element) {
                                Element el = (Element) object;
                                try {
                                    keyword = el.getText();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Blank or whitespace-only texts are dropped; duplicates are kept.
                                if (keyword != null && keyword.trim().length() > 0) {
                                    keywords.addElement(keyword);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addResultItem(Element element) {
        try {
            if (element == null) {
                return;
            }
            // Only "item" elements with at least one attribute become rows. Of their attributes,
            // only id, name, score and author are copied; any others are ignored.
            if (element.getName().equals("item")) {
                BookItem itemInfo = new BookItem();
                Vector attributes = element.getAttributes();
                if (attributes == null || attributes.isEmpty()) {
                    return;
                }
                for (int n = 0; n < attributes.size(); n++) {
                    XmlAttribute attribute = (XmlAttribute) attributes.elementAt(n);
                    String key = attribute.getName();
                    String value = attribute.getValue();
                    if (key.equals("id")) {
                        itemInfo.id = value;
                    } else if (key.equals("name")) {
                        itemInfo.name = value;
                    } else if(key.equals("score")){
                        itemInfo.score = value;
                    }else if(key.equals("author")){
                        itemInfo.author = value;
                    }
                }
                MenuTextItem itemForm = new MenuTextItem("<<" + itemInfo.name + ">>");
                // The tag carries the BookItem so selectCommand can recognise a result row.
                itemForm.tag = itemInfo;
                itemForm.setListener(this);
                addComponent(itemForm);
                this.resultCount++;
                updateMessage("搜索完成,共" + this.resultCount + "本");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parseResponse(InputStream inputStream) {
        InputStream stream = inputStream;
        InputStreamReader reader = null;
        try {
            Element root = XmlUtil.parseDocument(inputStream, "UTF-8");
            responseInfo = XmlUtil.parsePagination(root);
            // Only a "keywords" response redraws the screen, but notifyFinished runs for any type
            // that parses.
            if (responseInfo.type.equals("keywords")) {
                Vector rootList = XmlUtil.getElements(root);
                // Cleared before showSearchResults so collectKeywords fills it with this response
                // only; buildKeywordList then places the button rows after the results.
                keywords.removeAllElements();
                showSearchResults(rootList);
                buildKeywordList();
            }
            notifyFinished();
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or layout failure is routed to the progress listener or to the failure
            // alert.
            mapError(e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void setupCommands() {
        try {
            addCommand(UiResources.searchCommand);
            addCommand(UiResources.backCommand1);
            setCommandHandler(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports 100 once and then drops the listener, so later responses report nothing.
     */
    private void notifyFinished() {
        if (progressListener != null) {
            progressListener.onProgress(100);
            progressListener = null;
        }
    }

    public void onProgress(int elapsed) {
        // Only the value 100 matters, and only while a search is pending: the form is shown, then
        // the wait dialog is cleared.
        if (pendingTask != null) {
            if (elapsed == 100) {
                AppContext.canvas.show(pendingTask);
                pendingTask = null;
                XmlUtil.clearDialog();
            }
        }
    }

    public void onError(Exception e) {
        if (e == null) {
            return;
        }
        XmlUtil.clearDialog();
        // The alert offers backCommand1, which handleCommand treats on an AlertScreen as closing
        // the dialog.
        XmlUtil.showDialog(this, "", "联网失败!请检查网络状态!",
                null, UiResources.backCommand1, false, null, 0);
        if (pendingTask != null) {
            pendingTask = null;
        }
    }

    public void onConnection(HttpConnection connection) {
        InputStream stream = null;
        try {
            if (connection != null) {
                // Kept in a field so closeConnection can close it in the finally block, even if
                // parsing throws.
                httpConnection = connection;
                stream = httpConnection.openInputStream();
                if (stream != null) {
                    parseResponse(stream);
                }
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

    public void closeConnection() {
        try {
            if (httpConnection != null) {
                httpConnection.close();
                httpConnection = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A waiting progress listener receives the error once; without one, the screen shows the
     * failure alert itself. The same exception is returned.
     */
    public Exception mapError(Exception ex) {
        if (progressListener != null) {
            progressListener.onError(ex);
            progressListener = null;
        } else {
            XmlUtil.clearDialog();
            XmlUtil.showDialog(this, "", "联网失败!请检查网络状态!",
                    null, UiResources.backCommand1, false, null, 0);
        }
        return ex;
    }

    public int getResponseCode() {
        return 0;
    }
}
