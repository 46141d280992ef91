/*
 * Runs one of five text pages chosen by page: rules, about, a 4x4 flag grid for picking a team, a
 * match announcement showing two flags, and a closing screen. activate loads the texts and images;
 * isFinished caches the key table and calls showPage, which sizes the text panel through setPanel
 * and wraps the page text into wrappedLines. Each render call draws the background, then the
 * clipped text (moving it by scrollStep), then the flags for pages 2 and 3. onKeyPressed moves the
 * grid selection or hands control to the manager state or the menu scene, and deactivate and
 * onExit drop references.
 */
package velletec;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.privedor.game.GameCanvas;
import com.privedor.game.Scene;

import constantes.GameConstants;

public final class TeamSelectScreen extends Scene {

    /**
     * Read by showPage, which handles 0 to 4; it must be set before isFinished runs, because that
     * call rebuilds the panel for this value.
     */
    public byte page;
    String aboutText;
    String rulesText;
    String[] interfaceTexts;
    Image background;
    Image flagImage;
    String[] wrappedLines;
    byte keyCodes[];
    /**
     * Baseline of the first wrapped line; render adds scrollStep to it on every frame and puts it
     * back to scrollStart once the text has passed the panel.
     */
    short scrollY;
    short scrollStart;
    byte selectedCell;
    byte scrollStep;
    short clipX;
    short clipY;
    short clipWidth;
    short clipHeight;
    short textX;
    byte textAnchor;
    short imageY;

    /**
     * Returns true in every case, after caching the key table used by onKeyPressed and rebuilding
     * the panel and wrapped lines for the current page.
     */
    public final boolean isFinished()
    {
        keyCodes = GameCanvas.instance.keyMap;
        showPage(page);
        return true;
    }

    public final void activate()
    {
        super.activate();
        aboutText = GameCanvas.instance.readTextFile("/about.txt");
        rulesText = GameCanvas.instance.readTextFile("/rules.txt");
        interfaceTexts = GameCanvas.instance.readTokens("/interfase.txt", '\n');
        try
        {
            background = Image.createImage("/interfase.png");
            // Subtraction binds tighter than the shift, so the image is centred vertically; a 320
            // pixel screen and a 200 pixel image give 60.
            imageY = (short) (GameCanvas.instance.getHeight() - background.getHeight() >> 1);
            flagImage = Image.createImage("/banderas.png");
        }
        catch(Exception exception) { }
    }

    public final void deactivate()
    {
        super.deactivate();
        aboutText = null;
        rulesText = null;
        // Assumes activate has filled interfaceTexts, otherwise this loop throws before the images
        // are released.
        for(int i = 0; i < interfaceTexts.length; i++)
        {
            interfaceTexts[i] = null;
        }

        try
        {
            background = null;
            flagImage = null;
        }
        catch(Exception exception) { }
    }

    public final void onExit()
    {
        try
        {
            // If wrappedLines was never built, the NullPointerException ends in the empty catch.
            for(byte index = 0; index < wrappedLines.length; index++)
            {
                wrappedLines[index] = null;
            }
        }
        catch(Exception exception) { }
    }

    public final void onKeyPressed(int i)
    {
        switch(page)
        {
        case 2:
            if(i == keyCodes[8])
            {
                // Moving one row back wraps within the 16 cells: cell 1 becomes -3, then 13 in the
                // bottom row.
                selectedCell -= 4;
                if(selectedCell < 0)
                {
                    selectedCell += 16;
                }
            }
            if(i == keyCodes[9])
            {
                selectedCell += 4;
                if(selectedCell >= 16)
                {
                    selectedCell -= 16;
                }
            }
            if(i == keyCodes[10])
            {
                // Stays in the same row: cell 4 becomes 3, (3+1)%4 is 0, so it jumps to 7; cell 0
                // becomes -1 and also lands on 3.
                selectedCell--;
                if((selectedCell + 1) % 4 == 0)
                {
                    selectedCell += 4;
                }
            }
            if(i == keyCodes[11])
            {
                // Cell 3 becomes 4, which is divisible by 4, so it wraps back to 0 in the same
                // row.
                selectedCell++;
                if(selectedCell % 4 == 0)
                {
                    selectedCell -= 4;
                }
            }
            if(i == keyCodes[13] || i == keyCodes[12] || i == keyCodes[0])
            {
                // The grid index is stored directly as the team index, matching the order of flags
                // in the strip image.
                Velletec.manager.userTeam = selectedCell;
                Velletec.manager.setState(13);
            }
            if(i == keyCodes[14])
            {
                GameCanvas.instance.setScene(Velletec.menuScreen);
                return;   
            }
            break;

        case 3:
            // Any key on the announcement page moves the manager on.
            Velletec.manager.setState(0);
            break;

        default:
            // Pages 0, 1 and 4 return to the menu on any of these three keys.
            if(i == keyCodes[13] || i == keyCodes[12] || i == keyCodes[14])
            {
                GameCanvas.instance.setScene(Velletec.menuScreen);
            }
            break;
        }
    }

