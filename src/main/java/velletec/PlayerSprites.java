/*
 * Tracks four players, two per team: players 0 and 1 form team 0, players 2 and 3 form team 1, and
 * player >> 1 gives the team. Each player's state number selects a row in animFrames,
 * animDurations and moveSteps, so one value drives the frames, the step movement and the contact
 * reach. On each tick, updatePhysics moves players, runs jump arcs and checks contact with the
 * shared ball, which is kicked through ball.kick. It then runs updateAiState for players 2 and 3.
 * paint calls updateShadowX and advanceAnimation before drawing. The formation picked by
 * pickFormation is read at actionCount to choose kick profiles, and registerTouch advances
 * actionCount.
 */
package velletec;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import solrera.SpriteImageLoader;

public final class PlayerSprites
{
    /**
     * Indexed as sprites[team][strip]. Each strip holds up to 8 frames, so frame k is drawn from
     * strip k >> 3. Filled by SpriteImageLoader in loadAssets.
     */
    Image[][] sprites;
    /**
     * Per player {x, height above ground, depth}. Depth is fixed in initPlayers, and only x and
     * height change during play.
     */
    int[][]   playerPos;
    /**
     * Screen coordinates per player, projected once from playerPos in initPlayers.
     */
    short[][] screenPos;

    Image ballImage;
    Image shadowImage;

    /**
     * Screen row for the per-player ball icons drawn at the end of paint.
     */
    short groundY;
    
    byte spriteSet;
    /**
     * Row of the jump shadow: three pixels above player 0's projected y at setup.
     */
    short lineY;
    /**
     * Horizontal screen slot for each player's ball icon, derived from x in updateShadowX.
     */
    short[] shadowX;
    /**
     * 1 after a player makes contact, and kept until the ball clearly leaves that player's reach.
     * This stops one touch from counting again on every tick.
     */
    byte[] touched;
    /**
     * Player whose touch was registered last. registerTouch uses it to tell repeated touches from
     * a change of player.
     */
    byte lastPlayer;
    boolean wantsBall;
    Ball ball;
    /**
     * Jump arc state per player: airTime advances by 2 per tick, airImpulse scales the rise and
     * airVelocity is added to x each tick.
     */
    boolean[] airborne;
    short[] airTime;
    short[] airVelocity;
    int[] airImpulse;
    /**
     * Row of formations in use. actionCount selects the entry within that row.
     */
    byte activeFormation;
    /**
     * Indexed by player & 1, so players 0 and 2 share slot 0 and players 1 and 3 share slot 1.
     * updateAiState runs only for players 2 and 3.
     */
    byte[] aiState;
    byte[] aiTimer;
    byte actionCount;

