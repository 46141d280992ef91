/*
 * Models the ball's flight in integer fixed-point units. kick turns a speed and angle into
 * per-frame steps using a quarter-wave sine table, update advances them under constant gravity,
 * and paint projects the result through the camera and draws it. update also handles ground
 * bounces and the ball reaching the middle of the field at x = 0, reporting outcomes to
 * Velletec.manager through setState and startRally. simulate replays the same stepping on copies
 * to predict a landing point, which kick uses to choose a receiver, while heightAt, aimAt and
 * frameFor give estimates from the current state. reset sets the frames sequence and scale that
 * paint needs, so it has to run before the first paint.
 */
package velletec;

import constantes.GameConstants;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ball
{
    // @ sine in 3 degree steps from 0 to 90, scaled by 32768
    static char[] sineTable={0,1714,3425,5126,6812,8480,10125,11743,13327,14876,
    16384,17846,19260,20621,21926,23170,24351,25465,26509,27481,
    28377,29196,29935,30591,31164,31651,32051,32364,32588,32723,
    32768};
    
    /**
     * 0 at rest, 1 in flight after a kick, 2 in flight after a ground bounce.
     */
    byte state;
    Image ballImage;
    Image fieldImage;
    Image impactImage;
    Image kickImage;
    Image shadowImage;
    
    byte shake;
    
    /**
     * World x; update treats x = 0 as the middle of the field.
     */
    int x;
    int height;
    /**
     * Projection divisor, set in reset to 8000 - FootballGame.cameraDistance.
     */
    int scale;
    /**
     * Speed of the last kick; each bounce relaunches with a third of it.
     */
    short power;
    /**
     * Launch velocity components before kick scales them down by 15 bits.
     */
    int vx;
    int vy;
    /**
     * Launch angle in degrees, within 0 to 90 after kick mirrors it.
     */
    byte angle;
    /**
     * Frame counter of the current flight. timeSq and prevTimeSq hold its square for this frame
     * and the last, and 5 times their difference is the fall for one frame.
     */
    int time;
    int prevTimeSq;
    int timeSq;
    /**
     * Time step per frame; kick always sets it to 1.
     */
    byte speed;
    
    /**
     * Per-frame x and initial per-frame rise, derived in kick.
     */
    int stepX;
    int stepY;
    /**
     * A point 200 units ahead of x in the direction of travel, so the middle crossing is
     * detected before the ball reaches it.
     */
    int targetX;
    int prevX;
    
    /**
     * Ground contacts left; the ball comes to rest when this reaches 0.
     */
    byte bounces;
    
    
    short screenX;
    short screenY;
    /**
     * Sign multiplied into stepX. reset sets it from the side of x, kick takes it as given, and
     * update zeroes it on a bounce back at the middle.
     */
    byte spin;
    int startX;
    
    /**
     * Predicted landing x from simulate plus a random offset; simulate gives 0 when the ball does
     * not land before ±20000.
     */
    int rangeX;
    /**
     * -1 draws the ball from ballImage; 0 or more draws frames of shadowImage, cycling 0, 1, 2.
     */
    byte spriteFrame;
    
    /**
     * Element 0 of each sequence holds its length and the rest are ball frame numbers, so
     * {4,0,1,2} loops frames 0, 1, 2. Index 4 is used at rest after reset, index 5 after the last
     * bounce, and 0 to 3 are picked at random on a kick.
     */
    byte[][] frameSeqs={{4,0,1,2},{4,2,1,0},
    {10,0,0,0,1,1,1,2,2,2},{10,2,2,1,1,0,0,0,0,0},
    {2,0},{2,3}};
    
    byte[] frames;
    
    byte frameIndex;
    /**
     * Set once the fall per frame exceeds stepY, that is after the top of the arc; kick clears it.
     */
    boolean crossed=false;
    
    /**
     * World point of the last kick; kickFx counts the frames of its effect down from 8.
     */
    int kickX;
    int kickY;
    byte kickFx;
    
    public Ball()
    {
    }
    
    
    
    
    /**
     * spin is set to -1 for an x below 0 and to 1 otherwise.
     */
    protected final void reset(int x)
    {
        state=0;
        this.x=x;
        height=0;
        scale=(8000-FootballGame.cameraDistance);
        
        frames=frameSeqs[4];
        frameIndex=1;
        shake=0;
        spin=0;
        
        if(x<0)
        {
            spin=-1;
        }
        else
        {
            spin=1;
        }
        spriteFrame=-1;
    }
    
    
    
    
    /**
     * A load failure is swallowed, so the failing field and the ones after it keep their earlier
     * values.
     */
    protected final void loadImages()
    {
        try
        {
            ballImage=Image.createImage("/bola.png");
            fieldImage=Image.createImage("/arena.png");
            impactImage=Image.createImage("/choque.png");
            kickImage=Image.createImage("/golpe.png");
            shadowImage=Image.createImage("/bf.png");
        }
        catch(Exception ex)
        {
        }
    }
    
    protected final void unloadImages()
    {
        ballImage=null;
        fieldImage=null;
        impactImage=null;
        kickImage=null;
        shadowImage=null;
    }
    
    
    protected final void paint(Graphics g)
    {
        // @ project the ball to screen coordinates
        screenX=(short)(((x-FootballGame.cameraPos[0])<<FootballGame.fixedShift)/scale-GameConstants.ballOffsetX);
        screenY=(short)(((FootballGame.cameraPos[1]-height)<<FootballGame.fixedShift)/scale-GameConstants.ballOffsetY);
        
        if(spriteFrame<0)
        {
            // Ball frames are 12 pixels tall in ballImage: f*4 + f*8 = 12f, so frame 2 shifts the
            // image up 24 pixels inside the clip square.
            final byte f=frames[frameIndex];
            
            g.setClip(screenX,screenY,GameConstants.ballSize,GameConstants.ballSize);
            g.drawImage(ballImage,screenX,screenY-(f<<2)-(f<<3),20);
        }
        else
        {
            screenX -=(GameConstants.ballSpriteOffsetX);
            screenY-=(GameConstants.ballSpriteOffsetY);
            g.setClip(screenX,screenY,GameConstants.ballSpriteWidth,GameConstants.ballSpriteHeight);
            g.drawImage(shadowImage,screenX,screenY-(spriteFrame*GameConstants.ballSpriteHeight),20);
            
            // Cycles 0, 1, 2: from 2 it becomes 3, and 3 % 3 == 0 takes it back to 0.
            spriteFrame++;
            if(spriteFrame%(3)==0)
            {
                spriteFrame-=(3);
            }
        }
        
        // @ draw sand
        if(shake!=0)
        {
            // A 6 pixel window moves with shake over the sand image. shake moves 2 away from 0 per
            // frame, so from 1 it runs 1, 3, 5 and so on up to 39, for 20 frames. The impact image
            // shows only at 1 and 3.
            g.setClip(screenX+shake+6,screenY-5,6,25);
            g.drawImage(fieldImage,screenX+6,screenY-5,17);
            
            // @ show impact
            if((shake>-(5))&&(shake<5))
            {
                g.setClip(-100,-100,200,200);
                g.drawImage(impactImage,screenX+6,31,17);
            }
            
            shake+=(shake>0)?2:-2;
            if((shake<-(40))||(shake>40))
            {
                shake=0;
            }
        }
        
        // The index wraps back to 1 when it reaches the length held in frames[0].
        frameIndex++;
        if(frameIndex==frames[0])
        {
            frameIndex=1;
        }
        
        // @ draw kick effect
        if(kickFx>0)
        {
            // kickFx >> 3 is 1 only while kickFx is 8, so the strip offset is kickFxHeight & 1 on the
            // first effect frame and 0 on the other seven.
            final short screenkickX=(short)(((kickX-FootballGame.cameraPos[0])<<FootballGame.fixedShift)/scale-6);
            final short screenkickY=(short)(((FootballGame.cameraPos[1]-kickY)<<FootballGame.fixedShift)/scale-10);
            g.setClip(screenkickX,screenkickY,GameConstants.kickFxWidth,GameConstants.kickFxHeight);
            g.drawImage(kickImage,screenkickX,screenkickY-(GameConstants.kickFxHeight&(kickFx>>3)),20);
            kickFx--;
        }
    }
    
    protected final void kick(int speed,int deg,byte spin)
    {
        spriteFrame=-1;
        
        // @ mirror angles above 90 degrees
        if(deg>90)
        {
            deg=180-deg;
        }
        
        angle=(byte)deg;
        this.spin=spin;
        power=(short)speed;
        
        if(state==0)
        {
            state=1;
            // Only a kick from rest sets the bounce count, (90 - deg) / 10 + 1: 45 degrees gives 5
            // and 90 gives 1. A relaunch from a bounce keeps the running count.
            bounces=(byte)((90-deg)/10+1);
        }
        // Table index in 3 degree steps; the cosine is read as sineTable[30 - index].
        deg=deg/3;
        
        final int sin;
        if(deg<0)
        {
            deg=-deg;
            sin=-(sineTable[deg]);
        }
        else
        {
            sin=(sineTable[deg]);
        }
        
        // For example, speed 200 at 45 degrees gives force 800, index 15 and both table values
        // 23170, so stepX = spin * 565 and stepY = 565.
        final int force=speed<<2;
        this.speed=1;
        vx=force*(sineTable[30-deg]);
        vy=force*sin;
        
        time=0;
        stepX=spin*((this.speed*vx)>>(15));
        
        // deg is already sign
        stepY=(vy*this.speed)>>(15);
        
        // The flight clock and apex flag restart so that update's gravity counts from the new
        // launch.
        prevTimeSq=0;
        crossed=false;
        
        // @ simulate the flight in the kick direction
        int[] r;
        if(spin>0)
        {
            // simulate uses the fresh steps and runs toward ±20000 on the side of travel.
            r=simulate(20000);
        }
        else
        {
            r=simulate(-20000);
        }
        
        rangeX=r[0];
        startX=(rangeX>>7)-8;
        
        // @ randomize the landing point by the speed level
        int clock=(int)System.currentTimeMillis();
        // Adds 100 plus a share of (450 - 34 * speedLevel) chosen by the clock's low 16 bits.
        // speedLevel 0 gives 100 to 550, and speedLevel 5 gives 100 to 380.
        short rand=(short)(100+((clock&0xffff)*(450-(Velletec.manager.speedLevel<<5)-(Velletec.manager.speedLevel<<1))/(65535)));
        rangeX+=(rand);
        
        try
        {
            // The low two bits of the clock pick one of the four flight sequences 0 to 3.
            final int anim=(int)(System.currentTimeMillis()&3);
            frames=frameSeqs[anim];
            
            frameIndex=1;
        }
        catch(Exception e)
        {
        }
        
        kickX=x;
        kickY=height;
        kickFx=8;
        
        // The receiver is chosen from the randomised landing x.
        Velletec.manager.players.chooseReceiver(rangeX);
    }
    
    
    /**
     * Estimates the height when the ball is over pointX. The distance divided by the size of stepX
     * gives n whole frames, and the result is height + (stepY - 5 * speed * n) * n. For example, height
     * 1000, stepY 300, speed 1, distance 2000 and stepX 500 give n = 4 and 1000 + 280 * 4 = 2120.
     * If the calculation throws, for instance with stepX 0, it returns -40.
     */
    protected final int heightAt(int pointX)
    {
        try
        {
            int steps;
            if(pointX>x)
            {
                steps=(pointX-x);
            }
            else
            {
                steps=(x-pointX);
            }
            
            steps=(steps/Math.abs(stepX));
            return height+(stepY-5*speed*steps)*steps;
        }
        catch(Exception e)
        {
            return -40;
        }
    }
    
    
    // @chose player, one step ahead simulation result
    protected final short[] aimAt(final int player,int aimX,final byte difficulty)
    {
        final short[] aim=new short[3];
        
        // player's partner in the same pair: player 0 gives 1, 1 gives 0, 2 gives 3 and 3 gives 2.
        byte partner=(byte)(player&2);
        if((player&1)==0)
        {
            partner++;
        }
        
        aim[0]=(short)difficulty;
        // A divisor that grows as difficulty falls: 80 + 2 * (60 - difficulty), so difficulty 40
        // gives 120.
        short divisor=(short)(80+2*(60-difficulty));
        
        // An aimX of 0 means aim at the partner's x; any other value is itself the target x.
        if(aimX==0)
        {
            aimX=Velletec.manager.players.playerPos[partner][0];
        }
        
        int distance=aimX-Velletec.manager.players.playerPos[player][0];
        // The distance to the target is cut by a quarter. aim[1] holds its sign and aim[2] its
        // size over the divisor, so 1600 becomes 1200 and then 10 at difficulty 40.
        distance-=(distance>>2);
        
        if(distance>0)
        {
            aim[1]=1;
            aim[2]=(short)(((distance)/divisor));
        }
        else
        {
            aim[1]=-1;
            aim[2]=(short)(((-distance)/divisor));
        }
        
        return aim;
    }
    
    protected final void update()
    {
        switch(state)
        {
            
            case 0:
                return;
            
            case 1:
            case 2:
                prevX=x;
                x+=stepX;
                // With speed 1 the fall is 0 on the first frame after a kick, then 5, 15, 25 and
                // so on: 5 * (t² - (t-1)²) grows by 10 each frame.
                timeSq=time*time;
                
                // @ gravity
                int deltaDelta=5*(timeSq-prevTimeSq);
                height+=(stepY-deltaDelta);
                
                prevTimeSq=timeSq;
                if(deltaDelta>stepY)
                {
                    crossed=true;
                }
                
                // @ ball collision with ground
                if(height<=0)
                {
                    // A ground hit during manager state 3 is reported as state 7. The ball then
                    // relaunches from height 0 while bounces remain, or otherwise stops in rest
                    // sequence 5.
                    if(Velletec.manager.state==3)
                    {
                        Velletec.manager.setState(7);
                    }
                    
                    height=(0);
                    bounces--;
                    if(bounces>0)
                    {
                        // @ bounce with a third of the power
                        state=2;
                        kick(power/3,angle,spin);
                    }
                    else
                    {
                        state=0;
                        frames=frameSeqs[5];
                        frameIndex=1;
                        
                    }
                    
                    // Starts the sand effect in the direction of travel; an effect already running
                    // is not restarted.
                    if(shake==0)
                    {
                        shake=spin;
                    }
                }
                
                
                time+=speed;
                
                
                // targetX is 200 units ahead of x in the direction of travel.
                if(stepX>0)
                {
                    targetX=x+(200);
                }
                else
                {
                    targetX=x-(200);
                }
                
                // @ ball crossing the middle of the field
                if((targetX>0&&prevX<0)||(targetX<0&&prevX>0))
                {
                    // The ball snaps to the point 200 units ahead. Below height 1300 it counts as
                    // hitting the middle (state 8 in manager state 3) and keeps flying. From 1300
                    // to 1999 it comes back at half speed, from 2000 to 2199 it relaunches at a
                    // third of the power with angle + 45 (mirrored above 90), and at 2200 or more
                    // it passes over.
                    x=targetX;
                    
                    if(height<2200)
                    {
                        if(height<1300)
                        {
                            if(Velletec.manager.state==3)
                            {
                                Velletec.manager.setState(8);
                            }
                            
                            break;
                        }
                        if(height<2000)
                        {
                            // @ bounce back at half speed
                            spin=0;
                            x-=stepX;
                            // For example, stepX 565 becomes -282. With spin 0, a later ground hit
                            // starts no sand effect.
                            stepX=-(stepX>>1);
                            prevX=x;
                            break;
                        }
                        
                        x+=stepX;
                        kick(power/3,angle+45,spin);
                        
                        // After a relaunch or a pass-over, the manager either ends the point with
                        // state 8 or starts a rally at targetX, depending on waiting or
                        // players.wantsBall.
                        if(Velletec.manager.waiting)
                        {
                            Velletec.manager.setState(8);
                        }
                        else
                        {
                            Velletec.manager.startRally(targetX);
                        }
                        break;
                        
                    }
                    else
                    {
                        if(Velletec.manager.players.wantsBall)
                        {
                            Velletec.manager.setState(8);
                        }
                        else
                        {
                            Velletec.manager.startRally(targetX);
                        }
                    }
                    
                    
                    
                }
                
                break;
        }
    }
    
    
    /**
     * Returns 90 - |distX| / 220 - (height / 110 + 6), truncated to a byte; for example, distX
     * 2200 and height 1100 give 90 - 10 - 16 = 64.
     */
    protected final byte frameFor(final int distX)
    {
        byte ret=0;
        
        int d=0;
        d=((distX<0)?(-distX):(distX));
        ret=(byte)(90-(d/220));
        
        ret-=(height/110+6);
        
        return ret;
    }
    
    // @ static simulation of the flight up to simx
    protected final int[] simulate(final int simx)
    {
        final int[] result={0,0,0};
        try
        {
            // Works on copies of the position and clock, so the live flight is untouched, and
            // treats height 300 rather than 0 as the ground.
            int x0=x;
            int y0=height;
            
            int t=time;
            
            int tSq=0;
            int prevSq=prevTimeSq;
            
            boolean bounce=false;
            short cycles=0;
            
            // A ball starting at or below 300 gets one low step without stopping, so a launch from
            // the ground is not taken as a landing. The next low step ends the run.
            if(y0<=300)
            {
                bounce=true;
            }
            // Steps exactly as update does, toward simx on the side given by spin; with spin 0 the
            // loop does not run.
            while((spin<0&&x0>simx)||(spin>0&&x0<simx))
            {
                x0+=stepX;
                tSq=t*t;
                y0+=(stepY-(5*(tSq-prevSq)));
                prevSq=tSq;
                
                if(y0<=300)
                {
                    if(!bounce)
                    {
                        // @ ball reached the ground
                        y0=300;
                        break;
                    }
                    bounce=!bounce;
                }
                
                t+=speed;
                cycles++;
            }
            
            // @ landing point only when the ball stopped short of simx
            if(!((simx<x&&x0>simx)||(simx>x&&x0<simx)))
            {
                x0=0;
            }
            
            // result holds the final x, the final height and the number of frames simulated; all
            // three stay 0 if the loop throws.
            result[0]=x0;
            result[1]=y0;
            
            result[2]=cycles;
        }
        catch(Exception e)
        {
        }
        
        return result;
    }
}
