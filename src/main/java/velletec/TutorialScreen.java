/*
 * Runs a paged help screen that shows lines from a text resource beside an animated illustration
 * while one demo player acts out each page. activate loads the text and images, and setPage
 * indexes into that text, so the text must be loaded before a page is opened. setPage builds the
 * page string, wraps it and resets the demo player. Each tick, update moves the player and fires
 * page-specific actions from a shared countdown, and render paints the backdrop, the blinking and
 * talking face, the scrolled text and the player. Key presses page back and forth or return to the
 * menu.
 */
package velletec;

import com.privedor.game.GameCanvas;
import com.privedor.game.Scene;
import constantes.GameConstants;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Help screen: pages of text from {@code /ayuda.txt}, acted out by a small demo of the
 * players, painted beside the beach and girl artwork. Returns to the menu after the last
 * page or on either exit key.
 */
public final class TutorialScreen extends Scene {
/**
 * Only indices 10 to 14 are read, in onKeyPressed: 13 and 14 leave, 12 advances or leaves on the
 * last page, 10 steps back and 11 steps forward.
 */
byte keys[];            /** Device key codes. */
/**
 * setPage reads indices 0 to 15, so the resource needs at least sixteen lines or setPage throws.
 */
String helpLines[];     /** Raw text lines loaded from {@code /ayuda.txt}. */
String pageLines[];     /** Wrapped lines of the current page. */
// -- Elements UI
byte page;              /** Current page (0-10). */
/**
 * render spaces lines by this copy, while the scroll limit in update uses MenuScreen.lineHeight
 * directly.
 */
byte lineHeight;        /** Line height used to lay out the text. */

/**
 * Decremented once per update; when it reaches zero the page action fires and it is reloaded with
 * 38 or 40. Pages 2 and 3 start it at 30, and every other page keeps whatever count the previous
 * page left.
 */
byte timer;             /** Countdown for the demo actions of the current page. */

byte mouthTimer;        /** Mouth animation timer. */
byte mouthFrame;        /** Mouth animation frame index. */
/**
 * The draw subtracts mouthHeight times this value, so 0 shows the strip's top row, 1 its second
 * row, and -1 pushes the strip just below the clip so no row shows.
 */
byte mouthOffset;       /** Mouth strip row (taken from {@link #mouthOffsets}). */
byte mouthOffsets[] = {-1, 0, -1, 1};   // Mouth strip rows
byte eyeFrame;          /** Eye animation frame index. */
/**
 * Read the same way as mouthOffsets. Frame 0 shows the top row, and frames 1 to 3 play one blink.
 */
byte eyeOffsets[] = {-1, 0, 1, 0};  // Eye strip rows
PlayerSprites players = new PlayerSprites();  /** Demo players acting out each page. */
Image beachImage;       /** Beach backdrop image. */
Image girlImage;        /** Girl illustration painted beside the text. */
Image mouthImage;       /** Mouth strip image. */
Image eyesImage;        /** Eye strip image. */
/**
 * Zero or negative: 0 shows the first line at the top, and each held scroll-down key tick
 * subtracts 2.
 */
short scroll;           /** Vertical scroll of the page text. */
/**
 * Sets the screen up: caches the key codes, sets the bottom of the play area, takes the
 * line height from the menu and opens page 0.
 *
 * @return true to signal a successful initialisation
 */
public final boolean isFinished() {
    // -- keys
    keys = GameCanvas.instance.keyMap;
    // --Límite inferior de la línea jugable
    FootballGame.offsetY = (short)(GameCanvas.instance.getHeight() - GameConstants.viewOffsetFromBottom);

    lineHeight = MenuScreen.lineHeight;
    // - ini tutorial
    setPage(0);
    scroll = 0;
    return true;
}

/**
 * Resets scroll and the demo player, then joins the help lines for the page. Pages 3 and 8 to 10
 * join with '#', the separator passed to wrapText.
 */
protected final void setPage(int p) {
    scroll = 0;
    page = (byte)p;
    String str = "";
    //inicialmente
    players.initPlayers(-5000, 5000, 5000, 5000);
    players.side[0] = -1;
    players.side[1] = -1;
    players.groundY = (short)GameCanvas.instance.getHeight();
    FootballGame.cameraPos[0] = -5000;
    switch (page) {
        case 0:
            str = helpLines[1];
            players.state[0] = 0;
            break;
        case 1:
            str = helpLines[0] + " " + helpLines[2];
            players.state[0] = 2;
            break;
        case 2:
            str = helpLines[0] + " " + helpLines[3];
            players.state[0] = 0;
            timer = 30;
            break;
        case 3:
            str = helpLines[4] + ":#" + helpLines[5];
            players.state[0] = 0;
            timer = 30;
            break;
        case 4:
        case 5:
        case 6:
            str = helpLines[0] + " " + helpLines[2 + page];
            break;
        case 7:
            str = helpLines[9];
            players.state[0] = 0;
            break;
        case 8:
            str = helpLines[10] + "#" + helpLines[11];
            break;
        case 9:
            str = helpLines[12] + "#" + helpLines[13];
            break;
        case 10:
            str = helpLines[14] + "#" + helpLines[15];
            break;
    }
    // Subtraction binds before the shift, so the width is ((screenWidth - girlFromRight) >> 1) +
    // 60. For example, 176 and 76 give 50 + 60 = 110.
    pageLines = GameCanvas.instance.wrapText(str, (GameCanvas.instance.getWidth() - GameConstants.girlFromRight >> 1) + 60, MenuScreen.font, '#');
}

public final void activate() {
    super.activate();
    // -- tutorial
    helpLines = GameCanvas.instance.readTokens("/ayuda.txt", '\n');
    // -- Tutorial
    players.loadAssets();
    // - grafix
    beachImage = GameCanvas.instance.loadImage("/playa.png");
    girlImage = GameCanvas.instance.loadImage("/chica.png");
    mouthImage = GameCanvas.instance.loadImage("/boca_t.png");
    eyesImage = GameCanvas.instance.loadImage("/ojos_t.png");

}

public final void deactivate() {
    super.deactivate();
    //---
    try {
        // Entry 0 is not cleared in the loop, but the array reference is dropped right after. If
        // the array was never loaded, the NullPointerException is swallowed by the catch.
        for (int n = helpLines.length - 1; n > 0; n--) {
            helpLines[n] = null;
        }
        helpLines = null;
    } catch (Exception e) { }
    // ---
    try {
        for (int n = pageLines.length - 1; n > 0; n--) {
            pageLines[n] = null;
        }
        pageLines = null;
    } catch (Exception e) { }
    //---
    players.releaseAssets();
    // The sprite holder is dropped here, so the field is null until the object is rebuilt.
    players = null;
    // --
    System.gc();
}

/**
 * Nothing to do for this screen.
 */
public final void onExit() { }
/**
 * Exit keys are tested first, so a key mapped both as exit and as a page key leaves the screen.
 */
public final void onKeyPressed(int keyCode) {
    if ((keyCode == keys[13]) || (keyCode == keys[14])) {
        GameCanvas.instance.setScene(Velletec.menuScreen);
    } else if (keyCode == keys[12]) {
        if (page < 10) {
            setPage(page + 1);
        } else {
            GameCanvas.instance.setScene(Velletec.menuScreen);
        }
    } else {
        if ((keyCode == keys[10]) && (page > 0)) {
            setPage(page - 1);
        }
        if ((keyCode == keys[11]) && (page < 10)) {
            setPage(page + 1);
        }
    }
}

public final void update() {
    try {
        // -- players
        players.updatePhysics();

        // Once the player's x passes -1500 it jumps back to -8500, so the walk-on repeats
        // endlessly.
        if (players.playerPos[0][0] > -1500) {
            players.playerPos[0][0] = -8500;
        }

        // Converts world positions to screen positions. The raise is then applied so the player
        // stands where render translates it.
        players.screenPos = Velletec.manager.projectToShort(players.screenPos, players.playerPos);
        players.screenPos[0][1] -= GameConstants.helpPlayerRaise;
        // The facing is forced each tick, whatever the physics set.
        players.side[0] = -1;
        // --- Controla bola
        switch (page) {
            case 1:
                if (players.playerPos[0][0] > 3000) {
                    players.state[0] = 3;
                }
                if (players.playerPos[0][0] < -3000) {
                    players.state[0] = 2;
                }
                break;
            case 2:
                // The first kick comes 30 ticks after the page opens, then one comes every 40.
                // lineY is set 3 pixels above the player's screen y before the kick.
                if (--timer <= 0) {
                    players.lineY = (short)(players.screenPos[0][1] - 3);
                    players.setState(0, 11);
                    players.setKick(0, 90, 170);
                    timer = 40;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                if (--timer <= 0) {
                    // The low two bits of the clock are 0 to 3, giving states 5 to 8.
                    players.setState(0, (byte)(5 + (System.currentTimeMillis() & 3)));   //Random 5-8
                    timer = 38;
                }
                break;
            case 8:
            case 9:
            case 10:
                // When the player's y reaches 1000 while still in state 11, page 8 switches to
                // state 15 and pages 9 and 10 to state 12.
                if ((players.playerPos[0][1] >= 1000) && (players.state[0] == 11)) {
                    if (page == 8) {
                        players.setState(0, 15);
                    } else {
                        players.setState(0, 12);
                    }
                }
                if (--timer <= 0) {
                    switch (page) {
                        case 10:
                            // On page 10 the timed action picks state 14 at or right of x = 0 and
                            // 13 to the left. Pages 8 and 9 kick instead.
                            if (players.playerPos[0][0] >= 0) {
                                players.setState(0, 14);
                            } else {
                                players.setState(0, 13);
                            }
                            break;
                        default:
                            players.setState(0, 11);
                            players.setKick(0, 90, 160);
                    }
                    timer = 40;
                }
                break;
        }

        // ---
        if (GameCanvas.instance.isKeyHeld(9)) {
            // This stops near one page of text above the top. With 5 lines of 12 pixels, the
            // 2-pixel steps end exactly at -60.
            if (scroll > -(pageLines.length * MenuScreen.lineHeight)) {
                scroll -= 2;
            }
        }
        if (GameCanvas.instance.isKeyHeld(8)) {
            // Scrolling back up stops at 0, the unscrolled position.
            if (scroll < 0) {
                scroll += 2;
            }
        }

    } catch (Exception e) { }
}

public final void render(Graphics gra) {
    try {
        int i = 0;
        // -- Fondo
        gra.setColor(0x73bcfd);    // Cielo
        gra.fillRect(0, 0, GameCanvas.instance.getWidth(), GameConstants.skyHeight);
        int j = GameConstants.skyHeight;
        // Anchor 20 is TOP|LEFT in MIDP Graphics.
        gra.drawImage(beachImage, 0, j, 20);
        gra.setColor(0x0);    // Negro
        j += beachImage.getHeight();
        // The fill height is the full screen height; whatever falls below the screen is clipped
        // off.
        gra.fillRect(0, j, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        // i and j end up as the illustration's top-left corner, and the mouth, eye and text
        // positions below are measured from it.
        i = GameCanvas.instance.getWidth() - GameConstants.girlFromRight;
        j += GameConstants.girlOffsetY;
        gra.drawImage(girlImage, i, j, 20);
        // ---
        if (mouthImage != null) {
            // -- Animación boca
            if (--mouthTimer <= 0) {
                // Refill the tick countdown for the next mouth frame.
                mouthTimer = (byte)GameConstants.cameraDistance;

                mouthFrame++;
                // The low byte of the clock is -128 to 127. Above 50 restarts the talk cycle;
                // otherwise the mouth stays hidden.
                byte numRand = (byte)System.currentTimeMillis();
                if (mouthFrame > 3) {
                    mouthOffset = -1;
                    if (numRand > 50) {
                        mouthFrame = 0;
                    }
                } else {
                    mouthOffset = mouthOffsets[mouthFrame];
                }
            }

            gra.setClip(i + GameConstants.mouthX, j + GameConstants.mouthY, GameConstants.mouthWidth, GameConstants.mouthHeight);
            gra.drawImage(mouthImage, i + GameConstants.mouthX, j + GameConstants.mouthY - GameConstants.mouthHeight * mouthOffset, 20);
        }
        if (eyesImage != null) {
            // -- Animación ojos
            byte numRand = 0;
            if (eyeFrame > 0) {
                if (++eyeFrame >= eyeOffsets.length) {
                    eyeFrame = 0;
                }
            } else {
                numRand = (byte)System.currentTimeMillis();
                // Only values 121 to 127 start a blink, so blinks are rare.
                if (numRand > 120) {
                    eyeFrame = 1;
                }
            }
            gra.setClip(i + GameConstants.eyesX, j + GameConstants.eyesY, GameConstants.eyesWidth, GameConstants.eyesHeight);
            gra.drawImage(eyesImage, i + GameConstants.eyesX, j + GameConstants.eyesY - GameConstants.eyesHeight * eyeOffsets[eyeFrame], 20);

            // ---
            gra.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        }
        // -- Text
        int top = GameConstants.skyHeight + beachImage.getHeight();    // Offset Y
        gra.setColor(0xff0000);
        gra.drawRect(0, top, GameCanvas.instance.getWidth() - 1, GameCanvas.instance.getHeight() - top - 1);
        // The clip sits one pixel inside the red frame, so scrolled text never draws over the
        // border or the art above.
        gra.setClip(1, top + 1, GameCanvas.instance.getWidth() - 2, GameCanvas.instance.getHeight() - top - 2);
        gra.setFont(MenuScreen.font);
        gra.setColor(0xffffff);
        top += 2 + scroll;
        // Anchor 17 is TOP|HCENTER, so lines are centred at (i + 30) / 2. For example, i = 100
        // centres them at x = 65.
        int textX = (i + 30 >> 1);
        // ---
        for (byte n = 0; n < pageLines.length; n++) {
            gra.drawString(pageLines[n], textX, top, 17);
            top += lineHeight;
        }
        // -- players
        gra.translate(FootballGame.offsetX, GameConstants.skyHeight - GameConstants.helpPlayerRaise);
        players.paint(gra);
    } catch (Exception e) { }
}

public final void setMuted(boolean m) {
    // Stores the inverse of the mute flag on the menu screen.
    Velletec.menuScreen.soundOn = !m;
}
}
