package unnamed;

final class LoadScreenTask implements Runnable
{
	private final BookOpener owner;
	
	LoadScreenTask(BookOpener owner)
	{
		this.owner = owner;
	}
	
	public void run()
	{
		this.owner.backScreen = new ReaderPage(this.owner.book);
		AppContext.preferences.showScreen(this.owner.backScreen);
	}
}
