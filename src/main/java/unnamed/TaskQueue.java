/*
 * Queues HTTP request tasks in two static lists, UI and download, shared by the single instance.
 * Each enqueue starts a new worker thread whose runNext runs at most one task, preferring the UI
 * list, and then pauses the queue; later workers return without work until resume sets it running
 * and starts another. Nothing runs unless the login session is logged in, and a failed login
 * cancels every queued task.
 */
package unnamed;

import java.util.Vector;

public class TaskQueue implements Runnable {

	private static Vector uiTasks = new Vector(0);
	private static Vector downloadTasks = new Vector(0);

	private static TaskQueue instance;
	private byte state;
	private Thread worker;

	private final static byte QUEUE_RUNNING = 1;
	private final static byte QUEUE_PAUSED = 2;



	private TaskQueue() {
	}

	public static TaskQueue getInstance() {
		if (instance == null) {
			instance = new TaskQueue();
			instance.state = QUEUE_RUNNING;
		}
		return instance;
	}

	public void resume() {
		state = QUEUE_RUNNING;
		startWorker();
	}

	public void pause() {
		state = QUEUE_PAUSED;
	}

	public void startWorker() {
		worker = null;
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Tasks that are neither UI nor download requests are not queued, yet a worker is still
	 * started.
	 */
	protected void enqueue(HttpRequestTask task) {
		try {
			TaskQueue.getInstance();
			LoginSession.getInstance().resetState();

			if (task.isUiRequest()) {
				uiTasks.addElement(task);
			} else if (task.isDownloadRequest()) {
				downloadTasks.addElement(task);
			}

			this.startWorker();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * synchronized, so concurrent workers take tasks one at a time; a task leaves its list only
	 * after runRequest returns, so one that throws stays at the head.
	 */
	private synchronized void runNext() {
		HttpRequestTask task = null;
		try {

			if(LoginSession.getInstance().isLoginFailed()) {
				this.cancelAll();
				return;
			}
			if (!LoginSession.getInstance().isLoggedIn()) {
				return;
			}
			
			if (state != QUEUE_RUNNING) {
				return;
			}

			boolean exit = false;
			boolean hasTask = true;
			if (uiTasks.isEmpty() && downloadTasks.isEmpty()) {
				hasTask = false;
			}
			
			while (hasTask && !exit) {
				if (!uiTasks.isEmpty()) {
					task = (HttpRequestTask) uiTasks.firstElement();
					task.runRequest();
					FileLogger.writeLog("uiTaskV sendMessage beginng....");
					uiTasks.removeElementAt(0);

					exit = true;
					pause();
				} else  {
					if(!downloadTasks.isEmpty()) {
						task = (HttpRequestTask) downloadTasks.firstElement();
						task.runRequest();
						FileLogger.writeLog("downloadCenterTaskV sendMessage beginng....");
						downloadTasks.removeElementAt(0);
						exit = true;
						pause();
					} else {
						exit = true;
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			task = null;
		}
	}

	/**
	 * Each listener gets mapError with a plain Exception, UI tasks first.
	 */
	public void cancelAll() {
		try {
			HttpRequestTask task = null;
			while (!uiTasks.isEmpty()) {
				task = (HttpRequestTask) uiTasks.firstElement();
				task.listener.mapError(new Exception());
				uiTasks.removeElementAt(0);
			}
			
			while(!downloadTasks.isEmpty()) {
				task = (HttpRequestTask) downloadTasks.firstElement();
				task.listener.mapError(new Exception());
				downloadTasks.removeElementAt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches by identity and removes the first match, searching the download list only when the
	 * task is not in the UI list.
	 */
	public void remove(HttpRequestTask task) {
		try {
			HttpRequestTask element = null;
			boolean notExisted = true;
			for (int i = 0; i < uiTasks.size(); i++) {
				element = (HttpRequestTask) uiTasks.elementAt(i);
				if (element == task) {
					uiTasks.removeElement(element);
					notExisted = false;
					break;
				}
			}
			if (notExisted) {
				for (int i = 0; i < downloadTasks.size(); i++) {
					element = (HttpRequestTask) downloadTasks.elementAt(i);
					if (element == task) {
						downloadTasks.removeElement(element);
						break;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		try {
			runNext();
		} catch (Exception e) {
			e.printStackTrace();
		}
		FileLogger.writeLog("had done network task!!");
	}

}