    public final void onKeyReleased(int i) { }

    public final void update() { }

    public final void render(Graphics g)
    {
        g.setFont(MenuScreen.font);
        g.setColor(0);
        int centerX = GameCanvas.instance.getWidth() >> 1;
        int centerY = GameCanvas.instance.getHeight() >> 1;
        g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        // Anchor 20 is TOP|LEFT in MIDP Graphics, so the image's top-left corner is placed at the
        // centred x and imageY.
        g.drawImage(background, GameCanvas.instance.getWidth() - background.getWidth() >> 1, imageY, 20);
        g.setColor(0xffffff);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        int lineY = scrollY;
        for(int line = 0; line < wrappedLines.length; line++)
        {
            // Lines entirely above the panel are skipped; lines below it are still drawn but cut
            // off by the clip.
            if(lineY > clipY - MenuScreen.lineHeight)
            {
                g.drawString(wrappedLines[line], textX, lineY, textAnchor);
            }
            lineY += MenuScreen.lineHeight;
        }

        // When scrollStep is 0 the reset never fires, since scrollY starts at or below clipY; with
        // clipY 40, 10 lines and lineHeight 12 it resets once scrollY drops below -104.
        scrollY += scrollStep;
        // restart the scrolling once all lines have left the top of the panel
        if(scrollY < clipY - (2 + wrappedLines.length) * MenuScreen.lineHeight)
        {
            scrollY = scrollStart;
        }
        
        int gridX = centerX - GameConstants.tableOffsetX;
        int gridY = centerY - GameConstants.tableOffsetY;
        switch(page)
        {
            case 2:
                // Anchor 17 is TOP|HCENTER, centring the team name under the second column edge,
                // four flag rows plus margins below the grid top.
                g.drawString(Velletec.manager.teamNames[selectedCell], gridX + (GameConstants.flagWidth << 1) + GameConstants.flagMargin, gridY + (GameConstants.flagHeight << 2) + (GameConstants.flagMargin << 2), 17);
                g.setColor(0xffff00);
                for(byte cell = 0; cell < 16; cell = (byte)(cell + 1))
                {
                    // cell%4 gives the column and cell>>2 the row, so cell 6 is column 2, row 1.
                    int cellX = GameCanvas.instance.getWidth() / 2 - GameConstants.tableOffsetX + (cell % 4) * (GameConstants.flagWidth + GameConstants.flagMargin);
                    int cellY = GameCanvas.instance.getHeight() / 2 - GameConstants.tableOffsetY + (cell >> 2) * (GameConstants.flagHeight + GameConstants.flagMargin);
                    if(cell == selectedCell)
                    {
                        // The clip is widened first, because the clip left by the previous cell
                        // would cut the highlight and its margin.
                        g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
                        g.fillRect(cellX - GameConstants.flagMargin, cellY - GameConstants.flagMargin, GameConstants.flagWidth + (GameConstants.flagMargin << 1), GameConstants.flagHeight + (GameConstants.flagMargin << 1));
                    }
                    g.setClip(cellX, cellY, GameConstants.flagWidth, GameConstants.flagHeight);
                    // flagImage is a vertical strip of flags; shifting it up by cell*flagHeight
                    // puts that cell's flag inside the one-flag clip.
                    g.drawImage(flagImage, cellX, cellY - cell * GameConstants.flagHeight, 20);
                }

                break;

            case 3:
                int flagsY = GameCanvas.instance.getHeight();
                // Places the flag row two flag heights above the bottom of the text panel.
                flagsY = GameCanvas.instance.getHeight() / 2 - GameConstants.textOffsetY + GameConstants.textHeight - GameConstants.flagHeight * 2;
                g.drawString(interfaceTexts[3], gridX + (GameConstants.flagWidth << 1) + GameConstants.flagMargin, flagsY, 17);
                // The clip spans eight flag widths, enough for the user's flag at gridX and the
                // opponent's three widths to the right.
                g.setClip(gridX, flagsY, GameConstants.flagWidth << 3, GameConstants.flagHeight);
                g.drawImage(flagImage, gridX, flagsY - Velletec.manager.userTeam * GameConstants.flagHeight, 20);
                // The opponent is teamOrder[roundIndex], the same team named in the page 3 text
                // built by showPage.
                g.drawImage(flagImage, gridX + 3 * GameConstants.flagWidth, flagsY - Velletec.manager.teamOrder[Velletec.manager.roundIndex] * GameConstants.flagHeight, 20);
                break;

            default:
                return;
        }
    }
    