    /**
     * One row per state. [0] is the row length, where the animation ends. [1] is the step to
     * restart from. Entries from index 2 are frame indices into frameWidths.
     */
    byte[][] animFrames =
    {
        {
            6, 2, 8, 10, 15, 10
        },
        {
            8, 2, 0, 1, 2, 3, 4, 3
        },
        {
            10, 2, 3, 22, 0, 19, 1, 20, 2, 21
        },
        {
            10, 2, 21, 2, 20, 1, 19, 0, 22, 3
        },
        {
            4, 2, 5, 9
        },
        {
            3, 2, 16
        },
        {
            3, 2, 5
        },
        {
            4, 2, 5, 6
        },
        {
            6, 2, 5, 6, 7, 6
        },
        {
            4, 2, 16, 14
        },
        {
            3, 2, 24
        },
        {
            3, 2, 16
        },
        {
            7, 2, 18, 11, 12, 13, 24
        },
        {
            5, 2, 24, 25, 26
        },
        {
            5, 2, 17, 27, 28
        },
        {
            4, 2, 14, 16
        },
        {
            8, 2, 0, 1, 2, 3, 4, 3
        },
        {
            6, 2, 5, 6, 5, 2
        },
        {
            6, 2, 16, 25, 26, 24
        }
    };
    /**
     * Row per state matching animFrames. [0] is the state entered when the animation ends: state 1
     * leads to 17, state 11 to 10, and most others to 0. Entries from index 2 are how many ticks
     * each step lasts. Because the check is "greater than", a step lasts its value plus one tick.
     */
    byte[][] animDurations =
    {
        {
            0, 0, 4, 4, 4, 4
        },
        {
            17, 0, 1, 1, 1, 1, 2, 2
        },
        {
            2, 0, 1, 1, 1, 1, 1, 1, 1, 1
        },
        {
            3, 0, 1, 1, 1, 1, 1, 1, 1, 1
        },
        {
            0, 0, 1, 10
        },
        {
            0, 0, 10
        },
        {
            0, 0, 10
        },
        {
            0, 0, 2, 3
        },
        {
            0, 0, 1, 1, 4, 1
        },
        {
            0, 0, 1, 10
        },
        {
            0, 0, 1
        },
        {
            10, 0, 15
        },
        {
            0, 0, 1, 1, 3, 1, 1
        },
        {
            10, 0, 1, 2, 4
        },
        {
            10, 0, 1, 2, 4
        },
        {
            11, 0, 5, 1
        },
        {
            17, 0, 1, 1, 1, 1, 2, 2
        },
        {
            0, 0, 1, 1, 1, 1
        },
        {
            0, 0, 4, 5, 70, 2
        }
    };
    /**
     * Row per state. [0] is the base angle that kick profiles 0 and 1 use. [1] is the horizontal
     * reach for ball contact. Entries from index 2 are the x displacement added per tick at that
     * step, so state 2 walks +180 and state 3 walks -180.
     */
    short[][] moveSteps =
    {
        {
            0, 200, 0, 0, 0, 0
        },
        {
            0, 200, 180, 180, 180, 180, 0, 0, 0
        },
        {
            0, 200, 180, 180, 180, 180, 180, 180, 180, 180
        },
        {
            0, 200, -180, -180, -180, -180, -180, -180, -180, -180
        },
        {
            0, 200, 0, 0
        },
        {
            78, 200, 0
        },
        {
            85, 250, 0
        },
        {
            88, 300, 0, 0
        },
        {
            100, 1000, 0, 0, 0, 0
        },
        {
            80, 450, 0, 0
        },
        {
            0, 200, 0
        },
        {
            0, 200, 0
        },
        {
            0, 400, 0, 100, 100, 10, 10
        },
        {
            0, 200, 360, 360, 360
        },
        {
            0, 200, -360, -360, -360
        },
        {
            80, 450, 60, 20
        },
        {
            0, 200, -180, -180, -180, -180, 0, 0, 0
        },
        {
            0, 0, 0, 0, 0, 0
        },
        {
            0, 0, 0, 0, 0, 0
        }
    };
    /**
     * Pixel width of each of the 29 frames, laid side by side in 8-frame strips.
     */
    byte[] frameWidths =
    {
        33, 15, 31, 14, 33, 28,
        34, 45, 14, 34, 16, 40, 50, 37, 27, 20, 25, 27, 28, 18,
        18, 21, 18, 0, 22, 40, 44, 40, 44
    };
    /**
     * x of each frame within its strip, built in loadAssets from the widths.
     */
    short[] frameOffsets;
    byte[] currentFrame;
    byte[] state;
    byte[] stateStep;
    byte[] stateTimer;
    byte[] direction;
    /**
     * 0 leaves the player's movement alone in updateRoles. 1 tracks the ball's landing point. 2
     * keeps a place relative to the team's active player.
     */
    byte[] role;
    /**
     * Per team, -1 for the negative half of the field and 1 for the positive half. The two entries
     * always have opposite signs.
     */
    byte[] side;
    /**
     * Set to 4 by startJump and startPass.
     */
    byte[] cooldown;
    short[] kickPower;
    byte[] kickAngle;
    byte[] kickDirection;
    /**
     * Indexed by player & 1. Counts repeated touches by the same player in registerTouch.
     */
    byte[] touchCount;
    /**
     * Controlled player of each team, as a player index 0..3.
     */
    byte[] activePlayers;
    /**
     * Each row lists kick profiles (0, 1 or 2) for successive touches. startKickProfile reads the
     * entry at actionCount and uses profile 3 once the row is exhausted.
     */
    byte[][] formations={
{0, 2, 0, 2},    // Forma 0
{0, 2, 2},       // Forma 1
{2, 0, 2},       // Forma 2
{0, 2, 0},       // Forma 3
{2, 2},          // Forma 4
{0, 2},          // Forma 5
{2, 0, 2, 1},    // Forma 6
{2},             // Forma 7
{2, 2, 1},       // Forma 8
{0, 2, 1},       // Forma 9
{0},             // Forma 10
{2, 1},          // Forma 11
{1}              // Forma 12
};
     /**
      * Base weight of each formations row, one per row. pickFormation adds a bonus that grows with
      * row index and round.
      */
     byte[] formationWeights={50,45,40,35,30,25,20,16,12,10,8,7,6};

    public PlayerSprites()
    {
        (new char[1][])[0] = new char[]{'\u520c', '\u1906', '\u0606'};

        // Allocated before initPlayers, and initPlayers does not create it.
        currentFrame = new byte[4];

        spriteSet = 0;

        // All players start at x = 0, so side[0] becomes 1. Any failure inside initPlayers is
        // swallowed, for example if the manager is not yet available.
        initPlayers(0, 0, 0, 0);
    }

    /**
     * Loads the sprite strips for the current teams and round, then the ball and shadow images.
     * The catch swallows any failure, leaving later fields unset.
     */
    protected final void loadAssets()
    {
        try
        {
            sprites = new Image[2][4];

            sprites = SpriteImageLoader.loadFrames(4, Velletec.manager.userTeam,
                                    Velletec.manager.teamOrder, Velletec.manager.roundIndex);

            spriteSet = 0;

            frameOffsets = new short[frameWidths.length];

            // offsets restart with every strip of 8 frames
            for (int k = 1; k < frameWidths.length; k++)
            {
                // Running sum of widths, reset at each strip boundary. For example, widths 33, 15,
                // 31 give offsets 0, 33, 48, 79. Frame 8 starts a new strip at 0, and frame 9 gets
                // 14.
                frameOffsets[k] = (short) (frameOffsets[(k - 1)] + frameWidths[(k - 1)]);

                if (k % 8 == 0)
                {
                    frameOffsets[k] = 0;
                }
            }

            ballImage    = Image.createImage("/bolitas.png");
            shadowImage  = Image.createImage("/sombra.png");
        }
        catch (Exception e) {}
    }

    /**
     * Drops the image references. If sprites was never loaded, the resulting exception is
     * swallowed.
     */
    protected final void releaseAssets()
    {
        try
        {
            int i = 0;

            for (i = 0; i < 4; i++)
            {
                sprites[0][i] = null;
                sprites[1][i] = null;
            }

            frameOffsets  = null;
            ballImage     = null;
            shadowImage   = null;
        }
        catch (Exception e) {}
    }

    protected final void renderSprites()
    {
        // Passes the sprite arrays and the current team sides to the loader. What changes on
        // screen is decided inside SpriteImageLoader.
        SpriteImageLoader.swapFrames(sprites, spriteSet, side,
                                     Velletec.manager.userTeam, Velletec.manager.teamOrder,
                                     Velletec.manager.roundIndex);
    }

