/*
 * For UiResources.cancelCommand1 this calls XmlUtil.hideDialog, then calls cancel on the worker
 * that ResponseHandler.getWorker returns for the owner. Other commands do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class CloseListener implements CommandHandler {

    private final ResponseHandler owner;

    CloseListener(ResponseHandler owner) {
        this.owner = owner;
    }

    public void handleCommand(Command command, BaseScreen canvas) {
        // 如果是取消命令
        if (command == UiResources.cancelCommand1) {
            // 隐藏对话框
            XmlUtil.hideDialog();

            // 释放资源
            ResponseHandler.getWorker(owner).cancel();
        }
    }
}
