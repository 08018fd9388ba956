/*
 * Shows a book's chapters as menu items, ten per page, with a previous/next button bar and a page
 * label. Choosing a chapter either opens it at once, routes it through a ResponseHandler when
 * checkBookmark says so, or, for a locked book, shows a connecting dialog and builds a loading
 * ReaderPage that onProgress later shows. handleCommand maps the back, cancel and ok commands onto
 * these flows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public class ChapterListScreen extends BaseScreen implements Callback,
		ProgressListener, CommandHandler, ItemCommandListener {
	Book book = null;
	MenuTextItem items[] = null;

	String[] titles = null;
	int itemCount = 0;

	private final int PAGE_SIZE = 10;
	private int pageTotal = 0;
	private int pageIndex = 0;
	ButtonBar pageNav = null;
	

	AlertScreen alert = null;
	private Vector chapters;
	ReaderPage loadingScreen = null;
	ReaderPage backScreen = null;
	ResponseHandler paymentScreen = null;

	private int bookIndex = 0;
	
	/**
	 * Titles come from each ChapterInfo's coverUrl; the count is read from the chapters field, so
	 * callers pass that same field.
	 */
	private void loadTitles(Vector chapters) {
		int count = this.chapters.size();
		titles = new String[count];
		for(int i =0; i < count; i++) {
			ChapterInfo info =  (ChapterInfo)chapters.elementAt(i);
			titles[i] = info.coverUrl;
		}
	}

	
	public ChapterListScreen(Vector chapters, Book book) {
		super();
		super.resetLayout();
		setDisplay(AppContext.canvas);
		
		this.book = book;
		this.setTitle(book.fileUrl);
		this.chapters = chapters;
		loadTitles(this.chapters);
		buildPages();
	}


	public ChapterListScreen(Book book) {
		super();
		super.resetLayout();
		setDisplay(AppContext.canvas);

		this.setTitle(book.fileUrl);

		this.book = book;

		chapters = book.getChapters(); 
		loadTitles(chapters);
		buildPages();
	}
	
	/**
	 * Page count rounds up: 25 chapters give 25/10 + 1 = 3 pages. Only the first page's items are
	 * added; with no chapters there are no items and no nav bar, only the back command.
	 */
	private void buildPages() {
		if (titles.length != 0) {
			itemCount = titles.length;
			items = new MenuTextItem[titles.length];
			if (itemCount % PAGE_SIZE == 0) {
				pageTotal = itemCount / PAGE_SIZE;
			} else {
				pageTotal = itemCount / PAGE_SIZE + 1;
			}
			for (int i = 0; i < itemCount; i++) {
				items[i] = new MenuTextItem(titles[i]);
				items[i].setListener(this);
				items[i].tag = new Integer(i);
			}
			for (int i = 0; i < PAGE_SIZE && i <= itemCount - 1; i++) {
				addComponent(items[i]);
			}

			
			setPageLabel((pageIndex + 1) + "/" + pageTotal);
			pageNav = new ButtonBar(new String[] { "上一页", "下一页" });
			// Selection starts on the second button, so pressing it moves forward.
			pageNav.setSelectedIndex(1);
			pageNav.setBorderVisible(false);
			pageNav.setListener(this);
			addComponent(pageNav);
		}

		addCommand(UiResources.backCommand1);
		setCommandHandler(this);
	}

	private void setPageLabel0(String label) {
		if (label != null) {
			setStatus(label);
		}
	}
	
	/**
	 * Also stores the matching shelf position in bookIndex, which onItemCommand reads right after
	 * a true result.
	 */
	private boolean isDownloadedBook(Book book) {
		Vector books = AppContext.shelf.getBooks();
		
		boolean flag = false;
		//check here, if it's a downloaded book
		for(int i =0; i < books.size(); i++) {
			Book b = (Book)books.elementAt(i);
			if((b instanceof BookReader) && b.bookId.equals(book.bookId)) {
				flag = true;
				bookIndex = i;
				break;
			}
		}
		
		return flag;
	}

	public void onItemCommand(Command c, Component component) {
		try {
			if (component instanceof MenuTextItem) {
				// A locked book that is also downloaded is swapped for the shelf copy, which is
				// unlocked and has its chapter list and titles reloaded.
				if(!book.unlocked && isDownloadedBook(book)) {
					book = (Book)AppContext.shelf.getBooks().elementAt(bookIndex);
					book.unlocked = true;
					chapters = book.getChapters();
					loadTitles(chapters);
				}		
				
				if(book.unlocked){
					// put this info into the book
					int index = ((Integer)component.tag).intValue();
					ChapterInfo info = (ChapterInfo)chapters.elementAt(index);
					
					book.chapterIndex  = index;
					book.chapterTitle = info.publisher;
					book.chapterLink = ((MenuTextItem)component).getText();      
					
					// Unlocked books are treated as BookReader here; checkBookmark decides whether
					// ResponseHandler takes the chapter before it opens.
					if(((BookReader)book).checkBookmark(book.chapterIndex)) {
						paymentScreen = new ResponseHandler((BookReader)book, this, this, this);
						paymentScreen.checkAndProceed();
					}else {
						book.openChapter(index);
												
						// opened by the reader's 目录: the new reader takes the old one's place
						if(AppContext.canvas.getScreenBelow(this) instanceof ReaderPage) {
							((ReaderPage)AppContext.canvas.getScreenBelow(this)).ticker.stopRunning();
							// After the old reader's ticker is stopped, two back() calls remove
							// this list and that reader before the new reader is shown.
							ReaderPage realScreen = new ReaderPage(book);
							AppContext.canvas.back();
							AppContext.canvas.back();
							AppContext.canvas.show(realScreen);
						}else {
							new Thread(new LoadScreenTask(this)).start();
						}
					}

				}else {
					int index = ((Integer)component.tag).intValue();
					ChapterInfo info = (ChapterInfo)chapters.elementAt(index);
					
					book.chapterIndex  = index;
					book.chapterTitle = info.publisher;
					book.chapterLink = ((MenuTextItem)component).getText();      
					
					//show the loading screen
					XmlUtil.showDialog(this, null, null, null, UiResources.cancelCommand1, true,
							"正在联网，请稍候...", 0);
					
					
					// Kept so onProgress can show it and the cancel command can call onHide on it.
					loadingScreen = new ReaderPage(this, chapters, book);
				}
				
			}
			
			if (component == pageNav) {
					
				// Button 0 goes back a page and button 1 forward; at either end an alert with
				// timeout 2 appears instead, closed by backCommand2.
				if (pageNav.getSelectedIndex() == 0) {

					if (pageIndex > 0) {
						pageIndex--;
						setPageLabel((pageIndex + 1) + "/" + pageTotal);
						
						showPage();
					} else {
						alert = new AlertScreen();
						alert.setText("已经是开头了");
						alert.setTimeout(2);
						alert.addCommand(UiResources.backCommand2);
						alert.setCommandHandler(this);
						AppContext.canvas.show(alert);
					}

				} else if (pageNav.getSelectedIndex() == 1) {
					if (pageIndex < pageTotal - 1) {
						pageIndex++;
						setPageLabel((pageIndex + 1) + "/" + pageTotal);
						
						showPage();
					} else {
						alert = new AlertScreen();
						alert.setText("已经是结尾了");
						alert.setTimeout(2);
						alert.addCommand(UiResources.backCommand2);
						alert.setCommandHandler(this);
						AppContext.canvas.show(alert);

					}
				}
					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void showPage() {
		clearItems(true); // remove all in the screen
									
		// Page index 1 adds items 10 to 19, stopping at the last item; the nav bar and back
		// command are added again after clearing.
		int start = pageIndex * PAGE_SIZE;
		for (int i = start; i < start + PAGE_SIZE && i <= itemCount - 1; i++) {
			addComponent(items[i]);
		}
		addComponent(pageNav);
		addCommand(UiResources.backCommand1);

	}
	
	public void handleCommand(Command c, BaseScreen screen) {
		// openCommand is checked on its own, then the chain below handles the others; okCommand2
		// reads the ChargeItem from the selected item's tag, or from the dialog's own tag when
		// nothing is selected.
		if(c == UiResources.openCommand) {
			onItemCommand(c, getSelectedItem());
		}
		if(c== UiResources.backCommand1) {
			AppContext.canvas.back();
		}else if (c== UiResources.backCommand2) {
			XmlUtil.hideDialog();
		}else if(c==UiResources.cancelCommand1) {
			XmlUtil.hideDialog();
			loadingScreen.onHide();
		}else if(c==UiResources.okCommand3){
			paymentScreen.requestPayment();	
		}else if(c==UiResources.okCommand2) {
			BaseScreen dlg = AppContext.canvas.getCurrent();
			ChargeItem bs = (ChargeItem)(dlg.getSelectedItem() != null ? dlg.getSelectedItem().tag : dlg.getTag());
			paymentScreen.pendingText = bs.text;
			
			paymentScreen.handlePayItem(bs);
		}
	}
	

	/**
	 * The percent value is ignored; the dialog is cleared and the animated loading screen shown.
	 */
	public void onProgress(int percent) {
		try {
			XmlUtil.clearDialog();
			
			loadingScreen.setAnimated(true);
			
			AppContext.canvas.show(loadingScreen);							    
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onError(Exception e) {
		//show this screen
		XmlUtil.clearDialog();
		XmlUtil.showDialog(this, "", "联网失败!请检查网络状态!", null, UiResources.backCommand2, false,
				null, 0);
	}
	
	public void onFinish() {
	}


	public void onEvent(AlertScreen event) {
		event.setCommandHandler(this);
		AppContext.canvas.show(event);
	}

	//load a screen
	public void onEvent(Book event) {
		
		// Same steps as opening an unlocked chapter in onItemCommand, with LoaderTask doing the
		// background work.
		event.openChapter(event.chapterIndex);
		
		if(AppContext.canvas.getScreenBelow(this) instanceof ReaderPage) {
			((ReaderPage)AppContext.canvas.getScreenBelow(this)).ticker.stopRunning();
			ReaderPage realScreen = new ReaderPage(event);
			AppContext.canvas.back();
			AppContext.canvas.back();
			AppContext.canvas.show(realScreen);
		}else {
			new Thread(new LoaderTask(this, event)).start();
		}
	}



}
