/*
 * Lets the reader pick font size, line spacing and colour theme from three choice groups, and
 * shows a sample paragraph styled by the current picks. Each choice change arrives through
 * onResult, which updates the matching cached value and restyles the preview. The restore command
 * resets the choices. The back command stores the three selected indices through XmlUtil, then
 * either hands the new font, spacing and colours to the host reader page or just goes back.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public class ReadSettingsScreen extends BaseScreen implements ResultListener,
		UiResources, CommandHandler, ItemCommandListener {
	private MenuTextItem preview;
	private ChoiceGroup fontSizeChoice, lineSpacingChoice, themeChoice;
	/**
	 * Fixed sample paragraph for the preview, so each change can be seen on real text.
	 */
	private final String description = "晨光系列软件是由全球最大手机厂商示例通讯与全球最大教育与出版集团示例书局联手推出的，为手机端用户提供教育、阅读、娱乐的平台。";
	private ReaderPage host;

	/**
	 * host may be null; then the back command only returns to the previous screen instead of
	 * updating a reader page.
	 */
	public ReadSettingsScreen(ReaderPage host) {
		super.resetLayout();
		this.host = host;
		setTitle("阅读设置");

		fontSizeChoice = new ChoiceGroup(fontSizeNames);
		fontSizeChoice.setTitle("字体大小");
		fontSizeChoice.setResultListener(this);
		addComponent(fontSizeChoice);

		lineSpacingChoice = new ChoiceGroup(zoomNames);
		lineSpacingChoice.setTitle("行间距");
		lineSpacingChoice.setResultListener(this);
		addComponent(lineSpacingChoice);

		themeChoice = new ChoiceGroup(themeNames);
		themeChoice.setTitle("阅读方案");
		themeChoice.setResultListener(this);
		addComponent(themeChoice);

		addCommand(restoreDefaultCommand);
		addCommand(backCommand1);

		setCommandHandler(this);

		// 加载保存的设置，没有则用默认设置
		int[] saved = XmlUtil.loadResolution();
		// A saved array is read as three indices in choice order (font size, line spacing, theme);
		// for example {2, 0, 1} selects fonts[2], zoomLevels[0] and themeColors[1].
		if (saved != null) {
			fontSizeChoice.setSelectedIndex(saved[0]);
			lineSpacingChoice.setSelectedIndex(saved[1]);
			themeChoice.setSelectedIndex(saved[2]);
		} else {
			fontSizeChoice.setSelectedIndex(0);
			lineSpacingChoice.setSelectedIndex(1);
			themeChoice.setSelectedIndex(0);
		}

		// The preview is built after the choices are selected, so its first styling matches the
		// loaded or default indices; each themeColors entry holds the foreground at [0] and the
		// background at [1].
		this.preview = new MenuTextItem(description);
		this.preview.setFont(fonts[fontSizeChoice.getSelectedIndex()]);
		this.preview.setLineSpacing(zoomLevels[lineSpacingChoice
				.getSelectedIndex()]);
		this.preview.setForeground(themeColors[themeChoice.getSelectedIndex()][0]);
		this.preview.setBackground(themeColors[themeChoice.getSelectedIndex()][1]);
		this.preview.setBorderVisible(false);
		addComponent(preview);
	}

	public void onItemCommand(Command cmd, Component c) {

	}

	/**
	 * Current values for the three choices; onResult and handleCommand keep them in step, and only
	 * the back command passes them on.
	 */
	private int zoomLevel;
	private Font font;
	private int[] themeColor;

	{
		font = fonts[0];
		themeColor = themeColors[0];
		zoomLevel = zoomLevels[0];
	}

	public void handleCommand(Command cmd, BaseScreen c) {
		if (cmd == restoreDefaultCommand) {
			font = fonts[0];
			zoomLevel = zoomLevels[0];
			themeColor = themeColors[0];

			// 恢复
			fontSizeChoice.setSelectedIndex(0);
			lineSpacingChoice.setSelectedIndex(1);
			themeChoice.setSelectedIndex(0);

			// After resetting the indices, the preview is restyled from them and repainted so it
			// shows the defaults at once.
			this.preview.setFont(fonts[fontSizeChoice.getSelectedIndex()]);
			this.preview.setLineSpacing(zoomLevels[lineSpacingChoice
					.getSelectedIndex()]);
			this.preview
					.setForeground(themeColors[themeChoice.getSelectedIndex()][0]);
			this.preview
					.setBackground(themeColors[themeChoice.getSelectedIndex()][1]);

			this.canvas.repaint();
		} else if (cmd == backCommand1) {
			// The cached values are refreshed from the selected indices, so what is saved and what
			// is applied match what is shown.
			font = fonts[fontSizeChoice.getSelectedIndex()];
			zoomLevel = zoomLevels[lineSpacingChoice.getSelectedIndex()];
			themeColor = themeColors[themeChoice.getSelectedIndex()];

			// Indices rather than values are stored, so the constructor can reselect them on the
			// next visit.
			int fontSizeIndex = fontSizeChoice.getSelectedIndex();
			int lineSpacingIndex = lineSpacingChoice.getSelectedIndex();
			int themeIndex = themeChoice.getSelectedIndex();
			// 保存阅读设置
			XmlUtil.saveResolution(new int[] { fontSizeIndex, lineSpacingIndex,
					themeIndex });

			if (host != null) {
				// Line spacing goes to the host scaled by four, so a zoom level of 3 becomes 12.
				host.applyFont(font, 4 * zoomLevel, themeColor[0],
						themeColor[1]);
				// The loading alert is shown after applyFont and before jumpToBookmark, so it is
				// on screen while the host moves back to its bookmark.
				AlertScreen loadingScreen = new AlertScreen();
				loadingScreen.setText("加载中...");
				AppContext.canvas.show(loadingScreen);

				host.font = font;
				host.jumpToBookmark();
			} else {
				AppContext.canvas.back();
			}
		}
	}

	public void onResult(Component c) {
		// Only choice groups change a setting, but the screen is repainted whatever component
		// reported.
		if (c instanceof ChoiceGroup) {
			int index = ((ChoiceGroup) c).getSelectedIndex();

			if (c == fontSizeChoice) {
				font = fonts[index];
				this.preview.setFont(font);
			} else if (c == lineSpacingChoice) {
				zoomLevel = zoomLevels[index];
				this.preview.setLineSpacing(zoomLevel);
			} else if (c == themeChoice) {
				themeColor = themeColors[index];
				this.preview.setForeground(themeColor[0]);
				this.preview.setBackground(themeColor[1]);
			}
		}

		canvas.repaint();
	}
}
