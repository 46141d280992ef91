/*
 * Runs one match scene of a four-player ball game as a state machine keyed on the byte field
 * state, with players 0 and 1 forming one team and players 2 and 3 the other. onKeyPressed,
 * onKeyReleased, update and render each switch on that state. setState does the entry work for a
 * new state, such as placing players, building the scrolling banner, awarding points or changing
 * scene, and only then stores it. Each frame update advances players and ball, then updateCamera
 * moves, clamps and reprojects the camera so drawField and its helpers can paint the layers back
 * to front. saveGame and loadGame write and read tournament progress (opponent order, round,
 * scores, sets) in a record store.
 */
package velletec;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.privedor.game.GameCanvas;
import com.privedor.game.Scene;
import constantes.GameConstants;

/**
 * setState returns before storing state 10, and state 12 copies savedState back, so opening the
 * pause menu never overwrites the state that play resumes in.
 */
public final class FootballGame extends Scene {

    /**
     * Set true when the pause menu opens; cleared by states 15 and 16 and when loading fails.
     */
    boolean paused;
    byte[] keyCodes;
    /**
     * Current scene state, 0 to 18; written at the end of setState, or from savedState when state
     * 12 is entered.
     */
    byte state;
    /**
     * The state that was active when the pause menu (state 10) opened; setState(12) restores it.
     */
    byte savedState;
    /**
     * Sub-step counter. It scripts the walk-on in state 0 and the serve in state 1, and after a
     * point holds the value 3 to 6 chosen by showMessage, which update copies into direction.
     */
    byte phase;
    /**
     * Position in teamOrder of the current opponent. State 2 sets it to -1 and state 13 increments
     * it, reshuffling when it reaches 0.
     */
    byte roundIndex;
    /**
     * Derived by computeSpeed from level, teamCount and roundIndex.
     */
    byte speedLevel;
    byte level;
    /**
     * Opponent indices into teamNames, teamCount - 1 entries long when built by shuffleTeams; the
     * user's own team is never among them.
     */
    byte[] teamOrder;
    /**
     * Tournament size. computeSpeed recognises 2, 4, 8 and 16, and setState(15) zeroes it before
     * saving so the abandoned tournament is not resumed by loadGame.
     */
    byte teamCount;
    /**
     * Index of the user's team in teamNames; shuffleTeams leaves it out of the opponent pool.
     */
    byte userTeam;
    PlayerSprites players;
    Ball ball;
    /**
     * Points in the current set: entry 0 for team 0, entry 1 for team 1. setState(4) resets both.
     */
    byte[] score = new byte[] {0, 0};
    /**
     * Number of sets that ends the match; compared against setsWon when a set finishes in state
     * 14.
     */
    byte maxRounds;
    /**
     * Set counter, -1 before the first set. setState(4) increments it, uses it as a texts index,
     * and uses its parity to choose ends.
     */
    byte setIndex;
    byte[] setsWon;
    /**
     * Set by startRally to 0 or 1; states 5 and 6 award the point to team 0 only when it is 1.
     */
    byte mode;
    byte timer;
    /**
     * Flips between 0 and 1 on every setState(1). A value of 0 there means the user's team serves,
     * 1 means player 3 serves; setState(4) sets it from the set's parity.
     */
    byte side;
    boolean waiting;
    /**
     * cameraPos holds camera x, height and depth. Only x moves, and updateCamera clamps it to
     * -9700..9700. Because it is static, all instances share one camera.
     */
    static final int cameraDistance = GameConstants.cameraDistance;
    static int[] cameraPos = new int[] {-1000, GameConstants.cameraHeight, cameraDistance};
    static final byte fixedShift = GameConstants.fixedShift;
    static final byte offsetX = GameConstants.viewOffsetX;
    /**
     * Vertical screen translation used by drawField; isFinished resets it to the screen height
     * minus the bottom offset, so the initial value only matters before that.
     */
    static short offsetY = (short) GameConstants.viewOffsetFromBottom;
    /**
     * How far the camera leads the object it follows, kept within -2000..2000 during play.
     */
    short cameraOffset;
    short animTick;
    /**
     * Scrolling banner text. messageTimer is the pixel column inside the first glyph where
     * drawText starts. drawText raises scrollFlag once that glyph has scrolled out, and
     * drawMessage then rotates the string by one character.
     */
    String message;
    byte messageTimer;
    byte scrollFlag;
    /**
     * Corners of the near ground rectangle. Depth is stored relative to the camera by subtracting
     * cameraDistance, so projection divides by the third value directly. Point 1's projected y
     * becomes fieldY.
     */
    int[][] nearPoints = {
        {-15000, 0, -cameraDistance},
        {-15000, 0, 16000 - cameraDistance},
        {15000, 0, 16000 - cameraDistance},
        {15000, 0, -cameraDistance}
    };
    int[][] projNear;
    /**
     * Corners of the court outline that drawFieldLines draws.
     */
    int[][] farPoints = {
        {-10000, 0, 4000 - cameraDistance},
        {-10000, 0, 12000 - cameraDistance},
        {10000, 0, 12000 - cameraDistance},
        {10000, 0, 4000 - cameraDistance}
    };
    int[][] projFar;
    /**
     * Anchor points: 0 and 1 place the net, pitch and referee images, 2 starts the tiled steps,
     * and 3 starts the crowd row.
     */
    int[][] fieldPoints = {
        {0, 2200, 4000 - cameraDistance},
        {0, 2200, 12000 - cameraDistance},
        {-15000, 5000, 26000 - cameraDistance},
        {-150000, 6000, 30000 - cameraDistance}
    };
    int[][] projField;
    /**
     * Input sub-state during the rally (state 3). It is 1 once an action key starts a charge, 2 or
     * 4 after key 1 picks a side, and 0 when idle or when the timerCounter window runs out.
     */
    byte ballState;
    short kickPower;
    /**
     * Shared countdown. It is the crowd flip interval in states 0, 5-8 and 18, the input window in
     * state 3, and the serve delay in state 1 phase 3. In state 1 phases 2 and 4 it is the index
     * of the player whose serve animation is watched.
     */
    byte timerCounter;
    Image bgImage;
    Image standImage;
    /**
     * stripOffset, bounceDir, saveDir and bounceTimer together animate the vertical slide of the
     * background strip in drawStands.
     */
    byte stripOffset;
    byte saveDir;
    short bounceTimer;
    byte bounceDir;
    Image pitchImage;
    Image goalImage;
    Image[] stepImages;
    /**
     * Selects stepImages[0] or [1]. It toggles every 8 frames in states 0, 5-8 and 18, and every
     * setState call resets it to 0.
     */
    byte crowdFrame;
    Image netImage;
    Image stadiumTile;
    Image ballImage;
    Image scoreboard;
    Image dotImage;
    Image barImage;
    Image refereeImage;
    Image cheerImage;
    Image bananaAnim;
    Image[] powerImages;
    /**
     * Left edges of the frames laid side by side in refereeImage. The width of frame d is
     * angleSteps[d+1] - angleSteps[d], so the 8 entries give 7 frames for direction 0..6.
     */
    short[] angleSteps = {0, 21, 42, 63, 82, 101, 131, 161};
    /**
     * Per-frame shift of the clip's left edge relative to the referee anchor point.
     */
    byte[] angleOffsets = new byte[] {10, 10, 10, 8, 8, 20, 10};
    /**
     * Referee frame index: 0-2 during a rally, taken from the ball's x, and 3-6 after a point,
     * taken from phase.
     */
    byte direction;
    // 5x5 dot-matrix glyphs, five bits per column
    int[] fontBits = {
        992574, 349887, 575022, 476735, 18111, 1215, 972334, 31903,
        31, 15880, 27807, 16927, 32575583, 1019999, 476718, 70847,
        747054, 857279, 9906, 2017, 1032735, 508431, 16265743, 27803,
        7943, 644913, 14894, 31744, 24253, 32437, 31879, 30391,
        29343, 31777, 32447, 31911
    };
    /**
     * Screen rows computed in isFinished, stacked upward from the scoreboard at the bottom of the
     * screen.
     */
    short scoreBarY;
    short bottomY;
    short fieldY;
    short gridY;
    short stepY;
    byte crowdY;
    /**
     * Charge amount. In state 1 it rises by 10 while a key is held and wraps from 120 to 20; in
     * state 3 it climbs by 5 up to GameConstants.maxPower; 0 means no charge.
     */
    short power = 50;
    /**
     * Angle in degrees. In state 1 it steps by 6 and wraps from 90 back to 6; in state 3 keys 8
     * and 9 move it within 0..90.
     */
    byte angle;
    String[] teamNames;
    String[] texts;
    /**
     * Key codes for the airborne branch of state 3; setState(1) swaps them depending on which end
     * the user's team occupies.
     */
    byte keyLeft;
    byte keyRight;
    /**
     * Frame sequence that drawCrowd cycles through via crowdFrameIndex.
     */
    byte[] crowdFrames = new byte[] {0, 1, 2};
    byte crowdFrameIndex;
    byte crowdTimer;
    Object music;

