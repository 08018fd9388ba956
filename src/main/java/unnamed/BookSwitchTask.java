/*
 * Shows a chapter in the reader page. On first use it creates the PagedTextView, applies the
 * layout preferences, adds the view and sets its listener. Then it lays out the text at the shelf
 * width and sets the status.
 */
package unnamed;

/**
 * 在线试读章节下载解包后，在阅读页中显示该章节
 */
final class BookSwitchTask implements Runnable {

    private final ReaderPage owner;
    private final Book book;

    BookSwitchTask(ReaderPage owner, Book book) {
        this.owner = owner;
        this.book = book;
    }

    public void run() {
        // Checked first so that creating, adding and wiring the view happen only once.
        boolean created = owner.canvas == null;
        if (created) {
            owner.canvas = new PagedTextView(book);
            owner.applyLayoutFromPrefs();
        }
        owner.canvas.setViewTop(book.getCount());
        owner.lines = book.layoutAt(1, owner.font, AppContext.shelf.textWidth);
        owner.canvas.setContent(owner.lines);
        if (created) {
            owner.addComponent(owner.canvas);
            owner.canvas.setListener((Controllable) owner);
        }
        owner.setStatus(book.chapterLink);
        XmlUtil.hideDialog();
    }
}
