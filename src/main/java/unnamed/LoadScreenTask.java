/*
 * Builds a reader page for the owner's book, stores it as the owner's back screen and shows it.
 */
package unnamed;

final class LoadScreenTask implements Runnable
{
	private final ChapterListScreen owner;
	
	LoadScreenTask(ChapterListScreen owner)
	{
		this.owner = owner;
	}
	
	public void run()
	{
		this.owner.backScreen = new ReaderPage(this.owner.book);
		AppContext.canvas.show(this.owner.backScreen);
	}
}
