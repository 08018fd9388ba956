package unnamed;

final class ScreenSwitchTask implements Runnable {
   private final ReaderPage page;

   ScreenSwitchTask(ReaderPage page) {
      this.page = page;
   }

   public void run() {
      if(((Book)this.page.book).unlocked) {
         ReaderPage.hideMenu(this.page);
         ChapterListScreen screen = new ChapterListScreen(this.page.book);
         screen.setBackEnabled(false);
         AppContext.preferences.show(screen);
      } else {
         if(ReaderPage.getCommandListener(this.page) != null) {
            ReaderPage.getCommandListener(this.page).onFinish();
         }

         AppContext.preferences.back();
      }

   }
}
