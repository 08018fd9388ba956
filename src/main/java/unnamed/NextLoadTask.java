/*
 * Lays out the owner's book with layoutAt(1, ...) at the shelf text width and merges the lines
 * into the canvas with 1. It uses mergeContent while the canvas is scrolling and
 * mergeContentAndReset otherwise, then calls XmlUtil.hideDialog.
 */
package unnamed;

/**
 * 异步加载任务类
 * 加载方向参数为1的页面内容
 */
final class NextLoadTask implements Runnable {

    private final ReaderPage owner;

    /**
     * 构造函数
     *
     * @param owner 阅读页面实例
     */
    NextLoadTask(ReaderPage owner) {
        this.owner = owner;
    }

    /**
     * 执行加载操作
     */
    public void run() {
        // 加载页面内容
        owner.lines = owner.book.layoutAt(1, owner.font, AppContext.shelf.textWidth);

        if (owner.canvas.scrolling) {
            owner.canvas.mergeContent(owner.lines, 1, true);
        } else {
            owner.canvas.mergeContentAndReset(owner.lines, 1);
        }
        // 隐藏加载对话框
        XmlUtil.hideDialog();
    }
}
