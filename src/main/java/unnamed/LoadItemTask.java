/*
 * Runnable that lays out the page at one bookmark's position, hands the lines to the reader
 * canvas, shows the chapter link as status and hides the dialog.
 */
package unnamed;

final class LoadItemTask implements Runnable {
   private final int index;
   private final ReaderPage page;

   LoadItemTask(ReaderPage page, int index) {
      this.page = page;
      this.index = index;
   }

   public void run() {
      this.page.lines = this.page.book.layoutPage((Bookmark)this.page.bookmarks.elementAt(this.index), this.page.font, AppContext.shelf.textWidth);
      this.page.canvas.setContent(this.page.lines);
      this.page.setStatus(this.page.book.chapterLink);
      XmlUtil.hideDialog();
   }
}
