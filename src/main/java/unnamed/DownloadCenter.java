/*
 * Keeps one shared download queue, stored as rows of a table in the RMS-backed SQL engine and
 * shown as ProgressBars whose tag is their DownloadTask. getInstance builds the instance, loads
 * the rows through reload and starts a worker thread whose loop, processQueue, starts the first
 * waiting task when none is running and then blocks in wait(). Adding, pausing, resuming, deleting
 * one item and finishing a download each save or remove the record and call wakeWorker so the loop
 * runs again. reload rebuilds the whole list from the table after every insert or delete.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Download center: keeps a queue of book downloads, lets the user pause,
 * resume and delete them, and saves them to the database.
 */
public class DownloadCenter extends BaseScreen implements CommandHandler, ItemCommandListener, Runnable {
	private static DownloadCenter instance;
	private final String tableName = "DOWNLOADCENTER";
	/**
	 * Column list appended after the table name in the engine's create statement; delete-all
	 * reuses it to make the table anew.
	 */
	private final String tableFields = " (title string 100,bookid string 50,url string 200,coverurl string 200,booksize string 20,status string 10,time string 30)";
	/**
	 * This class never sets it false, so the worker loops for the life of the instance.
	 */
	private boolean running = true;
	private boolean initialized = false;
	/**
	 * reload appends every ProgressBar it builds here; setProgress finds bars in it by task
	 * identity.
	 */
	private Vector items = null;
	public static Command pauseCommand = new Command("暂停", Command.SCREEN, 1);
	public static Command startCommand = new Command("开始", Command.SCREEN, 1);
	private Command deleteCommand = new Command("删除", Command.SCREEN, 1);
	private Command deleteAllCommand = new Command("删除全部", Command.SCREEN, 1);
	private Command shelfCommand = new Command("我的书架", Command.SCREEN, 1);
	private Command backCommand = new Command("返回", Command.BACK, 1);
	private Command addCommand = new Command("添加", Command.SCREEN, 1);
	private static Thread worker;

