/*
 * Runs a start-up sequence of three timed images, then a one-line main menu that leads into match
 * setup. update counts each phase down through timer and advances state; render draws the current
 * image, the "Developed by" reveal or the selected menu entry between bouncing arrows. In the
 * menu, left and right keys change selection and confirm keys act according to mode, chaining
 * group size, number of rounds and level before handing off to Velletec.manager. isFinished sets
 * up the shared font and lineHeight that GameScreen also reads, reloads the menu text and resets
 * the menu to its main list.
 */
package velletec;

import com.privedor.game.GameCanvas;
import com.privedor.game.Scene;
import constantes.GameConstants;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MenuScreen extends Scene {

	/**
	 * Start-up phase or menu: -1 operator image, 0 splash, -2 logo with the "Developed by" reveal,
	 * 1 menu; the constructor starts it at -1.
	 */
	private byte state = 1;
	private static final byte STATE_OPERADOR = -1;
	private static final byte STATE_SPLASH = 0;
	private static final byte STATE_MENU = 1;
	private static final byte STATE_BARRA = -2;

	/**
	 * Updates left in the current start-up phase.
	 */
	private short timer = 45;	

	Image image;
	String message;	
	/**
	 * In the main list this indexes menuItems directly; in each sub-list the value equal to
	 * maxSelection is the back entry.
	 */
	public byte selection = 0;

	String[] menuItems;
	/**
	 * Arrow wobble: cursorOffset swings between -2 and 2, stepping by cursorStep.
	 */
	byte cursorOffset = 2, cursorStep = 1;
	byte mode;
	/**
	 * Shared with GameScreen, which spaces text lines by this value.
	 */
	public static byte lineHeight;
	public static Font font;

	private static final byte MENU_SHOW = 0;
	private static final byte MENU_SELECT_GROUP = 1;
	private static final byte MENU_SELECT_ROUNDS = 2;
	private static final byte MENU_SELECT_LEVEL = 3;

	byte maxSelection;
	public boolean soundOn = true;
	KickScreen subScreen;
	/**
	 * Player is created once and kept across menu visits; it is held as Object and cast to Player
	 * where used.
	 */
	Object music;

	public MenuScreen() {
		state = STATE_OPERADOR;
	}

	public final boolean isFinished() {
		// Clears held keys so a key still down from the previous scene does not act here.
		GameCanvas.instance.keyState = 0;
		font = Font.getFont(Font.FACE_SYSTEM, GameConstants.fontStyle,
				Font.SIZE_SMALL);
		// Three pixels of spacing below each line.
		lineHeight = (byte) (font.getHeight() + 3);
		menuItems = GameCanvas.instance.readTokens("/menu.txt", '\n');
		// Drops the KickScreen left over from menu item 4, if any.
		if (subScreen != null) {
            subScreen.deactivate();
            subScreen = null;
        }
		mode = MENU_SHOW;
		maxSelection = 7;
		if (music == null)
			music = GameCanvas.instance.createPlayer("/velletec.mid", "audio/midi");
		return true;
	}

	public final void onExit() {
		image = null;
		menuItems = null;
	}

	public final void onKeyPressed(int keyCode) {

		// Keys do nothing until the start-up sequence has reached the menu.
		if (state == STATE_MENU) {

			// previous option (keys 10 and 8 of the key map, or '4')
			if (keyCode == GameCanvas.instance.keyMap[10]
					|| keyCode == GameCanvas.instance.keyMap[8]
					|| keyCode == Canvas.KEY_NUM4) {
				selection--;
				if (selection < 0)
					selection = maxSelection;
				
				// Going back checks item 3 before item 2 and going forward checks 2 before 3, so
				// when both are hidden one press jumps over both, e.g. forward from 1 goes to 2,
				// 3, then 4. Item 2 shows only while the manager is paused; item 3 is also hidden
				// when there is no player.
				if(selection == 3 && music == null && !Velletec.manager.paused && mode == MENU_SHOW)
					selection--;
				if (selection == 2 && !Velletec.manager.paused
						&& mode == MENU_SHOW)
					selection--;

			}

			// next option (keys 11 and 9 of the key map, or '6')
			if (keyCode == GameCanvas.instance.keyMap[11]
					|| keyCode == GameCanvas.instance.keyMap[9]
					|| keyCode == Canvas.KEY_NUM6) {
				selection++;
				if (selection > maxSelection)
					selection = 0;

				if (selection == 2 && !Velletec.manager.paused
						&& mode == MENU_SHOW)
					selection++;
				if(selection == 3 && music == null && !Velletec.manager.paused && mode == MENU_SHOW)
					selection++;
			}

			// confirm keys
			if (keyCode == GameCanvas.instance.keyMap[12]
					|| keyCode == GameCanvas.instance.keyMap[13]
					|| keyCode == GameCanvas.instance.keyMap[14]) {

				switch (mode) {
				case MENU_SHOW:
					switch (selection) {
					case 0:
						// Group choice offers entries 0 to 2 plus back at 3; selection is already
						// 0 here.
						mode = MENU_SELECT_GROUP;
						maxSelection = 3;
						break;
					case 1:
						mode = MENU_SELECT_ROUNDS;
						// Item 1 skips the group choice and fixes teamCount at 2.
						Velletec.manager.teamCount = 2;
						maxSelection = 3;
						selection = 0;
						break;
					case 2:
						Velletec.manager.setState(11);
						break;
					case 3:
						soundOn = !soundOn;
						try {
							// A loop count of -1 repeats indefinitely; player exceptions are
							// ignored.
							if (soundOn) {
								((Player) music).setLoopCount(-1);
								((Player) music).start();
							} else
								((Player) music).stop();
						} catch (Exception e) {
						}
						break;
					case 4:
						// Kept in subScreen so isFinished can deactivate it when the menu returns.
						subScreen = new KickScreen();
						GameCanvas.instance.setScene(subScreen);
						break;
					case 5:
						// Items 5 and 6 preset the GameScreen panel to rules (0) or credits (1)
						// before switching to it.
						Velletec.gameScreen.state = 0;
						GameCanvas.instance.setScene(Velletec.gameScreen);
						break;
					case 6:
						Velletec.gameScreen.state = 1;
						GameCanvas.instance.setScene(Velletec.gameScreen);
						break;
					case 7:
						// Saves before stopping the canvas.
						Velletec.manager.saveGame();
						GameCanvas.instance.stop();
						break;
					}
					break;
				case MENU_SELECT_GROUP:

					if (selection == maxSelection) {
						mode = MENU_SHOW;
						maxSelection = 7;
					} else {
						mode = MENU_SELECT_ROUNDS;
						// Addition binds tighter than the shift, so this is 1 << (selection + 2):
						// entries 0, 1, 2 give 4, 8, 16 teams.
						Velletec.manager.teamCount = (byte) (1 << selection + 2);
					}
					selection = 0;
					break;
				case MENU_SELECT_ROUNDS:
					if (selection == maxSelection) {
						mode = MENU_SHOW;
						selection = 0;
						maxSelection = 7;

					} else {
						mode = MENU_SELECT_LEVEL;
						// Entries 0 to 2 map to 1 to 3 rounds.
						Velletec.manager.maxRounds = (byte) (selection + 1);
						selection = 0;
					}
					break;
				case MENU_SELECT_LEVEL:
					if (selection == maxSelection) {
						mode = MENU_SHOW;
						selection = 0;
						maxSelection = 7;
						break;
					}
					// Level is the entry index 0 to 2; clearing paused hides items 2 and 3 again
					// when the menu next shows.
					Velletec.manager.paused = false;
					Velletec.manager.level = selection;
					Velletec.manager.setState(2);
					break;
				}

			}
			return;
		}

	}

	public final void onKeyReleased(int keyCode) {
	}

	public final void update() {

		switch (state) {
		case STATE_OPERADOR:
			if (image == null) {
				image = GameCanvas.instance.loadImage("/operador.png");

				if (image == null)
					timer = 0;
			}
			// The post-decrement compares before counting down, so a timer of 45 lasts 46 updates;
			// a failed load sets 0 and ends the phase on this update.
			if (timer-- == 0) {
				image = null;				
				state = STATE_SPLASH;
				// The splash phase overrides this with 20 when its image loads, or 0 when it does
				// not.
				timer = 30;
			}
			return;
		case STATE_SPLASH:
			if (image == null) {
				image = GameCanvas.instance.loadImage("/splash.png");

				if (image == null)
					timer = 0;
				else
					timer = 20;
			}
			if (timer-- == 0) {
				image = null;
				state = MenuScreen.STATE_BARRA;
				// The logo phase starts from 30, which render uses to time the text reveal.
				timer = 30;
			}
			return;
		case STATE_BARRA:
			if (image == null) {
				image = GameCanvas.instance.loadImage("/logo.png");

				if (image == null)
					timer = 0;
			}
			if (timer-- == 0) {
				image = null;
				state = MenuScreen.STATE_MENU;
			}
			return;
		case STATE_MENU:
			if (image == null)
				image = GameCanvas.instance.loadImage("/portada.png");
			
			// Starting at 2 with step 1, the step flips to -1 and the offset runs 1, 0, -1, -2,
			// then flips back up.
			if(cursorOffset == 2 || cursorOffset == -2)
				cursorStep = (byte)-cursorStep;
			
			cursorOffset += cursorStep;
				
		}
	}

	public final void render(Graphics g) {

		switch (state) {
		case STATE_OPERADOR:		
		case STATE_SPLASH:
			g.setColor(0xffffff);
			g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance
					.getHeight());
			if (image != null)
				drawCentered(image, g);
			if (message != null) {
				g.setColor(0x000000);
				g.setFont(font);
				g.drawString(message, GameCanvas.instance.getWidth() >> 1,
						GameCanvas.instance.getHeight() - font.getHeight() - 5,
						Graphics.TOP | Graphics.HCENTER);
			}
			return;
			
		case STATE_BARRA:			
			g.setColor(0xffffff);
			g.setFont(font);
			g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance
					.getHeight());
			if (image != null) {
				drawCentered(image, g);
				// Text sits two line heights above the centred image's top edge, clamped to the
				// screen top.
				int y = ((GameCanvas.instance.getHeight() - image.getHeight()) >> 1)
						- (lineHeight << 1);
				if (y < 0)
					y = 0;
				int x = GameCanvas.instance.getWidth() >> 1;
				String status = "Developed by";
				int width = font.stringWidth(status);
				// The clip widens as timer falls: width * (38 - timer) / 30 is 8/30 of the text at
				// timer 30 and the whole text from timer 8 down.
				g.setClip(x - (width >> 1), y, width * (30 + 8 - timer) / 30, lineHeight);			
				g.setColor(0xfdc689);			
				g.drawString(status, x, y, Graphics.TOP | Graphics.HCENTER);
			}

			if (message != null) {
				g.setColor(0x000000);
				g.setFont(font);
				g.drawString(message, GameCanvas.instance.getWidth() >> 1,
						GameCanvas.instance.getHeight() - font.getHeight() - 5,
						Graphics.TOP | Graphics.HCENTER);
			}
			return;
		case STATE_MENU:
			g.setColor(0x000000);
			g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance
					.getHeight());
			if (image != null) {
				g.drawImage(image, 0, 0, 0);

				String txtMenu = "";
				switch (mode) {
				case MENU_SHOW:
					// Main-list item 3 gets menuItems[8] or [9] appended according to soundOn;
					// sub-lists read from indices 13, 16 and 19 upward and use menuItems[12] for
					// back.
					txtMenu = menuItems[selection];
					if (selection == 3)
						txtMenu = txtMenu + " "
								+ (soundOn ? menuItems[8] : menuItems[9]);
					break;
				case MENU_SELECT_GROUP:
					txtMenu = selection < maxSelection ? menuItems[13
							+ selection]
							: menuItems[12];
					break;
				case MENU_SELECT_ROUNDS:
					txtMenu = selection < maxSelection ? menuItems[16
							+ selection]
							: menuItems[12];
					break;
				case MENU_SELECT_LEVEL:
					txtMenu = selection < maxSelection ? menuItems[19
							+ selection]
							: menuItems[12];
					break;
				}

				int menuItemWidth = font.stringWidth(txtMenu);
				// Text is centred; the arrows sit 5 pixels plus cursorOffset outside it on each
				// side, so they move in and out together.
				int x = (GameCanvas.instance.getWidth() - menuItemWidth) >> 1;
				int leftArrowX = x - font.charWidth('<') - 5 - cursorOffset;
				int rightArrowX = x + menuItemWidth + 5 + cursorOffset;

				g.setFont(font);
				g.setColor(0xffff00);
				g.drawString("<", leftArrowX,
						GameConstants.menuTextY, 0);
				g.drawString(">", rightArrowX,
						GameConstants.menuTextY, 0);

				g.setColor(0xffffff);
				g.drawString(txtMenu, x, GameConstants.menuTextY,
						0);
			}
		}
	}

	public final void drawCentered(Image image, Graphics g) {
		// Anchor 0 is treated as TOP | LEFT, so the image's corner sits at the centring offset.
		g.drawImage(image, (GameCanvas.instance.getWidth() - image.getWidth()) >> 1,(GameCanvas.instance.getHeight() - image.getHeight()) >> 1, 0);
		
	}

	public final void onFocusChanged(boolean focused) {
		// Losing focus pauses the canvas and regaining it resumes.
		GameCanvas.instance.paused = !focused;
	}
}
