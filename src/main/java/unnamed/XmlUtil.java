/*
 * Turns parsed XML elements into catalogue items, pagination data, tips and outgoing messages, and
 * builds list entries from those items. It also shows and dismisses modal dialogs, scans, creates
 * and deletes directories through FileConnection, and stores a three-number resolution setting in
 * a record store. XML flows from parseDocument or parseChildren into element trees; getElements
 * filters those trees, and parseItem and the create methods turn them into TextBlocks. Shared
 * static state is a cached line width for truncateText and the dialog most recently opened by
 * showDialog. Most methods catch their own exceptions and print them instead of passing them on.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class XmlUtil implements UiResources {

    private static byte[] fontData = new byte[15228];

    /**
     * Zero means the width has not been measured yet; truncateText fills it in on first use and
     * never measures it again.
     */
    private static int charsPerLine = 0;

    /**
     * Dialog most recently created by showDialog; showDialog replaces it, and clearDialog
     * dismisses it and resets it to null.
     */
    private static AlertScreen currentDialog;

    /**
     * Shortens text so it fits one line, appending "..." when it is too long; null text gives
     * null.
     */
    public static String truncateText(String text, int width) {
        // Only the first call measures the width, so the width argument of every later call is
        // ignored.
        if (charsPerLine == 0) {
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);
            // Usable pixels divided by the width of a space in the small system font; e.g. canvas
            // 240, width 20, space 5 px gives (240-20-30)/5 = 38 characters.
            charsPerLine = (AppContext.canvas.getWidth() - width - 30)
                    / f.charWidth(' ');
            f = null;
        }
        String ret = null;
        if (text != null) {
            // A string of exactly charsPerLine characters is kept whole; a longer one becomes its
            // first charsPerLine characters plus "...", so the result is 3 characters longer than
            // the limit.
            if (text.length() > charsPerLine) {
                StringBuffer sb = new StringBuffer();
                sb.append(text.substring(0, charsPerLine));
                sb.append("...");
                ret = sb.toString();
                sb = null;
            } else {
                ret = text;
            }
        }
        return ret;
    }

    /**
     * Adds one list entry per child item of a "subcat" node, sending each to the screen, to a
     * carousel tab, or to both when both are non-null.
     */
    protected static void buildSubcategory(Element node, BaseScreen screen,
            CarouselView cv, ItemCommandListener listener, int tabIndex,
            Image iconImage, boolean createSeparator) {
        try {
            // Any other node name is ignored without adding anything.
            if (node.getName().equals("subcat")) {
                Vector items = getElements(node);
                if (items != null && !items.isEmpty()) {
                    for (int j = 0; j < items.size(); j++) {
                        Object element = items.elementAt(j);
                        // Text children that survive getElements are skipped here, so only item
                        // elements are considered.
                        if (!(element instanceof Element)) {
                            continue;
                        }

                        BookItem bookItem = parseItem((Element) element);
                        // Items without a type are dropped, which also guarantees the type is
                        // non-null when createBookOrPicItem reads it.
                        if (bookItem == null || bookItem.type == null) {
                            continue;
                        }

                        TextBlock block = null;
                        if (bookItem.type.equals("booklist")
                                || bookItem.type.equals("piclist")) {
                            block = createBookOrPicItem(bookItem);
                        } else if (bookItem.type.equals("wap")) {
                            block = createWapItem(bookItem);
                            if (block != null)
                                block.setSelectable(true);
                        } else if (bookItem.type.equals("wapint")) {
                            block = createWapIntItem(bookItem);
                            if (block != null)
                                block.setSelectable(true);
                        } else if (bookItem.type.equals("sms")) {
                            block = createSmsItem(bookItem);
                            if (block != null)
                                block.setSelectable(true);
                        } else if (bookItem.type.equals("tel")) {
                            block = createTelItem(bookItem);
                            if (block != null)
                                block.setSelectable(true);
                        }

                        if (block != null) {
                            // When a separator follows the group, the last entry hides its own
                            // border so the separator is not drawn twice.
                            if (createSeparator && (j == items.size() - 1)) {

                                block.setBorderVisible(false);
                            }
                            // The parsed item travels with the block, so the listener can get the
                            // id, url and type back when the entry is activated.
                            block.tag = bookItem;
                            block.setListener(listener);

                            if (screen != null) {
                                screen.addComponent(block);
                            }
                            if (cv != null) {
                                cv.setItemContent(block, tabIndex);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a one-line entry from the item title; a missing title or item yields null, which the
     * caller skips.
     */
    protected static TextBlock createTelItem(BookItem bookItem) {
        TextBlock tb = null;
        try {

            if (bookItem == null)
                return tb;

            String title = bookItem.title;

            if (title != null) {
                String[] titles = { title };
                tb = new TextBlock(titles, null, null);
                tb.tag = bookItem;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tb;
    }

    protected static TextBlock createWapIntItem(BookItem bookItem) {
        TextBlock tb = null;
        try {

            if (bookItem == null)
                return tb;

            String title = bookItem.title;

            if (title != null) {
                String[] titles = { title };
                tb = new TextBlock(titles, null, null);

                tb.tag = bookItem;

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tb;
    }

    protected static TextBlock createWapItem(BookItem bookItem) {
        TextBlock tb = null;
        try {

            if (bookItem == null)
                return tb;

            String title = bookItem.title;

            if (title != null) {
                String[] titles = { title };
                tb = new TextBlock(titles, null, null);

                tb.tag = bookItem;

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tb;
    }

    protected static TextBlock createSmsItem(BookItem bookItem) {
        TextBlock tb = null;
        try {

            if (bookItem == null)
                return tb;

            String title = bookItem.title;

            if (title != null) {
                String[] titles = { title };
                tb = new TextBlock(titles, null, null);

                tb.tag = bookItem;

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tb;
    }

    /**
     * Builds a two-style entry for book and picture items; it writes default author and name
     * values back into the item, so later readers of the same item see them.
     */
    protected static TextBlock createBookOrPicItem(BookItem bookItem) {
        TextBlock tb = null;
        try {

            if (bookItem == null)
                return tb;

            String info = null;
            if (bookItem.author == null || bookItem.author.trim().length() == 0) {
                // A blank author becomes a fixed placeholder both in the item and in the line
                // shown.
                bookItem.author = "作者:无";
                info = "作者:无";
            } else {
                info = "作者:" + bookItem.author;
            }
            if (bookItem.name == null) {
                bookItem.name = "";
            }
            String[] texts = null;

            tb = new TextBlock(null, null, null);

            // The type must be non-null here; buildSubcategory filters out items whose type is
            // null before calling.
            if (bookItem.type.equals("piclist")) {
                // Picture entries show the name as the main line and the author as a secondary
                // line.
                tb.setText(bookItem.name);
                if (info != null) {
                    texts = new String[] { info };
                }
                tb.setTexts(texts);
            } else if (bookItem.type.equals("booklist")) {
                String text = bookItem.name;
                texts = new String[] { text };
                tb.setText(text);
            }

            tb.setTextColor(0xa1a1a1);

            tb.setSelectable(true);

            if (bookItem.type != null && bookItem.type.equals("piclist")) {
                // The cover image URL is built from the session base URL, e.g. base +
                // "cover.action?id=42&resolution=240_320&size=35_50" for id 42.
                StringBuffer url = new StringBuffer();
                url.append(LoginSession.baseUrl);
                url.append("cover.action?");
                url.append("id=").append(bookItem.id).append("&");
                url.append("resolution=").append("240_320").append("&");
                url.append("size=").append("35_50");
                tb.setUrl(url.toString());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tb;
    }

    /**
     * Maps an "item" element into a BookItem; any other element name gives null.
     */
    protected static BookItem parseItem(Element item) {

        if (!item.getName().equals("item"))
            return null;

        BookItem bookItem = new BookItem();
        Vector attributes = null;
        int size = 0;

        try {
            attributes = item.getAttributes();

            try {
                // Non-empty element text becomes the title shown by the wap, sms and tel entries.
                String text = item.getText();
                if (text != null && !text.equals("")) {
                    bookItem.title = text;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (attributes != null)
                size = attributes.size();

            int index = 0;
            XmlAttribute att = null;

            // Attribute names not listed below are ignored; if a name repeats, the later value
            // overwrites the earlier one.
            for (; index < size;) {
                att = (XmlAttribute) attributes.elementAt(index++);
                String name = att.getName();
                String value = att.getValue();

                if (name.equals("id")) {
                    bookItem.id = value;
                } else if (name.equals("name")) {
                    bookItem.name = value;
                } else if (name.equals("score")) {
                    bookItem.score = value;
                } else if (name.equals("author")) {
                    bookItem.author = value;
                } else if (name.equals("type")) {
                    bookItem.type = value;
                } else if (name.equals("smscallback")) {
                    bookItem.token = value;
                } else if (name.equals("href")) {
                    bookItem.url = value;
                } else if (name.equals("smsrept")) {
                    bookItem.totalParts = value;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return bookItem;
    }

    /**
     * Returns the children of an element except text nodes that begin with a newline, which are
     * the whitespace between tags.
     */
    public static Vector getElements(Element parentElement) {
        Vector vct = null;
        try {
            // A null parent or a parent with no children gives null, not an empty vector; if every
            // child is filtered out the result is an empty vector.
            if (parentElement == null)
                return null;

            int n = parentElement.size();
            if (n != 0) {
                vct = new Vector(0);
            }
            Object elt;
            for (int i = 0; i < n; i++) {
                elt = parentElement.elementAt(i);
                // Reduced, the test keeps any non-null child that is either not a String or a
                // String not starting with "\n".
                if (elt == null
                        || !(elt instanceof String)
                        || (elt instanceof String && !((String) elt)
                                .startsWith("\n"))) {
                    if (elt != null)
                        vct.addElement(elt);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return vct;
    }

    /**
     * Hands every text child of a "msgs" node to the message centre, each wrapped in its own msgs
     * element.
     */
    public static void sendMessages(Element node) {
        String xml = null;
        String msgTxt = null;
        try {
            if (node.getName().equals("msgs")) {
                Object messageNode = null;
                Vector vct = getElements(node);
                if (vct != null) {
                    int size = vct.size();
                    for (int i = 0; i < size;) {
                        messageNode = vct.elementAt(i++);
                        if (messageNode instanceof String) {
                            msgTxt = (String) messageNode;
                            // Each text fragment is processed on its own, so a node with three
                            // text children makes three processMessages calls.
                            xml = "<msgs>" + msgTxt + "</msgs>";
                            xml = new String(xml.getBytes("UTF-8"), "UTF-8");

                            MessageCenter.getInstance().processMessages(xml);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            xml = null;
            msgTxt = null;
        }

    }

    /**
     * Parses the stream and returns the root's direct child nodes; a null stream gives null.
     */
    public static Vector parseChildren(InputStream in, String encode) {
        Element rootElt = null;
        Element child;
        Vector children = null;
        try {

            if (in == null)
                return children;

            // If parsing fails this returns null, rootElt.size() then throws and is caught, and
            // the caller gets the empty vector made below.
            rootElt = parseDocument(in, encode);

            children = new Vector(0);
            int cnt = rootElt.size();
            for (int i = 0; i < cnt; i++) {
                child = rootElt.getNode(i);
                if (child != null)
                    children.addElement(child);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return children;
    }

    /**
     * Reads the whole stream as one XML document and returns its root, or null when the stream is
     * null or parsing fails.
     */
    public static Element parseDocument(InputStream in, String encode)
            throws IOException {

        Element root = null;
        InputStreamReader reader = null;
        try {
            if (in == null)
                return null;

            // With no encoding given, the reader uses the platform default charset.
            if (encode != null)
                reader = new InputStreamReader(in, encode);
            else
                reader = new InputStreamReader(in);

            XmlReader xmlReader = new XmlReader(reader);
            XmlDocument doc = new XmlDocument();
            doc.parse(xmlReader);
            root = doc.getRoot();

        } catch (Exception ex) {
            // Parse errors are swallowed here, so callers must check for a null root.
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                // Closing the reader also closes the stream passed in, so the caller must not read
                // from it afterwards.
                reader.close();
                reader = null;
            }
        }
        return root;
    }

    /**
     * Replaces any dialog opened earlier with a new one holding either a text or a progress bar
     * with a label, then shows it and returns it.
     */
    public static AlertScreen showDialog(CommandHandler listener, String title,
            String text, Command yesCommand, Command noCommand,
            boolean isProgress, String progressTip, int fullHeight) {

        try {
            // Only the dialog remembered from the previous call is dismissed, so at most one
            // dialog opened here is left on screen.
            if (currentDialog != null)
                AppContext.canvas.dismiss(currentDialog);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // create a new dialog, optionally holding a progress bar
            currentDialog = null;
            currentDialog = new AlertScreen();

            if (title != null)
                currentDialog.setTitle(title);

            if (text != null)
                currentDialog.setText(text);

            // A progress dialog shows the bar; otherwise the text is set again, which covers a
            // dialog whose text is only given here.
            if (isProgress) {
                ProgressBar progressBox = new ProgressBar();
                progressBox.setCompact(true);
                progressBox.setLabel(progressTip);

                currentDialog.addComponent(progressBox);
            } else {
                currentDialog.setText(text);
            }
            if (yesCommand != null)
                currentDialog.addCommand(yesCommand);
            if (noCommand != null)
                currentDialog.addCommand(noCommand);

            // A fullHeight of zero or less lets the dialog shrink its layout to fit its content.
            if (fullHeight <= 0)
                currentDialog.resetLayout();

            if (listener != null) {
                currentDialog.setCommandHandler(listener);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // The dialog is shown even when building it threw part-way, so a half-filled dialog
            // can appear.
            AppContext.canvas.show(currentDialog);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return currentDialog;
    }

    /**
     * Reads the text of a "tips" node into a holder; any other node gives null, and empty text
     * leaves the value unset.
     */
    public static StringHolder parseTips(Element node) {

        if (!node.getName().equals("tips"))
            return null;

        StringHolder stringHolder = new StringHolder();
        Vector attributes = null;

        try {

            String text = node.getText();
            if (text != null && !text.equals("")) {
                stringHolder.value = text;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        attributes = node.getAttributes();
        if (attributes == null)
            return stringHolder;

        int i = 0;
        XmlAttribute attr;
        while (i < attributes.size()) {
            attr = (XmlAttribute) attributes.elementAt(i++);
            attr.getName();
            attr.getValue();
        }

        return stringHolder;
    }

    /**
     * Maps the attributes of a pagination element into a PageInfo, keeping every value as a
     * string.
     */
    public static PageInfo parsePagination(Element pageInfoElmt) {

        if (pageInfoElmt == null)
            return null;

        PageInfo pgInfo = null;
        Vector attributes = pageInfoElmt.getAttributes();

        try {
            XmlAttribute attr = null;

            if (attributes != null) {
                int i = 0;

                for (; i < attributes.size();) {
                    // The PageInfo is made lazily, so an element without attributes returns null
                    // rather than an empty object.
                    if (pgInfo == null)
                        pgInfo = new PageInfo();
                    attr = (XmlAttribute) attributes.elementAt(i++);
                    String name = attr.getName();
                    String value = attr.getValue();

                    if (name.equals("ret"))
                        pgInfo.type = value;

                    if (name.equals("totalpage"))
                        pgInfo.pageCount = value;

                    if (name.equals("pageidx"))
                        pgInfo.pageIndex = value;

                    if (name.equals("totalitem"))
                        pgInfo.totalCount = value;

                    if (name.equals("pos"))
                        pgInfo.position = value;

                    if (name.equals("center"))
                        pgInfo.center = value;

                    if (name.equals("autohide"))
                        pgInfo.autoHide = value;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return pgInfo;
    }

    /**
     * Dismisses whatever dialog the canvas reports as current, whichever method opened it, and
     * then repaints.
     */
    public static void hideDialog() {
        try {
            AlertScreen dialog = AppContext.canvas.getCurrentDialog();
            if (dialog != null) {
                AppContext.canvas.dismiss(dialog);
                dialog = null;
            }
            AppContext.canvas.repaint();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dismisses only the dialog created by showDialog and forgets it, so a second call does
     * nothing.
     */
    public static void clearDialog() {
        try {
            if (currentDialog != null) {
                AppContext.canvas.dismiss(currentDialog);
                currentDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Hashtable scanDirectory(String path, boolean createPath) {
        FileConnection fc = null;
        Hashtable table = new Hashtable(0);
        Object value = new Integer(1);
        boolean isOK = true;
        try {
            fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            // When the directory is missing and may be created, it is made and null is returned in
            // place of a table.
            if (!fc.exists() && createPath) {
                fc.mkdir();
                table = null;
                isOK = false;
            }

            Vector dirs = new Vector();
            if (isOK) {
                // If the directory is missing and creation was not asked for, list throws an
                // IOException, which is caught, and the empty table is returned.
                Enumeration enumeration = fc.list();
                String fileName = null;

                while (enumeration.hasMoreElements()) {
                    fileName = enumeration.nextElement().toString();
                    table.put(new StringBuffer().append(path).append("/")
                            .append(fileName).toString(), value);
                    // FileConnection lists directories with a trailing "/", so a slash after the
                    // first character marks a subdirectory.
                    if (fileName.indexOf("/") > 0) {
                        dirs.addElement(fileName);
                    }

                }

                int dirCount = dirs.size();
                if (dirCount > 0) {
                    value = new Integer(((Integer) value).intValue() + 1);
                    // subdirectories are scanned too, but their entries are not merged in
                    for (int i = 0; i < dirCount; i++) {
                        scanDirectory(new StringBuffer().append(path)
                                .append(dirs.elementAt(i).toString())
                                .toString(), false);
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fc != null)
                    fc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return table;
    }

    /**
     * Loads the saved resolution setting as three ints, or null when nothing is stored or the
     * record cannot be read.
     */
    public static int[] loadResolution() {
        RecordStore rs = null;
        int[] res = null;
        try {
            boolean keepUpdated = false;
            String storeName = "SETTINGRESOLUTION";

            // Passing true creates the store on first use, so an empty store is the normal
            // first-run case.
            rs = RecordStore.openRecordStore(storeName, true);

            if (rs.getNumRecords() != 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null,
                        keepUpdated);
                byte[] data = null;
                String[] vals = null;

                res = new int[3];
                while (re.hasNextElement()) {
                    int id = re.nextRecordId();

                    data = rs.getRecord(id);
                    // Records hold three numbers joined by "#%*", e.g. "240#%*320#%*1" becomes
                    // {240, 320, 1}; bytes are decoded with the default charset.
                    vals = TextUtils.split(new String(data), "#%*");

                    // With several records, each one overwrites the array, so the last record
                    // enumerated wins; fewer than three fields or a non-number makes the method
                    // return null.
                    res[0] = Integer.parseInt(vals[0]);
                    res[1] = Integer.parseInt(vals[1]);
                    res[2] = Integer.parseInt(vals[2]);

                }
            }

            rs.closeRecordStore();
            // Clearing rs after a successful close stops the finally block from closing the store
            // a second time.
            rs = null;

            return res;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                    rs = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Stores the first three entries of the array in the "#%*" format that loadResolution reads;
     * an array shorter than three throws before the store is opened, so nothing is saved.
     */
    public static void saveResolution(int[] resolution) {
        RecordStore rs = null;
        try {
            String value = resolution[0] + "#%*" + resolution[1] + "#%*"
                    + resolution[2];
            byte[] data = value.getBytes();
            String storeName = "SETTINGRESOLUTION";
            rs = RecordStore.openRecordStore(storeName, true);

            // An empty store gets a new record; otherwise every existing record is overwritten
            // with the same data, so they all stay equal.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                boolean keepUpdated = false;

                RecordEnumeration re = rs.enumerateRecords(null, null,
                        keepUpdated);

                while (re.hasNextElement()) {
                    int id = re.nextRecordId();
                    rs.setRecord(id, data, 0, data.length);
                }
            }

            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                    rs = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Makes the directory at the URL if it does not exist yet; failures are only printed.
     */
    public static void createDirectory(String url) {

        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(url);
            if (!fc.exists()) {
                fc.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    fc = null;
                }
            }
        }
    }

    /**
     * Deletes a file, or a directory together with everything in it, by recursing into each listed
     * entry before deleting the entry itself.
     */
    public static void deleteFile(String path) {
        System.out.println("to be deleted: " + path);
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(path);

            if (fc.exists()) {
                // Read-only entries are made writable first so that the delete can succeed.
                if (!fc.canWrite()) {
                    System.out.println("file is read only.");
                    fc.setWritable(true);
                }

                if (fc.isDirectory()) {
                    // A directory must be empty before it can be deleted, so its children go
                    // first; subdirectory names end in "/", so their child paths end in "/" too.
                    Enumeration list = fc.list();
                    while (list.hasMoreElements()) {
                        deleteFile(new StringBuffer().append(path).append("/")
                                .append(list.nextElement()).toString());
                    }
                }
                fc.delete();
            } else
                System.out.println("file don't exsit!");

        } catch (Exception e) {
            // Failures are printed and not thrown, so a caller cannot tell whether the delete
            // worked.
            System.out.println("Error: " + e.toString());
        } finally {
            try {
                fc.close();
            } catch (Exception ex) {
                System.out.println(ex.toString());
            }

        }

    }

}
