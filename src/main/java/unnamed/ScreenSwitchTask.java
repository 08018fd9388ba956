/*
 * Runnable that, for an unlocked book, bookmarks the cursor position and opens a borderless
 * chapter list; for a locked book it stops the page ticker, if there is one, and goes back.
 */
package unnamed;

final class ScreenSwitchTask implements Runnable {
   private final ReaderPage page;

   ScreenSwitchTask(ReaderPage page) {
      this.page = page;
   }

   public void run() {
      if(((Book)this.page.book).unlocked) {
         this.page.addBookmarkAtCursor();
         ChapterListScreen screen = new ChapterListScreen(this.page.book);
         screen.setBorderVisible(false);
         AppContext.canvas.show(screen);
      } else {
         if(this.page.ticker != null) {
            this.page.ticker.stopRunning();
         }

         AppContext.canvas.back();
      }

   }
}
