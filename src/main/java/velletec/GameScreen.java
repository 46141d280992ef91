/*
 * Shows one of five text panels over a centred interface image, chosen by state: rules, credits,
 * team choice, the next match notice and a closing screen. isFinished caches the key map and calls
 * setState, which uses setTextArea to fix the clip rectangle, text anchor and scroll start, then
 * wraps the panel text into lines at the clip width. render draws the image, scrolls those lines
 * inside the rectangle and, for team choice and the match notice, draws flags cut from flagsImage.
 * onKeyPressed moves the 4x4 team cursor or hands control to Velletec.manager or the menu.
 * setState reads texts, rulesText and aboutText, so activate must have loaded them first.
 */
package velletec;

import com.privedor.game.GameCanvas;
import com.privedor.game.Scene;
import constantes.GameConstants;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Scene {

	/**
	 * Panel selector: 0 rules, 1 credits, 2 team list, 3 turn to play, 4 final screen; other
	 * classes assign it before switching to this scene.
	 */
	public byte state;
	String aboutText;
	String rulesText;
	String[] texts;
	Image interfaceImage, flagsImage;
	String[] lines;
	byte[] keys;
	/**
	 * scrollY is where the first line is drawn this frame; scrollTop is where it restarts once the
	 * whole block has scrolled out.
	 */
	short scrollY, scrollTop;
	/**
	 * Cell in the 4x4 flag grid, 0 to 15: row is index / 4, column is index % 4; it also indexes
	 * teamNames and the flag strip.
	 */
	byte selectedIndex;
	byte scrollSpeed;
	/**
	 * Rectangle the text is clipped to; clipWidth is also the wrap width passed to wrapText.
	 */
	short clipX, clipY, clipWidth, clipHeight;
	short textX;
	byte textAnchor;
	short interfaceY;

	/**
	 * Rebuilds the panel for whatever state was assigned beforehand and reports readiness with
	 * true.
	 */
	public final boolean isFinished() {
		keys = GameCanvas.instance.keyMap;
		setState(state);
		return true;
	}

	public final void activate() {
		super.activate();

		aboutText = GameCanvas.instance.readTextFile("/about.txt");
		rulesText = GameCanvas.instance.readTextFile("/rules.txt");
		texts = GameCanvas.instance.readTokens("/interfase.txt", '\n');
		try {
			interfaceImage = Image.createImage("/interfase.png");
			// Centres the image vertically, e.g. screen 320 high and image 200 high gives (120 >>
			// 1) = 60.
			interfaceY = (short) ((GameCanvas.instance.getHeight() - interfaceImage
					.getHeight()) >> 1);
			flagsImage = Image.createImage("/banderas.png");
		} catch (Exception e) {
		}
	}

	public final void deactivate() {
		super.deactivate();

		aboutText = null;
		rulesText = null;

		// Empties the entries but keeps the array itself.
		for (int i = 0; i < texts.length; i++)
			texts[i] = null;
		try {
			interfaceImage = null;
			flagsImage = null;
		} catch (Exception e) {
		}
	}

	public final void onExit() {
		try {
			for (byte i = 0; i < lines.length; i++)
				lines[i] = null;
		} catch (Exception e) {
		}
	}

	public final void onKeyPressed(int keyCode) {
		switch (state) {
		// Team choice: arrow keys move around the 4x4 grid, wrapping at every edge.
		case 2:
			// up
			if (keyCode == keys[8]) {
				// Up wraps to the bottom row, e.g. 2 - 4 = -2, plus 16 gives 14.
				selectedIndex -= 4;
				if (selectedIndex < 0)
					selectedIndex += 16;
			}

			// down
			if (keyCode == keys[9]) {
				// Down wraps to the top row, e.g. 13 + 4 = 17, minus 16 gives 1.
				selectedIndex += 4;
				if (selectedIndex >= 16)
					selectedIndex -= 16;
			}

			// left
			if (keyCode == keys[10]) {
				selectedIndex--;
				// Left from column 0 lands on column 3 of the same row: 4 becomes 3, (3 + 1) % 4
				// == 0, so 7; 0 becomes -1, (-1 + 1) % 4 == 0, so 3.
				if ((selectedIndex + 1) % 4 == 0) {
					selectedIndex += 4;
				}
			}

			// right
			if (keyCode == keys[11]) {
				selectedIndex++;
				// Right from column 3 returns to column 0: 3 becomes 4, 4 % 4 == 0, so 0.
				if (selectedIndex % 4 == 0)
					selectedIndex -= 4;
			}

			// Either confirm key stores the highlighted cell as the user's team and moves the
			// manager to state 13.
			if (keyCode == keys[13]
					|| keyCode == keys[12]) {
				Velletec.manager.userTeam = selectedIndex;
				Velletec.manager.setState(13);
			}
			if (keyCode == keys[14])
				GameCanvas.instance.setScene(Velletec.menuScreen);
			break;

		// In the match notice any key moves the manager to state 0.
		case 3:
			Velletec.manager.setState(0);
			break;
		// Rules, credits and the final screen close on keys 12, 13 or 14; the final screen goes to
		// manager state 15, the others back to the menu.
		default:
			if (keyCode == keys[13]
					|| keyCode == keys[12]
					|| keyCode == keys[14]) {
				if (state == 4)
					Velletec.manager.setState(15);
				else
					GameCanvas.instance.setScene(Velletec.menuScreen);
			}
		}

	}

	public final void onKeyReleased(int keyCode) {
	}

	public final void update() {

	}

	public final void render(Graphics g) {
		g.setFont(MenuScreen.font);
		g.setColor(0x000000);
		int screenCenterX = GameCanvas.instance.getWidth() >> 1;
		int screenCenterY = GameCanvas.instance.getHeight() >> 1;
		// clear
		g.fillRect(0, 0, GameCanvas.instance.getWidth(),
				GameCanvas.instance.getHeight());
		// draw interface image
		g.drawImage(interfaceImage, (GameCanvas.instance.getWidth() - interfaceImage
				.getWidth()) >> 1, interfaceY, Graphics.TOP
				| Graphics.LEFT);
		// draw text
		g.setColor(0xffffff);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		// Lines sit lineHeight apart from scrollY down; a line more than one line height above
		// clipY is skipped and anything below the rectangle is cut by the clip.
		int y = scrollY;
		for (int i = 0; i < lines.length; i++) {
			if (y > clipY - MenuScreen.lineHeight)
				g.drawString(lines[i], textX, y, textAnchor);
			y += MenuScreen.lineHeight;
		}

		// Scrolling advances once per render, not in update; scrollSpeed is zero for static
		// panels. The reset fires only when scrollY drops below clipY minus (lines + 2) line
		// heights, e.g. clipY 40, lineHeight 15, 10 lines gives -140.
		scrollY += scrollSpeed;
		if (scrollY < clipY - ((2 + lines.length) * MenuScreen.lineHeight))
			scrollY = scrollTop;

		// draw table
		int x = screenCenterX - GameConstants.tableOffsetX;

		int y2 = screenCenterY - GameConstants.tableOffsetY;
		switch (state) {
		case 2:
			// Team name is centred under the grid: two flag widths plus a margin right of the
			// grid's left edge, five flag heights down.
			g.drawString(Velletec.manager.teamNames[selectedIndex], x + (GameConstants.flagWidth << 1)
					+ GameConstants.flagMargin, y2 + 5 * GameConstants.flagHeight,
					Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xffff00);
			// Cell origin steps by flag size plus margin, e.g. i = 6 is column 2, row 1.
			for (byte i = 0; i < 16; i++) {

				int xi = screenCenterX - GameConstants.tableOffsetX + (i % 4) * (GameConstants.flagWidth + GameConstants.flagMargin);
				int yi = screenCenterY - GameConstants.tableOffsetY + (i >> 2) * (GameConstants.flagHeight + GameConstants.flagMargin);
				// The highlight box is wider than the cell, so the clip is reset to the whole
				// screen before filling it in yellow.
				if (i == selectedIndex) {
					// draw box
					g.setClip(0, 0, GameCanvas.instance.getWidth(),
							GameCanvas.instance.getHeight());
					g.fillRect(xi - GameConstants.flagMargin, yi - GameConstants.flagMargin,
							GameConstants.flagWidth + (GameConstants.flagMargin << 1), GameConstants.flagHeight + (GameConstants.flagMargin << 1));
				}
				g.setClip(xi,
						yi, GameConstants.flagWidth, GameConstants.flagHeight);
				// flagsImage is used as a vertical strip of flags each flagHeight tall; shifting
				// it up by i flag heights and clipping to the cell shows flag i.
				g.drawImage(flagsImage, xi, yi - i * GameConstants.flagHeight,
						Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 3:
			// draw match caption
			GameCanvas.instance.getHeight();
			// Caption sits two flag heights above the bottom edge of the text area.
			y2 = (GameCanvas.instance.getHeight() >> 1) - GameConstants.textOffsetY + GameConstants.textHeight
					- (GameConstants.flagHeight << 1);
			g.drawString(texts[3], x + (GameConstants.flagWidth << 1) + GameConstants.flagMargin, y2,
					Graphics.TOP | Graphics.HCENTER);
			// draw home and visitor teams
			g.setClip(x, y2, GameConstants.flagWidth << 3, GameConstants.flagHeight);
			g.drawImage(flagsImage, x, y2 - Velletec.manager.userTeam * GameConstants.flagHeight,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(flagsImage, x + 3 * GameConstants.flagWidth,
					y2
							- Velletec.manager.teamOrder[Velletec.manager.roundIndex]
							* GameConstants.flagHeight, Graphics.TOP | Graphics.LEFT);
			break;
		}
	}

	/**
	 * An unlisted state leaves text empty and keeps the previous clip, so lines becomes whatever
	 * wrapText returns for an empty string.
	 */
	protected final void setState(byte state) {
		this.state = state;
		String text = "";
		switch (state) {
		case 0:// rules
			setTextArea(
					(GameCanvas.instance.getWidth() >> 1) - GameConstants.textOffsetX,
					(GameCanvas.instance.getHeight() >> 1) - GameConstants.textOffsetY,
					GameConstants.textWidth, GameConstants.textHeight, 0, 0, true, false);
			text = rulesText;
			break;
		case 1:// credits
			setTextArea(
					(GameCanvas.instance.getWidth() >> 1) - GameConstants.textOffsetX,
					(GameCanvas.instance.getHeight() >> 1) - GameConstants.textOffsetY,
					GameConstants.textWidth << 1, GameConstants.textHeight, 0, 0, true, false);
			text = aboutText;
			break;
		case 2:// team list
			text = texts[0];
			setTextArea(
					(GameCanvas.instance.getWidth() >> 1) - GameConstants.textOffsetX,
					(GameCanvas.instance.getHeight() >> 1) - GameConstants.textOffsetY,
					GameConstants.textWidth, GameConstants.textHeight, 0, 0, false, true);
			// Every visit to the team list starts on the first team.
			selectedIndex = 0;
			break;
		case 3:// turn to play
			setTextArea(
					(GameCanvas.instance.getWidth() >> 1) - GameConstants.textOffsetX,
					(GameCanvas.instance.getHeight() >> 1) - GameConstants.textOffsetY,
					GameConstants.textWidth, GameConstants.textHeight, 0, 5, false, true);
			// Opponent name comes from the same teamOrder[roundIndex] entry that render uses for
			// the right-hand flag.
			text = texts[1] + " "
					+ Velletec.manager.teamNames[Velletec.manager.teamOrder[Velletec.manager.roundIndex]]
					+ "\n\n" + texts[2];
			break;
		case 4:// fin
			// The final screen swaps in its own image at the top; the text area fills the rest of
			// the screen below it and both scrolls and centres.
			interfaceY = 0;
			interfaceImage = GameCanvas.instance.loadImage("/final_scr.png");
			setTextArea(0, interfaceImage.getHeight(), GameCanvas.instance
					.getWidth(), GameCanvas.instance.getHeight()
					- interfaceImage.getHeight(), 0, 0, true, true);
			text = texts[4] + "\n" + texts[5] + "\n\n" + aboutText + "\n\n"
					+ texts[6];
			break;
		}
		lines = GameCanvas.instance
				.wrapText(text, clipWidth, MenuScreen.font, '\n');
	}

	/**
	 * Arguments are narrowed to short or byte. x is used only when not centred; y is used only
	 * when not scrolling, as an offset from the top of the rectangle.
	 */
	protected final void setTextArea(int aX, int aY, int w, int h, int x, int y,
			boolean inverso, boolean centrado) {
		clipX = (short) aX;
		clipY = (short) aY;
		clipWidth = (short) w;
		clipHeight = (short) h;
		if (centrado) {
			// Centred text anchors at the middle of the rectangle, e.g. clipX 20 and w 200 give
			// textX 120 with HCENTER.
			textX = (short) (clipX + (w >> 1));
			textAnchor = (byte) (Graphics.TOP | Graphics.HCENTER);
		} else {
			textX = (short) (clipX + x);
			textAnchor = (byte) (Graphics.TOP | Graphics.LEFT);
		}

		if (inverso) {
			// Scrolling text starts just below the rectangle and moves by
			// GameConstants.scrollSpeed per frame.
			scrollY = scrollTop = (short) (clipY + clipHeight);
			scrollSpeed = GameConstants.scrollSpeed;
		} else {
			scrollY = scrollTop = (short) (clipY + y);
			scrollSpeed = 0;
		}
	}

	public final void onFocusChanged(boolean focused) {
		// Losing focus pauses the canvas and regaining it resumes.
		GameCanvas.instance.paused = !focused;
	}
}