    protected final void showPage(byte newPage)
    {
        page = newPage;
        // Stays empty for any page outside 0 to 4, so wrapText then gets an empty string.
        String s = "";
        switch(page)
        {
        case 0:
            setPanel((GameCanvas.instance.getWidth() >> 1) - GameConstants.textOffsetX, (GameCanvas.instance.getHeight() >> 1) - GameConstants.textOffsetY, GameConstants.textWidth, GameConstants.textHeight, 0, 0, true, false);
            s = rulesText;
            break;

        case 1:
            setPanel((GameCanvas.instance.getWidth() >> 1) - GameConstants.textOffsetX, (GameCanvas.instance.getHeight() >> 1) - GameConstants.textOffsetY, GameConstants.textWidth, GameConstants.textHeight, 0, 0, true, false);
            s = aboutText;
            break;

        case 2:
            s = interfaceTexts[0];
            setPanel((GameCanvas.instance.getWidth() >> 1) - GameConstants.textOffsetX, (GameCanvas.instance.getHeight() >> 1) - GameConstants.textOffsetY, GameConstants.textWidth, GameConstants.textHeight, 0, 0, false, true);
            // Entering the picker always starts the selection at the first cell.
            selectedCell = 0;
            break;

        case 3:
            // Static, centred text placed 5 pixels below the panel top.
            setPanel((GameCanvas.instance.getWidth() >> 1) - GameConstants.textOffsetX, (GameCanvas.instance.getHeight() >> 1) - GameConstants.textOffsetY, GameConstants.textWidth, GameConstants.textHeight, 0, 5, false, true);
            s = (new StringBuffer(String.valueOf(interfaceTexts[1]))).append(" ").append(Velletec.manager.teamNames[Velletec.manager.teamOrder[Velletec.manager.roundIndex]]).append("\n").append(interfaceTexts[2]).toString();
            break;

        case 4:
            imageY = 0;
            // The closing page swaps in its own background at the top; the panel below fills the
            // rest of the screen at full width.
            background = GameCanvas.instance.loadImage("/final_scr.png");
            setPanel(0, background.getHeight(), GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight() - background.getHeight(), 0, 0, true, true);
            s = (new StringBuffer(String.valueOf(interfaceTexts[4]))).append("\n").append(interfaceTexts[5]).append("\n\n").append(aboutText).append("\n\n").append(interfaceTexts[6]).toString();
            break;
        }
        // Wraps to clipWidth, so it depends on setPanel having run in the case above.
        wrappedLines = GameCanvas.instance.wrapText(s, clipWidth, MenuScreen.font, '\n');
    }

    /**
     * Stores the panel as shorts; textOffset is only used for left-aligned text, scrollOffset only
     * for static text, and scrolling text starts at the panel's bottom edge and moves by
     * GameConstants.scrollSpeed.
     */
    protected final void setPanel(int x, int y, int width, int height, int textOffset, int scrollOffset, boolean scrolling, boolean centered)
    {
        clipX = (short)x;
        clipY = (short)y;
        clipWidth = (short)width;
        clipHeight = (short)height;
        if(centered)
        {
            textX = (short)(clipX + (width >> 1));
            textAnchor = 17;
        } else
        {
            textX = (short)(clipX + textOffset);
            textAnchor = 20;
        }
        if(scrolling)
        {
            scrollY = (short)(clipY + clipHeight);
            scrollStart = scrollY;
            scrollStep = GameConstants.scrollSpeed;
        } else
        {
            scrollY = (short)(clipY + scrollOffset);
            scrollStart = scrollY;
            scrollStep = 0;
        }
    }
    
    public final void setMuted(boolean muted)
    {
        // The menu keeps the flag as sound on, so the argument is inverted.
        Velletec.menuScreen.soundOn = !muted;
    }

}
