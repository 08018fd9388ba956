/*
 * Background thread, started by its own constructor, that polls once a second. Every 3 seconds it
 * calls page.showTitleHint with a counter running 1, 2, 3, 0, 1 and so on. stopRunning clears the
 * volatile flag and ends the loop within about one sleep; an interrupt ends it through the catch.
 */
package unnamed;

class TickerThread extends java.lang.Thread {

    ReaderPage page;
    private volatile boolean running = true;

    public void stopRunning() {
        running = false;
    }

    public TickerThread(ReaderPage page) {
        this.page = page;
        this.start();
    }

    public void run() {
        try {
            int flashCounter = 0;
            long previousTime = System.currentTimeMillis();
            long currentTime = 0;
            long limit = 3 * 1000;
            while (running) {
                currentTime = System.currentTimeMillis();
                if (currentTime - previousTime >= limit) {
                    flashCounter++;
                    if (flashCounter > 3) {
                        flashCounter = 0;
                    }
                    previousTime = currentTime;
                    page.showTitleHint(flashCounter);
                }
                this.sleep(1 * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