    /**
     * Team names are read one per line. The 16-team shuffle fills teamOrder with 15 opponents
     * before any tournament size is chosen.
     */
    public FootballGame() {
        players = new PlayerSprites();
        ball = new Ball();
        teamNames = GameCanvas.instance.readTokens("/pais.txt", '\n');
        shuffleTeams(16);
    }

    /**
     * Clearing keyState drops any key held when focus was lost, so it does not stay pressed on
     * return; the canvas stays paused while focus is away.
     */
    public final void onFocusChanged(boolean hasFocus) {
        GameCanvas.instance.keyState = 0;
        GameCanvas.instance.paused = !hasFocus;
    }

    /**
     * Acts as the layout step and always returns true. It projects the three point sets with the
     * current camera and derives the screen rows. It reads heights of images loaded by activate,
     * so it only works after activate has loaded them.
     */
    public final boolean isFinished() {
        keyCodes = GameCanvas.instance.keyMap;
        offsetY = (short)(GameCanvas.instance.getHeight() - GameConstants.viewOffsetFromBottom);
        projNear = new int[4][2];
        projFar = new int[4][2];
        projField = new int[4][2];
        // Only these full projections set y. Per-frame projectPoints rewrites x alone, so these y
        // values and the two 6-pixel nudges below persist for the rest of the scene.
        projNear = projectPointsXY(projNear, nearPoints);
        projFar = projectPointsXY(projFar, farPoints);
        projField = projectPointsXY(projField, fieldPoints);
        projField[0][1] = projField[0][1] - 6;
        projField[2][1] = projField[2][1] + 6;
        scoreBarY = (short)(GameCanvas.instance.getHeight() - scoreboard.getHeight());
        bottomY = (short)(scoreBarY - barImage.getHeight());
        // fieldY is the projected row of near point 1. The grid, steps and crowd rows sit above it
        // in turn: first 24 pixels up, then by the height of each band's image.
        fieldY = (short)projNear[1][1];
        gridY = (short)(fieldY - 24);
        stepY = (short)(gridY - stepImages[0].getHeight());
        crowdY = (byte)(stepY - stadiumTile.getHeight());
        // The strip starts at the top stop with no motion; it begins sliding once the 150-call
        // timer in drawStands runs out.
        stripOffset = GameConstants.stripOffsetTop;
        bounceDir = 0;
        bounceTimer = 150;
        return true;
    }

