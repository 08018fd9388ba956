/*
 * Makes the owner's pageIndex the book's current chapter and opens it. It then lays the chapter
 * out with layoutAt(1, ...), scrolls the view to the book's count, installs the lines and status
 * link, and calls XmlUtil.hideDialog.
 */
package unnamed;

/**
 * 异步加载任务类
 * 打开目标章节并加载其内容
 */
final class ReloadTask implements Runnable {

    private final ReaderPage owner;

    /**
     * 构造函数
     *
     * @param owner 阅读页面实例
     */
    ReloadTask(ReaderPage owner) {
    	this.owner = owner;
    }

    /**
     * 执行加载操作
     */
    public void run() {
        // 更新当前章节并打开
        owner.book.chapterIndex = owner.pageIndex;
        owner.book.openChapter(owner.book.chapterIndex);

        // 加载页面内容
        owner.lines = owner.book.layoutAt(1, owner.font, AppContext.shelf.textWidth);

        // 更新页面状态
        owner.canvas.setViewTop(owner.book.getCount());
        owner.canvas.setContent(owner.lines);
        owner.setStatus(owner.book.chapterLink);
        // 隐藏加载对话框
        XmlUtil.hideDialog();
    }
}
