/*
 * Animates a slide: marks the canvas sliding, repaints about every 2 ms until another thread
 * clears the flag, then finishes the slide from previous to current screen.
 */
package unnamed;

final class RepaintThread extends Thread {
	private final ScreenCanvas canvas;

	RepaintThread(final ScreenCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		ScreenCanvas.setSliding(canvas, true);
		while (true) {
			canvas.repaint();
			if (!ScreenCanvas.isSliding(canvas)) {
				break;
			}
			try {
				Thread.sleep(2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ScreenCanvas.setSliding(canvas, false);
		ScreenCanvas.endSlide(canvas, canvas.getPreviousScreen(), canvas.getCurrent());
	}
}