    /**
     * All images are loaded inside one try in a fixed order. An exception stops at the failing
     * image, leaves every later field null, and the method still returns normally.
     */
    public final void activate() {
        super.activate();
        keyCodes = GameCanvas.instance.keyMap;
        texts = GameCanvas.instance.readTokens("/textos.txt", '\n');

        try {
            bgImage = Image.createImage("/v0.png");
            standImage = Image.createImage("/arri_pub.png");
            pitchImage = Image.createImage("/p0.png");
            goalImage = Image.createImage("/p1.png");
            stepImages = new Image[2];
            stepImages[0] = Image.createImage("/grada0.png");
            stepImages[1] = Image.createImage("/grada1.png");
            netImage = Image.createImage("/red.png");
            scoreboard = Image.createImage("/m.png");
            dotImage = Image.createImage("/pu.png");
            ballImage = Image.createImage("/a.png");
            stadiumTile = Image.createImage("/c.png");
            barImage = Image.createImage("/barra.png");
            refereeImage = Image.createImage("/arbitro.png");
            bananaAnim = Image.createImage("/bananim_t.png");
            powerImages = new Image[4];
            powerImages[0] = Image.createImage("/marc_ang0.png");
            powerImages[1] = Image.createImage("/mark_pow.png");
            powerImages[2] = Image.createImage("/bar_pow.png");
            powerImages[3] = Image.createImage("/marc_ang1.png");

            players.loadAssets();
            ball.loadImages();

            music = GameCanvas.instance.createPlayer("/pito.mid", "audio/midi");
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Drops text and image references so they can be collected, and players and ball release their
     * own assets. render dereferences these images, so activate has to run again before drawing.
     */
    public final void deactivate() {
        super.deactivate();

        for (int index = 0; index < texts.length; index++) {
            texts[index] = null;
        }

        texts = null;

        try {
            bgImage = null;
            standImage = null;
            pitchImage = null;
            goalImage = null;
            stepImages[0] = null;
            stepImages[1] = null;
            netImage = null;
            scoreboard = null;
            dotImage = null;
            ballImage = null;
            stadiumTile = null;
            barImage = null;
            refereeImage = null;
            bananaAnim = null;
            powerImages[0] = null;
            powerImages[1] = null;
            powerImages[2] = null;
            powerImages[3] = null;
            players.releaseAssets();
            ball.unloadImages();
        } catch (Exception ex) {
            return;
        }
    }

    public final void onExit() {
    }

    /**
     * Handles one key press according to state. State 11 is first turned into 12, which restores
     * savedState, so the same press is then handled by the resumed state. Exceptions end the call
     * silently.
     */
    public final void onKeyPressed(int key) {
        try {
            if (state == 11) {
                setState(12);
            }

            switch (state) {
                case 1:
                    // The pause key opens the menu (state 10) from both the serve state and the
                    // rally state.
                    if (key == keyCodes[13]) {
                        setState(10);
                    }

                    return;
                case 3:
                    // With the started flag on Velletec set, key 14 gives team 0 25 points and
                    // ends the set at once.
                    if (key == keyCodes[14] && Velletec.started) {
                        score[0] = 25;
                        setState(14);
                    }

                    if (key == keyCodes[13]) {
                        setState(10);
                    }

                    // The user always controls player 0 or 1, chosen by the low bit of
                    // activePlayers[0].
                    byte player = (byte)(players.activePlayers[0] & 1);
                    // An action key while standing or walking opens a 40-frame window, which
                    // update counts down. It also sets power to 1 so update starts growing the
                    // charge; onKeyReleased turns that charge into a hit.
                    if ((key == keyCodes[0] || key == keyCodes[12] || key == keyCodes[8])
                        && (players.state[player] == 0 || players.state[player] == 2 || players.state[player] == 3)) {
                        ballState = 1;
                        timerCounter = 40;
                        power = 1;
                    }

                    // Key 1 arms a side pick: 2 when the ball's screen x is right of the player's
                    // x, otherwise 4. Pressing it again while armed disarms it.
                    if (key == keyCodes[1]) {
                        if (ballState == 0) {
                            timerCounter = 40;
                            if (ball.screenX > players.playerPos[player][0]) {
                                ballState = 2;
                            } else {
                                ballState = 4;
                            }
                        } else {
                            ballState = 0;
                        }
                    }

                    // Keys 4 and 6 only start a charge here; their release branches in
                    // onKeyReleased turn it into a kick.
                    if ((key == keyCodes[4] || key == keyCodes[6])
                        && (players.state[player] == 0 || players.state[player] == 2 || players.state[player] == 3
                        || players.state[player] == 11)) {
                        power = 1;
                    }

                    // Key 5 puts the player into a kick state: 13 or 14 when a side pick is armed,
                    // otherwise whatever classifyDistance returns for the player's position. A
                    // result of -1 means no kick and ends handling.
                    if (key == keyCodes[5] && (players.state[player] == 0 || players.state[player] == 2
                        || players.state[player] == 3 || players.state[player] == 11)) {
                        byte target;
                        if (ballState == 2) {
                            ballState = 0;
                            target = 13;
                        } else if (ballState == 4) {
                            ballState = 0;
                            target = 14;
                        } else {
                            target = players.classifyDistance(players.playerPos[player][0], players.playerPos[player][1]);
                        }

                        if (target == -1) {
                            break;
                        }

                        players.setState(player, target);
                        players.cooldown[player] = 2;
                        // aimAt returns angle, direction and power in that order, and they are
                        // copied into the player's kick slots.
                        short[] shot = ball.aimAt(player, 0, (byte)70);
                        players.kickAngle[player] = (byte)shot[0];
                        players.kickDirection[player] = (byte)shot[1];
                        players.kickPower[player] = shot[2];
                    }

                    // In the air, the mirrored keyLeft and keyRight act on the armed ballState. On
                    // the ground, keys 3 and 2 start walking states 2 and 3, which releasing the
                    // key undoes.
                    if (players.airborne[player]) {
                        if (key == keyLeft) {
                            if (ballState == 1) {
                                players.startPass(player, (byte)2);
                            }

                            if (ballState == 2) {
                                players.startJump(player);
                            }

                            ballState = 0;
                        }

                        if (key == keyRight && ballState == 1) {
                            ballState = 2;
                        }
                    } else {
                        if (key == keyCodes[3] && (players.state[player] == 0 || players.state[player] == 3)) {
                            players.setState(player, 2);
                        }

                        if (key == keyCodes[2] && (players.state[player] == 0 || players.state[player] == 2)) {
                            players.setState(player, 3);
                        }
                    }

                    return;
                // After a point with the started flag, reaching 4 points ends the match.
                // setsWon[0] becomes one more than setsWon[1] (0 and 0 becomes 1 and 0), so state
                // 9 always counts it as a team-0 win. Without the flag, 25 points end the set.
                // Otherwise key 0, or held key 12, starts the next serve.
                case 5:
                case 6:
                case 7:
                case 8:
                case 18:
                    if (Velletec.started) {
                        if (score[0] == 4 || score[1] == 4) {
                            setsWon[0] = (byte)(setsWon[1] + 1);
                            setState(9);
                            message = new StringBuffer().append("    ").append(texts[24]).toString();
                            // roundIndex is overwritten only after setState(9) has built its
                            // message from teamOrder[roundIndex].
                            roundIndex = 20;
                            return;
                        }
                    } else if (score[0] == 25 || score[1] == 25) {
                        setState(14);
                        return;
                    }

                    if (key == keyCodes[0] || GameCanvas.instance.isKeyHeld(12)) {
                        setState(1);

                        return;
                    }

                    return;
                // Result screen. A team-0 win moves to the next opponent (13) unless roundIndex >=
                // teamCount - 2, the last slot of teamOrder, in which case the final screen (16)
                // follows. For example, teamCount 4 gives indices 0..2, so roundIndex 2 finishes.
                // Any other outcome goes to the menu (15).
                case 9:
                    cheerImage = null;
                    if (setsWon[0] > setsWon[1] && !Velletec.started) {
                        if (roundIndex >= teamCount - 2) {
                            setState(16);
                            return;
                        }

                        setState(13);
                        return;
                    }

                    if (Velletec.started) {
                        setState(16);
                        return;
                    }

                    setState(15);
                    return;
                // Set over: another set is played (17) until either side has won maxRounds sets,
                // after which the match result (9) is shown.
                case 14:
                    if (setsWon[0] != maxRounds && setsWon[1] != maxRounds) {
                        setState(17);
                        return;
                    }

                    setState(9);
                    return;
                case 16:
                    setState(15);
                    return;
                // A key skips the walk-off and starts the next set straight away.
                case 17:
                    ball.reset(-10100);
                    setState(4);
                    return;
                case 2:
                case 4:
                case 10:
                case 11:
                case 12:
                case 13:
                case 15:
                default:
                    return;
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Only the rally state reacts to releases; each release turns the charge built in update into
     * a hit, or stops walking. Case 3 falls through to the return after its checks.
     */
    public final void onKeyReleased(int key) {
        try {
            switch (state) {
                case 3:
                    byte player = (byte)(players.activePlayers[0] & 1);
                    // Releasing an action key fires a hit. Past 2000 units from the ball, the
                    // angle leans from vertical by one degree per 200 units: at distance 3000 with
                    // the player left of the ball it is 90 - 15 = 75. Power scales to 0..200, so a
                    // charge of maxPower gives 200.
                    if (key == keyCodes[0] || key == keyCodes[12] || key == keyCodes[8]) {
                        ballState = 1;
                        if (players.state[player] == 0 || players.state[player] == 2 || players.state[player] == 3) {
                            int distance = players.distanceTo(player, ball.x);
                            byte angle = 90;
                            if (distance > 2000) {
                                if (players.playerPos[player][0] < ball.x) {
                                    angle = (byte)(90 - distance / 200);
                                } else {
                                    angle = (byte)(90 + distance / 200);
                                }
                            }

                            kickPower = (short)(200 * power / GameConstants.maxPower);
                            players.setKick(player, angle, kickPower);
                            players.cooldown[player] = 0;
                            players.setState(player, 11);
                            // kickPower goes back to 100 once handed to the player; power returns
                            // to 0 whether or not a hit was made.
                            kickPower = 100;
                        }

                        power = 0;
                    }

                    // Releasing a walking key (or key 11 or 10 while in state 2) returns the
                    // player to standing state 0.
                    if (key == keyCodes[2] && players.state[player] == 3) {
                        players.setState(player, 0);
                    }

                    if (key == keyCodes[3] && players.state[player] == 2) {
                        players.setState(player, 0);
                    }

                    if (key == keyCodes[11] && players.state[player] == 2) {
                        players.setState(player, 0);
                    }

                    if (key == keyCodes[10] && players.state[player] == 2) {
                        players.setState(player, 0);
                    }

                    // Key 4 release: power is 40 plus a share of passPowerRange proportional to
                    // power/maxPower, the angle comes from the ball's frame for the player's x,
                    // and the direction comes from the sign of the team's side.
                    if (key == keyCodes[4]) {
                        byte receiver;
                        if ((receiver = players.classifyDistance(players.playerPos[player][0], players.playerPos[player][1])) == -1) {
                            return;
                        }

                        players.setState(player, receiver);
                        players.cooldown[player] = 3;
                        players.kickPower[player] = (short)(40 + power * GameConstants.passPowerRange / GameConstants.maxPower);
                        players.kickAngle[player] = ball.frameFor(players.playerPos[player][0]);
                        if (players.side[player >> 1] < 0) {
                            players.kickDirection[player] = 1;
                        } else {
                            players.kickDirection[player] = -1;
                        }

                        power = 0;
                    }

                    // Key 6 release: power is 30 plus a share of setPowerRange, and the angle is
                    // the first move step of the new state. Angles above 90 are mirrored with the
                    // direction flipped, so 120 becomes 60 heading the other way.
                    if (key == keyCodes[6]) {
                        byte receiver;
                        if ((receiver = players.classifyDistance(players.playerPos[player][0], players.playerPos[player][1])) == -1) {
                            break;
                        }

                        players.setState(player, receiver);
                        players.cooldown[player] = 1;
                        players.kickPower[player] = (short)(byte)(30 + GameConstants.setPowerRange * power / GameConstants.maxPower);
                        players.kickAngle[player] = (byte)players.moveSteps[players.state[player]][0];
                        if (players.side[player >> 1] < 0) {
                            players.kickDirection[player] = 1;
                        } else {
                            players.kickDirection[player] = -1;
                        }

                        if (players.kickAngle[player] > 90) {
                            players.kickAngle[player] = (byte)(180 - players.kickAngle[player]);
                            players.kickDirection[player] = (byte)(-players.kickDirection[player]);
                        }

                        power = 0;
                    }
                case 2:
                case 4:
                default:
                    return;
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Advances one frame for the current state, then moves the camera. The early return when a key
     * skips the intro leaves the camera unchanged for that frame, and any exception ends the frame
     * silently.
     */
    public final void update() {
        try {
            switch (state) {
                case 0:
                    // Any key skips the walk-on and goes straight to the start of the set.
                    if (GameCanvas.instance.keyState > 0) {
                        setState(4);
                        return;
                    }

                    // Swaps the two step images every 8 frames.
                    if (--timerCounter <= 0) {
                        if (crowdFrame == 1) {
                            crowdFrame = 0;
                        } else {
                            crowdFrame = 1;
                        }

                        timerCounter = 8;
                    }

                    // Walk-on script: each phase waits for a position to be reached or a player to
                    // return to state 0, then gives the next movement orders.
                    switch (phase) {
                        case 0:
                            if (players.playerPos[0][0] >= -600) {
                                players.setState(0, 4);
                                players.setState(2, 4);
                                phase = 1;
                            }

                            players.playerPos[1][0] -= 25;
                            break;
                        case 1:
                            if (players.playerPos[1][0] >= -2200) {
                                players.setState(1, 0);
                            }

                            if (players.state[0] == 0) {
                                players.setState(0, 3);
                                players.setState(1, 2);
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (players.playerPos[1][0] >= -600) {
                                players.setState(1, 4);
                                players.setState(2, 4);
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (players.state[1] == 0) {
                                players.setState(1, 3);
                                players.setState(2, 2);
                                cameraOffset = (short)(cameraPos[0] - ball.x);
                                phase = 4;
                            }
                            break;
                        // The last phase clamps each player onto the start positions setState(4)
                        // uses (-12300, -2500, 2500, 7500); player 0 arriving ends the intro.
                        case 4:
                            if (players.playerPos[0][0] <= -12300) {
                                players.playerPos[0][0] = -12300;
                                players.setState(0, 0);
                                setState(4);
                            }

                            if (players.playerPos[1][0] <= -2500) {
                                players.setState(1, 0);
                                players.playerPos[1][0] = -2500;
                            }

                            if (players.playerPos[2][0] >= 2500) {
                                players.setState(2, 0);
                                players.playerPos[2][0] = 2500;
                            }

                            if (players.playerPos[3][0] >= 7500) {
                                players.setState(3, 0);
                                players.playerPos[3][0] = 7500;
                            }
                            break;
                        default:
                            break;
                    }

                    players.updatePhysics();
                    players.screenPos = projectToShort(players.screenPos, players.playerPos);
                    break;
                // Serve sequence: phase 0 charges power, phase 1 sets the angle, phase 2 waits for
                // the user's serve animation, phase 3 counts down to the opponent's serve, and
                // phase 4 waits for that serve.
                case 1:
                    switch (phase) {
                        case 0:
                            if (GameCanvas.instance.isKeyHeld(12) || GameCanvas.instance.isKeyHeld(0)
                                || GameCanvas.instance.isKeyHeld(4) || GameCanvas.instance.isKeyHeld(5)
                                || GameCanvas.instance.isKeyHeld(6)) {
                                // While any action key is held the meter climbs by 10 and wraps:
                                // 110 becomes 120, which resets to 20, so the moment of release
                                // picks the strength.
                                power += 10;
                                if (power >= 120) {
                                    power = 20;
                                }
                                break;
                            }

                            // Releasing with some charge moves on to choosing the angle.
                            if (power > 0) {
                                phase = 1;
                            }
                            break;
                        case 1:
                            if (GameCanvas.instance.isKeyHeld(12) || GameCanvas.instance.isKeyHeld(0)
                                || GameCanvas.instance.isKeyHeld(4) || GameCanvas.instance.isKeyHeld(5)
                                || GameCanvas.instance.isKeyHeld(6)) {
                                // The angle climbs by 6 and wraps from 90 back to 6. Releasing
                                // above 6 starts player 0's serve animation, in state 1 or 16
                                // depending on the team's side.
                                angle += 6;
                                if (angle >= 90) {
                                    angle = 6;
                                }
                                break;
                            }

                            if (angle > 6) {
                                if (players.side[0] < 0) {
                                    players.setState(0, 1);
                                } else {
                                    players.setState(0, 16);
                                }

                                phase = 2;
                                // timerCounter now serves as the index of the player watched in
                                // phase 2, here player 0.
                                timerCounter = 0;
                            }
                            break;
                        case 2:
                        case 4:
                            // When the watched player reaches state 17, setState(3) launches the
                            // ball.
                            if (players.state[timerCounter] == 17) {
                                setState(3);
                            }
                            break;
                        case 3:
                            // Opponent serve, prepared by setState(1) with a 30-frame delay.
                            // Player 3 starts serving, and timerCounter becomes 3, the index that
                            // phase 4 watches.
                            if (--timerCounter <= 0) {
                                if (players.side[1] > 0) {
                                    players.setState(3, 16);
                                } else {
                                    players.setState(3, 1);
                                }

                                timerCounter = 3;
                                phase = 4;
                            }
                            break;
                        default:
                            break;
                    }

                    players.updatePhysics();
                    players.screenPos = projectToShort(players.screenPos, players.playerPos);
                    break;
                case 3:
                    // When the input window runs out, any armed ballState is dropped.
                    if (--timerCounter < 0) {
                        ballState = 0;
                    }

                    // Held keys 8 and 9 turn the angle, wrapping between 0 and 90.
                    if (GameCanvas.instance.isKeyHeld(8)) {
                        ++angle;
                        if (angle > 90) {
                            angle = 0;
                        }
                    }

                    // A started charge (power > 0) grows by 5 per frame up to maxPower.
                    if (power > 0) {
                        power += 5;
                        if (power >= GameConstants.maxPower) {
                            power = GameConstants.maxPower;
                        }
                    }

                    if (GameCanvas.instance.isKeyHeld(9)) {
                        --angle;
                        if (angle < 0) {
                            angle = 90;
                        }
                    }

                    // An exception in player physics is swallowed so roles, projection and the
                    // ball still advance this frame.
                    try {
                        players.updatePhysics();
                    } catch (Exception ex) {
                    }

                    players.updateRoles();
                    players.screenPos = projectToShort(players.screenPos, players.playerPos);
                    ball.update();
                    // Picks the referee frame from the ball's third of the court: left of -1000,
                    // centre, or right of 1000.
                    if (ball.x < -1000) {
                        direction = 0;
                    } else if (ball.x > 1000) {
                        direction = 2;
                    } else {
                        direction = 1;
                    }
                    break;
                // Waiting for the serve: any key enters the serve state.
                case 4:
                    if (GameCanvas.instance.keyState > 0) {
                        setState(1);
                    }

                    players.screenPos = projectToShort(players.screenPos, players.playerPos);
                    ball.update();
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 18:
                    // After a point, walking players are made to stand and direction takes the
                    // 3..6 value that showMessage stored in phase. This case then falls through to
                    // the break.
                    if (--timerCounter <= 0) {
                        if (crowdFrame == 1) {
                            crowdFrame = 0;
                        } else {
                            crowdFrame = 1;
                        }

                        timerCounter = 8;
                    }

                    ball.update();

                    for (int index = 0; index < 4; index++) {
                        if (players.state[index] == 2 || players.state[index] == 3) {
                            players.state[index] = 0;
                        }
                    }

                    players.updatePhysics();
                    players.screenPos = projectToShort(players.screenPos, players.playerPos);
                    direction = phase;
                case 2:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                default:
                    break;
                // Walk-off between sets: once player 0 is beyond 8000 units from centre while
                // walking outward in state 3 or 2, the next set starts.
                case 17:
                    players.updatePhysics();
                    players.screenPos = projectToShort(players.screenPos, players.playerPos);
                    if (players.playerPos[0][0] < -8000 && players.state[0] == 3
                        || players.playerPos[0][0] > 8000 && players.state[0] == 2) {
                        setState(4);
                    }
            }

            updateCamera();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws the frame for the current state. States 3 and 11 break out to the shared tail, which
     * draws the bar, the field and the charge meter above the user's player; the other states
     * return after their own layers.
     */
    public final void render(Graphics graphics) {
        try {
            switch (state) {
                case 0:
                    // Anchor 20 is TOP|LEFT, 24 is TOP|RIGHT and 17 is TOP|HCENTER in the MIDP
                    // Graphics constants.
                    graphics.drawImage(scoreboard, 0, scoreBarY, 20);
                    graphics.drawImage(barImage, 0, bottomY, 20);
                    drawMessage(graphics);
                    drawField(graphics);
                    return;
                case 1:
                    graphics.drawImage(scoreboard, 0, scoreBarY, 20);
                    graphics.drawImage(barImage, 0, bottomY, 20);
                    drawScoreboard(graphics);
                    drawField(graphics);
                    // The serve meter shows only in phases 0 to 2, when the user serves, placed
                    // beside the ball on the side the team faces.
                    if (phase < 3) {
                        short barY = (short)(ball.screenY - powerImages[1].getHeight() + 10);
                        short barX;
                        int barOffset;
                        int barDir;
                        if (players.side[0] < 0) {
                            barX = (short)(ball.screenX + 15);
                            barOffset = 20;
                            barDir = 1;
                        } else {
                            barX = (short)(ball.screenX - 15);
                            barOffset = 24;
                            barDir = -1;
                        }

                        graphics.drawImage(powerImages[1], barX, barY, barOffset);
                        short angleY;
                        if (players.side[0] < 0) {
                            // The fill image is clipped to powerBarWidth*power/120, matching the
                            // wrap at 120 in update, so power 60 shows half the bar. The clip is
                            // then reset to the whole screen in translated coordinates.
                            graphics.setClip(barX + barDir * GameConstants.powerBarX, barY + GameConstants.powerBarY,
                                GameConstants.powerBarWidth * power / 120, 20);
                            graphics.drawImage(powerImages[2], barX + GameConstants.powerBarX, barY + GameConstants.powerBarY, 20);
                            graphics.setClip(-offsetX, -offsetY, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
                            angleY = (short)(barY - powerImages[0].getHeight());
                            graphics.drawImage(powerImages[0], barX, angleY, barOffset);
                        } else {
                            byte barWidth = (byte)(GameConstants.powerBarWidth * power / 120);
                            graphics.setClip(barX - powerImages[1].getWidth() + GameConstants.powerBarX, barY + GameConstants.powerBarY,
                                barWidth, 20);
                            graphics.drawImage(powerImages[2], barX - powerImages[1].getWidth() + GameConstants.powerBarX,
                                barY + GameConstants.powerBarY, 20);
                            graphics.setClip(-offsetX, -offsetY, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
                            angleY = (short)(barY - powerImages[0].getHeight());
                            graphics.drawImage(powerImages[3], barX, angleY, barOffset);
                        }

                        // From the angle phase onward, a filled arc spanning angle degrees shows
                        // the choice, starting at 0 degrees or mirrored to start at 180 - angle.
                        if (phase > 0) {
                            graphics.setColor(16711680);
                            if (players.side[0] < 0) {
                                graphics.fillArc(barX - GameConstants.angleArcX, angleY + GameConstants.angleArcY,
                                    GameConstants.angleArcSize, GameConstants.angleArcSize, 0, angle);
                            } else {
                                graphics.fillArc(barX - GameConstants.angleArcMirroredX, angleY + GameConstants.angleArcY,
                                    GameConstants.angleArcSize, GameConstants.angleArcSize, 180 - angle, angle);
                            }
                        }
                    }

                    return;
                case 3:
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 17:
                case 18:
                    graphics.drawImage(scoreboard, 0, scoreBarY, 20);
                    graphics.drawImage(barImage, 0, bottomY, 20);
                    if (GameConstants.showMessageInPlay) {
                        drawMessage(graphics);
                    }

                    drawScoreboard(graphics);
                    drawField(graphics);
                    return;
                case 9:
                case 14:
                case 16:
                    try {
                        // The cheer image is right-aligned to the screen edge just above the bar.
                        // It is null when loading failed, or after a key in state 9 cleared it.
                        if (cheerImage != null) {
                            graphics.drawImage(cheerImage, GameCanvas.instance.getWidth(),
                                bottomY - cheerImage.getHeight(), 24);
                        }

                        graphics.drawImage(scoreboard, 0, scoreBarY, 20);
                        drawMessage(graphics);
                    } catch (Exception ex) {
                        return;
                    }
                case 2:
                case 10:
                case 12:
                case 13:
                case 15:
                default:
                    return;
                // Resume from the menu: draws once, then setState(12) restores the saved state
                // before the shared tail paints the field.
                case 11:
                    graphics.drawImage(barImage, 0, bottomY, 20);
                    graphics.drawImage(scoreboard, 0, scoreBarY, 20);
                    drawScoreboard(graphics);
                    graphics.setClip(-offsetX, -offsetY, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
                    setState(12);
                    break;
            }

            graphics.drawImage(barImage, 0, bottomY, 20);
            drawField(graphics);
            // Charge meter above the active player. The clip width equals power, and the
            // post-increments place the fill image one pixel inside the outline.
            if (power > 0) {
                graphics.setColor(255);
                int hudX = players.screenPos[players.activePlayers[0]][0] - 15;
                int hudY = players.screenPos[players.activePlayers[0]][1] - 70;
                graphics.fillRect(hudX, hudY, 32, 6);
                graphics.setClip(hudX++, hudY++, power, 5);
                graphics.drawImage(powerImages[2], hudX, hudY, 20);
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Scores are padded to two digits (7 becomes 07) and drawn unshaded into fixed boxes. One dot
     * per won set follows, with dots 4 pixels apart.
     */
    protected final void drawScoreboard(Graphics graphics) {
        String leftPad = "";
        String rightPad = "";
        if (score[0] < 10) {
            leftPad = "0";
        }

        if (score[1] < 10) {
            rightPad = "0";
        }

        String leftScore = new StringBuffer().append(leftPad).append(score[0]).toString();
        String rightScore = new StringBuffer().append(rightPad).append(score[1]).toString();
        drawText(graphics, leftScore, false, 9, 9 + scoreBarY, 28, 19);
        drawText(graphics, rightScore, false, 138, 9 + scoreBarY, 28, 19);
        graphics.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());

        int index;
        for (index = 0; index < setsWon[0]; index++) {
            graphics.drawImage(dotImage, GameConstants.setDotsLeftX + 4 * index, GameConstants.setDotsY + scoreBarY, 20);
        }

        for (index = 0; index < setsWon[1]; index++) {
            graphics.drawImage(dotImage, GameConstants.setDotsRightX + 4 * index, GameConstants.setDotsY + scoreBarY, 20);
        }
    }

    /**
     * Draws goalImage at field point 1, then one frame of refereeImage. The clip is one frame wide
     * and 18 pixels high just above the point, and the image is shifted left by the frame's start
     * so only that frame shows. For direction 1 the frame is 42 - 21 = 21 wide and starts 10
     * pixels left of the point. The narrowed clip is left for the caller to reset.
     */
    protected final void drawReferee(Graphics graphics) {
        byte frameWidth = (byte)(angleSteps[direction + 1] - angleSteps[direction]);
        int refX = projField[1][0];
        int refY = projField[1][1];
        graphics.drawImage(goalImage, refX, refY, 17);
        int clipX = refX - angleOffsets[direction];
        int clipY = refY - 18;
        graphics.setClip(clipX, clipY, frameWidth, 18);
        graphics.drawImage(refereeImage, clipX - angleSteps[direction], clipY, 20);
    }

    /**
     * animTick reaches 1 on every call, so messageTimer, the starting column for drawText,
     * advances one column per frame. When drawText reports the first glyph gone, the text rotates
     * by one character (ABC becomes BCA) and the column count restarts.
     */
    protected final void drawMessage(Graphics graphics) {
        ++animTick;
        if (animTick >= 1) {
            animTick = 0;
            ++messageTimer;
            if (scrollFlag == 1) {
                message = new StringBuffer().append(message.substring(1)).append(message.substring(0, 1)).toString();
                messageTimer = 0;
                scrollFlag = 0;
            }
        }

        drawText(graphics, message, true, 48, 3 + scoreBarY, 79, 19);
    }

    /**
     * Paints back to front: the background fill, then, after translating by offsetX and offsetY,
     * the crowd, steps, tiled ground row, court lines, stands, referee, ball marker, players, ball
     * and net. Because of that translation, a clip of (-offsetX, -offsetY, width, height) covers
     * the whole screen.
     */
    protected final void drawField(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.instance.getWidth(), scoreBarY);
        graphics.setColor(1014268);
        graphics.fillRect(0, 0, GameCanvas.instance.getWidth(), crowdY + offsetY);
        graphics.setColor(14265620);
        graphics.setColor(16777215);
        graphics.translate(offsetX, offsetY);
        drawCrowd(graphics);
        drawTiled(graphics, stepImages[crowdFrame], projField[2][0], stepY,
            GameConstants.tileWidth);
        drawTiled(graphics, ballImage, projNear[1][0], fieldY,
            GameConstants.tileWidth);
        drawFieldLines(graphics);
        drawStands(graphics);
        graphics.setClip(-offsetX, -offsetY, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        drawReferee(graphics);
        graphics.setClip(-offsetX, -offsetY, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        // The marker at ball.startX is drawn only while ball.state is 1.
        if (ball.state == 1) {
            graphics.setColor(65280);
            graphics.fillRect(ball.startX, players.groundY + GameConstants.landingMarkY,
                GameConstants.landingMarkWidth, GameConstants.landingMarkHeight);
        }

        players.paint(graphics);
        // Players and the ball are clipped to end at screen row bottomY, so they never cover the
        // bottom bar.
        graphics.setClip(-offsetX, -offsetY, GameCanvas.instance.getWidth(), bottomY);
        ball.paint(graphics);
        graphics.setClip(-offsetX, -offsetY, GameCanvas.instance.getWidth(), bottomY);
        graphics.setColor(0);
        drawGoal(graphics);
    }

    /**
     * Runs the entry actions for newState, then records it. State 10 returns before recording, so
     * state keeps the interrupted value while the menu shows; state 12 writes savedState itself.
     * Every call first resets crowdFrame.
     */
    protected final void setState(int newState) {
        crowdFrame = 0;
        switch (newState) {
            // New match: computes speed, clears sets, parks the camera at its left limit and
            // places the players for the walk-on. The intro message reads
            // teamNames[teamOrder[roundIndex]], so roundIndex must already be a valid index.
            case 0:
                computeSpeed();
                setsWon = new byte[2];
                setsWon[1] = setsWon[0] = 0;
                setIndex = -1;
                GameCanvas.instance.keyState = 0;
                cameraPos[0] = -9700;
                messageTimer = 0;
                GameCanvas.instance.setScene(Velletec.manager);
                players.initPlayers(-14000, -14100, 500, 3000);
                players.renderSprites();
                ball.reset(-10100);
                players.setState(0, 2);
                players.setState(1, 2);
                phase = 0;
                mode = 0;
                stripOffset = GameConstants.stripOffsetTop;
                bounceDir = 0;
                bounceTimer = 150;
                message = new StringBuffer().append("     ").append(texts[21]).append(" ").append(texts[22]).append(" ").append(teamNames[teamOrder[roundIndex]]).toString();
                break;
            // Serve setup, with side flipped on each call. When side was 0, the user's team serves
            // and phase 0 starts the charge; otherwise player 3 serves after a delay from phase 3.
            case 1:
                System.gc();
                waiting = true;
                GameCanvas.instance.keyState = 0;
                message = "        ";
                messageTimer = 0;
                cameraOffset = 0;
                power = 0;
                angle = 6;
                if (side == 0) {
                    if (players.side[0] < 0) {
                        players.initPlayers(-12300, -2500, 2500, 7500);
                        ball.reset(-10100);
                        keyRight = keyCodes[2];
                        keyLeft = keyCodes[3];
                    } else {
                        players.initPlayers(11800, 2500, -2500, -7500);
                        ball.reset(10100);
                    }

                    side = 1;
                    phase = 0;
                } else {
                    if (players.side[0] < 0) {
                        players.initPlayers(-7500, -2500, 2500, 11800);
                        ball.reset(10100);
                    } else {
                        keyLeft = keyCodes[2];
                        keyRight = keyCodes[3];
                        players.initPlayers(7500, 2500, -2500, -12300);
                        ball.reset(-10100);
                    }

                    side = 0;
                    phase = 3;
                    // The opponent serve copies player 3's chosen kick with clock jitter of 0..15.
                    // The angle rises by jitter + 5 and power drops by twice the jitter, so angle
                    // 40 with jitter 6 gives 51 and power 12 lower.
                    players.chooseKick(3);
                    byte jitter = (byte)(System.currentTimeMillis() & 15L);
                    angle = (byte)(players.kickAngle[3] + jitter + 5);
                    power = (short)(players.kickPower[3] - (jitter << 1));
                    timerCounter = 30;
                }

                // All four players begin the serve standing.
                players.state[0] = players.state[1] = players.state[2] = players.state[3] = 0;
                break;
            case 2:
                // Leaves for the game screen in its state 2 and forgets the tournament order.
                Velletec.gameScreen.state = 2;
                GameCanvas.instance.setScene(Velletec.gameScreen);
                teamOrder = null;
                roundIndex = -1;
                break;
            case 3:
                GameCanvas.instance.keyState = 0;
                message = null;
                // Launches the ball with the charged power and angle and the opposite of its
                // current spin.
                ball.kick(power, angle, (byte)(-ball.spin));
                power = 0;
                break;
            case 4:
                // New set: setIndex picks the set title from texts. Odd sets swap ends and set
                // side to 1, so player 3 serves first; even sets set side to 0, so the user's team
                // serves first.
                ++setIndex;
                score[1] = score[0] = 0;
                GameCanvas.instance.keyState = 0;
                message = new StringBuffer().append("    ").append(texts[setIndex]).append(" ").append(texts[5]).toString();
                messageTimer = 0;
                if ((setIndex & 1) > 0) {
                    players.initPlayers(7500, 2500, -2500, -12300);
                    side = 1;
                } else {
                    players.initPlayers(-12300, -2500, 2500, 7500);
                    side = 0;
                }

                ball.reset(-10100);
                // Keeps the current camera-to-ball distance as the lead, so updateCamera eases
                // from there.
                cameraOffset = (short)(cameraPos[0] - ball.x);
                players.state[0] = players.state[1] = 0;
                if (setIndex > 0) {
                    players.renderSprites();
                }
                break;
            // Point messages for states 5 and 6 credit team 1 unless mode is 1.
            case 5:
                System.gc();
                int team = 1;
                if (mode == 1) {
                    team = 0;
                }

                showMessage(new StringBuffer().append("   ").append(texts[10]).toString(), team);
                break;
            case 6:
                System.gc();
                team = 1;
                if (mode == 1) {
                    team = 0;
                }

                showMessage(new StringBuffer().append(texts[11]).append("    ").toString(), team);
                break;
            case 7:
                System.gc();
                team = 0;

                try {
                    message = "";
                    // With the ball inside -10000..10000, the point goes to team 1 when the ball
                    // is in the half whose sign matches players.side[0], otherwise to team 0.
                    // Outside, text 6 is shown and the point goes to team 0 when the last touch
                    // came from player 2 or 3, otherwise to team 1. Exceptions are swallowed and
                    // the point is still awarded.
                    if (ball.x >= -10000 && ball.x <= 10000) {
                        message = "  ";
                        if (ball.x < 0 && players.side[0] < 0 || ball.x > 0 && players.side[0] > 0) {
                            team = 1;
                        } else {
                            team = 0;
                        }
                    } else {
                        message = new StringBuffer().append("   ").append(texts[6]).toString();
                        if (players.lastPlayer > 1) {
                            team = 0;
                        } else {
                            team = 1;
                        }
                    }
                } catch (Exception ex) {
                }

                showMessage(message, team);
                break;
            case 8:
                System.gc();
                // State 8 inverts that rule: a ball in the half matching players.side[0] gives
                // team 0 the point.
                if (ball.x < 0 && players.side[0] < 0 || ball.x > 0 && players.side[0] > 0) {
                    team = 0;
                } else {
                    team = 1;
                }

                showMessage("", team);
                break;
            case 9:
                // Match result: a team-0 win builds a message naming the current opponent and
                // loads a cheer image, and a failed load leaves it null. Any other outcome uses
                // texts 19 and 20.
                if (setsWon[0] > setsWon[1]) {
                    message = new StringBuffer().append("    ").append(texts[13]).append("    ").append(texts[17]).append(" ").append(texts[22]).append(" ").append(teamNames[teamOrder[roundIndex]]).toString();

                    try {
                        cheerImage = Image.createImage("/chica.png");
                    } catch (Exception ex) {
                    }
                } else {
                    message = new StringBuffer().append("  ").append(texts[19]).append("    ").append(texts[20]).toString();
                }

                messageTimer = 0;
                break;
            case 10:
                paused = true;
                savedState = state;
                Velletec.menuScreen.selection = 2;
                GameCanvas.instance.setScene(Velletec.menuScreen);
                return;
            case 11:
                players.renderSprites();
                GameCanvas.instance.setScene(Velletec.manager);
                // groundY is stored in the translated coordinates drawField uses, hence the
                // subtraction of offsetY.
                players.groundY = (short)(bottomY + 1 - offsetY);
                break;
            case 12:
                state = savedState;
                return;
            case 13:
                // roundIndex goes from -1 to 0 on the first round, which reshuffles the opponents
                // for the chosen teamCount.
                ++roundIndex;
                if (roundIndex == 0) {
                    shuffleTeams(teamCount);
                }

                Velletec.gameScreen.state = 3;
                GameCanvas.instance.setScene(Velletec.gameScreen);
                break;
            case 14:
                // The higher score takes the set; a tie counts for team 1.
                if (score[0] > score[1]) {
                    message = new StringBuffer().append("    ").append(texts[14]).append(" ").append(texts[15]).toString();
                    ++setsWon[0];
                } else {
                    message = new StringBuffer().append("    ").append(texts[19]).append(" ").append(texts[15]).toString();
                    ++setsWon[1];
                }
                break;
            case 15:
                // teamCount is zeroed before saving, so the stored record has 0 in slot 1 and
                // loadGame will not resume it.
                teamCount = 0;
                saveGame();
                paused = false;
                Velletec.menuScreen.selection = 0;
                GameCanvas.instance.setScene(Velletec.menuScreen);
                break;
            case 16:
                Velletec.gameScreen.setState((byte)4);
                GameCanvas.instance.setScene(Velletec.gameScreen);
                paused = false;
                break;
            case 17:
                message = new StringBuffer().append("  ").append(texts[23]).toString();
                // Walk-off: each team gets walking state 2 or 3 according to its end, the two
                // teams heading opposite ways.
                if (players.side[0] < 0) {
                    players.setState(0, 2);
                    players.setState(1, 2);
                    players.setState(2, 3);
                    players.setState(3, 3);
                } else {
                    players.setState(0, 3);
                    players.setState(1, 3);
                    players.setState(2, 2);
                    players.setState(3, 2);
                }
                break;
            case 18:
                System.gc();
                // Same rule as the in-court case of state 7: a ball in the half matching
                // players.side[0] gives team 1 the point.
                if (ball.x < 0 && players.side[0] < 0 || ball.x > 0 && players.side[0] > 0) {
                    team = 1;
                } else {
                    team = 0;
                }

                showMessage("", team);
        }

        state = (byte)newState;
    }

    /**
     * Awards a point to team 0 or 1 and appends that team's scorer text. It picks phase 3..6 from
     * the sign of that team's side and the ball's half, and update later copies phase into
     * direction for the referee frame. For example, team 0 with side[0] < 0 and ball.x 500 gives
     * phase 4.
     */
    protected final void showMessage(String text, int team) {
        message = new StringBuffer().append(text).append(" ").toString();
        if (team == 0) {
            score[0]++;
            message = new StringBuffer().append(message).append(texts[7]).append(" ").append(texts[8]).toString();
            if (players.side[0] < 0) {
                if (ball.x > 0) {
                    phase = 4;
                } else {
                    phase = 5;
                }
            } else if (ball.x < 0) {
                phase = 3;
            } else {
                phase = 6;
            }
        } else {
            score[1]++;
            message = new StringBuffer().append(message).append(texts[7]).append(" ").append(texts[9]).toString();
            if (players.side[1] < 0) {
                if (ball.x > 0) {
                    phase = 4;
                } else {
                    phase = 5;
                }
            } else if (ball.x < 0) {
                phase = 3;
            } else {
                phase = 6;
            }
        }

        messageTimer = 0;
    }

    /**
     * Moves camera x for the current state, clamps it to -9700..9700 and reprojects the x of all
     * three point sets. It runs at the end of every update that does not return early.
     */
    protected final void updateCamera() {
        switch (state) {
            case 0:
                if (phase == 0) {
                    cameraPos[0] = players.playerPos[0][0] - 750;
                }

                // In the last intro phase a positive lead shrinks by 1/32 per frame (3200 drops by
                // 100 to 3100), pulling the view onto the ball.
                if (phase == 4) {
                    if (cameraOffset > 0) {
                        cameraOffset = (short)(cameraOffset - (cameraOffset >> 5));
                    }

                    cameraPos[0] = ball.x + cameraOffset;
                }
                break;
            case 1:
            case 3:
            case 4:
                // During serve and rally the camera leads the ball by an offset that moves 100 per
                // frame toward the sign of ball.spin, capped at ±2000.
                cameraPos[0] = ball.x + cameraOffset;
                if (ball.spin > 0) {
                    cameraOffset += 100;
                    if (cameraOffset > 2000) {
                        cameraOffset = 2000;
                    }
                } else {
                    cameraOffset -= 100;
                    if (cameraOffset < -2000) {
                        cameraOffset = -2000;
                    }
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 17:
                // After a point, and during the walk-off, the camera glides toward x = 0 by 1/32
                // of its distance each frame.
                cameraPos[0] -= cameraPos[0] >> 5;
                break;
            case 18:
                byte player;
                // The camera follows the first player found in state 18.
                for (player = 0; player < 4 && players.state[player] != 18; player++) {

                }

                cameraPos[0] = players.playerPos[player][0] + cameraOffset;
                if (ball.spin > 0) {
                    cameraOffset += 100;
                    if (cameraOffset > 2000) {
                        cameraOffset = 2000;
                    }
                } else {
                    cameraOffset -= 100;
                    if (cameraOffset < -2000) {
                        cameraOffset = -2000;
                    }
                }

        }

        if (cameraPos[0] < -9700) {
            cameraPos[0] = -9700;
        }

        if (cameraPos[0] > 9700) {
            cameraPos[0] = 9700;
        }

        projNear = projectPoints(projNear, nearPoints);
        projFar = projectPoints(projFar, farPoints);
        projField = projectPoints(projField, fieldPoints);
    }

    /**
     * Projects x only: ((x - cameraX) << fixedShift) / depth, with Java evaluating the subtraction
     * before the shift. A point 2000 units right of the camera at depth 8000 lands 2^fixedShift /
     * 4 pixels right. The results overwrite the given array, which is also returned.
     */
    protected final int[][] projectPoints(int[][] projected, int[][] source) {
        for (byte index = 0; index < 4; index++) {
            projected[index][0] = (source[index][0] - cameraPos[0] << fixedShift) / source[index][2];
        }

        return projected;
    }

    /**
     * Like projectPoints, plus y = ((cameraHeight - y) << fixedShift) / depth, so points higher
     * than the camera get smaller screen y. Exactly four points are processed.
     */
    protected final int[][] projectPointsXY(int[][] projected, int[][] source) {
        for (byte index = 0; index < 4; index++) {
            projected[index][0] = (source[index][0] - cameraPos[0] << fixedShift) / source[index][2];
            projected[index][1] = (cameraPos[1] - source[index][1] << fixedShift) / source[index][2];
        }

        return projected;
    }

    /**
     * Projects the first four world positions into shorts for sprite drawing; results outside the
     * short range wrap.
     */
    protected final short[][] projectToShort(short[][] shorts, int[][] source) {
        for (byte index = 0; index < 4; index++) {
            shorts[index][0] = (short)((source[index][0] - cameraPos[0] << fixedShift) / source[index][2]);
            shorts[index][1] = (short)((cameraPos[1] - source[index][1] << fixedShift) / source[index][2]);
        }

        return shorts;
    }

    /**
     * Clips the net image to the horizontal span between projected field points 0 and 1, whichever
     * order they are in. The clip is then reset and the pitch image drawn at point 0. Exceptions
     * skip the rest silently.
     */
    protected final void drawGoal(Graphics graphics) {
        try {
            byte diff;
            if ((diff = (byte)(projField[0][0] - projField[1][0])) > 0) {
                graphics.setClip(projField[1][0], projField[1][1] - 10,
                    diff, 40);
            } else {
                graphics.setClip(projField[1][0] + diff, projField[0][1] - 10,
                    -diff, 40);
            }

            graphics.drawImage(netImage, projField[0][0], projField[0][1] + 4, 17);
            graphics.setClip(-offsetX, -offsetY, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
            graphics.drawImage(pitchImage, projField[0][0], projField[0][1], 17);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Outlines the far rectangle; three of its edges get a second line one pixel away to thicken
     * them.
     */
    protected final void drawFieldLines(Graphics graphics) {
        int[][] lines = projFar;
        graphics.drawLine(lines[0][0], lines[0][1], lines[1][0], lines[1][1]);
        graphics.drawLine(lines[0][0] + 1, lines[0][1], lines[1][0], lines[1][1] + 1);
        graphics.drawLine(lines[1][0], lines[1][1], lines[2][0], lines[2][1]);
        graphics.drawLine(lines[2][0], lines[2][1], lines[3][0], lines[3][1]);
        graphics.drawLine(lines[2][0] + 1, lines[2][1], lines[3][0], lines[3][1] + 1);
        graphics.drawLine(lines[0][0], lines[0][1], lines[3][0], lines[3][1]);
        graphics.drawLine(lines[0][0], lines[0][1] + 1, lines[3][0], lines[3][1] + 1);
    }

    /**
     * Repeats the image every step pixels from startX to the screen width, drawing only tiles
     * whose x is past -step - offsetX, the left edge of the translated view. step must be positive
     * or the loop never ends.
     */
    protected final void drawTiled(Graphics graphics, Image image, int startX, int y, short step) {
    	short limit = (short)(-step - offsetX);

        for(; startX < GameCanvas.instance.getWidth(); startX += step) {
            if (startX > limit) {
                graphics.drawImage(image, startX, y, 20);
            }
        }
    }

    /**
     * Tiles the stands band, a background strip plus two stand rows 21 pixels apart, clipped to
     * standsHeight, and advances the strip animation once per call.
     */
    protected final void drawStands(Graphics graphics) {
        int standX = projNear[1][0];
        short width = (short)GameCanvas.instance.getWidth();
        graphics.setClip(-offsetX, gridY, width, GameConstants.standsHeight);

        for(; standX < width; standX += GameConstants.standsWidth) {
            if (standX > -GameConstants.standsWidth - offsetX) {
                graphics.drawImage(bgImage, standX, gridY + stripOffset, 20);
                graphics.drawImage(standImage, standX, gridY, 20);
                graphics.drawImage(standImage, standX, gridY + 21, 20);
            }
        }

        // The strip moves one pixel per call until it lands on one of the four stop offsets, where
        // it pauses with its direction saved in saveDir. Every 150 calls it resumes, reversing at
        // the top and bottom stops.
        stripOffset += bounceDir;

        if (stripOffset == GameConstants.stripOffsetTop || stripOffset == GameConstants.stripOffsetStop1
            || stripOffset == GameConstants.stripOffsetStop2 || stripOffset == GameConstants.stripOffsetBottom) {
            if (bounceDir != 0) {
                saveDir = bounceDir;
                bounceDir = 0;
            }
        }

        if (--bounceTimer <= 0) {
            bounceDir = saveDir;
            if (stripOffset == GameConstants.stripOffsetTop) {
                bounceDir = -1;
            }

            if (stripOffset == GameConstants.stripOffsetBottom) {
                bounceDir = 1;
            }

            bounceTimer = 150;
        }
    }

    /**
     * Each tile draws the stadium tile and two sprites cut from a vertical strip by clipping to
     * crowdAnimHeight and shifting up by frame times that height. Both sprites in a tile share a
     * frame, and each following tile uses the next, so a start frame of 1 gives tiles 1, 2, 0, 1.
     * The start frame advances every crowdFrameDelay calls.
     */
    protected final void drawCrowd(Graphics graphics) {
        int crowdX = projField[3][0];
        int width = GameCanvas.instance.getWidth();
        int height = GameCanvas.instance.getHeight();
        byte frame = crowdFrames[crowdFrameIndex];

        for(; crowdX < width; crowdX += GameConstants.tileWidth) {
            if (crowdX > -GameConstants.tileWidth - offsetX) {
                graphics.setClip(-offsetX, -offsetY, width, height);
                graphics.drawImage(stadiumTile, crowdX, crowdY, 20);
                int clipTop = crowdY + GameConstants.crowdAnimY;
                graphics.setClip(-offsetX, clipTop, width, GameConstants.crowdAnimHeight);
                int animY = clipTop - GameConstants.crowdAnimHeight * frame;
                graphics.drawImage(bananaAnim, crowdX + GameConstants.crowdAnimLeftX, animY, 20);
                byte current = frame;
                ++frame;
                if (current >= 2) {
                    frame = 0;
                }

                graphics.drawImage(bananaAnim, crowdX + GameConstants.crowdAnimRightX, animY, 20);
            }
        }

        if (--crowdTimer <= 0) {
            crowdTimer = GameConstants.crowdFrameDelay;
            ++crowdFrameIndex;
            if (crowdFrameIndex >= crowdFrames.length) {
                crowdFrameIndex = 0;
            }
        }

        graphics.setClip(-offsetX, -offsetY, width, height);
    }

    /**
     * Draws text as dot images, 4 pixels apart, clipped to the box, and repeats the text from its
     * start until the cursor passes the right edge. Glyph index is the character minus 'A';
     * characters up to '9' are shifted by 43 first, so '0' maps to entry 26. Shaded text starts
     * messageTimer columns into the first glyph. Empty text throws inside the try and draws
     * nothing.
     */
    protected final void drawText(Graphics graphics, String text, boolean shaded, int x, int y, int width, int height) {
        try {
            int cursorX = x;
            int cursorY = y;
            int right = cursorX + width;
            graphics.setClip(cursorX, cursorY, width, height);
            byte charIndex = 0;
            byte column = 0;
            if (shaded) {
                column = messageTimer;
            }

            byte textLength = (byte)text.length();

            while(true) {
                char ch = text.charAt(charIndex);
                int startCol = -1;
                // Characters up to '9' keep at least three columns even when blank, and a space
                // advances by three columns less any already skipped. Letters end at their first
                // empty column.
                if (ch <= '9') {
                    startCol = 3;
                    if (ch == ' ') {
                        if (shaded & column == 2 && charIndex == 0 && cursorX == x) {
                            scrollFlag = 1;
                        }

                        cursorX += 3 - column << 2;
                        if (++charIndex == textLength) {
                            charIndex = 0;
                        }

                        column = 0;
                        continue;
                    }

                    ch = (char)(ch + 43);
                }

                // Shifting by column*5 skips columns already scrolled past; within a column the
                // lowest bit is the top dot.
                int bits = fontBits[ch - 65] >> column * 5;
                byte col = column;

                while(col < 5) {
                    int pixelY = y;
                    if ((bits & 31) != 0 || col < startCol) {
                        for(byte bit = 0; bit < 5; bit++) {
                            if ((bits & 1) > 0) {
                                graphics.drawImage(dotImage, cursorX, pixelY, 20);
                            }

                            bits >>= 1;
                            pixelY += 4;
                        }

                        cursorX += 4;
                        if (cursorX > right) {
                            return;
                        }

                        ++col;
                        continue;
                    }

                    if (shaded && charIndex == 0 && cursorX == x) {
                        scrollFlag = 1;
                    }

                    cursorX += 4;
                    break;
                }

                // Wrapping charIndex makes the text repeat across the box.
                if (++charIndex == textLength) {
                    charIndex = 0;
                }

                if (col == 5) {
                    if (shaded && column == 5) {
                        scrollFlag = 1;
                    }

                    cursorX += 4;
                }

                column = 0;
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Goes to state 8 when players.wantsBall is set; otherwise begins a new exchange. mode is 0
     * when dir is negative and team 0's side is negative, or dir is non-negative and the side is
     * positive; otherwise 1. Touch counts reset and a formation is picked.
     */
    protected final void startRally(int dir) {
        waiting = false;
        if (players.wantsBall) {
            setState(8);
        } else {
            if (dir < 0) {
                if (players.side[0] < 0) {
                    mode = 0;
                } else {
                    mode = 1;
                }
            } else if (players.side[0] > 0) {
                mode = 0;
            } else {
                mode = 1;
            }

            players.touchCount[1] = 0;
            players.touchCount[0] = 0;
            players.pickFormation();
            timer = 0;
        }
    }

    /**
     * Draws count - 1 distinct opponents from the 15 teams other than userTeam. A random value
     * 0..15 is reduced by the pool size until it fits, so 15 with 15 teams left becomes 0. Each
     * pick leaves the pool, so none repeats. count must stay within 1..16.
     */
    protected final void shuffleTeams(int count) {
        --count;
        Vector pool = new Vector();
        Random random = new Random();
        teamOrder = new byte[count];

        for(int index = 0; index < 16; index++) {
            if (index != userTeam) {
                pool.addElement(new Integer(index));
            }
        }

        for(int index = 0; index < count; index++) {
            byte pick;
            for(pick = (byte)(random.nextInt() & 15); pick >= pool.size(); pick = (byte)(pick - pool.size())) {
            }

            Integer value = (Integer)pool.elementAt(pick);
            teamOrder[index] = value.byteValue();
            pool.removeElementAt(pick);
            System.out.print(new StringBuffer().append(teamNames[teamOrder[index]]).append(",").toString());
        }
    }

    /**
     * Stores one 26-byte record in this order: sound flag, teamCount, roundIndex, userTeam, up to
     * 14 opponents in slots 4..17 (unused slots -1), the two scores, the two set counts, side,
     * team 0's side, level and maxRounds. Failures are ignored.
     */
    protected final void saveGame() {
        try {
            byte[][] records = new byte[1][26];
            if (Velletec.menuScreen.soundOn) {
                records[0][0] = 0;
            } else {
                records[0][0] = 1;
            }

            records[0][1] = teamCount;
            records[0][2] = roundIndex;
            records[0][3] = userTeam;

            for(int index = 0; index < 14; index++) {
                if (index < teamCount - 1) {
                    records[0][4 + index] = teamOrder[index];
                } else {
                    records[0][4 + index] = -1;
                }
            }

            records[0][18] = score[0];
            records[0][19] = score[1];
            records[0][20] = setsWon[0];
            records[0][21] = setsWon[1];
            records[0][22] = side;
            records[0][23] = players.side[0];
            records[0][24] = level;
            records[0][25] = maxRounds;
            GameCanvas.saveRecords("PARTIDA", records, 0);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Restores what saveGame stored when the saved teamCount is positive. It then prepares a serve
     * with setState(1) and immediately opens the pause menu with setState(10), so resuming lands
     * on that serve. Any exception zeroes teamCount and clears paused.
     */
    protected final void loadGame() {
        byte[][] records = GameCanvas.loadRecords("PARTIDA", 0);

        try {
            if (records[0][0] == 0) {
                Velletec.menuScreen.soundOn = true;
            } else {
                Velletec.menuScreen.soundOn = false;
            }

            if ((teamCount = records[0][1]) > 0) {
                roundIndex = records[0][2];
                userTeam = records[0][3];
                teamOrder = new byte[teamCount - 1];

                for(int index = 0; index < 14; index++) {
                    if (index < teamCount - 1) {
                        teamOrder[index] = records[0][4 + index];
                    }
                }

                score = new byte[2];
                score[0] = records[0][18];
                score[1] = records[0][19];
                setsWon = new byte[2];
                setsWon[0] = records[0][20];
                setsWon[1] = records[0][21];
                side = records[0][22];
                players.side = new byte[2];
                players.side[0] = records[0][23];
                level = records[0][24];
                maxRounds = records[0][25];
                players.loadAssets();
                setState(1);
                setState(10);
            }
        } catch (Exception ex) {
            teamCount = 0;
            paused = false;
        }
    }

    /**
     * Speed grows with level and round: 2 teams give level*8, 4 give level*4 + 3*round, 8 give
     * level*4 + round, and 16 give level*4 + round/2. Level 2, round 3 with 8 teams gives 11. Any
     * other teamCount keeps the previous speedLevel.
     */
    protected final void computeSpeed() {
        switch (teamCount) {
            case 2:
                speedLevel = (byte)(level << 3);
                return;
            case 4:
                speedLevel = (byte)((level << 2) + roundIndex * 3);
                return;
            case 8:
                speedLevel = (byte)((level << 2) + roundIndex);
                return;
            case 16:
                speedLevel = (byte)((level << 2) + (roundIndex >> 1));
            default:
        }
    }
}
