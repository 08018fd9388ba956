package unnamed;

final class RepaintThread extends Thread {
	private final MainCanvas2 canvas;

	RepaintThread(final MainCanvas2 canvas) {
		this.canvas = canvas;
	}

	public void run() {
		MainCanvas2.setRepainting(canvas, true);
		while (true) {
			canvas.repaint();
			if (!MainCanvas2.isRepainting(canvas)) {
				break;
			}
			try {
				Thread.sleep(2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		MainCanvas2.setRepainting(canvas, false);
		MainCanvas2.setSize(canvas, canvas.getPreviousScreen(), canvas.getCurrent());
	}
}
