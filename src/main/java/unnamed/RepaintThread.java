package unnamed;

final class RepaintThread extends Thread {
	private final ScreenCanvas canvas;

	RepaintThread(final ScreenCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		ScreenCanvas.setRepainting(canvas, true);
		while (true) {
			canvas.repaint();
			if (!ScreenCanvas.isRepainting(canvas)) {
				break;
			}
			try {
				Thread.sleep(2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ScreenCanvas.setRepainting(canvas, false);
		ScreenCanvas.endSlide(canvas, canvas.getPreviousScreen(), canvas.getCurrent());
	}
}
