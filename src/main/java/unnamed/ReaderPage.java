/*
 * Shows one chapter of a book in a paged text view and runs chapter loading, page and chapter
 * navigation, bookmarks, comments and whole-book download from the reader menu. Chapter text lives
 * in a local ".chapter" file; when that file is missing, a ResponseHandler fetches it and
 * onConnection either writes the body to the file and calls onFinish, or shows a notice parsed
 * from an XML reply. onFinish and onEvent then pass the book to background tasks that load and lay
 * out the text off the calling thread. pageIndex holds the target chapter while a load is in
 * flight and is copied into book.chapterIndex only in onEvent, so navigation sets it before
 * calling loadCurrentChapter. Menu actions arrive through handleCommand, which compares commands
 * by identity against shared UiResources instances.
 */
package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

public class ReaderPage extends BaseScreen implements Callback, Controllable,
        ActionHandler, ProgressListener, CommandHandler, ItemCommandListener,
        Runnable {

    /**
     * Book being read; loadCurrentChapter may swap it for the matching shelf copy, so never cache
     * this reference elsewhere.
     */
    Book book = null;
    PagedTextView canvas = null;
    /**
     * Current layout: offsets and items are parallel vectors indexed by line, giving each line's
     * text offset and its text.
     */
    ListPair lines = null;
    AlertScreen dialog = null;
    ProgressListener listener;
    /**
     * Handler for the current network or unpack step; a new one replaces it on each request, and
     * onEvent releases it and sets it to null.
     */
    private ResponseHandler loader;
    /**
     * Started only by the first constructor; its body is run(), which builds the menu and loads
     * the chapter off the constructing thread.
     */
    private Thread worker;
    /**
     * ChapterInfo entries indexed by chapter number; read only for books that are not unlocked.
     */
    private Vector chapters;
    /**
     * Indices into UiResources.fonts, zoomLevels and themeColors, filled from saved preferences as
     * res[0], res[1] and res[2].
     */
    int fontIndex, lineSpacingIndex, themeIndex; //字体大小，放大倍数，皮肤选择
    TickerThread ticker;
    protected HttpRequestTask commentTask;
    /**
     * Last URL built by buildChapterUrl or submitComment; the two share it.
     */
    private String url;
    /**
     * Static command matched in handleCommand to start a whole-book download.
     */
    public static Command okCommand = new Command("确定", Command.SCREEN, 1);
    /**
     * Kept apart from url so a book download never overwrites the chapter URL.
     */
    private String downloadUrl;
    /**
     * Snapshot from book.getBookmarks() taken each time the list dialog is built; each item's tag
     * is a position in it.
     */
    Vector bookmarks = null;
    MenuTextItem[] bookmarkItems = null;
    int bookmarkCount = 0;
    /**
     * Shared by the comment dialog and the jump dialog; whichever was shown last is the one read.
     */
    private TextInputItem inputField;
    /**
     * Small system font by default; replaced by the saved font when preferences exist.
     */
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Chapter being loaded; committed to book.chapterIndex only when onEvent(Book) runs.
     */
    int pageIndex;
    /**
     * True for the first load from the progress-listener constructor; previousChapter and
     * nextChapter clear it, so onEvent hides the dialog instead of reporting 100 to the listener.
     */
    private boolean notifyProgress = true;
    private Notice notice;
    /**
     * This command and the next are the two commands added to the loading dialog.
     */
    private Command optionsCommand = new Command("选项", Command.SCREEN, 1);
    private Command backCommand = new Command("返回", Command.BACK, 1);
    /**
     * Set by isBookOnShelf only on a match and left unchanged otherwise, so it is read only after
     * that method returns true.
     */
    private int matchIndex = 0;

    /**
     * Opens the chapter file only to test that it exists: when missing, the chapter URL is built
     * and a request starts whose reply reaches onConnection; when present, it goes straight to
     * onFinish. Failures are printed only and show no dialog.
     */
    private void loadChapterFile() {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(book.fullPath);

            if (!fc.exists()) {
                buildChapterUrl();
                loader = new ResponseHandler(book, this, url, this,
                        this);
                loader.requestCurrentUrl();
            } else {
                onFinish();
            }
        } catch (Exception e) { //Catch exception
            e.printStackTrace();
        } finally { //Finally clause to close the file connection
            try {//关闭nbp中的inputstream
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
     * Used when a book is opened from a listing with a progress listener. The view is not built
     * here; the worker thread fetches or opens the chapter, and onEvent later reports progress to
     * the listener.
     */
    public ReaderPage(ProgressListener listener, Vector chapters, Book book) {
        setDisplay(AppContext.canvas);
        super.resetLayout();
        this.book = book; //真实的selected 书
        this.pageIndex = this.book.chapterIndex;
        setStatus(this.book.chapterLink);
        notifyProgress = true;
        this.listener = listener;
        this.chapters = chapters;
        this.book.fullPath = "file:///" + Book.APP_DIR_NAME + "/" + "download" + "/"
                + this.book.bookId + "/" + this.book.chapterTitle
                + ".chapter";
        // Called after fullPath is assigned; loadCurrentChapter later builds sibling chapter paths
        // from book.parentPath.
        this.book.computeParentPath();
        // Null leaves the default small font and all three indices at 0.
        int[] res = XmlUtil.loadResolution();
        if (res != null) {
            fontIndex = res[0];
            lineSpacingIndex = res[1];
            themeIndex = res[2];
            font = UiResources.fonts[fontIndex];
        }
        // Started before ticker is assigned; run() does not touch ticker.
        worker = new Thread(this);
        worker.start();

        ticker = new TickerThread(this);
    }

    /**
     * Does nothing until canvas exists, so the first constructor's preferences change only the
     * font field.
     */
    public void applyFont(Font font, int lineSpacing, int textColor, int backgroundColor) {
        if (canvas != null) {
            canvas.setFont(font);
            canvas.setLineSpacing(lineSpacing);
            canvas.setTextColor(textColor);
            canvas.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Line spacing is the zoom level times 4, so a zoom level of 2 gives 8; themeColors[t][0] is
     * the text color and [1] the background. Without saved preferences it uses spacing 4 and theme
     * 0.
     */
    void applyLayoutFromPrefs() {
        int[] res = XmlUtil.loadResolution();

        if (res != null) {
            fontIndex = res[0];
            lineSpacingIndex = res[1];
            themeIndex = res[2];

            font = UiResources.fonts[fontIndex];
            applyFont(font, UiResources.zoomLevels[lineSpacingIndex] * 4, UiResources.themeColors[themeIndex][0], UiResources.themeColors[themeIndex][1]);
        } else {
            applyFont(font, 4, UiResources.themeColors[0][0], UiResources.themeColors[0][1]);
        }
    }

    /**
     * Used when the book's text can be laid out at once: the view is built on the calling thread
     * and the loading dialog is hidden once the text is set.
     */
    public ReaderPage(Book book) {
        setDisplay(AppContext.canvas);
        showLoadingMenu();
        super.resetLayout();
        setTitle("#键切换全屏");
        this.book = book; //真实的selected 书
        setStatus(this.book.chapterLink);
        this.pageIndex = book.chapterIndex;
        addMenuItems();
        canvas = new PagedTextView(this.book);
        canvas.setViewTop(book.getCount());

        // Must run after canvas is created, so applyFont reaches it, and before layoutAt, so the
        // layout uses the saved font.
        applyLayoutFromPrefs();

        lines = this.book.layoutAt(1, font, AppContext.shelf.textWidth);
        XmlUtil.hideDialog();
        canvas.setContent(lines);
        addComponent(canvas);
        canvas.setListener((Controllable) this);
        ticker = new TickerThread(this);
    }

    /**
     * Chapter request: cid carries chapterTitle, whereas buildDownloadUrl puts bookId there;
     * values are appended as they are.
     */
    private void buildChapterUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LoginSession.baseUrl).append("download.action?");
        buffer.append("uid=").append(AppContext.session.uid).append("&");
        buffer.append("cid=").append(book.chapterTitle).append("&");
        buffer.append("width=").append(AppContext.session.screenWidth).append("&");
        buffer.append("height=").append(AppContext.session.screenHeight).append("&");
        buffer.append("ua=").append(AppContext.session.platform);
        url = buffer.toString();
        buffer = null;
    }

    /**
     * Starts the request with this screen as its callback; a failure while creating or starting it
     * is only printed.
     */
    private void sendComment(String url) {
        try {
            commentTask = new HttpRequestTask(this, url,
                    (byte) 1);
            commentTask.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The menu depends on the book: download-all appears only when it is not unlocked, while table
     * of contents, previous and next chapter, and review appear only for a BookReader. Jump, full
     * screen, both bookmark commands, settings, bookshelf and back are added for every book.
     */
    private void addMenuItems() {
        if (!((Book) book).unlocked) {
            addCommand(UiResources.downloadAllCommand);
        }
        addCommand(UiResources.readNavigateCommand);
        if (book instanceof BookReader) {
            replaceCommands(UiResources.readNavigateCommand, UiResources.tableOfContentsCommand);//章节目录
        }
        replaceCommands(UiResources.readNavigateCommand, UiResources.jumpCommand);//跳转
        if (book instanceof BookReader) {
            replaceCommands(UiResources.readNavigateCommand, UiResources.prevChapterCommand);//上一章
            replaceCommands(UiResources.readNavigateCommand, UiResources.nextChapterCommand);//下一章
        }
        addCommand(UiResources.toggleFullScreenCommand);//全屏

        addCommand(UiResources.bookmarkCommand);
        replaceCommands(UiResources.bookmarkCommand, UiResources.addBookmarkKeyCommand);//添加书签
        replaceCommands(UiResources.bookmarkCommand, UiResources.manageBookmarksCommand);//浏览书签
        if (book instanceof BookReader) {
            addCommand(UiResources.reviewBookCommand);//评论
        }
        addCommand(UiResources.readSettingsCommand2);//阅读设置
        addCommand(UiResources.myBookshelfCommand);//我的书架
        addCommand(UiResources.backCommand1);

        setCommandHandler(this);
    }

    /**
     * The text field takes up to 100 characters; with setDismissable(false) the dialog leaves
     * through publishReviewCommand or cancelCommand3, both handled in handleCommand.
     */
    private void showCommentDialog() {
        dialog = new AlertScreen();
        dialog.setText(" " + "请发表评论");
        dialog.addCommand(UiResources.publishReviewCommand);
        dialog.addCommand(UiResources.cancelCommand3);
        dialog.setCommandHandler(this);
        inputField = new TextInputItem("", "", 100, ReaderMidlet.display);
        inputField.setFocused(false);
        dialog.addComponent(inputField);
        dialog.setDismissable(false);
        AppContext.canvas.show(dialog);
    }

    /**
     * Empty or null input shows a 2-second alert and sends nothing; otherwise it hides the dialog,
     * shows the network dialog and sends cid=bookId with the text UTF-8 encoded. The empty check
     * calls equals on the literal, so it cannot throw on null.
     */
    private void submitComment() {
        try {
            String text = inputField.getValue();
            if ("".equals(text) || null == text) {
                dialog = new AlertScreen();
                dialog.setText("评论不能为空,请重新输入");
                dialog.setTimeout(2);
                dialog.addCommand(UiResources.backCommand2);
                dialog.setCommandHandler(this);
                AppContext.canvas.show(dialog);
            } else {
                XmlUtil.hideDialog();
                showLoadingDialog();
                StringBuffer buffer = new StringBuffer();
                buffer.append(LoginSession.baseUrl).append("comment.action?");
                buffer.append("uid=").append(AppContext.session.uid).append(
                        "&");
                buffer.append("cid=").append(book.bookId)
                        .append("&");
                buffer.append("content=").append(UrlCodec.encode(text, "UTF-8"));

                url = buffer.toString();
                buffer = null;
                sendComment(url);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The item's tag picks the action: a ChargeItem goes to the current loader's payment flow, so
     * a request must already have created loader; an Integer is a bookmark index. Any command
     * other than delete opens the bookmark.
     */
    public void onItemCommand(Command command, Component item) { //购买书籍书签处理
        if (item instanceof MenuTextItem) {
            if (item.tag instanceof ChargeItem) {
                ChargeItem chargeItem = ((ChargeItem) item.tag);
                loader.pendingText = chargeItem.text;
                loader.handlePayItem(chargeItem);
            } else if (item.tag instanceof Integer) {
                XmlUtil.hideDialog(); //关闭当前书签列表
                if (command == UiResources.openCommand) { //打开
                    openBookmark(item);
                } else if (command == UiResources.deleteCommand) {
                    System.out.println("delete bookmark");
                    deleteBookmark(item);
                } else {
                    openBookmark(item);
                }
            }
        }
    }

    /**
     * Cancels any request in flight and closes whatever dialog is showing.
     */
    public void onHide() {

        if (loader != null) {
            loader.cancelWorker();
        }

        XmlUtil.hideDialog();
    }

    /**
     * Every branch compares the command by identity with a shared UiResources instance or
     * okCommand, so only those exact objects are handled.
     */
    public void handleCommand(Command command, BaseScreen screen) {
        if (command == UiResources.cancelCommand1) {
            if (loader != null) {
                loader.cancelWorker();
            }
            XmlUtil.hideDialog();
        } else if (command == UiResources.publishReviewCommand) { //发表评论
            submitComment();
        } else if (command == UiResources.okCommand3) { //充值后确认
            loader.requestPayment();
        } else if (command == UiResources.okCommand2) { //选择项目后确认
            // The selected item's tag is preferred; with no selection, the dialog's own tag is
            // used as the ChargeItem.
            BaseScreen dlg = AppContext.canvas.getCurrent();
            ChargeItem chargeItem = (ChargeItem) (dlg.getSelectedItem() != null ? dlg.getSelectedItem().tag : dlg.getTag());
            loader.pendingText = chargeItem.text;
            loader.handlePayItem(chargeItem);
        } else if (command == UiResources.okCommand5) {
            jumpToPercent();
        } else if (command == UiResources.openCommand) {
            openBookmark(null);
        } else if (command == UiResources.deleteCommand) {
            deleteBookmark(null);
        } else if (command == UiResources.tableOfContentsCommand) { //章节目录
            showChapterList();
        } else if (command == UiResources.jumpCommand) { //跳转
            showJumpDialog();
        } else if (command == UiResources.prevChapterCommand) {
            previousChapter();
        } else if (command == UiResources.nextChapterCommand) {
            nextChapter();
        } else if (command == UiResources.toggleFullScreenCommand) {
            // setActive(true) hides the bars and flags the layout for recomputation.
            canvas.toggled = true;
            setActive(true);
        } else if (command == UiResources.addBookmarkKeyCommand) {
            addBookmark();
        } else if (command == UiResources.manageBookmarksCommand) {
            showBookmarkList();
        } else if (command == UiResources.reviewBookCommand) {
            showCommentDialog();
        } else if (command == UiResources.readSettingsCommand2) {
            setBorderVisible(true);
            ReadSettingsScreen rsc = new ReadSettingsScreen(this);
            AppContext.canvas.show(rsc);
        } else if (command == UiResources.myBookshelfCommand) {
            // Saves the current position as a bookmark before leaving, then stops the ticker and
            // shows the shelf singleton with a refreshed book list.
            addBookmarkAtCursor();
            ticker.stopRunning();
            ShelfScreen sf = ShelfScreen.getInstance();
            sf.setBooks(AppContext.shelf.getBooks());
            AppContext.canvas.show(sf);
        } else if (command == UiResources.backCommand1) {
            // Same as the bookshelf branch, but it checks ticker for null and returns to the
            // previous screen.
            addBookmarkAtCursor();
            ShelfScreen sf = ShelfScreen.getInstance();
            sf.setBooks(AppContext.shelf.getBooks());
            if (ticker != null) {
                ticker.stopRunning();
            }
            AppContext.canvas.back();
        } else if (command == okCommand) {
            buildDownloadUrl();
            showLoadingDialog();
            loader = new ResponseHandler(book, this, downloadUrl, this,
                    this);
            loader.requestCurrentUrl();
        } else if (command == UiResources.downloadAllCommand) { //下载全书
            // A BookReader with the same bookId already on the shelf blocks a second download.
            if (isBookOnShelf()) {
                dialog = new AlertScreen();
                dialog.setText("书籍已存在");
                dialog.setTimeout(5);
                dialog.addCommand(UiResources.backCommand2);
                dialog.setCommandHandler(this);
                AppContext.canvas.show(dialog);
            } else {
                buildDownloadUrl();
                showLoadingDialog();
                loader = new ResponseHandler(book, this, downloadUrl,
                        this, this);
                loader.requestCurrentUrl();
            }
        } else if (command == UiResources.cancelCommand3 || command == UiResources.okCommand4) { //点击取消或者确定后关闭对话框
            XmlUtil.hideDialog();
        } else if (command == UiResources.backCommand2 || command == UiResources.okCommand6) { //点击取消或者确定后关闭对话框
            XmlUtil.hideDialog();
        }
    }

    /**
     * Whole-book request: the same query as a chapter request but with cid=bookId, kept in
     * downloadUrl.
     */
    private void buildDownloadUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LoginSession.baseUrl).append("download.action?");
        buffer.append("uid=").append(AppContext.session.uid).append("&");
        buffer.append("cid=").append(book.bookId).append("&");
        buffer.append("width=").append(AppContext.session.screenWidth).append("&");
        buffer.append("height=").append(AppContext.session.screenHeight).append("&");
        buffer.append("ua=").append(AppContext.session.platform);

        downloadUrl = buffer.toString();
        buffer = null;
    }

    /**
     * Records the first visible line's offset and text under the current chapter; returns without
     * saving when the layout has no lines.
     */
    void addBookmarkAtCursor() {
        if (lines.offsets == null || lines.offsets.size() == 0) { //当前页没有文字
            return;
        }
        int idx = canvas.getFirstVisibleIndex();
        int offset = ((Integer) lines.offsets.elementAt(idx)).intValue();
        book.saveBookmark(book.chapterIndex, offset, (String) lines.items.elementAt(idx),
                book.chapterTitle, book.chapterLink);
    }

    /**
     * The tag is a position in the bookmark snapshot; the list is rebuilt afterwards so every tag
     * matches the new snapshot.
     */
    private void deleteBookmark(Component com) {
        int idx = ((Integer) ((MenuTextItem) com).tag).intValue();
        book.deleteBookmark(idx);
        XmlUtil.hideDialog();
        showBookmarkList();
    }

    //跳行至书签
    public void jumpToBookmark() {
        // With no lines the offset stays 0; the reload at that offset runs on its own thread.
        int idx = canvas.getFirstVisibleIndex();
        int offset = 0;
        if (lines.offsets.size() != 0) {
            offset = ((Integer) lines.offsets.elementAt(idx)).intValue();
        }

        new Thread(new OffsetLoadTask(this, offset)).start();
    }

    /**
     * Each item is labelled date, two spaces, text, and tagged with its position so onItemCommand
     * can find it; an empty list shows a message instead.
     */
    private void showBookmarkList() {
        dialog = new AlertScreen();
        bookmarks = book.getBookmarks();
        bookmarkCount = bookmarks.size();
        bookmarkItems = new MenuTextItem[bookmarkCount];
        if (bookmarkCount != 0) {
            dialog.setTitle("书签列表");
            for (int i = 0; i < bookmarkCount; i++) {
                Bookmark item = (Bookmark) bookmarks.elementAt(i);
                bookmarkItems[i] = new MenuTextItem(item.date + "  " + item.text);

                bookmarkItems[i].tag = new Integer(i);
                bookmarkItems[i].addCommand(UiResources.openCommand);//打开
                bookmarkItems[i].addCommand(UiResources.deleteCommand);//删除
                bookmarkItems[i].setListener(this);
                dialog.addComponent(bookmarkItems[i]);
            }
            dialog.addCommand(UiResources.backCommand2);
        } else {
            dialog.setText("还没有添加任何书签");
            dialog.addCommand(UiResources.backCommand2);
        }
        dialog.setCommandHandler(this);
        AppContext.canvas.show(dialog);
    }

    /**
     * Shows the loading dialog first, then loads the bookmark at that index on a new thread.
     */
    private void openBookmark(Component com) { //打开书签
        int idx = ((Integer) ((MenuTextItem) com).tag).intValue();
        showLoadingMenu();

        new Thread(new LoadItemTask(this, idx)).start();
    }

    /**
     * On an empty page the bookmark gets offset 0 and empty text; a 5-second confirmation follows.
     * Any exception is printed only.
     */
    private void addBookmark() { //添加书签
        try {
            int idx = canvas.getFirstVisibleIndex();
            int offset = 0;
            String para = "";
            if (lines.offsets.size() != 0) {
                offset = ((Integer) lines.offsets.elementAt(idx)).intValue();
                para = (String) lines.items.elementAt(idx);
            }
            book.addBookmark(book.chapterIndex, offset, para,
                    book.chapterTitle, book.chapterLink);

            dialog = new AlertScreen();
            dialog.setText("添加书签成功！");
            dialog.setTimeout(5);
            dialog.addCommand(UiResources.backCommand2);
            dialog.setCommandHandler(this);
            AppContext.canvas.show(dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the chapter list on a new thread.
     */
    private void showChapterList() {
        setBorderVisible(true);
        new Thread(new ScreenSwitchTask(this)).start();
    }

    /**
     * The field allows two numeric characters, so input covers 0 to 99: "50" starts
     * LoadByIndexTask with 50, a negative value shows a 2-second error, and empty input only
     * closes the dialog.
     */
    private void jumpToPercent() {
        String percent = inputField.getValue();
        if (!"".equals(percent)) {
            int p = Integer.parseInt(percent);
            if (p < 0) {
                AlertScreen alertDialog = new AlertScreen();
                alertDialog.setText("您的输入有误...");
                alertDialog.addCommand(UiResources.backCommand2);
                alertDialog.setTimeout(2);
                alertDialog.setCommandHandler(this);
                AppContext.canvas.show(alertDialog);
            } else {
                XmlUtil.hideDialog();
                showLoadingMenu();
                new Thread(new LoadByIndexTask(this, p)).start();
            }
        } else {
            XmlUtil.hideDialog();
        }
    }

    private void showJumpDialog() {
        dialog = new AlertScreen();
        dialog.setText(" 跳转到                     百分数(0--99)");
        dialog.addCommand(UiResources.okCommand5);
        dialog.addCommand(UiResources.cancelCommand3);
        dialog.setCommandHandler(this);
        // Limits input to two digits.
        inputField = new TextInputItem("", "", 2, ReaderMidlet.display);
        inputField.setInputMode(TextField.NUMERIC);
        dialog.addComponent(inputField);
        dialog.setDismissable(false);
        AppContext.canvas.show(dialog);
    }

    /**
     * Sets whether the bars are hidden and clears layoutValid.
     */
    public void setActive(boolean active) {
        barsHidden = active;
        layoutValid = false;
    }

    /**
     * Moves pageIndex forward only while the current chapter is before the last: with chapterCount
     * 10, index 8 loads 9, and index 9 shows the end alert.
     */
    private void nextChapter() {
        try {
            notifyProgress = false;
            pageIndex = book.chapterIndex;
            if (book.chapterIndex < book.chapterCount - 1) {
                pageIndex++;
                loadCurrentChapter();
            } else {
                dialog = new AlertScreen();
                dialog.setText("已经是结尾了");
                dialog.setTimeout(5);
                dialog.addCommand(UiResources.backCommand2);
                dialog.setCommandHandler(this);
                AppContext.canvas.show(dialog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Network-wait dialog whose cancel command (cancelCommand3) only hides it.
     */
    private void showLoadingDialog() {
        XmlUtil
                .showDialog(this, "", null, null, UiResources.cancelCommand3, true,
                        "正在联网，请稍候...", 0);
    }

    /**
     * A book that is not unlocked but has a BookReader copy on the shelf is replaced by that copy
     * and marked unlocked. Unlocked books either run checkAndProceed when checkBookmark(pageIndex)
     * is true or reload on a new thread; other books read chapter data from chapters and fetch the
     * file only when it is missing.
     */
    private void loadCurrentChapter() {
        try {
            if (!((Book) book).unlocked) { //非购买后的书籍，在数据库中找是否存在同样的书籍,用当前书替换，再执行switch bookTask
                if (isBookOnShelf()) {
                    book = (Book) AppContext.shelf.getBooks().elementAt(matchIndex);
                    ((Book) book).unlocked = true;
                }
            }

            if (((Book) book).unlocked) { //已购买的书籍
                if (((BookReader) book).checkBookmark(pageIndex)) {//下一章已下载
                    showLoadingDialog();
                    loader = new ResponseHandler((BookReader) book, this, this,
                            this);
                    loader.checkAndProceed();
                } else { //下一章未下载
                    showLoadingMenu();
                    new Thread(new ReloadTask(this)).start();
                }
            } else {
                // publisher becomes chapterTitle, which names the file and the cid of the request;
                // coverUrl becomes chapterLink.
                ChapterInfo chapterInfo = (ChapterInfo) chapters.elementAt(pageIndex);
                book.chapterTitle = chapterInfo.publisher;
                book.chapterLink = chapterInfo.coverUrl;
                book.fullPath = book.parentPath + "/" + book.chapterTitle + ".chapter";

                if (!FileUtils.fileExists(book.fullPath)) {
                    buildChapterUrl();
                    showLoadingDialog();
                    loader = new ResponseHandler(book, this, url, this, this);
                    loader.requestCurrentUrl();
                } else {
                    onFinish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves pageIndex back unless already at chapter 0, where it shows the start alert.
     */
    private void previousChapter() {
        notifyProgress = false;
        pageIndex = book.chapterIndex;
        if (book.chapterIndex > 0) {
            pageIndex--;
            loadCurrentChapter();
        } else {
            dialog = new AlertScreen();
            dialog.setText("已经是开头了");
            dialog.setTimeout(5);
            dialog.addCommand(UiResources.backCommand2);
            dialog.setCommandHandler(this);
            AppContext.canvas.show(dialog);
        }
    }

    /**
     * Ignored while book.layingOut is set; loads the next page on a new thread, or moves to the
     * next chapter when the book reports its end.
     */
    public void open() {
        try {
            if (!book.layingOut) {
                if (!book.isAtEnd()) {
                    showLoadingMenu();
                    new Thread(new NextLoadTask(this)).start();
                } else {
                    nextChapter();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of open(): loads the previous page, or moves to the previous chapter at the start.
     */
    public void close() {
        try {
            if (!book.layingOut) {
                if (!book.isAtStart()) {
                    showLoadingMenu();
                    new Thread(new PrevLoadTask(this)).start();
                } else {
                    previousChapter();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When openStream returns true the book goes through checkAndProceed on a new handler;
     * otherwise onEvent runs at once.
     */
    public void onFinish() {
        try {
            if (((BookReader) book).openStream()) {
                loader = new ResponseHandler((BookReader) book, this, this,
                        this);
                loader.checkAndProceed();
            } else {
                onEvent(book);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Worker body for the first constructor: menu first, then the chapter file check.
     */
    public void run() {
        addMenuItems();
        loadChapterFile();
    }

    /**
     * Root "nr" supplies center and autohide; title and msg come from direct child elements.
     * notice is created before parsing, so a parse failure leaves it partly filled.
     */
    private void parseNoticeXml(byte[] res) {
        try {
            notice = new Notice();
            InputStreamReader reader = new InputStreamReader(
                    new ByteArrayInputStream(res), "UTF-8");
            XmlReader baseReader = new XmlReader(reader);
            XmlDocument document = new XmlDocument();
            document.parse(baseReader);
            Element root = document.getRoot();
            if (root.getName().equals("nr")) {
                notice.center = root.getValue("center").getValue();
                notice.autohide = root.getValue("autohide").getValue();
            }
            Vector lstRoot = NodeFilter.childElements(root);
            for (int i = 0; i < lstRoot.size(); i++) {
                Element element = (Element) lstRoot.elementAt(i);
                String name = element.getName();
                if (name.equals("title")) {
                    notice.title = element.getText();
                } else if (name.equals("msg")) {
                    notice.msg = element.getText();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole body into memory in 1024-byte chunks. An "application/nbp" reply is written
     * to the chapter file and opened through onFinish; a reply containing "text/XML", matched by
     * exact substring, becomes an alert that hides after 5 seconds when autohide is "true". Any
     * exception shows the network error alert.
     */
    public void onConnection(HttpConnection con) {
        XmlUtil.hideDialog();
        FileConnection fc = null;
        DataOutputStream fis = null;
        InputStream inputStream = null;
        ByteArrayOutputStream bos = null;
        byte[] res = null;
        try {
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            inputStream = con.openDataInputStream();
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }

            res = bos.toByteArray();
            String contentType = con.getHeaderField("content-type");//application/nbp; charset=UTF-8
            if (contentType.indexOf("application/nbp") != -1) {
                //写入文件,打开本章节
                fc = (FileConnection) Connector.open(book.fullPath);
                if (!fc.exists()) {
                    fc.create();
                }
                fis = new DataOutputStream(fc.openOutputStream());

                fis.write(res);
                // Streams closed here are set to null so the finally block skips them.
                fis.close();
                fis = null;
                fc.close();
                fc = null;

                onFinish();
            } else if (contentType.indexOf("text/XML") != -1) {
                parseNoticeXml(res);
                XmlUtil.hideDialog();
                dialog = new AlertScreen();
                if ("true".equals(notice.autohide)) {
                    dialog.setTimeout(5);
                }
                dialog.setText(notice.msg);
                dialog.addCommand(UiResources.okCommand6);
                dialog.setCommandHandler(this);
                AppContext.canvas.show(dialog);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onError(e);
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                    bos = null;
                }
                if (fis != null) {
                    fis.close();
                    fis = null;
                }
                if (fc != null) {
                    fc.close();
                    fc = null;
                }
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (con != null) {
                    con.close();
                    con = null;
                }
                res = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback hooks: this screen maps no errors and reports response code 0.
     */
    public Exception mapError(Exception e) {
        return null;
    }

    public int getResponseCode() {
        return 0;
    }

    /**
     * Shows an alert raised by the loader, with this screen handling its commands.
     */
    public void onEvent(AlertScreen alert) {
        alert.setCommandHandler(this);
        AppContext.canvas.show(alert);
    }

    /**
     * The parameter shadows the field; the tasks receive the parameter, while this.book gets the
     * committed chapterIndex. Unlocked books open that chapter and load it on a new thread; others
     * take chapterLink from chapters, save the book and switch on a new thread.
     */
    public void onEvent(final Book book) { //事件处理器，在一本书完整下载，与解包完成后调用
        XmlUtil.hideDialog();
        if (loader != null) {
            loader.releaseResources();
            loader = null;
        }
        this.book.chapterIndex = pageIndex;
        if (((Book) this.book).unlocked) {
            this.book.openChapter(this.book.chapterIndex);
            showLoadingMenu();
            new Thread(new ChapterLoadTask(this, book)).start();
        } else {
            ChapterInfo chapterInfo = (ChapterInfo) chapters.elementAt(this.book.chapterIndex);
            this.book.chapterLink = chapterInfo.coverUrl;
            this.setStatus(this.book.chapterLink);
            showLoadingMenu();
            this.book.save();
            new Thread(new BookSwitchTask(this, book)).start();
            // True only on the first load; chapter navigation hides the dialog instead.
            if (notifyProgress) {
                listener.onProgress(100);
            } else {
                XmlUtil.hideDialog();
            }
        }
    }

    private void showLoadingMenu() {
        dialog = new AlertScreen();
        dialog.setText("加载中...");
        dialog.addCommand(optionsCommand);
        dialog.addCommand(backCommand);
        dialog.setDismissable(false);
        AppContext.canvas.show(dialog);
    }

    /**
     * Finds the first BookReader on the shelf with the same bookId and records its position in
     * matchIndex.
     */
    private boolean isBookOnShelf() {
        boolean match = false;
        Vector books = AppContext.shelf.getBooks();
        for (int i = 0; i < books.size(); i++) {
            Book book = (Book) books.elementAt(i);
            if (book instanceof BookReader) {
                if (book.bookId.equals(this.book.bookId)) {
                    match = true;
                    matchIndex = i;
                    break;
                }
            }
        }
        return match;
    }

    /**
     * Progress from the loader is ignored.
     */
    public void onProgress(int percent) {
    }

    /**
     * Any failure reported here shows the same network-failure alert.
     */
    public void onError(Exception error) {
        XmlUtil.hideDialog();
        dialog = new AlertScreen();
        dialog.setText("联网失败!请检查网络状态!");
        dialog.addCommand(UiResources.backCommand2);
        dialog.setCommandHandler(this);
        AppContext.canvas.show(dialog);
    }

    /**
     * Reset adds a bookmark, with its confirmation alert.
     */
    public void reset() {
        addBookmark();
    }

    /**
     * Hints 0 to 3 pick a key tip; any other value keeps the full-screen tip. The canvas is
     * repainted so the new title shows.
     */
    public void showTitleHint(int hint) {
        String title = "#键切换全屏";
        switch (hint) {
            case 0:
                title = "#键切换全屏";
                break;
            case 1:
                title = "4/6键翻页";
                break;
            case 2:
                title = "2/8键滚屏";
                break;
            case 3:
                title = "*键添加书签";
                break;
            default:
                break;
        }
        setTitle(title);
        AppContext.canvas.repaint();
    }
}