	public static DownloadCenter getInstance() {
		if (instance == null) {
			instance = new DownloadCenter();
			instance.items = new Vector();
		}
		// initialized is set even when reload throws, so the worker still starts exactly once;
		// later calls skip this block.
		if (!instance.initialized) {
			try {
				instance.reload();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			instance.initialized = true;
			worker = new Thread(instance);
			worker.start();
		}
		return instance;
	}

	private DownloadCenter() {
		super.resetLayout();
		this.setTitle("下载中心");
		RmsSqlEngine engine = RmsSqlEngine.getInstance();
		// The table is created only when missing; a failure is printed and the screen is still
		// built.
		if (!engine.tableExists(tableName)) {
			try {
				engine.createTable("create " + tableName + tableFields);
			} catch (ResponseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Load records from database and list them on screen.
	 */
	public void reload() {
		// the running download ("2"; processQueue runs one at a time) keeps its task, so that the worker does not start it a second time
		DownloadTask running = null;
		for (int i = 0; i < getItemList().size(); i++) {
			DownloadTask t = (DownloadTask) ((Component) getItemList().get(i)).tag;
			if (t.isRunning())
				running = t;
		}
		clearItems(true);
		RmsSqlEngine engine = RmsSqlEngine.getInstance();
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		sql.append(tableName);
		sql.append(" order by time");
		RecordReader reader = engine.query(sql.toString());
		AppContext.getInstance();
		String saveDir = AppContext.shelf.getSaveDir();
		String title = null;
		String fileName = null;
		String url = null;
		String coverUrl = null;
		String status = null;
		String bookSize = null;
		while (reader != null && reader.hasNext()) {
			reader.next();
			DownloadTask task = new DownloadTask(this);
			// Reusing the running task object keeps its live state, which the stored status below
			// does not overwrite.
			if (running != null && running.recordId == reader.getRecordId())
				task = running;
			title = reader.readField("title");
			fileName = reader.readField("bookid");
			url = reader.readField("url");
			coverUrl = reader.readField("coverurl");
			bookSize = reader.readField("booksize");
			status = reader.readField("status");
			int recordId = reader.getRecordId();
			task.fileName = fileName;
			task.title = title;
			task.targetUrl = url;
			task.coverUrl = coverUrl;
			// A blank size becomes "0", so Long.parseLong below never sees it and no progress is
			// computed.
			if (bookSize.equals("")) {
				bookSize = "0";
			}
			task.totalLength = bookSize;
			if (!task.isRunning())
				task.state = status;
			task.recordId = recordId;
			ProgressBar screen = new ProgressBar();
			screen.setLabel(title);
			screen.tag = task;
			screen.smallMode = true;
			task.setScreen(screen);
			String bookDir = saveDir + "/" + fileName;
			if (!bookSize.equals("0") && FileUtils.fileExists(bookDir)) {
				String resumeFile = bookDir + "/" + fileName + ".nbp.tmp";
				if (FileUtils.fileExists(resumeFile)) {
					// Progress is the partial file's size as a percentage of the expected size,
					// multiplied in long: 512000 bytes of 2048000 gives 25.
					int progress = (int) (FileUtils.fileSize(resumeFile) * 100L / Long.parseLong(bookSize));
					screen.setProgress(progress);
				}
			}
			String coverImgFile = saveDir + "/" + fileName + "/" + fileName + ".png";
			if (FileUtils.fileExists(coverImgFile)) {
				try {
					Image image = Image.createImage(FileUtils.openRead(FileUtils.toFileUrl(coverImgFile)));
					screen.setIcon(image);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// A book whose cover image already exists on disk is marked resumable.
				task.resumable = true;
			}
			screen.addCommand(deleteCommand);
			// States "1" and "4" offer start, "0" and "2" offer pause; any other state shows only
			// delete.
			if (task.state.equals("1") || task.state.equals("4")) {
				screen.addCommand(startCommand);
			} else if (task.state.equals("0") || task.state.equals("2")) {
				screen.addCommand(pauseCommand);
			}

			addComponent(screen);
			screen.setListener(this);
			items.addElement(screen);
		}
		// Delete-all is offered only when the query returned rows.
		this.setStatus("共有" + reader.count() + "本书");
		if (reader.count() > 0)
			this.addCommand(deleteAllCommand);
		this.addCommand(shelfCommand);
		this.addCommand(backCommand);
		this.setCommandHandler(this);
	}

	public void run() {
		while (running) {
			processQueue();
		}
	}

	/**
	 * Starts the first waiting task if no task is running, then waits to be
	 * notified. States: "0" waiting, "1" paused, "2" running.
	 */
	private synchronized void processQueue() {
		// This local shadows the running field; it only records whether some task is in state "2".
		boolean running = false;
		// check if any task is running, if so,just pass,else you have to start
		// the next waiting task.
		CommandList list = getItemList();
		for (int i = 0; i < list.size(); i++) {
			ProgressBar lb = (ProgressBar) list.get(i);
			DownloadTask t = (DownloadTask) lb.tag;
			if (t.state.equals("2")) {
				running = true;
				break;
			}
		}
		// Starting just the first "0" task keeps at most one download running, taken in the order
		// reload listed them, oldest time first.
		if (!running) {
			for (int i = 0; i < list.size(); i++) {
				DownloadTask t = (DownloadTask) ((ProgressBar) list.get(i)).tag;
				// find the first to-start task.
				if (t.state.equals("0")) {
					t.startDownload();
					break;
				}
			}
		}
		try {
			// wait() releases the monitor and blocks with no timeout, so the queue only advances
			// after wakeWorker's notify; an interruption is printed and run loops again.
			wait();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void pauseDownload(ProgressBar item) {
		DownloadTask task = (DownloadTask) item.tag;
		if (task != null) {
			task.pause();
			// State "1" keeps the task listed but makes processQueue skip it until resumed.
			task.state = "1";
			try {
				saveItem(task);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Wakes the worker so the next waiting task can take the freed slot.
		wakeWorker();
	}

	/**
	 * notify the execution of worker's thread.
	 */
	public synchronized void wakeWorker() {
		// notify needs this object's monitor, which the synchronized modifier supplies; it
		// releases the worker blocked in processQueue.
		notify();
	}

	private synchronized void resumeDownload(ProgressBar item) {
		DownloadTask task = (DownloadTask) item.tag;
		if (task != null) {
			// Resuming marks the task waiting ("0"), not running; the worker starts it once no
			// task is in "2".
			task.state = "0";
			try {
				saveItem(task);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		wakeWorker();
	}

	protected void saveItem(DownloadTask task) {
		RmsSqlEngine engine = RmsSqlEngine.getInstance();
		// -999 marks a task without a record id, which is then matched by book id. Neither branch
		// rewrites coverurl or time, so they keep their inserted values.
		if (task.recordId != -999) {
			StringBuffer sql = new StringBuffer();
			sql.append("update ");
			sql.append(tableName);
			sql.append(" fields(title,bookid,url,booksize,status) values(");
			sql.append(task.title).append(",");
			sql.append(task.fileName).append(",");
			sql.append(task.targetUrl).append(",");
			sql.append(task.totalLength).append(",");
			sql.append(task.state);
			sql.append(")");
			engine.updateRecord(sql.toString(), task.recordId);
		} else {
			// no record id: the row is matched by its book id
			StringBuffer sql = new StringBuffer();
			sql.append("update ");
			sql.append(tableName);
			sql.append(" fields(title,bookid,url,booksize,status) values(");
			sql.append(task.title).append(",");
			sql.append(task.fileName).append(",");
			sql.append(task.targetUrl).append(",");
			sql.append(task.totalLength).append(",");
			sql.append(task.state);
			sql.append(") ");
			sql.append("where bookid=").append(task.fileName);
			engine.update(sql.toString());
		}
	}

	private void deleteItem(DownloadTask task) {
		RmsSqlEngine engine = RmsSqlEngine.getInstance();
		engine.deleteRecord(tableName, task.recordId);
	}

	private boolean containsBook(Book book) {
		CommandList list = getItemList();
		for (int i = 0; i < list.size(); i++) {
			ProgressBar lb = (ProgressBar) list.get(i);
			DownloadTask t = (DownloadTask) lb.tag;
			// A book counts as queued when any listed task's fileName equals its bookId.
			if (t.fileName.equals(book.bookId)) {
				return true;
			}
		}
		return false;
	}

	private void insertItem(DownloadTask task) {
		RmsSqlEngine engine = RmsSqlEngine.getInstance();
		StringBuffer sql = new StringBuffer();
		sql.append("insert ");
		sql.append(tableName);
		sql.append(" fields(title,bookid,url,coverurl,booksize,status,time) values(");
		sql.append(task.title).append(",");
		sql.append(task.fileName).append(",");
		sql.append(task.targetUrl).append(",");
		sql.append(task.coverUrl).append(",");
		sql.append(task.totalLength).append(",");
		sql.append(task.state).append(",");
		// The insert time is the value reload orders the list by.
		sql.append(System.currentTimeMillis());
		sql.append(")");
		// saveItem and deleteItem later address the row by this returned record id.
		task.recordId = engine.insert(sql.toString(), null);
	}

	public void addBook(Book book) {
		if (containsBook(book)) {
			AlertScreen alert = new AlertScreen();
			alert.setText("书籍在下载中心已存在，无需重复添加");
			alert.addCommand(UiResources.backCommand2);
			alert.setCommandHandler(this);
			alert.setTimeout(4);
			ScreenCanvas.getInstance().show(alert);
			return;
		}
		DownloadTask task = new DownloadTask(this);
		task.fileName = book.bookId;
		// The task's title comes from book.fileUrl and its download URL from book.publisher.
		task.title = book.fileUrl;
		task.targetUrl = book.publisher;
		task.coverUrl = book.coverUrl;
		task.totalLength = book.fileSize;
		// New tasks start waiting; the reload and wake below let the worker start this one at once
		// when nothing is running.
		task.state = "0";
		insertItem(task);
		try {
			reload();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		wakeWorker();
	}

	public void setProgress(DownloadTask task, int progress) {
		for (int i = 0; i < items.size(); i++) {
			ProgressBar item = (ProgressBar) items.elementAt(i);
			// Tags are compared by identity; the canvas is repainted only when the screen is
			// attached to one.
			if (item.tag == task) {
				item.setProgress(progress);
				if (canvas != null)
					canvas.repaint();
			}
		}
	}

	public void onDownloadFinished(DownloadTask task) {
		try {
			// The record is deleted before reload so the finished book drops out of the list, then
			// the worker is woken for the next waiting task; the alert below shows even if these
			// steps throw.
			AppContext.shelf.addDownloadedBook(task.fileName);
			deleteItem(task);
			reload();
			wakeWorker();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		AlertScreen alert = new AlertScreen();
		alert.setText("下载已完成,请到我的书架查看!");
		alert.addCommand(UiResources.backCommand2);
		alert.setCommandHandler(this);
		alert.setTimeout(4);
		ScreenCanvas.getInstance().show(alert);
	}

	public void handleCommand(Command command, BaseScreen baseScreen) {
		if (command == deleteCommand) {
			Component comp = getSelectedItem();
			if (comp instanceof ProgressBar) {
				DownloadTask task = (DownloadTask) comp.tag;
				if (task != null) {
					if (task.isRunning()) {
						task.pause();
					}
					try {
						deleteItem(task);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			try {
				reload();
			} catch (Exception e) {
				e.printStackTrace();
			}
			wakeWorker();
		} else if (command == deleteAllCommand) {
			// Running tasks are paused before the table is dropped; no wake is needed because the
			// new table is empty.
			for (int i = 0; i < items.size(); i++) {
				ProgressBar lb = (ProgressBar) items.elementAt(i);
				DownloadTask task = (DownloadTask) lb.tag;
				if (task != null) {
					if (task.isRunning()) {
						task.pause();
					}
				}
			}
			RmsSqlEngine engine = RmsSqlEngine.getInstance();
			try {
				engine.dropTable(tableName);
				// the queue stays usable: later books go into the table made anew
				engine.createTable("create " + tableName + tableFields);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				reload();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (command == pauseCommand) {
			Component comp = getSelectedItem();
			if (comp instanceof ProgressBar) {
				ProgressBar lb = (ProgressBar) comp;
				pauseDownload(lb);
				// Here the opposite command is added after refreshItem, while onItemCommand
				// removes the old command explicitly first.
				refreshItem(comp);
				comp.addCommand(startCommand);
			}
		} else if (command == startCommand) {
			Component comp = getSelectedItem();
			if (comp instanceof ProgressBar) {
				ProgressBar lb = (ProgressBar) comp;
				resumeDownload(lb);
				refreshItem(comp);
				comp.addCommand(pauseCommand);
			}
		} else if (command == shelfCommand) {
			// When a ShelfScreen is already current this goes back; otherwise the shelf singleton
			// is shown.
			if (ScreenCanvas.getInstance().getCurrent() instanceof ShelfScreen) {
				AppContext.canvas.back();
			} else {
				ShelfScreen screen = ShelfScreen.getInstance();
				AppContext.canvas.show(screen);
			}
		} // adds a fixed sample book
		else if (command == addCommand) {
			// Queues a fixed sample book through addBook, which rejects it if its book id is
			// already listed.
			BookReader book = new BookReader();
			book.fileUrl = "三国演义三国演义三国演义三国演义三国演义三国演义";
			book.publisher = "http://media.example/lynen/tv/2008/12/1203.rm";
			book.coverUrl = "http://covers.example:8080/nokiareader/cover.action?id=00000138&resolution=240_320&size=58_84";
			book.bookId = "80000203";
			try {
				addBook(book);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (command == this.backCommand) {
			ScreenCanvas.getInstance().back();
		} else if (command == UiResources.backCommand2) {

		}
	}

	public void onItemCommand(Command command, Component item) {
		if (command == deleteCommand) {
			if (item instanceof ProgressBar) {
				DownloadTask task = (DownloadTask) item.tag;
				if (task != null) {
					if (task.isRunning()) {
						task.pause();
					}
					try {
						deleteItem(task);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						String saveDir = AppContext.shelf.getSaveDir();
						String bookDir = saveDir + "/" + task.fileName;
						// Unlike the screen-menu delete, this also removes the partial .nbp.tmp
						// file that reload reads progress from.
						String tmpFile = bookDir + "/" + task.fileName + ".nbp.tmp";
						FileUtils.deleteFile(tmpFile);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			try {
				reload();
			} catch (Exception e) {
				e.printStackTrace();
			}
			wakeWorker();
		} else if (command == pauseCommand) {
			if (item instanceof ProgressBar) {
				ProgressBar lb = (ProgressBar) item;
				pauseDownload(lb);
				try {
					// The old command is removed before the opposite one is added, so the item
					// offers just one of pause and start.
					item.removeCommand(pauseCommand);
				} catch (Exception e) {
					e.printStackTrace();
				}
				item.addCommand(startCommand);
			}
		} else if (command == startCommand) {
			if (item instanceof ProgressBar) {
				ProgressBar lb = (ProgressBar) item;
				resumeDownload(lb);
				try {
					item.removeCommand(startCommand);
				} catch (Exception e) {
					e.printStackTrace();
				}
				item.addCommand(pauseCommand);
			}
		}

	}

}
