/*
 * Shows a user's account page: it fetches account XML over HTTP, builds read-only info text and
 * buttons for charge options from it, and acts on the button the user picks. The constructor
 * starts a thread whose run() issues the first request; the response comes back through
 * onConnection, which hands the stream to parseResponse, and that calls buildAccountPage and the
 * read* helpers to fill the screen. A charge item can open a text alert, swap the page for an
 * input form, send an SMS, or open a WAP link. Form submission and a successful SMS each send a
 * new request through baseUrl and startRequest. Shared state (baseUrl, selectedItem, the form
 * fields, currentScreen, pageItems) ties these steps together, and the account-page components are
 * kept in pageItems so they can be put back after a form closes.
 */
package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * Acts as its own command, item, progress, HTTP-response and SMS-result handler, so every callback
 * it starts comes back to methods of this class.
 */
public class MyAccountScreen extends BaseScreen
            implements ActionHandler,ProgressListener,CommandHandler,ItemCommandListener,Runnable,ResultCallback{
    /**
     * Thread that runs the first fetch, so the constructor returns before the network call is
     * made.
     */
    private Thread worker;
    //activity data
    private String baseUrl;//url address;
    /**
     * Most recent HTTP request; startRequest replaces it, and the cancel command cancels it.
     */
    protected HttpRequestTask request;//http request
    /**
     * Listener passed to the constructor; it gets either onProgress(100) or onError once, after
     * which it is set to null, so later responses handle their own dialogs.
     */
    private ProgressListener callback;
    /**
     * Charge item whose form is on screen; its id becomes the pid parameter when the form is
     * submitted.
     */
    private BookItem selectedItem;
    /**
     * Inputs named "cardno" and "password" in the current form; they stay null if the form has no
     * such input.
     */
    private TextInputItem cardField,passwordField;
    /**
     * Last select with at least one option in the current form; its selected label is sent as the
     * price.
     */
    private ChoiceGroup priceGroup;
    /**
     * Sub-screen that is loading behind a progress dialog; onProgress shows it when loading
     * reaches 100, and cancel or error drops it.
     */
    private BaseScreen currentScreen;
    /**
     * Components of the account page (info text, charge header and button bars), kept so
     * restorePageItems can rebuild the page after a form is closed.
     */
    private Vector pageItems = new Vector(0);
    //user interface
    private static final Command closeCommand = new Command("关闭",Command.SCREEN,1);
    /**
     * OK and cancel labels for the form's button bar; onItemCommand tells the two buttons apart by
     * comparing the clicked label with these entries.
     */
    private static final String[] dialogButtons = new String[]{"确定","取消"};
    
    //http connection info
    private HttpConnection connection;
    /**
     * Page info parsed from the latest response; its type picks between the account page and the
     * "pop" notice.
     */
    private PageInfo response;
    /** Creates a new instance of MyAccountScreen */
    protected MyAccountScreen(ProgressListener listener){
        // Lays out the screen before any command is added or the fetch starts; the response
        // callbacks later add components to this same screen.
        resetLayout();
        setDisplay(AppContext.canvas);
        setFullScreen(true);
        this.setTitle("我的帐户");
        initCommands();
        // Store the listener before starting the worker, since a fast response could otherwise
        // reach parseResponse while callback is still null.
        callback = listener;
        //fetch data
        worker = new Thread(this);
        worker.start();
    }
    
    /**
     * Drops the form's field references after submit or cancel, so a later form without those
     * inputs does not reuse stale values.
     */
    private void clearFields(){
        cardField = null;
        passwordField = null;
        priceGroup = null;
    }
    
    /**
     * Base address plus the account action with an empty query; used only for the first fetch.
     */
    private void resetUrl(){
        baseUrl = LoginSession.baseUrl +
                "myaccountinfo.action" +
                "?";
    }
    
    /**
     * The list is appended straight after "?", so a list that starts with "&" gives
     * "?&cardno=...", and "pid=7" gives "...?pid=7".
     */
    private void buildUrl(String list){
        baseUrl = LoginSession.baseUrl +
                "myaccountinfo.action" +
                "?" + list;
    }
    
    /**
     * Builds a new request from the current baseUrl, so callers must set baseUrl first; the old
     * request reference is dropped without being cancelled.
     */
    private void startRequest(){
        try{
            request = null;
            request = new HttpRequestTask(
                    this,baseUrl,(byte)1);
            request.start();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Adds the menu commands again after clearItems(true), which the callers run first, and routes
     * them to handleCommand.
     */
    private void initCommands(){
        this.addCommand(UiResources.myReviewsCommand);
        this.addCommand(UiResources.consumeRecordCommand);
        this.addCommand(UiResources.bookshelfCommand);
        this.addCommand(UiResources.backCommand1);
        this.setCommandHandler(this);
    }
    
    /**
     * Turns a "form" charge item into input widgets: each AccountInput becomes a numeric text
     * field, each select with options becomes a choice group, and an OK/Cancel bar is appended
     * last.
     */
    private void buildForm(BookItem item){
        try{
            selectedItem = null;
            selectedItem = item;
            Object obj;
            Vector children = item.children;
            int i = 0;
            while(i < children.size()){
                obj = children.elementAt(i++);
                if(obj instanceof AccountInput){
                    AccountInput input = (AccountInput)obj;
                    TextInputItem field = new TextInputItem(
                            input.label,null,
                            input.maxLength != null ? Integer.parseInt(input.maxLength) : 32,
                            ReaderMidlet.display);
                    field.setInputMode(TextField.NUMERIC);
                    setCommandHandler(this);
                    // Only the inputs named cardno and password are kept for submission; other
                    // inputs are shown, but their values are never read.
                    if(input.name.equals("cardno"))
                        cardField = field;
                    else if(input.name.equals("password"))
                        passwordField = field;
                    addComponent(field);
                }
                if(obj instanceof AccountSelect){
                    AccountSelect select = (AccountSelect)obj;
                    int size = select.options.size();
                    String labels[] = new String[size];
                    for(int j = 0;j < size;j++){
                        SelectOption option = (SelectOption)(
                                select.options.elementAt(j));
                        // The option's value attribute, not its element text, is both the label
                        // shown and the price sent on submit.
                        labels[j] = option.value;
                    }
                    // A select with no options adds nothing and leaves priceGroup as it was.
                    if(size > 0){
                        ChoiceGroup group = new ChoiceGroup(labels);
                        group.setTitle(select.tips);
                        group.setListener(this);
                        priceGroup = group;
                        addComponent(group);
                    }
                }
            }
            // This bar has no Vector tag, so its clicks reach the label comparison in
            // onItemCommand instead of the charge-item branch.
            ButtonBar editBar = new ButtonBar(dialogButtons);
            editBar.setListener(this);
            editBar.setBorderVisible(false);
            editBar.setAlignment(1);
            addComponent(editBar);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Handles button-bar clicks in two ways: bars tagged with a row of charge items act on the
     * clicked item, and the untagged form bar submits or cancels the form.
     */
    public void onItemCommand(Command cmd,Component source){
        try{
            if(source instanceof ButtonBar){
                ButtonBar bar = (ButtonBar)source;
                int id = bar.getSelectedIndex();
                String label;
                BookItem item = null;
                if(bar.tag instanceof Vector){
                    Vector array = (Vector)bar.tag;
                    if(array == null)
                        return;
                    // The selected button index also indexes the row vector, since readChargeList
                    // builds both in the same order; e.g. the second button of a two-item row
                    // picks rowData element 1.
                    item = (BookItem)array.elementAt(id);
                    if(item.type.equals("txt")){
                        AlertScreen editScreen = new AlertScreen();
                        editScreen.setText(item.text);
                        editScreen.addCommand(closeCommand);
                        editScreen.setCommandHandler(this);
                        AppContext.canvas.show(editScreen);
                    }
                    if(item.type.equals("form")){
                        // Replaces the account page with the form; pageItems still holds the old
                        // components for restorePageItems.
                        clearItems(true);
                        initCommands();
                        buildForm(item);
                    }
                    if(item.type.equals("sms")){
                        String url = item.url;
                        String totalParts = item.totalParts;
                        String pid = item.token;
                        if(url != null){
                            int pos = 0;
                            if(url.indexOf("sms://") >= 0)
                                url = url.substring(6);
                            pos = url.indexOf(":");
                            String address = url.substring(0,pos);
                            String data = url.substring(pos + 1,url.length());
                            SmsSender sender = new SmsSender(null,data,address,this);
                            sender.setToken((Object)pid);
                            // Sets baseUrl to this item's pid now, so a success confirmation can
                            // re-request account data through retryRequest with the same URL.
                            buildUrl("pid=" + item.id);
                            if(totalParts != null)
                                sender.setTotalParts(
                                        Integer.parseInt(totalParts));
                            XmlUtil.showDialog(this,"",null,null,null,
                                    true,"短信发送中，请稍侯...",0);
                            // Sending reports back through onResult, which clears this progress
                            // dialog.
                            sender.send();
                        }
                    }
                    if(item.type.equals("wap")){
                        String url = item.url;
                        ReaderMidlet.getInstance().platformRequest(url);
                    }
                    return;
                }
                // Only untagged bars get here, which in this class means the form's OK/Cancel bar.
                label = bar.getLabel(id);
                if(label.equals(dialogButtons[0])){
                    clearItems(true);
                    initCommands();
                    // The account page is rebuilt before the request starts, so it shows again
                    // until the response replaces it.
                    restorePageItems();
                    if(selectedItem != null){
                        //construct new request url
                        String pid = selectedItem.id;
                        String cardno = null;
                        String pass = null;
                        String price = null;
                        if(cardField != null)
                            cardno = cardField.getValue();
                        if(passwordField != null)
                            pass = passwordField.getValue();
                        if(priceGroup != null)
                            price = priceGroup.getSelectedItem();
                        // Missing fields are added as the text "null"; e.g. with no price group
                        // the URL ends in "&price=null".
                        buildUrl("&cardno=" + cardno +
                                "&" + "password=" + pass +
                                "&" + "pid=" + pid +
                                "&" + "price=" + price
                                );
                        startRequest();
                        XmlUtil.showDialog(this,"",null,null,
                                UiResources.cancelCommand3,
                                true,"正在联网，请稍候...",0);
                        // Fields are cleared only after their values are in the URL, since
                        // startRequest reads only baseUrl.
                        clearFields();
                    }
                }else if(label.equals(dialogButtons[1])){
                    clearItems(true);//clear all items
                    initCommands();
                    restorePageItems();
                    clearFields();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    private void restorePageItems(){
        for(int i = 0;i < pageItems.size();){
            Object obj = pageItems.elementAt(i++);
            if(obj instanceof ButtonBar)
                ((ButtonBar)obj).setListener(this);
            addComponent((Component)obj);
        }
    }
    
    /**
     * Routes menu and dialog commands; several tests can match one command, and each is checked in
     * turn.
     */
    public void handleCommand(Command cmd,BaseScreen source){
        try{
            if(closeCommand == cmd && source instanceof AlertScreen){
                AppContext.canvas.dismiss((AlertScreen)source);
            }
            if(UiResources.okCommand5 == cmd && source instanceof AlertScreen){
                AlertScreen screen = (AlertScreen)source;
                AppContext.canvas.dismiss(screen);
            }
            // Cancels whatever load is in progress: this screen's request, or the loader of a
            // sub-screen waiting in currentScreen.
            if(UiResources.cancelCommand3 == cmd){
                XmlUtil.clearDialog();
                if(request != null)
                    request.cancel();
                if(currentScreen instanceof CommentListScreen){
                    CommentListScreen commentScreen = (CommentListScreen)currentScreen;
                    if(commentScreen.loader != null)
                        commentScreen.loader.cancel();
                }else if(currentScreen instanceof PayHistoryScreen){
                    PayHistoryScreen payScreen = (PayHistoryScreen)currentScreen;
                    if(payScreen.loader != null)
                        payScreen.loader.cancel();
                }
                currentScreen = null;
            }
            if(UiResources.myReviewsCommand == cmd){
                currentScreen = null;
                // The new screen gets this class as its progress listener; it is shown only when
                // onProgress(100) arrives while it is still in currentScreen.
                currentScreen = new CommentListScreen(this);
                XmlUtil.showDialog(this,"",null,null,
                        UiResources.cancelCommand3,
                        true,"正在联网，请稍候...",0);
            }
            if(UiResources.consumeRecordCommand == cmd){
                currentScreen = null;
                currentScreen = new PayHistoryScreen(this);
                XmlUtil.showDialog(this,"",null,null,
                        UiResources.cancelCommand3,
                        true,"正在联网，请稍候...",0);
            }
            if(UiResources.bookshelfCommand == cmd){
                // The shelf singleton is shown at once with no loading dialog, so currentScreen is
                // cleared straight away and onProgress will not show it again.
                currentScreen = ShelfScreen.getInstance();
                AppContext.canvas.show(currentScreen);
                currentScreen = null;
            }
            if(UiResources.backCommand1 == cmd){
                if(source instanceof AlertScreen){
                    AlertScreen alert = (AlertScreen)source;
                    XmlUtil.clearDialog();
                    if(alert.getText() != null){
                        // The text must match exactly the success message that onResult shows;
                        // only then is the account page fetched again with the pid URL set in the
                        // SMS branch.
                        if(alert.getText().equals("短信发送成功!"))
                            retryRequest();
                    }
                    return;
                }
                // Back from the account page itself leaves the screen.
                AppContext.canvas.back();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Progress from a sub-screen's loader; values below 100 are ignored, and a 100 with no pending
     * screen does nothing.
     */
    public void onProgress(int p){
        if(currentScreen != null && p == 100){
            AppContext.canvas.show(currentScreen);
            currentScreen = null;
            XmlUtil.clearDialog();
        }
    }
    
    /**
     * A null error is ignored; otherwise the pending sub-screen is dropped, so a late 100 cannot
     * show it.
     */
    public void onError(Exception e){
        if(e == null)
            return;
        XmlUtil.clearDialog();
        XmlUtil.showDialog(this,"","联网失败!请检查网络状态!",null,
                UiResources.backCommand1,false,null,0);
        if(currentScreen != null){
            currentScreen = null;
        }
    }
    
    /**
     * Always returns 0.
     */
    public int getResponseCode(){
        return 0;
    }
    
    //parse response
    public void parseResponse(InputStream istream){
        InputStreamReader ireader = null;
        try{
            Element root = XmlUtil.parseDocument(istream,"UTF-8");
            response = XmlUtil.parsePagination(root);
            if(response.type.equals("myaccount")){
                Vector vector = XmlUtil.getElements(root);
                buildAccountPage(vector);
                MessageCenter
                        .getInstance().startCheckThread();
            }else{
                if(response.type.equals("pop")){
                    MenuTextItem text = new MenuTextItem(
                            "您的帐户正在建立中，请稍候到我的帐户查看信息！");
                    text.setEnabled(false);
                    addComponent(text);
                }
            }
            // The constructor's listener is told once that the first load has finished; later
            // responses, such as a form submit, clear this screen's own progress dialog instead.
            if(callback != null){
                callback.onProgress(100);
                callback = null;
            }else{
                XmlUtil.clearDialog();
            }
        }catch(Exception e){
            e.printStackTrace();
            // A parsing failure is reported like a network failure, through mapError.
            mapError(e);
        }finally{
            try{
                if(ireader != null){
                    ireader.close();
                    ireader = null;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Rebuilds the account page from the top-level elements; each element is offered to both
     * readers, and each reader checks the name itself.
     */
    private void buildAccountPage(Vector vector){
        if(vector == null)
            return;
        
        Element element;
        Object obj;
        int i = 0;
        boolean tail = false;
        // An empty list leaves pageItems as it was, but the screen is still cleared below.
        if(!vector.isEmpty()){
            pageItems.removeAllElements();
        }
        clearItems(true);
        initCommands();
        while(i < vector.size()){
            // Marks the last top-level element so a lines block in that place is drawn without a
            // border.
            if(i == vector.size() - 1)
                tail = true;
            obj = vector.elementAt(i++);
            if(obj instanceof Element){
                element = (Element)obj;
                XmlUtil.sendMessages(element);
                readAccountInfo(element,tail);
                readChargeList(element);
            }
        }
    }
    
    /**
     * Copies the item's name, type, text, url and id attributes; other attributes are ignored, and
     * a repeated attribute keeps its last value.
     */
    private void fillItem(Element element,BookItem item){
        Vector attributes = element.getAttributes();
        if(attributes == null)
            return;
        try{
            String name,value;
            XmlAttribute attribute;
            int j = 0;
            while(j < attributes.size()){
                attribute = (XmlAttribute)attributes.elementAt(j++);
                name = attribute.getName();
                value = attribute.getValue();
                if(name.equals("name"))
                    item.name = value;
                if(name.equals("type"))
                    item.type = value;
                if(name.equals("text"))
                    item.text = value;
                if(name.equals("url"))
                    item.url = value;
                if(name.equals("id"))
                    item.id = value;
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            attributes = null;
        }
    }
    
    /**
     * Records an input element on the item as an AccountInput; "title" and "value" both set the
     * label, so whichever comes later wins.
     */
    private void readInput(Element element,BookItem item){
        Vector attributes = null;
        if(!element.getName().equals("input"))
            return;
        attributes = element.getAttributes();
        if(attributes == null)
            return;
        try{
            AccountInput input = new AccountInput();
            XmlAttribute attribute;
            String value,name;
            int j = 0;
            while(j < attributes.size()){
                attribute = (XmlAttribute)
                            attributes.elementAt(j++);
                name = attribute.getName();
                value = attribute.getValue();
                if(name.equals("title"))
                    input.label = value;
                if(name.equals("name"))
                    input.name = value;
                if(name.equals("type"))
                    input.type = value;
                if(name.equals("maxlength"))
                    input.maxLength = value;
                if(name.equals("value"))
                    input.label = value;
                if(name.equals("minlength"))
                    input.minLength = value;
            }
            item.children.addElement(input);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            attributes = null;
        }
    }
    
    /**
     * Records a select element, with its option children, on the item; the select is added even
     * when none of its children are options.
     */
    private void readSelect(Element element,BookItem item){
        Vector children = null;
        if(!element.getName().equals("select"))
            return;
        children = XmlUtil.getElements(element);
        if(children == null)
            return;
        try{
            Object obj;
            AccountSelect select = new AccountSelect();
            readSelectAttributes(element,select);
            int i = 0;
            while(i < children.size()){
                obj = children.elementAt(i++);
                if(obj instanceof Element){
                    SelectOption option = readOption(
                            (Element)obj);
                    if(option != null)
                        select.options.addElement(option);
                }
            }
            item.children.addElement(select);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            children = null;
        }
    }
    
    /**
     * Returns null for anything but an option element or for an option without attributes, and
     * readSelect skips those.
     */
    private SelectOption readOption(Element element){
        SelectOption option = null;
        if(!element.getName().equals("option"))
            return null;
        Vector attributes = element.getAttributes();
        if(attributes == null)
            return null;
        try{
            option = new SelectOption();
            option.text = element.getText();
            XmlAttribute attribute;
            String value,name;
            int j = 0;
            while(j < attributes.size()){
                attribute = (XmlAttribute)
                            attributes.elementAt(j++);
                name = attribute.getName();
                value = attribute.getValue();
                if(name.equals("value"))
                    option.value = value;
                if(name.equals("selected"))
                    option.selected = value;
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            attributes = null;
        }
        return option;
    }
    
    private void readSelectAttributes(Element element,AccountSelect select){
        Vector attributes = element.getAttributes();
        if(attributes == null)
            return;
        try{
            XmlAttribute attribute;
            String value,name;
            int j = 0;
            while(j < attributes.size()){
                attribute = (XmlAttribute)
                            attributes.elementAt(j++);
                name = attribute.getName();
                value = attribute.getValue();
                if(name.equals("name"))
                    select.name = value;
                if(name.equals("title"))
                    select.title = value;
                if(name.equals("tips"))
                    select.tips = value;
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            attributes = null;
        }
    }
    
    /**
     * Lets title and text children override values from the item's attributes; input and select
     * children are added to item.children.
     */
    private void readElement(Element element,BookItem item){
        if(element == null)
            return;
        try{
            if(element.getName().equals("title"))
                item.title = element.getText();
            if(element.getName().equals("text"))
                item.text = element.getText();
            readInput(element,item);
            readSelect(element,item);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Returns null unless the element is an item, so readChargeList skips other children of a
     * charge list.
     */
    private BookItem parseChargeItem(Element element){
        BookItem item = null;
        Vector children = null;
        try{
            if(element.getName().equals("item")){
                item = new BookItem();
                fillItem(element,item);
                children = XmlUtil.getElements(element);
                if(children != null){
                    int i = 0;
                    while(i < children.size()){
                        Object obj = children.elementAt(i++);
                        if(obj instanceof Element)
                            readElement((Element)obj,item);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            children = null;
        }
        return item;
    }
    
    /**
     * Adds the charge header and one button bar per row of charge items; each bar's tag holds its
     * row's items, and those are what onItemCommand reads.
     */
    private void readChargeList(Element element){
        Vector children = null;
        try{
            if(element.getName().equals("chargelist")){
                children = XmlUtil.getElements(element);
                if(children != null){
                    MenuTextItem head = new MenuTextItem("[帐户充值]");
                    head.setEnabled(false);
                    addComponent(head);
                    pageItems.addElement(head);
                    int i = 0;
                    Vector chargeList = new Vector(0);
                    while(i < children.size()){
                        Object obj = children.elementAt(i++);
                        if(obj instanceof Element){
                            BookItem item = parseChargeItem((Element)obj);
                            if(item != null)
                                chargeList.addElement(item);
                        }
                    }
                    // lay the charge items out as button bars of up to two buttons each
                    int row = 0;
                    Vector rowData = new Vector(0);
                    for(i = 0;i < chargeList.size();i++){
                        rowData.addElement(chargeList.elementAt(i));
                        row++;
                        // With one charge item in total, it gets a single-button bar at once.
                        if(chargeList.size() < 2){
                            String[] buttons = new String[]{
                                ((BookItem)rowData.firstElement()).name
                            };
                            ButtonBar bar = new ButtonBar(buttons);
                            bar.setListener(this);
                            bar.setBorderVisible(false);
                            bar.setAlignment(1);
                            bar.tag = rowData;
                            addComponent(bar);
                            pageItems.addElement(bar);
                        }else if(i == chargeList.size() - 1){
                            String[] buttons = null;
                            if(row < 2)
                                buttons = new String[]{
                                    ((BookItem)rowData.firstElement()).name
                                };
                            else
                                buttons = new String[]{
                                    ((BookItem)rowData.elementAt(0)).name,
                                    ((BookItem)rowData.elementAt(1)).name
                                };
                            ButtonBar bar = new ButtonBar(buttons);
                            bar.setListener(this);
                            bar.setBorderVisible(false);
                            bar.setAlignment(1);
                            bar.tag = rowData;
                            addComponent(bar);
                            pageItems.addElement(bar);
                        }else{
                            // The first item of a pair waits for the second one.
                            if(row < 2)
                                continue;
                            String buttons[] = new String[2];
                            buttons[0] = ((BookItem)rowData.elementAt(0)).name;
                            buttons[1] = ((BookItem)rowData.elementAt(1)).name;
                            ButtonBar bar = new ButtonBar(buttons);
                            bar.setListener(this);
                            // Unlike the other bars, the middle pair bars keep their border.
                            bar.setAlignment(1);
                            bar.tag = rowData;
                            addComponent(bar);
                            pageItems.addElement(bar);
                            rowData = null;
                            row = 0;
                            // A new Vector is used so the bar just added keeps its own row in its
                            // tag.
                            rowData = new Vector(0);
                        }
                    }
                    rowData = null;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            children = null;
        }
    }
    
    /**
     * Joins all line children into one disabled text block under a header; since the header is
     * always present, the block is added whenever the element is a lines element.
     */
    private void readAccountInfo(Element element,boolean tail){
        Vector children = null;
        try{
            if(element.getName().equals("lines")){
                children = XmlUtil.getElements(element);
                if(children != null){
                    Object obj;
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("[帐户信息]").append('\n');
                    for(int i = 0;i < children.size();){
                        obj = children.elementAt(i++);
                        if(obj instanceof Element){
                            appendLine((Element)obj,buffer);
                        }
                    }
                    String text;
                    text = buffer.toString();
                    buffer = null;
                    if(!text.trim().equals("")){
                        MenuTextItem textItem = new MenuTextItem(text);
                        textItem.setEnabled(false);
                        if(tail){
                            textItem.setBorderVisible(false);
                        }
                        addComponent(textItem);
                        pageItems.addElement(textItem);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            children = null;
        }
    }
    
    /**
     * Adds the name and value with no separator, in attribute order, then a newline; e.g. name "A"
     * and value "5" give "A5\n".
     */
    private void appendLine(Element element,StringBuffer lineBuffer){
        if(!element.getName().equals("line"))
            return;
        Vector attributes = element.getAttributes();
        if(attributes == null)
            return;
        try{
            String name,value;
            XmlAttribute attribute;
            int j = 0;
            while(j < attributes.size()){
                attribute = (XmlAttribute)attributes.elementAt(j++);
                name = attribute.getName();
                value = attribute.getValue();
                if(name.equals("name"))
                    lineBuffer.append(value);
                if(name.equals("value"))
                    lineBuffer.append(value);
            }
            lineBuffer.append('\n');
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            attributes = null;
        }
    }
    
  
    /**
     * Repeats the request with the current baseUrl, which after an SMS is the pid URL set in
     * onItemCommand.
     */
    private void retryRequest(){
        startRequest();
        XmlUtil.showDialog(this,"",null,null,
                UiResources.cancelCommand3,
                true,"正在联网，请稍候...", 0);
    }
    
    //sms callback
    public void onResult(boolean success,Object data){
        // SMS result: both outcomes replace the sending dialog with a message; only the success
        // dialog carries the data and leads handleCommand to retry the request.
        BaseScreen screen;
        XmlUtil.clearDialog();
        if(success == true){
            //send finished
            screen = XmlUtil.showDialog(this,"","短信发送成功!",null,
                    UiResources.backCommand1,false,null,0);
            screen.setTag(data);
        }else{
            //send failed
            screen = XmlUtil.showDialog(this,"","短信发送失败！",null,
                    UiResources.backCommand1,false,null,0);
        }
    }
    
    /**
     * Response entry point for every request from startRequest; the stream and the connection are
     * closed in every case, even if parsing throws.
     */
    public void onConnection(HttpConnection httpConn){
        InputStream istream = null;
        try{
            if(httpConn == null){
                return;
            }
            connection = httpConn;
            istream = connection.openInputStream();
            if(istream != null){
                parseResponse(istream);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(istream != null){
                    istream.close();
                    istream = null;
                }
                closeConnection();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    public void closeConnection(){
        try{
            if(connection != null){
                connection.close();
                connection = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Failures go to the constructor's listener the first time, if it is still set; otherwise this
     * screen shows the failure dialog itself.
     */
    public Exception mapError(Exception err){
        if(callback != null){
            callback.onError(err);
            callback = null;
        }else{
            XmlUtil.clearDialog();
            XmlUtil.showDialog(this,"","联网失败!请检查网络状态!",null,
                    UiResources.backCommand1,false,null,0);
        }
        return err;
    }
    
    /**
     * Runs on the worker thread and does only the first account fetch.
     */
    public void run(){
        resetUrl();
        startRequest();
    }
}
