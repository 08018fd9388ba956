/*
 * Lays out the owner's book at the given page with layoutLine and the shelf text width. It stores
 * the lines on the owner, installs them in the canvas and calls XmlUtil.hideDialog.
 */
package unnamed;

/**
 * 异步加载任务类
 * 按指定页码加载内容
 */
final class LoadByIndexTask implements Runnable {

    private final int page;
    private final ReaderPage owner;

    /**
     * 构造函数
     *
     * @param owner 阅读页面实例
     * @param page  页码
     */
    LoadByIndexTask(ReaderPage owner, int page) {
    	this.owner = owner;
		this.page = page;
    }

    public void run() {
        owner.lines = owner.book.layoutLine(page, owner.font, AppContext.shelf.textWidth);
        owner.canvas.setContent(owner.lines);
        // 隐藏加载对话框
        XmlUtil.hideDialog();
    }
}