    /**
     * p to p4 are the starting x values of players 0 to 3. Heights start at 0 and every player is
     * idle in state 0.
     */
    protected final void initPlayers(int p, int p2, int p3, int p4)
    {
        try
        {
            wantsBall = false;
            playerPos = new int[4][];

            screenPos = new short[4][2];

            for (byte player = 0; player < 4; player = (byte) (player + 1))
            {
                playerPos[player]    = new int[3];
                playerPos[player][1] = 0;
                // All players share one depth, so projection only varies with x and height.
                playerPos[player][2] = (4000 - FootballGame.cameraDistance);
            }

            playerPos[0][0] = p;
            playerPos[1][0] = p2;
            playerPos[2][0] = p3;
            playerPos[3][0] = p4;
            screenPos       = new short[4][2];
            // playerPos must be complete before projection, which is why the x values are filled
            // just above.
            screenPos       = Velletec.manager.projectToShort(screenPos, playerPos);
            lineY           = ((short) (screenPos[0][1] - 3));
            state           = new byte[4];
            stateTimer      = new byte[4];
            stateStep       = new byte[4];
            role            = new byte[4];
            // Player 0 starts with role 0, player 2 with role 1, and players 1 and 3 with role 2.
            role[0]         = 0;
            role[3]         = 2;
            role[1]         = 2;
            role[2]         = 1;
            direction       = new byte[4];
            // Team 0 faces +1 and team 1 faces -1.
            direction[1]    = 1;
            direction[0]    = 1;
            direction[3]    = -1;
            direction[2]    = -1;
            shadowX         = new short[4];
            touched         = new byte[4];
            activePlayers             = new byte[2];
            activePlayers[0]          = 0;
            activePlayers[1]          = 2;
            groundY         = ((short) (Velletec.manager.bottomY + 1 - FootballGame.offsetY));
            side            = new byte[2];

            // The sign of player 0's starting x decides the halves: a negative x puts team 0 on
            // the negative side and team 1 on the positive side.
            if (p < 0)
            {
                side[0] = -1;
            }
            else
            {
                side[0] = 1;
            }

            side[1]      = ((byte) -side[0]);
            cooldown     = new byte[4];
            kickPower    = new short[4];
            kickAngle    = new byte[4];
            kickDirection= new byte[4];
            touchCount   = new byte[2];
            airborne     = new boolean[4];
            airTime      = new short[4];
            airVelocity  = new short[4];
            airImpulse   = new int[4];
            aiState      = new byte[2];
            aiTimer      = new byte[2];
            ball         = Velletec.manager.ball;
        }
        catch (Exception e) {}
    }

    /**
     * Restarts an animation at step 2, its first frame entry, with a fresh timer. Both are needed
     * so advanceAnimation does not continue the previous state's timing.
     */
    protected final void setState(int player, int newState)
    {
        state[player] = ((byte) newState);
        stateTimer[player] = 0;
        stateStep[player]  = 2;
    }

    /**
     * Launches a player into a jump arc. angle is in degrees, where 90 is straight up and larger
     * angles lean the other way. power scales both parts of the launch.
     */
    protected final void setKick(int player, int angle, int power)
    {
        try
        {
            byte dir = direction[player];
            int step = 0;

            // the sine table covers 0..90 degrees in steps of 3
            if ((step = angle / 3) > 30)
            {
                // Mirrors angles above 90. For example, 130 gives step 43, which becomes 17, and
                // the horizontal direction flips. Angles from 90 to 92 give step 30 and need no
                // mirror.
                step = 60 - step;
                dir  = (byte) -dir;
            }

            // sineTable[step] is the vertical share and sineTable[30 - step] the horizontal share.
            // At 90 degrees the horizontal part uses sineTable[0].
            int sinOpp = power * Ball.sineTable[(30 - step)];
            int sinAdj = power * Ball.sineTable[step];
            airImpulse[player]   = sinAdj;
            // Resetting the clock restarts the arc from the current ground contact. updatePhysics
            // then integrates it.
            airTime[player]      = 0;
            airVelocity[player]  = ((short) (dir * (sinOpp * 2 >> 15)));
            airborne[player]     = true;
        }
        catch (Exception e) {}
    }

