/*
 * Lays out the owner's book with layoutAt(1, ...) at the shelf text width and scrolls the view to
 * the given chapter's count. It then installs the lines and the status link, and calls
 * XmlUtil.hideDialog.
 */
package unnamed;

final class ChapterLoadTask implements Runnable {

    private final Book chapter;
    private final ReaderPage owner;

    ChapterLoadTask(ReaderPage owner, Book chapter) {
        this.owner = owner;
		this.chapter = chapter;
    }

    public void run() {
        // 加载页面内容
        owner.lines = owner.book.layoutAt(1, owner.font, AppContext.shelf.textWidth);

        owner.canvas.setViewTop(chapter.getCount());
        owner.canvas.setContent(owner.lines);
        owner.setStatus(owner.book.chapterLink);
        // 隐藏加载对话框
        XmlUtil.hideDialog();
    }
}
