/*
 * Runnable that lays out the whole book from the given index with the page font and the shelf text
 * width, shows the result, hides the dialog and returns to the previous screen.
 */
package unnamed;

final class OffsetLoadTask implements Runnable {
   private final int index;
   private final ReaderPage page;

   OffsetLoadTask(ReaderPage page, int index) {
      this.page = page;
      this.index = index;
   }

   public void run() {
      this.page.lines = this.page.book.layoutBook(this.page.font, AppContext.shelf.textWidth, this.index);
      this.page.canvas.setContent(this.page.lines);
      XmlUtil.hideDialog();
      AppContext.canvas.back();
   }
}
