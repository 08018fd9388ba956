/*
 * Timer task that passes its AlertScreen to AlertScreen.handleTimeout when run.
 */
package unnamed;

import java.util.TimerTask;

final class DialogTimerTask extends TimerTask {
    private final AlertScreen messageBox;

    DialogTimerTask(AlertScreen box) {
        messageBox = box;
    }

    public void run() {
        AlertScreen.handleTimeout(messageBox);
    }
}
