/*
 * A confirmation screen shown before quitting: "是" ends the MIDlet and "否" returns to the previous
 * screen through the shared canvas. It lays out its content area from the screen size and margins,
 * and paints a centered exit icon together with the soft keys.
 */
package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ExitDialog extends BaseScreen implements CommandHandler {

    Command yesCommand = new Command("是", Command.OK, 1);
    Command noCommand = new Command("否", Command.EXIT, 1);

    /*
     * 退出图标
     */
    private Image exitIcon;

    public ExitDialog() {
        resetLayout();
        addCommand(yesCommand);
        addCommand(noCommand);
        setCommandHandler(this);
        loadImage();
    }

    private void loadImage() {
        try {
            // Loaded only once; a failed load is just printed, leaving exitIcon null.
            if (exitIcon == null) {
                exitIcon = Image.createImage("/exit.png");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleCommand(Command command, BaseScreen screen) {
        if (command == yesCommand) {
            // Both commands are compared by identity with the instances added in the constructor.
            ReaderMidlet.getInstance().notifyDestroyed();
        }

        if (command == noCommand) {
            AppContext.canvas.back();
        }

    }

    protected void resetLayout() {

        // The content area spans the width between the margins and the screen height minus top and
        // bottom padding, starting at the top.
        contentWidth = screenWidth - leftMargin - rightMargin;
        contentLeft = leftMargin;
        contentTop = 0;
        contentHeight = screenHeight - topPadding - bottomPadding;
        layoutValid = true;

    }

    protected void paint(Graphics g) {

        if (!layoutValid) {
            resetLayout();
        }

        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the computed point is the icon's top-left
        // corner, which centers the icon.
        g.drawImage(exitIcon, (screenWidth - exitIcon.getWidth()) / 2,
                (screenHeight - exitIcon.getHeight()) / 2, 20);
        softKeys.paint(contentLeft, contentTop, contentWidth, g);

    }
}
