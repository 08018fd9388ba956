/*
 * Timer task that calls ProgressBar.advanceOf on its owner, then repaints the owner's region at
 * its last recorded x and y.
 */
package unnamed;

import java.util.TimerTask;

final class PollTask extends TimerTask {

    private final ProgressBar owner;

    PollTask(ProgressBar owner) {
        this.owner = owner;
    }

    public void run() {
        ProgressBar.advanceOf(owner);
        owner.repaintRegion(ProgressBar.getLastXOf(owner), ProgressBar.getLastYOf(owner),
                owner.height, owner.width);
    }
}
