package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ExitDialog extends BaseCanvas implements CommandHandler {

    Command yesCommand = new Command("是", Command.OK, 1);
    Command noCommand = new Command("否", Command.EXIT, 1);

    /*
     * 退出图标
     */
    private Image exitIcon;

    public ExitDialog() {
        resetLayout();
        addMenuCommand(yesCommand);
        addMenuCommand(noCommand);
        setCommandHandler(this);
        loadImage();
    }

    private void loadImage() {
        try {
            if (exitIcon == null) {
                exitIcon = Image.createImage("/exit.png");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleCommand(Command command, BaseCanvas screen) {
        if (command == yesCommand) {
            ReaderMidlet.getInstance().notifyDestroyed();
        }

        if (command == noCommand) {
            AppContext.preferences.goBack();
        }

    }

    protected void resetLayout() {

        offsetX = 0;
        offsetY = 0;
        contentWidth = screenWidth - marginLeft - marginRight;
        contentX = offsetX + marginLeft;
        contentY = 0;
        contentHeight = screenHeight - marginTop - marginBottom;
        layoutReady = true;

    }

    protected void paint(Graphics g) {

        if (!layoutReady) {
            resetLayout();
        }

        g.drawImage(exitIcon, (screenWidth - exitIcon.getWidth()) / 2,
                (screenHeight - exitIcon.getHeight()) / 2, 20);
        softKeyBar.paint(contentX, contentY, contentWidth, g);

    }
}
