/*
 * Runs an interactive help screen: a beach backdrop, a talking girl with randomly animated mouth
 * and eyes, a box of wrapped help text, and a player sprite acting out the move each page
 * describes. activate loads the help strings and images and borrows the match's player sprites.
 * isFinished then prepares layout values and opens page 0, so activate has to run first because
 * setPage reads helpText. Keys step through pages 0 to 10, and each setPage call rebuilds the
 * text and the demo. update drives the demo player for the current page, render draws the whole
 * screen each frame, and deactivate drops the strings and the player assets.
 */
package velletec;

import com.privedor.game.GameCanvas;
import com.privedor.game.Scene;
import constantes.GameConstants;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KickScreen extends Scene
{
    /**
     * Key code table from the canvas; onKeyPressed tests entries 8, 9, 12, 13 and 14.
     */
    byte[] keyCodes;
    /**
     * Help strings from /ayuda.txt, one per line of the file; setPage indexes entries 0 to 15, so
     * the file needs at least 16 lines.
     */
    String[] helpText;
    /**
     * Wrapped lines of the current page, drawn top to bottom by render.
     */
    String[] lines;
    /**
     * Current help page; onKeyPressed keeps it within 0 to 10.
     */
    byte page;
    byte lineHeight;
    /**
     * Frame countdown for timed demo actions on pages 2 to 6 and 8 to 10; setPage refills it only
     * on pages 2 and 3, so other pages continue from the leftover count.
     */
    byte delay;
    /**
     * Frames left before the mouth animation advances; refilled from GameConstants.cameraDistance.
     */
    byte mouthTimer;
    /**
     * Index into mouthOffsets while it is 0 to 3; above 3 the mouth overlay stays hidden until a
     * random restart sets it to 0.
     */
    byte mouthFrame;
    byte mouthOffset;
    /**
     * Frame of the mouth strip for each mouthFrame; -1 moves the strip just below the clip window,
     * so no mouth overlay is drawn.
     */
    byte[] mouthOffsets={-1,0,-1,1};
    /**
     * 0 while the eyes are idle; 1 to 3 during a blink, after which it returns to 0.
     */
    byte eyeFrame;
    /**
     * Index 0 is -1, so nothing of the strip shows while idle; a blink shows strip frames 0, 1, 0.
     */
    byte[] eyeOffsets={-1,0,1,0};
    /**
     * Sprite set for the demo player; activate gives it the images of the match manager's players.
     */
    PlayerSprites players;
    Image fieldImage;
    Image girlImage;
    Image mouthImage;
    Image eyesImage;
    
    
    public KickScreen()
    {
        super();
        players=new PlayerSprites();
    }
    
    /**
     * Prepares the screen rather than testing anything. It caches key codes, sets the vertical
     * offset of the game view, spaces text lines three pixels beyond the font height, and opens
     * page 0, then returns true.
     */
    public final boolean isFinished()
    {
        keyCodes=GameCanvas.instance.keyMap;
        FootballGame.offsetY=(short)(GameCanvas.instance.getHeight()-GameConstants.viewOffsetFromBottom);
        lineHeight=(byte)(MenuScreen.font.getHeight()+3);
        setPage(0);
        return true;
    }
    
    protected final void setPage(int page)
    {
        this.page=(byte)page;
        String help="";
        // Every page starts from the same base: initPlayers, side -1 for both of the first two
        // players, ground at the screen bottom, and camera x at -5000. The page settings below
        // apply on top of it.
        players.initPlayers(-5000,5000,5000,5000);
        players.side[0]=-1;
        players.side[1]=-1;
        players.groundY=(short)(GameCanvas.instance.getHeight());
        FootballGame.cameraPos[0]=-5000;
        
        
        // '#' in the joined string is the forced break that wrapText splits on, so page 3 shows
        // helpText[4] plus ':' with helpText[5] on the next line. Pages 4 to 6 leave state[0] and
        // delay as they were.
        switch(this.page)
        {
            case 0:
                help=helpText[1];
                players.state[0]=0;
            break;
            case 1:
                help=helpText[0]+" "+helpText[2];
                players.state[0]=2;
            break;
            case 2:
                help=helpText[0]+" "+helpText[3];
                players.state[0]=0;
                delay=30;
            break;
            case 3:
                help=helpText[4]+":#"+helpText[5];
                players.state[0]=0;
                delay=30;
            break;
            case 4:
                help=helpText[0]+" "+helpText[6];
            break;
            case 5:
                help=helpText[0]+" "+helpText[7];
            break;
            case 6:
                help=helpText[0]+" "+helpText[8];
            break;
            case 7:
                help=helpText[9];
                players.state[0]=0;
            break;
            case 8:
                help=helpText[10]+"#"+helpText[11];
            break;
            case 9:
                help=helpText[12]+"#"+helpText[13];
            break;
            case 10:
                help=helpText[14]+"#"+helpText[15];
            break;
        }
        
        // The wrap width is half of the screen width left after GameConstants.girlFromRight, plus 60. For
        // example, a width of 176 and a girlFromRight of 76 give 50 + 60 = 110 pixels.
        int w=GameCanvas.instance.getWidth();
        w-=(GameConstants.girlFromRight);
        w=w>>1;
        
        lines=GameCanvas.instance.wrapText(help,w+60,MenuScreen.font,'#');
    }
    
    public final void activate()
    {
        super.activate();
        // These strings have to be loaded before isFinished or any setPage call, because setPage
        // indexes them.
        helpText=GameCanvas.instance.readTokens("/ayuda.txt",'\n');
        // The demo draws with the same sprite, shadow and ball images as the match manager's
        // players instead of loading its own.
        players.sprites=Velletec.manager.players.sprites;
        players.shadowImage=Velletec.manager.players.shadowImage;
        players.ballImage=Velletec.manager.players.ballImage;
        
        players.frameOffsets=new short[players.frameWidths.length];
        
        // @ frame offsets of the player animations, restarting every 8 frames
        for(int i=1;i<players.frameWidths.length;i++)
        {
            // Running sum of the preceding frame widths. For example, widths 10 and 12 give
            // offsets 0, 10 and 22. At indices 8, 16 and so on the sum restarts at 0, so each
            // group of eight frames is counted from zero. Index 0 keeps the array default of 0.
            players.frameOffsets[i]=(short)(players.frameOffsets[i-1]+players.frameWidths[i-1]);
            
            if((i%8)==0)
            {
                players.frameOffsets[i]=0;
            }
            
        }
        
        fieldImage=GameCanvas.instance.loadImage("/playa.png");
        girlImage=GameCanvas.instance.loadImage("/chica.png");
        mouthImage=GameCanvas.instance.loadImage("/boca_t.png");
        eyesImage=GameCanvas.instance.loadImage("/ojos_t.png");
    }
    /**
     * Each array is cleared in its own try, so if activate or setPage never ran, the null array
     * is skipped and the rest still runs. Then the player assets are released and garbage
     * collection is requested.
     */
    public final void deactivate()
    {
        super.deactivate();
        
        try
        {
            for(int i=helpText.length-1;i>0;i--)
            {
                helpText[i]=null;
            }
            helpText=null;
        }
        catch(Exception e)
        {
        }
        
        try
        {
            for(int i=lines.length-1;i>0;i--)
            {
                lines[i]=null;
            }
            lines=null;
        }
        catch(Exception e)
        {
        }
        
        players.releaseAssets();
        System.gc();
    }
    
    public final void onExit()
    {
        deactivate();
    }
    /**
     * The tests are independent, so one key can match several codes. Entries 13 and 14 return to
     * the menu, entry 12 advances and leaves for the menu after page 10, and entries 8 and 9 step
     * back and forward within 0 to 10.
     */
    public final void onKeyPressed(int key)
    {
        if((key==keyCodes[13])||(key==keyCodes[14]))
        {
            GameCanvas.instance.setScene(Velletec.menuScreen);
        }
        // @ next page.
        if(key==keyCodes[12])
        {
            if(page<10)
            {
                setPage(page+1);
            }
            else
            {
                GameCanvas.instance.setScene(Velletec.menuScreen);
            }
        }
        
        // @ prev page
        if((key==keyCodes[8])&&(page>0))
        {
            setPage(page-1);
        }
        // @ next page
        if((key==keyCodes[9])&&(page<10))
        {
            setPage(page+1);
        }
    }
    
    public final void update()
    {
        players.updatePhysics();
        // Once the demo player's x passes -1500 it jumps back to -8500, so a player moving right
        // loops over the same 7000 unit stretch.
        if(players.playerPos[0][0]>-(1500))
        {
            players.playerPos[0][0]=-(8500);
        }
        
        // Positions are projected through the match manager, then player 0's screen y is raised by
        // GameConstants.helpPlayerRaise.
        players.screenPos=Velletec.manager.projectToShort(players.screenPos,players.playerPos);
        players.screenPos[0][1]-=(GameConstants.helpPlayerRaise);
        
        players.side[0]=-1;
        
        switch(page)
        {
            case 0:
            break;
            case 1:
                if(players.playerPos[0][0]>3000)
                {
                    players.state[0]=3;
                }
                if(players.playerPos[0][0]<-(3000))
                {
                    players.state[0]=2;
                }
                break;
            case 2:
                // On page 2 a kick fires when the countdown reaches zero: first 30 frames after
                // setPage, then every 40. lineY is set three pixels above the player's screen y
                // just before the kick.
                delay--;
                if(delay<=0)
                {
                    players.lineY=(short)(players.screenPos[0][1]-(3));
                    players.setState(0,11);
                    players.setKick(0,90,200);
                    
                    delay=40;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                delay--;
                if(delay<=0)
                {
                    // Picks one of states 5 to 8 from the clock's low two bits; for example, a
                    // time ending in binary 10 gives state 7. The next pick comes 38 frames later.
                    players.setState(0,(byte)(5+((System.currentTimeMillis()&(3)))));
                    delay=38;
                }
                break;
            case 7:
            break;
            case 8:
            case 9:
            case 10:
                // On pages 8 to 10, once a player in state 11 reaches a y of 1000 or more, page 8
                // switches it to state 15 and pages 9 and 10 to state 12.
                if((players.playerPos[0][1]>=1000)&&(players.state[0]==11))
                {                    
                    if(page==8)
                    {
                        players.setState(0,15);
                    }
                    else
                    {
                        players.setState(0,12);
                    }
                }
                
                // @ act again when the delay runs out
                delay--;
                if(delay<=0)
                {
                    // On page 10 the timed action depends on the player's half: state 14 at an x
                    // of 0 or more, state 13 below 0. Pages 8 and 9 kick on the same 40 frame
                    // cycle as page 2.
                    if(page==10)
                    {
                        if(players.playerPos[0][0]>=0)
                        {
                            players.setState(0,14);
                        }
                        else
                        {
                            players.setState(0,13);
                        }
                    }
                    else
                    {
                        players.setState(0,11);
                        players.setKick(0,90,200);
                    }
                    delay=40;
                }
            
            
            break;
            
        }
        
    }
    
    
    public final void render(Graphics g)
    {
        int y;
        int x  = y=0;
        
        // @ paint image, the rest black
        g.setColor((115<<16)|(188<<8)|(253));
        // Sky strip in RGB (115, 188, 253) down to GameConstants.skyHeight, then the field image,
        // then black down to the bottom.
        g.fillRect(0,0, GameCanvas.instance.getWidth(),GameConstants.skyHeight);
        y=GameConstants.skyHeight;
        g.drawImage(fieldImage,x,y,20);
        
        g.setColor(0);
        y+=(fieldImage.getHeight());
        g.fillRect(0,y,GameCanvas.instance.getWidth(),GameCanvas.instance.getHeight());
        
        
        // The girl's x, screen width minus girlFromRight, is reused for the face overlays and the text
        // column.
        x=GameCanvas.instance.getWidth()-GameConstants.girlFromRight;
        y+=GameConstants.girlOffsetY;
        g.drawImage(girlImage,x,y,20);
        
        // @ mouth animation, advanced every few frames
        mouthTimer--;
        // Each time the countdown runs out, the mouth advances one frame. rng is the clock's low
        // byte read as signed, -128 to 127, so a restart after frame 3 needs a value of 51 to 127;
        // otherwise the mouth stays hidden until the next try.
        if(mouthTimer<=0)
        {
            mouthTimer=(byte)(GameConstants.cameraDistance);
            mouthFrame++;
            
            byte rng=(byte)(System.currentTimeMillis());
            
            if(mouthFrame>3)
            {
                mouthOffset=-1;
                // @ restart at random
                if(rng>50)
                {
                    mouthFrame=0;
                }
            }
            else
            {
                mouthOffset=mouthOffsets[mouthFrame];
            }
        }
        // The clip window is one mouth frame tall, and the strip is drawn shifted up by
        // mouthOffset frames, so only that frame shows. With an offset of -1 the strip starts
        // right under the window and none of it appears.
        g.setClip(x+GameConstants.mouthX,y+GameConstants.mouthY,GameConstants.mouthWidth,GameConstants.mouthHeight);
        g.drawImage(mouthImage,x+GameConstants.mouthX,y+GameConstants.mouthY-GameConstants.mouthHeight*mouthOffset,20);
        
        
        // @ eyes blink
        if(eyeFrame>0)
        {
            // Once started, a blink advances every frame through eyeOffsets and ends back at 0.
            eyeFrame++;
            if(eyeFrame>=(eyeOffsets.length))
            {
                eyeFrame=0;
            }
        }
        else
        {
            // A new blink starts only when the signed low byte of the clock is 121 to 127.
            byte rng=(byte)(System.currentTimeMillis());
            if(rng>120)
            {
                eyeFrame=1;
            }
        }
        g.setClip(x+GameConstants.eyesX,y+GameConstants.eyesY,GameConstants.eyesWidth,GameConstants.eyesHeight);
        g.drawImage(eyesImage,x+GameConstants.eyesX,y+GameConstants.eyesY-GameConstants.eyesHeight*eyeOffsets[eyeFrame],20);
        
        // The clip is reset so the text box and players are not cut to the eye window.
        g.setClip(0,0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        
        // @draw lines
        y=GameConstants.skyHeight;
        // The text box starts at the bottom of the field image, with a red border down to the
        // screen bottom.
        y+=fieldImage.getHeight();
        
        g.setColor((255<<16));
        g.drawRect(0,y,GameCanvas.instance.getWidth()-1,GameCanvas.instance.getHeight()-y-1);
        g.setFont(MenuScreen.font);
        g.setColor(255<<16|255<<8|255);
        y+=4;
        // Text is centred on (girl x + 30) / 2, since anchor 17 is TOP|HCENTER; for example, a
        // girl x of 100 gives a centre at 65.
        x=(x+30)>>1;
        
        for(byte j=0;j<lines.length;j++)
        {
            g.drawString(lines[j],x,y,17);
            y+=lineHeight;
        }
        
        // Moves the origin to FootballGame.offsetX across and skyHeight minus helpPlayerRaise down, the frame
        // in which players.paint draws.
        g.translate(FootballGame.offsetX,GameConstants.skyHeight-GameConstants.helpPlayerRaise);
        
        
        
        players.paint(g);
    }
    
    
    public final void onFocusChanged(boolean focused)
    {
        // Losing focus pauses the canvas and regaining it unpauses it.
        GameCanvas.instance.paused=!focused;
    }
    
    
}
