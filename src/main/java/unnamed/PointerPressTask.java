/*
 * Timer task that replays a pointer press on the canvas at the press coordinates stored in it.
 */
package unnamed;

import java.util.TimerTask;

final class PointerPressTask extends TimerTask {
	private final ScreenCanvas canvas;

	PointerPressTask(final ScreenCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		canvas.pointerPressed(ScreenCanvas.getPressX(canvas), ScreenCanvas.getPressY(canvas));
	}
}
