/*
 * Shows the user's bookshelf as a paged list of cover items, with a status line counting the books
 * and a page label such as "2/3". A single instance comes from getInstance, and setBooks swaps in
 * a new book vector and rebuilds the list. Opening, deleting and paging each start a new thread on
 * this object; the synchronized run does the pending work and then rebuilds the current page from
 * pageIndex. Menu commands lead to other screens. For network-backed screens, the target is parked
 * in currentScreen behind a waiting dialog until onProgress reports 100, while onError or a cancel
 * command drops it.
 */
package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class ShelfScreen
  extends BaseScreen
  implements Callback, ProgressListener, CommandHandler, ItemCommandListener, Runnable
{
  /**
   * Holds the Book objects in shelf order; each page shows a contiguous slice of it, and setBooks
   * replaces the whole vector.
   */
  public Vector books = new Vector(0);
  
  /**
   * Non-null while the page-jump dialog is up; showJumpDialog does nothing while it is set, so
   * every path that dismisses the dialog also nulls this field.
   */
  private AlertScreen jumpDialog;
  /**
   * Handed from the UI thread to run: the open path stores the clicked Component, the delete path
   * stores its Book, and run casts back according to which thread it is on.
   */
  private Object pendingItem;
  private TextInputItem pageInputField;
  /**
   * Books per page, 10 unless loadPageSize reads another value.
   */
  private int pageSize = 10;
  private int pageCount;
  /**
   * One-based page currently shown; buildItemList derives the slice from it.
   */
  private int pageIndex;
  private Command jumpCommand;
  private Command cancelCommand;
  /**
   * Caps the length of the numeric input in the jump dialog.
   */
  private static int maxPageDigits = 4;
  /**
   * Screen waiting to be shown once its loading reports progress 100; it is cleared when shown, on
   * error or on cancel, so a late completion shows nothing.
   */
  public BaseScreen currentScreen;
  /**
   * The three thread fields let run tell which action started it by comparing
   * Thread.currentThread() with each of them.
   */
  private Thread pageThread;
  private Thread deleteThread;
  private Thread openThread;
  /**
   * Cached LibraryScreen reused by openBookCity; it is dropped when its loading is cancelled or
   * fails, so the next visit builds a new one.
   */
  private LibraryScreen storeScreen;
  AlertScreen messageDialog = null;
  private static ShelfScreen instance;
  /**
   * Created in openBook for a BookReader whose bookmark check passes; payment and cancel commands
   * are forwarded to it.
   */
  private ResponseHandler bookDownloader;
  
  /**
   * Builds the screen in the order commands, page count, title, items, page bar. With the initial
   * empty vector, computePageCount and buildItemList return early, so only the status line and
   * menu appear until setBooks supplies books.
   */
  private ShelfScreen()
  {
    this.jumpCommand = new Command("跳转", Command.SCREEN, 1);
    

    this.cancelCommand = new Command("取消", Command.EXIT, 1);try
    {
      setBorderVisible(true);
      

      setDisplay(AppContext.canvas);
      super.resetLayout();
      
      setTitle("河马读书");
      
      addCommands();
      computePageCount();
      updateTitle();
      buildItemList();
      addPageNavigation();
      
      AppContext.canvas.setFullScreenMode(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Reads the per-page count from the MIDlet property; a blank property keeps the current size,
   * and a non-numeric one throws inside the try and leaves it unchanged. The new size only affects
   * paging at the next computePageCount.
   */
  public void loadPageSize()
  {
    String perPageNums = null;
    try
    {
      perPageNums = ReaderMidlet.getInstance().getAppProperty("libraryPerPageNums");
      if ((perPageNums != null) && (perPageNums.trim().length() > 0)) {
        this.pageSize = Integer.parseInt(perPageNums);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Sets the footer to "pageIndex/pageCount", for example "2/3"; with no books it leaves the
   * existing label untouched.
   */
  private void updatePageLabel()
  {
    StringBuffer footer = null;
    
    if (!this.books.isEmpty())
    {
      footer = new StringBuffer();
      footer.append(new StringBuffer().append(this.pageIndex).append("/").append(this.pageCount).toString());
    }
    if (footer != null) {
      setPageLabel(footer.toString());
    }
    footer = null;
  }
  
  public static ShelfScreen getInstance()
  {
    if (instance == null) {
      instance = new ShelfScreen();
    }
    return instance;
  }
  
  /**
   * clearItems comes first so the old items are not kept alongside the new ones. computePageCount
   * resets to page 1, and buildItemList's finally refreshes the title. An empty vector skips both
   * the counting and the list building, so pageCount keeps its previous value.
   */
  public void setBooks(Vector books)
  {
    clearItems(true);
    addCommands();
    this.books = books;
    computePageCount();
    buildItemList();
    addPageNavigation();
    updatePageLabel();
  }
  
  /**
   * Re-adds the menu after every clearItems(true) call in setBooks and run. handleCommand reacts
   * to searchTxtCommand and searchOnlineCommand, not to searchBookCommand itself.
   */
  private void addCommands()
  {
    try
    {
      addCommand(UiResources.searchBookCommand);
      replaceCommands(UiResources.searchBookCommand, UiResources.searchTxtCommand);
      replaceCommands(UiResources.searchBookCommand, UiResources.searchOnlineCommand);
      addCommand(UiResources.bookNewsCommand);
      addCommand(UiResources.myAccountCommand);
      addCommand(UiResources.downloadCenterCommand);
      addCommand(UiResources.readSettingsCommand);
      addCommand(UiResources.helpAboutCommand);
      addCommand(UiResources.exitCommand);
      addCommand(UiResources.onlineBookCityCommand);
      setCommandHandler(this);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Adds a previous/next button bar only when there is more than one page. onItemCommand matches
   * these buttons by their label text, so the two sets of strings must stay identical.
   */
  private void addPageNavigation()
  {
    try
    {
      if ((this.books == null) || (this.books.isEmpty())) {
        return;
      }
      String[] labels = null;
      if (this.pageCount > 1) {
        labels = new String[] { "上一页", "下一页" };
      }
      ButtonBar navBar = null;
      if (labels != null)
      {
        navBar = new ButtonBar(labels);
        navBar.setListener(this);
        navBar.setAlignment(1);
        navBar.setBorderVisible(false);
        addComponent(navBar);
        navBar = null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Ceiling division of the book count by pageSize. For example, 25 books at 10 per page gives 25
   * % 10 = 5, so 2 + 1 = 3 pages; 20 books gives 2, and 7 gives 1. It also resets pageIndex to 1,
   * so a caller that wants to keep its position must save and restore it, as run's delete branch
   * does.
   */
  private void computePageCount()
  {
    try
    {
      if ((this.books == null) || (this.books.isEmpty())) {
        return;
      }
      this.pageIndex = 1;
      int size = this.books.size();
      if (size <= this.pageSize)
      {
        this.pageCount = 1;
      }
      else if (size % this.pageSize == 0)
      {
        this.pageCount = (size / this.pageSize);
      }
      else
      {
        this.pageCount = (size / this.pageSize + 1);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Status line reading "my shelf (N books)"; the count comes from the whole vector, not the
   * current page.
   */
  private void updateTitle()
  {
    try
    {
      StringBuffer title = null;
      title = new StringBuffer();
      title.append(new StringBuffer().append("我的书架(共").append(this.books.size()).append("本书").append(")").toString());
      
      setStatus(title.toString());
      title = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Builds one TextBlock per book on the current page. For example, pageIndex 3 with pageSize 10
   * and 25 books gives start 20 and end 30, clamped to 25, so five items. The finally block
   * refreshes the title even on the early return for an empty shelf.
   */
  private void buildItemList()
  {
    try
    {
      if ((this.books == null) || (this.books.isEmpty())) {
        return;
      }
      int start = (this.pageIndex - 1) * this.pageSize;
      int end = start + this.pageSize;
      if (end > this.books.size()) {
        end = this.books.size();
      }
      while (start < end)
      {
        Book book = (Book)this.books.elementAt(start++);
        // The cover width also serves as the width that the main text is truncated to below.
        Image cover = AppContext.shelf.getCover(book, 1);
        
        String[] texts = null;
        String title = null;
        String author = null;
        
        TextBlock item = new TextBlock(null, cover, null);
        
        int maxW = cover.getWidth();
        // A BookReader shows its title, then the author line, or its status once autoBookmark is
        // set. A TxtBook shows its note and a status line only when a bookmark exists.
        if ((book instanceof BookReader))
        {
          BookReader book1 = (BookReader)book;
          title = book1.title;
          item.setText(XmlUtil.truncateText(title, maxW));
          
          author = book1.authorName;
          if (book1.autoBookmark == null) {
            texts = new String[] { new StringBuffer().append("作者:").append(author).toString() };
          } else {
            texts = new String[] { book1.status };
          }
        }
        else if ((book instanceof TxtBook))
        {
          TxtBook book2 = (TxtBook)book;
          item.setText(XmlUtil.truncateText(book2.note, maxW));
          if (book2.autoBookmark == null) {
            texts = null;
          } else {
            texts = new String[] { book2.status };
          }
        }
        // The last entry of a single page gets no border
        if ((this.books.size() <= this.pageSize) && (start == end)) {
          item.setBorderVisible(false);
        }
        item.setTexts(texts);
        item.setTextColor(10592673);
        
        item.addCommand(UiResources.openCommand);
        item.addCommand(UiResources.deleteCommand);
        item.addCommand(UiResources.bookPropertiesCommand);
        item.setDefaultCommand(UiResources.openCommand);
        item.setLoaded(true);
        // The tag lets onItemCommand and the detail and delete paths recover the Book from the
        // item.
        item.tag = book;
        addComponent(item);
        
        item.setListener(this);
        setCommandHandler(this);
        
        item = null;
        title = null;
        author = null;
        texts = null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      updateTitle();
    }
  }
  
  /**
   * Handles three kinds of item. A MenuTextItem carries a ChargeItem that is passed to
   * bookDownloader. An item tagged with a Book takes the open, delete or properties command. A
   * ButtonBar moves between pages.
   */
  public void onItemCommand(Command command, Component item)
  {
    try
    {
      if ((item instanceof MenuTextItem))
      {
        ChargeItem cd = (ChargeItem)item.tag;
        this.bookDownloader.pendingText = cd.text;
        this.bookDownloader.handlePayItem(cd);
        
        return;
      }
      if ((item.tag != null) && ((item.tag instanceof Book)))
      {
        if (command == UiResources.openCommand)
        {
          // The item is opened on openThread instead of the UI thread; run calls openBook and then
          // rebuilds the list.
          this.pendingItem = item;
          this.openThread = new Thread(this);
          this.openThread.start();
        }
        else if (command == UiResources.deleteCommand)
        {
          confirmDelete(item);
        }
        else if (command == UiResources.bookPropertiesCommand)
        {
          showBookInfo(item);
        }
      }
      if ((item instanceof ButtonBar))
      {
        ButtonBar bar = (ButtonBar)item;
        String label = bar.getLabel(bar.getSelectedIndex());
        // The index is incremented before the check. For example, with 3 pages, index 3 becomes 4
        // and is clamped back to 3 with a one-second "already at the end" alert; otherwise a new
        // pageThread rebuilds the list at the new index.
        if (label.equals("下一页")) {
          this.pageIndex += 1;
          if (this.pageIndex > this.pageCount)
          {
            this.pageIndex = this.pageCount;
            
            AlertScreen alert = new AlertScreen();
            alert.setText("已经是结尾了");
            alert.setTimeout(1);
            AppContext.canvas.show(alert);
          }
          else
          {
            this.pageThread = null;
            this.pageThread = new Thread(this);
            this.pageThread.start();
          }
        } else if (label.equals("上一页")) {
          // Mirror of the next-page case: going below 1 clamps to 1 and shows an "already at the
          // start" alert instead of rebuilding.
          this.pageIndex -= 1;
          if (this.pageIndex < 1)
          {
            this.pageIndex = 1;
            
            AlertScreen alert = new AlertScreen();
            alert.setText("已经是开头了");
            alert.setTimeout(1);
            
            AppContext.canvas.show(alert);
          }
          else
          {
            this.pageThread = null;
            this.pageThread = new Thread(this);
            this.pageThread.start();
          }
        } else if ((label.equals("跳转到")) && 
          (this.pageCount > 1))
        {
          showJumpDialog("请输入跳转的页码!");
        }
        bar = null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Builds the jump dialog with the message plus the total page count, for example "... 3 pages".
   * The numeric input is prefilled with the current page and limited to maxPageDigits characters,
   * and the jump and cancel commands come back to handleCommand.
   */
  private void showJumpDialog(String message)
  {
    try
    {
      if (this.jumpDialog == null)
      {
        this.jumpDialog = new AlertScreen();
        this.jumpDialog.setText(new StringBuffer().append(message).append("  ").append("共").append(this.pageCount).append("页").toString());
        if (this.pageInputField == null)
        {
          this.pageInputField = new TextInputItem("", String.valueOf(this.pageIndex), maxPageDigits, ReaderMidlet.display);
          
          this.pageInputField.setMaxLength(maxPageDigits);
          this.pageInputField.setInputMode(TextField.NUMERIC);
        }
        this.jumpDialog.addComponent(this.pageInputField);
        this.jumpDialog.addCommand(this.jumpCommand);
        this.jumpDialog.addCommand(this.cancelCommand);
        this.jumpDialog.setCommandHandler(this);
        
        AppContext.canvas.show(this.jumpDialog);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Runs on openThread. A BookReader whose checkBookmark passes goes through a ResponseHandler
   * that reports back through onEvent or onError. Any other BookReader is marked opened and either
   * shown in a ReaderPage or, if damaged, replaced by an alert asking to delete and re-download.
   * Non-BookReader books open directly.
   */
  private void openBook(Component item)
  {
    try
    {
      Book book = (Book)item.tag;
      if ((book instanceof BookReader))
      {
        if (((BookReader)book).checkBookmark(book.chapterIndex))
        {
          // This screen is passed as all three listener arguments, so the handler's dialogs,
          // progress and results all return to the methods below.
          this.bookDownloader = new ResponseHandler((BookReader)book, this, this, this);
          
          this.bookDownloader.checkAndProceed();
        }
        else
        {
          AppContext.shelf.markOpened(book);
          if (book.damaged)
          {
            AlertScreen alert = new AlertScreen();
            alert.setText("书籍已损坏，请删除重新下载...");
            alert.addCommand(UiResources.backCommand2);
            alert.setCommandHandler(this);
            AppContext.canvas.show(alert);
          }
          else
          {
            ReaderPage page = new ReaderPage(book);
            page.setAnimated(false);
            AppContext.canvas.show(page);
          }
        }
      }
      else
      {
        AppContext.shelf.markOpened(book);
        ReaderPage page = new ReaderPage(book);
        page.setAnimated(false);
        AppContext.canvas.show(page);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Does not ask for confirmation: it shows a "please wait" dialog and removes the book on
   * deleteThread, whose run clears the dialog. pendingItem holds the Book here, not the Component.
   */
  private void confirmDelete(Component item)
  {
    try
    {
      if ((item.tag != null) && ((item.tag instanceof Book)))
      {
        XmlUtil.showDialog(this, null, "请稍候...", null, null, false, null, 0);
        
        this.pendingItem = ((Book)item.tag);
        this.deleteThread = null;
        this.deleteThread = new Thread(this);
        this.deleteThread.start();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Shows a detail alert. The size is the fileSize string in bytes divided by 1024 in integers,
   * for example "5000" gives 4 KB, and a blank string gives 0. A non-numeric size throws inside
   * the try, so no alert appears.
   */
  private void showBookInfo(Component item)
  {
    try
    {
      String info = null;
      if ((item.tag != null) && ((item.tag instanceof Book)))
      {
        Book book = (Book)item.tag;
        
        // The path is URL-decoded as UTF-8 and its first eight characters are dropped before
        // display.
        String path = UrlCodec.decode(book.fullPath, "utf-8").substring(8);
        
        String sizeText = book.fileSize;
        int size = 0;
        if ((sizeText != null) && (!sizeText.trim().equals(""))) {
          size = Integer.parseInt(book.fileSize) / 1024;
        }
        if ((book instanceof TxtBook))
        {
          info = new StringBuffer().append("文件名:").append(book.fileUrl).append("\n").append("大小:").append(size).append("KB").append("\n").append("路径:").append(path).toString();
        }
        else if ((book instanceof BookReader))
        {
          BookReader book1 = (BookReader)book;
          info = new StringBuffer().append("书名:").append(book1.title).append("\n").append("作者:").append(book1.authorName).append("\n").append("大小:").append(size).append("KB").append("\n").append("路径:").append(path).toString();
        }
        AlertScreen alert = new AlertScreen();
        alert.setText(info);
        alert.addCommand(UiResources.backCommand2);
        alert.setCommandHandler(this);
        AppContext.canvas.show(alert);
        
        alert = null;
        
        book = null;
        path = null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Clears the scan-cancel flag before a new TXT search. The BookSearchScreen is parked in
   * currentScreen until onProgress shows it, and cancelCommand4 on the waiting dialog sets the
   * flag again.
   */
  private void searchBooks()
  {
    try
    {
      AppContext.shelf.scanCancelled = false;
      this.currentScreen = null;
      this.currentScreen = new BookSearchScreen(this);
      XmlUtil.showDialog(this, null, null, null, UiResources.cancelCommand4, true, "正在搜索TXT书籍...", 0);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Parks the search screen and starts its search with this as listener; cancelCommand3 on the
   * dialog cancels its connection.
   */
  private void goOnline()
  {
    try
    {
      this.currentScreen = null;
      this.currentScreen = SearchActivity.getInstance();
      SearchActivity.getInstance().startSearch(this);
      XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3, true, "正在联网，请稍候...", 0);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Bound to onlineBookCityCommand. When the store is already showing it goes back, when a cached
   * store exists it is shown again, and otherwise a new one is built and parked behind a login
   * dialog.
   */
  private void openBookCity()
  {
    try
    {
      if ((AppContext.canvas.getCurrent() instanceof LibraryScreen))
      {
        AppContext.canvas.back();
      }
      else if (this.storeScreen != null)
      {
        AppContext.canvas.show(this.storeScreen);
      }
      else
      {
        this.storeScreen = new LibraryScreen(this);
        this.currentScreen = this.storeScreen;
        XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3, true, "正在登陆书城，请稍候...", 0);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Bound to myAccountCommand: parks a new MyAccountScreen behind a waiting dialog, whose cancel
   * stops its request.
   */
  private void openOnlineStore()
  {
    try
    {
      this.currentScreen = null;
      this.currentScreen = new MyAccountScreen(this);
      XmlUtil.showDialog(this, "", null, null, UiResources.cancelCommand3, true, "正在联网，请稍候...", 0);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Bound to readSettingsCommand: shows a ReadSettingsScreen at once, with no waiting dialog.
   */
  private void openHelp()
  {
    try
    {
      setBorderVisible(true);
      ReadSettingsScreen settingsScreen = new ReadSettingsScreen(null);
      AppContext.canvas.show(settingsScreen);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Bound to bookNewsCommand. The message center is shown at once, and currentScreen is cleared
   * again afterwards so a later onProgress does not show it a second time.
   */
  private void openDownloads()
  {
    try
    {
      this.currentScreen = null;
      this.currentScreen = MessageCenter.getInstance();
      MessageCenter.getInstance().reload();
      AppContext.canvas.show(this.currentScreen);
      this.currentScreen = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Bound to downloadCenterCommand: shows the shared DownloadCenter without its border.
   */
  private void openHistory()
  {
    try
    {
      DownloadCenter downloadCenter = DownloadCenter.getInstance();
      downloadCenter.setBorderVisible(false);
      AppContext.canvas.show(downloadCenter);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Target of communityCommand, which has no effect.
   */
  private void noop() {}
  
  /**
   * Dispatches menu and dialog commands by object identity. Screens created elsewhere route their
   * commands here through setCommandHandler(this), so one method serves the shelf, its alerts and
   * the payment dialogs.
   */
  public void handleCommand(Command command, BaseScreen parentScreen)
  {
    try
    {
      if (command == UiResources.exitFullScreenCommand)
      {
        this.bookDownloader.cancelWorker();
      }
      else if (command == UiResources.backCommand2)
      {
        XmlUtil.hideDialog();
      }
      else if (command == this.cancelCommand)
      {
        if ((parentScreen instanceof AlertScreen))
        {
          AppContext.canvas.dismiss(this.jumpDialog);
          this.jumpDialog = null;
          this.pageInputField = null;
        }
      }
      else if (command == this.jumpCommand)
      {
        // Parses the typed page and accepts only the range 1 to pageCount. For example, with 3
        // pages an input of 5 reopens the dialog with an error message, while 2 sets pageIndex to
        // 2 and starts a rebuild thread. Empty input makes parseLong throw inside the try, leaving
        // the dialog open.
        if ((this.pageInputField != null) && (this.jumpDialog != null))
        {
          int page = (int)Long.parseLong(this.pageInputField.getValue());
          if ((page < 1) || (page > this.pageCount))
          {
            AppContext.canvas.dismiss(this.jumpDialog);
            this.jumpDialog = null;
            this.pageInputField = null;
            
            showJumpDialog("页码输入有误,重新输入!");
          }
          else
          {
            AppContext.canvas.dismiss(this.jumpDialog);
            this.jumpDialog = null;
            this.pageInputField = null;
            
            this.pageIndex = page;
            this.pageThread = null;
            this.pageThread = new Thread(this);
            this.pageThread.start();
          }
        }
      }
      else if (command == UiResources.okCommand3)
      {
        this.bookDownloader.requestPayment();
      }
      else if (command == UiResources.okCommand2)
      {
        BaseScreen dlg = AppContext.canvas.getCurrent();
        // The charge option comes from the dialog's selected item if there is one, and otherwise
        // from the dialog's own tag.
        ChargeItem cd = (ChargeItem)(dlg.getSelectedItem() != null ? dlg.getSelectedItem().tag : dlg.getTag());
        this.bookDownloader.pendingText = cd.text;
        this.bookDownloader.handlePayItem(cd);
      }
      else if (command == UiResources.cancelCommand4)
      {
        AppContext.shelf.scanCancelled = true;
        XmlUtil.hideDialog();
        this.currentScreen = null;
      }
      else if (command == UiResources.cancelCommand3)
      {
        // Cancels whichever load is parked in currentScreen, chosen by its type. A cancelled store
        // also loses its cache so it is rebuilt next time.
        XmlUtil.clearDialog();
        if ((this.currentScreen != null) && ((this.currentScreen instanceof BookSearchScreen)))
        {
          AppContext.shelf.scanCancelled = true;
        }
        else if ((this.currentScreen != null) && ((this.currentScreen instanceof LibraryScreen)))
        {
          ((LibraryScreen)this.currentScreen).loader.cancel();
          this.storeScreen = null;
        }
        else if ((this.currentScreen != null) && ((this.currentScreen instanceof SearchActivity)))
        {
          ((SearchActivity)this.currentScreen).connection.cancel();
        }
        else if ((this.currentScreen != null) && ((this.currentScreen instanceof MyAccountScreen)))
        {
          ((MyAccountScreen)this.currentScreen).request.cancel();
        }
        this.currentScreen = null;
      }
      else if (command == UiResources.backCommand1)
      {
        if ((parentScreen instanceof AlertScreen)) {
          XmlUtil.hideDialog();
        }
      }
      else if (command == UiResources.okCommand5)
      {
        if ((parentScreen instanceof AlertScreen))
        {
          AlertScreen alert = (AlertScreen)parentScreen;
          AppContext.canvas.dismiss(alert);
          alert = null;
        }
      }
      else if (command == UiResources.onlineBookCityCommand)
      {
        openBookCity();
      }
      else if (command == UiResources.myAccountCommand)
      {
        openOnlineStore();
      }
      else if (command == UiResources.downloadCenterCommand)
      {
        openHistory();
      }
      else if (command == UiResources.communityCommand)
      {
        noop();
      }
      else if (command == UiResources.bookNewsCommand)
      {
        openDownloads();
      }
      else if (command == UiResources.readSettingsCommand)
      {
        openHelp();
      }
      else if (command == UiResources.searchTxtCommand)
      {
        searchBooks();
      }
      else if (command == UiResources.searchOnlineCommand)
      {
        goOnline();
      }
      else if (command != UiResources.aboutCommand)
      {
        if (command == UiResources.helpAboutCommand)
        {
          this.currentScreen = new HelpScreen();
          AppContext.canvas.show(this.currentScreen);
          this.currentScreen = null;
        }
        else if (command == UiResources.exitCommand)
        {
          // Before showing the exit dialog, any pending TXT scan, store load or online search is
          // cancelled.
          if ((this.currentScreen != null) && ((this.currentScreen instanceof BookSearchScreen)))
          {
            AppContext.shelf.scanCancelled = true;
            this.currentScreen = null;
          }
          else if ((this.currentScreen != null) && ((this.currentScreen instanceof LibraryScreen)))
          {
            ((LibraryScreen)this.currentScreen).loader.cancel();
            this.storeScreen = null;
            this.currentScreen = null;
          }
          else if ((this.currentScreen != null) && ((this.currentScreen instanceof SearchActivity)))
          {
            ((SearchActivity)this.currentScreen).connection.cancel();
            this.currentScreen = null;
          }
          this.currentScreen = new ExitDialog();
          AppContext.canvas.show(this.currentScreen);
          this.currentScreen = null;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Only completion (100) matters. The parked screen is shown and the waiting dialog cleared; if a
   * cancel has already nulled currentScreen, the completion is ignored.
   */
  public void onProgress(int progress)
  {
    try
    {
      if ((progress == 100) && (this.currentScreen != null))
      {
        AppContext.canvas.show(this.currentScreen);
        this.currentScreen = null;
        XmlUtil.clearDialog();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * A null exception is ignored. Otherwise a network-failure dialog replaces the waiting one, and
   * its backCommand1 hides it in handleCommand. A failed store load also drops its cache.
   */
  public void onError(Exception e)
  {
    try
    {
      if (e == null) {
        return;
      }
      XmlUtil.clearDialog();
      XmlUtil.showDialog(this, "", "联网失败!请检查网络状态!", null, UiResources.backCommand1, false, null, 0);
      if (this.currentScreen != null)
      {
        if ((this.currentScreen instanceof LibraryScreen)) {
          this.storeScreen = null;
        }
        this.currentScreen = null;
      }
    }
    catch (Exception e1)
    {
      e1.printStackTrace();
    }
  }
  
  /**
   * Dialogs raised by the ResponseHandler are routed to handleCommand here, where okCommand2,
   * okCommand3 and exitFullScreenCommand reach the downloader.
   */
  public void onEvent(AlertScreen dialog)
  {
    dialog.setCommandHandler(this);
    AppContext.canvas.show(dialog);
  }
  
  /**
   * Called when the downloader has the book ready: it frees the handler before opening the reader
   * so a later open starts fresh.
   */
  public void onEvent(Book book)
  {
    if (this.bookDownloader != null)
    {
      this.bookDownloader.releaseResources();
      this.bookDownloader = null;
    }
    AppContext.shelf.markOpened(book);
    
    ReaderPage page = new ReaderPage(book);
    page.setAnimated(false);
    AppContext.canvas.show(page);
  }
  
  public void onFinish() {}
  
  // Serves the paging, delete and open threads one at a time, then rebuilds the list
  public synchronized void run()
  {
    try
    {
      if (Thread.currentThread() == this.pageThread) {}
      // computePageCount resets pageIndex to 1, so the old index is saved, restored and then
      // clamped. For example, with 11 books at 10 per page on page 2, deleting one leaves 1 page,
      // and index 2 becomes 1.
      if ((Thread.currentThread() == this.deleteThread) && (this.pendingItem != null))
      {
        Book book = (Book)this.pendingItem;
        this.books.removeElement(book);
        
        int i = this.pageIndex;
        book.deleteFiles();
        computePageCount();
        this.pageIndex = i;
        if (this.pageIndex > this.pageCount) {
          this.pageIndex = this.pageCount;
        }
        XmlUtil.clearDialog();
      }
      if ((Thread.currentThread() == this.openThread) && (this.pendingItem != null)) {
        openBook((Component)this.pendingItem);
      }
      // Every thread, whichever branch it took, ends by rebuilding the whole screen from books and
      // pageIndex, in the same order as the constructor.
      clearItems(true);
      updateTitle();
      updatePageLabel();
      addCommands();
      buildItemList();
      addPageNavigation();
      AppContext.canvas.setFullScreenMode(true);
      AppContext.canvas.repaint();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
