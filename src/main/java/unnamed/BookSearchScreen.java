/*
 * Lists the books found by a local scan as checkable rows, ten per page, with paging buttons, an
 * add command that hands off to an AddToShelfTask, and a back command that asks before discarding
 * checked rows. The constructor starts a thread that runs run(), which builds the rows and the
 * first page and then reports 100 to the progress listener. refreshPage rebuilds the visible page
 * after each page change. Commands follow a small state machine on state, with hasSelection
 * recording that a checked row was seen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public class BookSearchScreen extends BaseScreen implements CommandHandler, ItemCommandListener, Runnable
{

	Vector results = null;
	SelectableBook[] rows = null;
	int count = 0;
	private boolean hasSelection = false;
	private final int pageSize = 10;
	private int pageCount = 0;
	private int pageIndex = 0;
	private int scrollIndex = 0;
	ButtonBar navigator = null;
	AlertScreen dialog = null;
	private Thread loader = null;
	ProgressListener callback;

	public BookSearchScreen(ProgressListener callback)
	{
		try
		{
			this.callback = callback;
			super.resetLayout();
			// Loading runs off the constructor's thread, so until run finishes, rows and navigator
			// are null and no command handler is set.
			loader = new Thread(this);
			loader.start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void refreshPage()
	{
		// clearItems removes everything, so the navigator and both commands must be added again
		// after the rows.
		clearItems(true);
		int start = pageIndex * pageSize;
		// Stops early on a short last page: with count 23 and pageIndex 2, start is 20 and only
		// rows 20 to 22 are added.
		for (int i = start; i < start + pageSize && i <= count - 1; i++)
		{
			addComponent(rows[i]);
		} // end for
		addComponent(navigator);
		addCommand(UiResources.addCommand);
		addCommand(UiResources.backCommand1);
	}

	public void onItemCommand(Command cmd, Component item)
	{
		if (item == navigator)
		{
			// Button 0 goes back a page and button 1 forward; at either end a notice with timeout
			// 2 is shown and the page stays.
			if (navigator.getSelectedIndex() == 0)
			{
				if (pageIndex > 0)
				{
					pageIndex--;
					setPageLabel(String.valueOf(pageIndex + 1) + "/" + pageCount);
					refreshPage();
				}
				else
				{
					showDialog("已经是开头了", 2);
					ErrorForm.log(this, "已经翻到第一页");
				}
			}
			else if (navigator.getSelectedIndex() == 1)
			{
				if (pageIndex < pageCount - 1)
				{
					pageIndex++;
					setPageLabel(String.valueOf(pageIndex + 1) + "/" + pageCount);
					refreshPage();
				}
				else
				{
					showDialog("已经是结尾了", 2);
					ErrorForm.log(this, "已经翻到最后一页");
				}
			}
		}
	}

	private void showDialog(String text, int type)
	{
		dialog = new AlertScreen();
		dialog.setText(text);
		if (type > 0)
		{
			dialog.setTimeout(type);
		}
		dialog.addCommand(UiResources.backCommand2);
		dialog.setCommandHandler(this);
		AppContext.canvas.show(dialog);
	}

	private final int STATE_IDLE = 2;
	/**
	 * Starts at STATE_INITIAL. This class moves itself only to STATE_CANCEL, and reaches
	 * STATE_CONFIRM only through the static setState.
	 */
	private int state = 0;
	private final int STATE_INITIAL = 0;
	private final int STATE_CONFIRM = 1;
	private final int STATE_CANCEL = 2;

	public void handleCommand(Command command, BaseScreen baseScreen)
	{
		switch (state)
		{
			case STATE_INITIAL:
				if (command == UiResources.addCommand)
				{
					dialog = new AlertScreen();
					dialog.setText("加载中...");
					AppContext.canvas.show(dialog);
					Thread t = new Thread(new AddToShelfTask(this));
					t.start();

				}
				else if (command == UiResources.backCommand1)
				{
					if (rows != null)
					{
						// This loop only ever sets hasSelection, so one checked row is enough;
						// cancelling or STATE_CONFIRM clears it again.
						for (int i = 0; i < rows.length; i++)
						{
							if (rows[i].isChecked())
							{
								hasSelection = true;
							}
						}
					}
					if (hasSelection)
					{
						dialog = new AlertScreen();
						dialog.setText("是否放弃已选择的书籍？");
						dialog.addCommand(UiResources.okCommand5);
						dialog.addCommand(UiResources.backCommand1);
						dialog.setCommandHandler(this);
						ScreenCanvas.getInstance().show(dialog);
						state = STATE_CANCEL;
					}
					else
					{
						ShelfScreen mainScreen = ShelfScreen.getInstance();
						mainScreen.setBooks(AppContext.shelf.getBooks());
						AppContext.canvas.back();
					}
				}
				break;
			case STATE_CONFIRM:
				// viewCommand returns to a refreshed shelf, while ok or back unchecks every row
				// and returns to STATE_INITIAL.
				if (command == UiResources.viewCommand)
				{
					XmlUtil.hideDialog();
					ShelfScreen mainScreen = ShelfScreen.getInstance();
					mainScreen.setBooks(AppContext.shelf.getBooks());
					AppContext.canvas.back();
				}
				if (command == UiResources.backCommand1 || command == UiResources.okCommand5)
				{
					if (rows != null)
					{
						for (int i = 0; i < rows.length; i++)
						{
							rows[i].setChecked(false);
						}
					}
					state = STATE_INITIAL;
					hasSelection = false;
				}

				break;

			case STATE_CANCEL:
				// Confirmed discard leaves without refreshing the shelf; backCommand1 stays and
				// clears hasSelection so the next back rescans the rows.
				if (command == UiResources.okCommand5)
				{
					AppContext.canvas.back();
				}
				else if (command == UiResources.backCommand1)
				{
					state = STATE_INITIAL;
					hasSelection = false;
				}
				break;
		}
	}

	public void run()
	{
		results = AppContext.shelf.getLocalBooks();

		setTitle("搜索本地书籍");
		// The status is set before the cancel check, so a cancelled scan still shows its count but
		// gets no commands and never reports progress.
		setStatus("搜索已完成，共搜索到" + results.size() + "本");
		if (AppContext.shelf.scanCancelled)
		{
			System.out.println("!!!!!!!!!!!!!!!!!!cancel");
			return;
		}
		// With no results, no rows, navigator or add command exist; only the back command is
		// added.
		if (results.size() != 0)
		{
			count = results.size();
			rows = new SelectableBook[count];
			// Rounds up: 23 results give 2 + 1 = 3 pages, while 20 give exactly 2.
			if (count % pageSize == 0)
				pageCount = count / pageSize;
			else
				pageCount = count / pageSize + 1;
			for (int x = 0; x < count; x++)
			{
				TxtBook book = (TxtBook) results.elementAt(x);
				rows[x] = new SelectableBook(book.note);
				rows[x].setListener(this);
			}

			for (int i = 0; i < pageSize && i <= count - 1; i++)
			{
				addComponent(rows[i]);
			} // end for
			navigator = new ButtonBar(new String[]
			{ "上一页", "下一页" });

			navigator.setBorderVisible(false);
			navigator.setAlignment(1);
			navigator.setListener(this);
			addComponent(navigator);
			addCommand(UiResources.addCommand);
			setPageLabel(String.valueOf(pageIndex + 1) + "/" + pageCount);
		}

		addCommand(UiResources.backCommand1);
		this.setCommandHandler(this);
		callback.onProgress(100);
	}

	/**
	 * Static accessors let other classes change this screen's private flag and state; each setter
	 * returns the value it stores.
	 */
	static boolean setHasSelection(BookSearchScreen screen, boolean hasSelection)
	{
		screen.hasSelection = hasSelection;
		return hasSelection;
	}

	static boolean getHasSelection(BookSearchScreen screen)
	{
		return screen.hasSelection;
	}

	static int setState(BookSearchScreen screen, int state)
	{
		screen.state = state;
		return state;
	}
}
