package unnamed;

import java.util.TimerTask;

final class PointerPressTask extends TimerTask {
	private final MainCanvas2 canvas;

	PointerPressTask(final MainCanvas2 canvas) {
		this.canvas = canvas;
	}

	public void run() {
		canvas.pointerPressed(MainCanvas2.getPressX(canvas), MainCanvas2.getPressY(canvas));
	}
}