    /**
     * Chooses walk targets only for players who are idle or walking (states 0, 2, 3), so kicks and
     * jumps are never interrupted.
     */
    protected final void updateRoles()
    {
        for (byte player = 0; player < 4; player = (byte) (player + 1))
        {
            int pos = 0;

            try
            {
                if ((state[player] == 0) || (state[player] == 3) || (state[player] == 2))
                {
                    switch (role[player])
                    {
                        default:

                            break;

                        case 1:
                            pos = ball.targetX;

                            int teamSide = side[1];
                            int x = playerPos[player][0];

                            if ((ball.targetX >= -10000) && (ball.targetX <= 10000))
                            {
                                // False only when ball.targetX and side[1] have the same strict
                                // sign, meaning the ball lands on team 1's half. Otherwise the
                                // role-1 player holds position relative to its teammate through
                                // setTarget.
                                if (((pos <= 0) || (teamSide <= 0)) &&
                                        ((pos >= 0) || (teamSide >= 0)))
                                {
                                    if (player == 2)
                                    {
                                        setTarget(2, playerPos[3][0]);
                                    }
                                    else
                                    {
                                        setTarget(3, playerPos[2][0]);
                                    }
                                }
                                else if (x < pos - 120)
                                {
                                    state[player] = 2;
                                }
                                else if (x > pos + 120)
                                {
                                    state[player] = 3;
                                }
                                else
                                {
                                    state[player] = 0;
                                }
                            }

                            break;

                        case 2:
                            try
                            {
                                // Role-2 players follow the active player of their own team,
                                // player >> 1, through setTarget.
                                setTarget(player, playerPos[activePlayers[(player >> 1)]][0]);
                            }
                            catch (Exception e1) {}
                    }
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Decision machine for players 2 and 3, keyed by aiState. It does nothing until ball.crossed
     * is set, and acts only while the player is idle, walking or in state 11.
     */
    protected final void updateAiState(int player)
    {
        if (!ball.crossed)
        {
            return;
        }

        int dx = playerPos[player][0] - ball.x;
        int power = 0;

        if ((state[player] == 0) || (state[player] == 3) || (state[player] == 2) ||
                (state[player] == 11))
        {
            if (dx < 0)
            {
                dx = -dx;
            }

            try
            {
                switch (aiState[(player & 0x1)])
                {
                    // Idle watch: within 1800 of the ball, predict its flight over the player's x.
                    // A high ball above 1700 is played only by team 1's active player, and only
                    // when the height is between 2500 and 4500 and the angle is above 82.
                    case 0:
                        if (dx < 1800)
                        {
                            int[] prediction;
                            prediction = ball.simulate(playerPos[player][0]);

                            if (ball.height > 1700)
                            {
                                if ((player != activePlayers[1]) ||
                                        (ball.height >= 4500) ||
                                        ball.angle <= 82 ||
                                        (ball.height <= 2500))
                                {
                                    break;
                                }

                                // Jump power grows with ball height. For example, 3200 gives (3200
                                // - 1600) >> 5 = 50, plus 120 makes 170. Heights of 4800 and more
                                // reach the cap: 100 + 120 = 220.
                                power = ball.height - 1600 >> 5;

                                if (power > 100)
                                {
                                    power = 100;
                                }

                                power += 120;
                                setState(player, 11);
                                setKick(player, 90, power);
                                aiState[(player & 0x1)] = 3;

                                break;
                            }

                            // For lower balls, wait for the predicted arrival minus 20 ticks,
                            // never less than 0.
                            aiState[(player & 0x1)] = 1;
                            aiTimer[(player & 0x1)] = (byte) (prediction[2] - 20);

                            if (aiTimer[(player & 0x1)] < 0)
                            {
                                aiTimer[(player & 0x1)] = 0;
                            }
                        }

                        break;

                    // After the wait, a kick starts only once the ball is within 1000 across and
                    // 1700 above. Otherwise the state stays at 1 and retries on the next call.
                    case 1:
                        if (aiTimer[(player & 0x1)] > 0)
                        {
                            aiTimer[(player & 0x1)]--;
                        }
                        else
                        {
                            int dy = ball.height - playerPos[player][1];

                            if ((dx >= 1000) || (dy >= 1700))
                            {
                                break;
                            }

                            byte move;

                            if ((move = classifyDistance(playerPos[player][0],
                                                           playerPos[player][1])) >
                                    -1)
                            {
                                // When every touch in the formation has been used, move 5 is
                                // replaced by move 9.
                                if ((move == 5) && (formations[activeFormation].length == actionCount))
                                {
                                    move = 9;
                                }

                                setState(player, move);
                            }

                            startKickProfile(player);
                            aiState[(player & 0x1)] = 0;
                            touched[player] = 0;
                        }

                        break;

                    // Countdown that ends in the same vertical jump as case 0. It then gives case
                    // 5 six ticks before choosing a move.
                    case 2:
                        aiTimer[(player & 0x1)]--;

                        if (aiTimer[(player & 0x1)] <= 0)
                        {
                            if (dx < 1200)
                            {
                                power = ball.height - 1600 >> 5;

                                if (power > 100)
                                {
                                    power = 100;
                                }

                                power += 120;

                                setState(player, 11);
                                aiTimer[(player & 0x1)] = 6;
                                setKick(player, 90, power);
                                aiState[(player & 0x1)] = 5;
                            }
                        }

                        break;

                    // After the jump, team 1's active player either jumps again if the ball is
                    // above 3500 and the player is above 1500, or passes toward players 0 and 1 if
                    // the ball is above 2500.
                    case 3:
                        if (player == activePlayers[1])
                        {
                            if (ball.height > 3500)
                            {
                                if (playerPos[player][1] > 1500)
                                {
                                    startJump((byte) player);
                                    aiState[(player & 0x1)] = 6;
                                }
                            }
                            else if (ball.height > 2500)
                            {
                                startPass((byte) player, (byte)0);
                            }
                        }

                        break;

                    case 5:
                        if (--aiTimer[(player & 0x1)] <= 0)
                        {
                            byte move;

                            if ((move = classifyDistance(playerPos[player][0],
                                                           playerPos[player][1])) >
                                    -1)
                            {
                                setState(player, move);
                            }

                            // -5 starts a rest period: the default branch adds one per call until
                            // it reaches 0 and watching resumes.
                            aiState[(player & 0x1)] = -5;
                            startKickProfile(player);
                        }

                        break;

                    case 6:
                        // The outer check also admits state 11, so this branch waits until the
                        // player is idle or walking again.
                        if ((state[player] == 0) || (state[player] == 3) || (state[player] == 2))
                        {
                            aiState[(player & 0x1)] = 0;
                        }

                        break;

                    default:
                        if (aiState[(player & 0x1)] < 0)
                        {
                            aiState[(player & 0x1)] += 1;
                        }
                }

                return;
            }
            catch (Exception localException) {}
        }
    }

    /**
     * Sets kickAngle, kickPower and kickDirection for the next contact from the formation entry at
     * actionCount. Past the end of the row, the lookup throws and profile 3 is kept.
     */
    protected final void startKickProfile(int player)
    {
        byte profile = 3;

        try
        {
            profile = formations[activeFormation][actionCount];
        }
        catch (Exception localException) {}

        switch (profile)
        {
            case 0:
                // The angle stays near 90 while keeping a quarter of the gap from the state's base
                // angle. For example, base 78 gives 90 - (12 >> 2) = 87. Power is 45 to 52, taken
                // from the clock's low three bits.
                kickAngle[player] = ((byte) (90 - (90 - moveSteps[state[player]][0] >> 2)));
                kickPower[player]     = ((short) (45 + (System.currentTimeMillis()& 0x7)));

                // Direction points away from team 1's side: +1 when side[1] is negative.
                if (side[1] < 0)
                {
                    kickDirection[player] = 1;
                }
                else
                {
                    kickDirection[player] = -1;
                }

                break;

            case 1:
                // Like profile 0, but with an eighth of the gap and power 60 to 67.
                kickAngle[player] = ((byte) (90 - (90 - moveSteps[state[player]][0] >> 3)));
                kickPower[player]     = ((short) (60 + (System.currentTimeMillis()& 0x7)));

                if (side[1] < 0)
                {
                    kickDirection[player] = 1;
                }
                else
                {
                    kickDirection[player] = -1;
                }

                break;

            case 2:
                short[] aim;

                // Uses ball.aimAt's angle, direction and power toward x = 0 with 70. Power doubles
                // when players 2 and 3 stand within 2500 of each other.
                aim                = ball.aimAt(player, 0, (byte) 70);
                kickAngle[player] = ((byte) aim[0]);
                kickDirection[player] = ((byte) aim[1]);
                kickPower[player]     = aim[2];

                int gap;

                if (((gap = playerPos[2][0] - playerPos[3][0]) > -2500) &&
                        (gap < 2500))
                {
                    kickPower[player] = ((short) (kickPower[player] << 1));
                }

                break;

            case 3:
                chooseKick(player);
        }
    }

    /**
     * Default kick. spread is the distance between players 0 and 1, and angle comes from
     * ball.frameFor at the kicker's x.
     */
    protected final void chooseKick(int player)
    {
        int spread = distanceTo(0, playerPos[1][0]);

        byte angle = ball.frameFor(playerPos[player][0]);

        short[] array;

        // Players 0 and 1 far apart: aim at their midpoint (shift after the sum) with 5/4 power.
        // For example, 120 becomes 150.
        if (spread >= 5000)
        {
            (array = ball.aimAt(player, playerPos[0][0] +
                    playerPos[1][0] >> 1, angle))[2] =
                ((short) (array[2] * 5 >> 2));
        }
        else if (distanceTo(0, 0) + distanceTo(1, 0) > 10000)
        {
            array = ball.aimAt(player, side[0] * 3000, (byte) 55);
        }
        else
        {
            array = ball.aimAt(player, side[0] * 7000, angle);
        }

        kickAngle[player] = ((byte) array[0]);
        kickPower[player] = array[2];

        // Direction comes from side[1], not from the aim result's direction.
        if (side[1] < 0)
        {
            kickDirection[player] = 1;
        }
        else
        {
            kickDirection[player] = -1;
        }
    }

    /**
     * Absolute distance from the player's x to pos.
     */
    protected final int distanceTo(int player, int pos)
    {
        int d = pos - playerPos[player][0];

        if (d < 0)
        {
            return -d;
        }

        return d;
    }

    /**
     * Maps a reference x to a spot on the player's own half, then picks a walk state toward it
     * with a 120 dead zone.
     */
    protected final void setTarget(int player, int target)
    {
        int dest = 0;

        if (side[(player >> 1)] < 0)
        {
            if (target < -5000)
            {
                dest = -2500 + (5000 + target >> 2);
            }
            else
            {
                dest = -7500 + (target >> 2);
            }
        }
        else if (target > 5000)
        {
            // Positive side examples: target 9000 gives 2500 + (4000 >> 2) = 3500, and target 3000
            // gives 7500 + 750 = 8250. The negative side mirrors this with shifts that round
            // toward minus infinity.
            dest = 2500 + (target - 5000 >> 2);
        }
        else
        {
            dest = 7500 + (target >> 2);
        }

        int pos = playerPos[player][0];

        if (pos < dest - 120)
        {
            state[player] = 2;
        }
        else if (pos > dest + 120)
        {
            state[player] = 3;
        }
        else
        {
            state[player] = 0;
        }
    }

    /**
     * One physics tick for every player, in this order: step movement, the jump arc, then ball
     * contact and AI when the manager is in state 3.
     */
    protected final void updatePhysics()
    {
        for (byte player = 0; player < 4; player++)
        {
            try
            {
                playerPos[player][0] +=
                    moveSteps[state[player]][stateStep[player]];

                // Outside manager state 17, players cannot cross within 500 of x = 0 toward the
                // other half.
                if (Velletec.manager.state != 17)
                {
                    if ((side[player >> 1] < 0) &&
                            (playerPos[player][0] > -500))
                    {
                        playerPos[player][0] = -500;
                    }

                    if ((side[player >> 1] > 0) &&
                            (playerPos[player][0] < 500))
                    {
                        playerPos[player][0] = 500;
                    }
                }
            }
            catch (Exception localException) {}

            try
            {
                if (airborne[player])
                {
                    playerPos[player][0] += airVelocity[player];

                    airTime[player] += 2;

                    // Height = impulse * t / 32768 - 5 * t * t, where t grows by 2 per tick. The
                    // parabola comes back to 0 and ends the jump.
                    playerPos[player][1] = ((airImpulse[player] * airTime[player] >> 15) -
                                            5 * airTime[player] *airTime[player]);

                    // At the last step of state 12 while ball.spriteFrame is -1, switch to state
                    // 18 at step 3. The timer is set one below its duration, so that step ends on
                    // the next tick boundary.
                    if ((state[player] == 12) &&
                            (stateStep[player] == animFrames[state[player]].length - 1) &&
                            (ball.spriteFrame == -1))
                    {
                        stateTimer[player] = ((byte) (animDurations[18][3] - 1));
                        state[player]      = 18;
                        stateStep[player]  = 3;
                    }

                    if (playerPos[player][1] <= 0)
                    {
                        playerPos[player][1] = 0;
                        airborne[player]          = false;

                        // A landing in state 18 bounces again at 130 degrees, and each bounce uses
                        // up aiTimer. Starting from 3, the powers are 135, 90 and 45. Other
                        // landings go to state 10.
                        if (state[player] == 18)
                        {
                            if (aiTimer[(player & 0x1)] > 0)
                            {
                                setKick(player, 140, 45 * aiTimer[(player & 0x1)]--);
                            }
                        }
                        else
                        {
                            setState(player, 10);
                        }
                    }
                }
            }
            catch (Exception localException1) {}

            if (Velletec.manager.state == 3)
            {
                int ballX    = ball.x;
                int diffY    = ball.height - playerPos[player][1];
                // Contact reach comes from the current state's row, so kick states such as 8
                // (1000) reach farther than walking (200).
                short rangeX = moveSteps[state[player]][1];

                if (touched[player] == 0)
                {
                    // Contact needs the ball within reach on both sides horizontally and 0 to 1700
                    // above the player.
                    if ((ballX > playerPos[player][0] - rangeX) &&
                            (ballX < playerPos[player][0] + rangeX) &&
                            (diffY > 0) &&
                            (diffY < 1700))
                    {
                        switch (state[player])
                        {
                            case 0:
                            case 2:
                            case 3:
                            case 11:
                                wantsBall = false;

                                // A non-kicking player other than team 1's active one deflects
                                // balls at angle 65 or less: the spin flips, the ball steps back,
                                // and stepX reverses and halves (400 becomes -200).
                                if ((player != activePlayers[1]) &&
                                        (ball.angle <= 65))
                                {
                                    ball.spin = ((byte) -ball.spin);
                                    ball.x = ball.x - ball.stepX;
                                    ball.stepX = (-ball.stepX);
                                    ball.stepX = ball.stepX >> 1;
                                    registerTouch(player);

                                    // If the ball had a sprite frame, it is cleared, and the
                                    // player starts the state-18 bounce sequence with aiTimer 3.
                                    if (ball.spriteFrame >= 0)
                                    {
                                        ball.spriteFrame = -1;
                                        setState(player, 18);
                                        setKick(player, 130, 180);
                                        Velletec.manager.setState(18);
                                        aiTimer[(player & 0x1)] = 3;
                                    }
                                }

                                break;

                            // Players 0 and 1 in state 8 ignore balls more than 1300 above them.
                            // The continue skips the rest of the tick for that player, including
                            // the touched flag. Otherwise the case falls through to the kick
                            // states.
                            case 8:
                                if ((diffY > 1300) && (player < 2))
                                {
                                    continue;
                                }
                            case 5:
                            case 6:
                            case 7:
                            case 9:
                            case 15:
                                // Kicks below 80 degrees gain a quarter of ball.speed while the
                                // ball has a sprite frame.
                                if (ball.spriteFrame >= 0 && kickAngle[player] < 80)
                                {
                                    kickPower[player] += ((short) (ball.speed >> 2));
                                }

                                if ((state[player] == 15) &&
                                        (Velletec.manager.timer == 0))
                                {
                                    wantsBall = true;
                                }
                                else
                                {
                                    wantsBall = false;
                                }

                                registerTouch(player);
                                ball.kick(kickPower[player],
                                                    kickAngle[player],
                                                    kickDirection[player]);

                                break;

                            case 12:
                                wantsBall = false;
                                registerTouch(player);
                                ball.kick(kickPower[player],
                                                    kickAngle[player],
                                                    kickDirection[player]);

                                if (ball.spin < 0)
                                {
                                    ball.spriteFrame = 3;
                                }
                                else
                                {
                                    ball.spriteFrame = 0;
                                }

                                break;

                            // States 13 and 14 kick only balls within 800 above, yet still mark
                            // the contact as touched.
                            case 13:
                            case 14:
                                wantsBall = false;

                                if (diffY < 800)
                                {
                                    registerTouch(player);
                                    ball.kick(kickPower[player],
                                                        kickAngle[player],
                                                        kickDirection[player]);
                                }

                                break;
                        }

                        // Checked after every contact: manager.timer reaching 4 moves the manager
                        // to state 5, and two repeat touches move it to state 6.
                        if (Velletec.manager.timer == 4)
                        {
                            Velletec.manager.setState(5);
                        }

                        if (Velletec.manager.players.touchCount[(
                                    player & 0x1)] == 2)
                        {
                            Velletec.manager.setState(6);
                        }

                        touched[player] = 1;
                    }
                }
                else if ((ballX < playerPos[player][0] - rangeX) ||
                        (ballX > playerPos[player][0] + rangeX) ||
                        (diffY > 1800))
                {
                    touched[player] = 0;
                }

                if (player > 1)
                {
                    updateAiState(player);
                }
            }
        }
    }

    /**
     * Steps each player's animation one tick. It fills currentFrame and enters the follow-up state
     * from animDurations[state][0] when a row ends.
     */
    protected final void advanceAnimation()
    {
        for (byte player = 0; player < 4; player++)
        {
            try
            {
                // Catches a step already past the row, which can happen after a state change
                // without setState. stateStep is read from the old row before state is replaced.
                if (stateStep[player] >= animFrames[state[player]][0])
                {
                    stateStep[player]  = ((byte) animFrames[state[player]][1]);
                    state[player]      = ((byte) animDurations[state[player]][0]);
                    stateTimer[player] = 0;
                }

                currentFrame[player] = ((byte) animFrames[state[player]][stateStep[player]]);

                stateTimer[player] = ((byte) (stateTimer[player] + 1));

                // Example, state 5 (frames {3, 2, 16}, durations {0, 0, 10}): frame 16 shows for
                // 11 ticks, then step 3 reaches the row end and the player returns to state 0.
                if (stateTimer[player] > animDurations[state[player]][stateStep[player]])
                {
                    stateStep[player] = ((byte) (stateStep[player] + 1));

                    if (stateStep[player] >= animFrames[state[player]][0])
                    {
                        stateStep[player] = ((byte) animFrames[state[player]][1]);
                        state[player]     = ((byte) animDurations[state[player]][0]);
                    }

                    stateTimer[player] = 0;
                }
            }
            catch (Exception localException) {}
        }
    }

    /**
     * Counts one touch. actionCount moves to the next formation entry, and a touch while the
     * manager is waiting switches it to state 18.
     */
    protected final void registerTouch(byte player)
    {
        actionCount++;

        if (Velletec.manager.waiting)
        {
            Velletec.manager.setState(18);
        }

        // A repeat by the same player raises that player's touchCount slot. A different player
        // raises manager.timer and becomes lastPlayer.
        if (player == lastPlayer)
        {
            touchCount[(player & 0x1)]++;
        }
        else
        {
            Velletec.manager.timer++;
            lastPlayer = player;
        }
    }

    /**
     * Returns a kick state from 5 to 9 based on the ball's height relative to the player, or to
     * the predicted height.
     */
    protected final byte classifyDistance(int pX, int pY)
    {
        byte move = 6;

        int dx = pX - ball.x;

        if (dx < 0)
        {
            dx = -dx;
        }

        // Ball within 700: by current height difference, up to 400 gives 6, up to 700 gives 7, up
        // to 1300 gives 8, up to 1700 gives 5, and above that 9.
        if (dx < 700)
        {
            move = 6;
            int dy;

            if ((dy = ball.height - pY) > 400)
            {
                move = 7;

                if (dy > 700)
                {
                    move = 8;

                    if (dy > 1300)
                    {
                        move = 5;

                        if (dy > 1700)
                        {
                            move = 9;
                        }
                    }
                }
            }
        }
        else
        {
            // Distance to the landing point, with the sign flipped for negative x. It is positive
            // when ball.targetX lies on the x = 0 side of the player.
            dx=pX - ball.targetX;
            
            if(pX<0){
                dx=-dx;
            }
            
            // Landing point toward x = 0: over 600 gives 8, over 200 gives 6. Nearer than that,
            // the height at pX picks the move with thresholds 700, 1200, 1500 and 1700. For
            // example, a height of 1300 gives 8.
            if (dx > 0)
            {
                if (dx > 600)
                {
                    move = 8;
                }
                else if (dx > 200)
                {
                    move = 6;
                }
                else
                {
                    move = 6;

                    int height = 0;

                    if ((height = ball.heightAt(pX)) > 700)
                    {
                        move = 7;

                        if (height > 1200)
                        {
                            move = 8;

                            if (height > 1500)
                            {
                                move = 5;

                                if (height > 1700)
                                {
                                    move = 9;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Landing point at or behind the player uses lower thresholds: 500, 800, 1400 and
                // 1700.
                move = 6;

                int height = 0;

                if ((height = ball.heightAt(pX)) > 500)
                {
                    move = 7;

                    if (height > 800)
                    {
                        move = 8;

                        if (height > 1400)
                        {
                            move = 5;

                            if (height > 1700)
                            {
                                move = 9;
                            }
                        }
                    }
                }
            }
        }

        return move;
    }

    /**
     * Toggles control of the team between player and target, which must share a team. Roles are
     * then rebuilt so the active player has role 0 (team 0) or 1 (team 1), and the other has role
     * 2.
     */
    protected final void swapControl(byte player, byte target)
    {
        byte team = (byte) (player >> 1);

        if (activePlayers[team] == player)
        {
            activePlayers[team] = target;
        }
        else
        {
            activePlayers[team] = player;
        }

        // If the toggle would give control back to the player who just touched once, control goes
        // to target instead.
        if ((lastPlayer == activePlayers[team]) &&
                (touchCount[(activePlayers[team] & 0x1)] == 1) &&
                (activePlayers[team] == player))
        {
            activePlayers[team] = target;
        }

        role[target] = 2;
        role[player] = 2;

        if (team == 0)
        {
            role[activePlayers[team]] = 0;
        }
        else
        {
            role[activePlayers[team]] = 1;
        }

        // Resets the new active player's decision slot to idle watch.
        aiState[(activePlayers[team] & 0x1)] = 0;
    }

    /**
     * Picks the team whose half holds destX and gives control to its player nearer destX. Team 0
     * (players 0 and 1) is chosen when destX has the same strict sign as side[0]. Otherwise team 1
     * is chosen.
     */
    protected final void chooseReceiver(int destX)
    {
        int first = 0;
        int second = 0;

        if (((destX >= 0) || (side[0] != -1)) &&
                ((destX <= 0) || (side[0] != 1)))
        {
            first = 2;
            second = 3;
        }
        else
        {
            first = 0;
            second = 1;
        }

        int firstDistance = destX - playerPos[first][0];
        int secondDistance = destX - playerPos[second][0];

        if (firstDistance < 0)
        {
            firstDistance = -firstDistance;
        }

        if (secondDistance < 0)
        {
            secondDistance = -secondDistance;
        }

        // Preset to the opposite choice because swapControl toggles. For example, if first is
        // nearer, active becomes second and the swap hands control to first. On a tie, control
        // ends with second.
        if (firstDistance < secondDistance)
        {
            activePlayers[first >> 1] = ((byte) second);
        }
        else
        {
            activePlayers[first >> 1] = ((byte) first);
        }

        swapControl((byte) first, (byte) second);
    }

    /**
     * Ball icon slot: x / 128 - 5, clamped to -90..80. For example, x = 6400 gives 45, and x =
     * -20000 gives -162, clamped to -90.
     */
    protected final void updateShadowX()
    {
        try
        {
            for (int i = 0; i < 4; i++)
            {
                shadowX[i] = ((short) ((playerPos[i][0] >> 7) - 5));

                if (shadowX[i] < -90)
                {
                    shadowX[i] = -90;
                }

                if (shadowX[i] > 80)
                {
                    shadowX[i] = 80;
                }
            }
        }
        catch (Exception localException) {}
    }

    /**
     * Advances shadows and animation before drawing, so each paint is also an animation tick. Each
     * sprite is clipped to its frame's rectangle within the strip.
     */
    protected final void paint(Graphics g)
    {
        try
        {
            updateShadowX();
            advanceAnimation();

            for (byte player = 0; player < 4; player++)
            {
                byte frame = currentFrame[player];

                int width = frameWidths[frame];

                // The sprite is centered on the projected x with its feet on the projected y. Its
                // height is taken from team 0's strip image.
                int left = screenPos[player][0] - (width >> 1);

                int height = (byte) sprites[0][(frame >> 3)].getHeight();
                int top = screenPos[player][1] - height;

                if (airborne[player])
                {
                    // The shadow width grows with height (height >> 6). It is drawn as two clipped
                    // halves left and right of the player's center, with anchor 17 = HCENTER |
                    // TOP.
                    int h         = playerPos[player][1] >> 6;

                    g.setClip(screenPos[player][0] - h, lineY, h, 3);
                    g.drawImage(shadowImage,
                                    screenPos[player][0], lineY, 17);

                    g.setClip(screenPos[player][0], lineY, h, 3);
                    g.drawImage(shadowImage,
                                    screenPos[player][0], lineY, 17);
                }

                g.setClip(left, top, width, height);

                // The negative side is drawn left-anchored (20 = TOP | LEFT), shifted left by the
                // frame's offset so only that frame shows in the clip. The positive side is
                // right-anchored (24 = TOP | RIGHT) with the offset added.
                if (side[(player >> 1)] < 0)
                {
                    g.drawImage(sprites[(player >> 1)][(frame >> 3)],
                                    left - frameOffsets[frame], top, 20);
                }
                else
                {
                    g.drawImage(sprites[(player >> 1)][(frame >> 3)],
                                    left + width + frameOffsets[frame], top, 24);
                }
            }
        }
        catch (Exception localException3) {}

        try
        {
            for (byte player = 0; player < 4; player++)
            {
                // Each icon is an 11 by 13 clip. Shifting the image left by 11 for team 1 shows
                // its second column.
                g.setClip(shadowX[player], groundY, 11, 13);

                int lift = 0;

                // Team 0's active player is drawn 13 pixels higher, which shows the image's second
                // 13-pixel row through the clip.
                if (activePlayers[0] == player)
                {
                    lift = 13;
                }

                g.drawImage(ballImage,
                                shadowX[player] - 11 * (player >> 1),
                                groundY - lift, 20);
            }
        }
        catch (Exception localException2) {}
    }

    /**
     * Picks a formations row at random, weighted, and restarts its touch count.
     */
    protected final void pickFormation()
    {
        actionCount = 0;

        short[] weights = new short[formations.length];

        int count = weights.length;

        weights[0] = (short)formationWeights[0];

        // cumulative weights; later patterns gain weight with the round
        for (int idx = 1;
                idx < count; idx++)
        {
            // Cumulative weights: each row adds its base plus (roundIndex * idx) << 1. In round 0
            // the totals run 50, 95, 135 up to 304, and round 1 adds 156 more.
            weights[idx] = ((short)(weights[(idx - 1)] +
                         (formationWeights[idx]+ (Velletec.manager.roundIndex * idx<<1))));
        }

        short random = (short) (System.currentTimeMillis() & 0x7fff);

        // Scales a 15-bit clock value to 0..total. The walk below stops at the first cumulative
        // weight not less than pick. For example, pick 100 in round 0 gives row 2.
        short pick = (short) (random * weights[(count - 1)] / 32767);

        activeFormation = 0;

        try
        {
            while (pick > weights[(activeFormation)])
            {
                activeFormation++;
            }
        }
        catch (Exception localException)
        {
            // If the walk runs past the last row, the catch steps back to the last valid index.
            activeFormation--;
        }
    }

    /**
     * Lifts the player 800 and sets a state-12 jump kick. The angle grows with distance from x =
     * 0: at 8000 it is -19 + 24 = 5.
     */
    protected final void startJump(byte player)
    {
        playerPos[player][1] += 800;

        kickAngle[player] = ((byte) (-19 + distanceTo(player, 0) * 3 / 1000));

        kickPower[player] = 130;

        if (side[(player >> 1)] < 0)
        {
            kickDirection[player] = 1;
        }
        else
        {
            kickDirection[player] = -1;
        }

        setState(player, 12);
        touched[player] = 0;
        cooldown[player]     = 4;
    }

    /**
     * Pass at angle 20 toward players target and target + 1. The sum is shifted as a whole, so the
     * aim is their mean plus 3000 (negative side) or minus 3000 (positive side). For example,
     * -4000 and -8000 give (6000 - 12000) >> 1 = -3000.
     */
    protected final void startPass(byte player, byte target)
    {
        short[] aim;

        if (side[(player >> 1)] < 0)
        {
            aim = Velletec.manager.ball.aimAt(player, 6000 +
                    (playerPos[target][0] +
                     playerPos[(target + 1)][0]) >> 1, (byte) 20);
        }
        else
        {
            aim = Velletec.manager.ball.aimAt(player, -6000 +
                    (playerPos[target][0] +
                     playerPos[(target + 1)][0]) >> 1, (byte) 20);
        }

        kickAngle[player] = ((byte) aim[0]);
        kickDirection[player] = ((byte) aim[1]);

        kickPower[player]     = aim[2];
        setState(player, 15);
        cooldown[player] = 4;
        touched[player] = 0;
    }

}
