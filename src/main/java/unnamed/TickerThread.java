package unnamed;

class TickerThread extends java.lang.Thread {

    ReaderPage tickListener;
    private volatile boolean running = true;

    public void stopRunning() {
        running = false;
    }

    public TickerThread(ReaderPage tickListener) {
        this.tickListener = tickListener;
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
                    tickListener.setFlipMode(flashCounter);
                }
                this.sleep(1 * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
