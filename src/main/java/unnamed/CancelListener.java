/*
 * Command handler that calls XmlUtil.hideDialog only for UiResources.backCommand2 and ignores
 * every other command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class CancelListener implements CommandHandler {

    private final ResponseHandler owner;

    CancelListener(ResponseHandler owner) {
        this.owner = owner;
    }

    public void handleCommand(Command command, BaseScreen canvas) {
        // 如果是返回命令
        if (command == UiResources.backCommand2) {
            // 隐藏对话框
            XmlUtil.hideDialog();
        }

    }
}
