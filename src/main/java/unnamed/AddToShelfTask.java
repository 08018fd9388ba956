/*
 * Adds each checked search row's book to the shared shelf, then replaces the progress dialog with
 * an alert whose text and commands depend on whether a selection was recorded. The alert's
 * commands go back to the owning screen.
 */
package unnamed;

final class AddToShelfTask implements Runnable
{
	private final BookSearchScreen owner;
	
	AddToShelfTask(BookSearchScreen owner)
	{
		this.owner = owner;
	}
	
	public void run()
	{
		if (this.owner.rows != null)
		{
			// Row i is read as element i of the owner's results, so both must keep the same length
			// and order.
			for (int i = 0; i < this.owner.rows.length; i++)
			{
				if (this.owner.rows[i].isChecked())
				{
					AppContext.shelf.addBook((TxtBook)this.owner.results.elementAt(i));
					BookSearchScreen.setHasSelection(this.owner, true);
				}
			}
		}
		XmlUtil.hideDialog();
		this.owner.dialog = new AlertScreen();
		if (BookSearchScreen.getHasSelection(this.owner))
		{
			this.owner.dialog.setText("\u6240\u9009\u4e66\u7c4d\u5df2\u6dfb\u52a0\u5230\u6211\u7684\u4e66\u67b6");// 所选书籍已添加到我的书架
			this.owner.dialog.addCommand(UiResources.viewCommand);
			this.owner.dialog.addCommand(UiResources.backCommand1);
		}
		else
		{
			this.owner.dialog.setText("\u672a\u9009\u62e9\u4efb\u4f55\u4e66\u7c4d");// 未选择任何书籍
			this.owner.dialog.addCommand(UiResources.okCommand5);
		}
		this.owner.dialog.setCommandHandler(this.owner);
		AppContext.canvas.show(this.owner.dialog);
		BookSearchScreen.setState(this.owner, 1);
	}
}
