/*
 * Opens a ReaderPage for a book, records it as the chapter list's back screen, then shows it.
 */
package unnamed;

//文件加载
final class LoaderTask implements Runnable {


	private final Book source;
	private final ChapterListScreen target;

	LoaderTask(ChapterListScreen screen, Book source) {

		this.target = screen;
		this.source = source;
	}

	public void run() {

		target.backScreen = new ReaderPage(source);
		AppContext.canvas.show(target.backScreen);
	}
}
