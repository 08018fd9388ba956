/*
 * Counterpart of NextLoadTask that passes 0 instead of 1, both to layoutAt and to whichever merge
 * call the canvas's scrolling flag selects, then calls XmlUtil.hideDialog.
 */
package unnamed;

final class PrevLoadTask implements Runnable {

    private final ReaderPage owner;

    PrevLoadTask(ReaderPage owner) {
		this.owner = owner;
    }

    public void run() {
        owner.lines = owner.book.layoutAt(0, owner.font, AppContext.shelf.textWidth);

        if (owner.canvas.scrolling) {
            owner.canvas.mergeContent(owner.lines, 0, true);
        } else {
            owner.canvas.mergeContentAndReset(owner.lines, 0);
        }

        // 隐藏加载对话框
        XmlUtil.hideDialog();
    }
}
