/*
 * Starts itself on construction and polls once a second until ten whole seconds have elapsed, then
 * calls onTimeout unless cancel was called first; cancel only suppresses that call and does not
 * end the wait early.
 */
package unnamed;

public class TimeoutThread extends Thread{
	private long startTime;

	private long elapsed;
	
	private boolean running = true;
	
	private TimeoutCallback callback;
	
	private boolean notifyOnTimeout = true;
	
	protected TimeoutThread(TimeoutCallback callback){
		try{
			this.callback = callback;
			this.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	protected void cancel(){
		notifyOnTimeout = false;
	}
	
	public void run(){
		try{
			startTime = System.currentTimeMillis()/1000;
			// timeout in seconds
			while (elapsed < 10 && running) {
				elapsed = System.currentTimeMillis() / 1000 - startTime;
				sleep(1000);
			}
			if(notifyOnTimeout){
			if(callback!=null){
				callback.onTimeout();
			}}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
