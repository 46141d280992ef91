/*
 * Runs single matches and a tournament through the harness keys, against one emulator launched
 * once for the class. Each test starts on the main menu and then reads the manager's and screens'
 * public fields to check where a key sequence has led. The @After method takes the game back to
 * the menu so the next test starts from there. Two tests skip the keys: one sets Ball fields
 * directly, and the other pauses the canvas and steps PlayerSprites.updatePhysics by hand.
 */
package velletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privedor.game.GameCanvas;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest extends GameHarness {

	@BeforeClass
	public static void start() throws Exception {
		launch();
	}

	@After
	public void leaveTheMatch() throws Exception {
		// The player-placement test leaves the canvas paused, and the keys below would not take
		// the game back to the menu while it stays paused.
		GameCanvas.instance.paused = false;
		// At most 20 presses. In manager states 1 and 3 SOFT1 is pressed, which in state 1 pauses
		// to the menu as pauseShowsContinueWhichResumes shows; in any other state FIRE is pressed
		// to move past captions.
		for (int key = 0; key < 20 && GameCanvas.instance.currentScene != Velletec.menuScreen; key++)
			press(Velletec.manager.state == 1 || Velletec.manager.state == 3 ? SOFT1 : FIRE);
	}

	@Test
	public void singleMatchServesAndScoresAPoint() throws Exception {
		// Item 1 has no rounds sub-menu, so the rounds argument is not used; the single RIGHT on
		// the flag grid picks team 1.
		startMatch(1, 0, 0);
		assertEquals(2, Velletec.manager.teamCount);
		assertEquals(1, Velletec.manager.userTeam);
		assertTrue(Velletec.manager.teamOrder[0] != 1);
		playPoint();
	}

	@Test
	public void rightSoftKeyOnTheFlagGridLeavesWithoutChoosing() throws Exception {
		openFlagGrid(1, 0, 0);
		press(RIGHT);
		press(SOFT2);
		assertEquals(Velletec.menuScreen, GameCanvas.instance.currentScene);
		assertNull(Velletec.manager.teamOrder);
	}

	@Test
	public void pauseShowsContinueWhichResumes() throws Exception {
		startMatch(1, 0, 0);
		// SOFT1 during the serve keeps state 1 in savedState and opens the menu with the match
		// paused.
		press(SOFT1);
		assertEquals(1, Velletec.manager.savedState);
		assertTrue(Velletec.manager.paused);
		assertEquals(Velletec.menuScreen, GameCanvas.instance.currentScene);
		// LEFT then RIGHT ends back on item 2, the entry that is only reachable while a match is
		// paused.
		press(LEFT);
		press(RIGHT);
		assertEquals(2, Velletec.menuScreen.selection);
		press(FIRE);
		press(FIRE);
		assertEquals(Velletec.manager, GameCanvas.instance.currentScene);
		assertEquals(1, Velletec.manager.state);
	}

	@Test
	public void lostMatchReturnsToTheMenu() throws Exception {
		startMatch(1, 0, 0);
		// With sets 0 one lost set ends the match, and the two FIREs below go back to the menu
		// with the teams cleared.
		winSet(false);
		assertEquals(1, Velletec.manager.setsWon[1]);
		press(FIRE);
		press(FIRE);
		assertEquals(Velletec.menuScreen, GameCanvas.instance.currentScene);
		assertEquals(0, Velletec.manager.teamCount);
	}

	@Test
	public void setBeforeTheLastStartsTheNextSet() throws Exception {
		startMatch(1, 0, 1);
		// Sets option 1 gives maxRounds 2, so winning the first set leads to state 17 and then to
		// a fresh set caption instead of ending the match.
		assertEquals(2, Velletec.manager.maxRounds);
		winSet(true);
		press(FIRE);
		assertEquals(17, Velletec.manager.state);
		waitFor("the next set", () -> Velletec.manager.state == 4);
		assertEquals(0, Velletec.manager.score[0] + Velletec.manager.score[1]);
		assertEquals(1, Velletec.manager.setsWon[0]);
	}

	@Test
	public void tournamentWinsLeadThroughTheRoundsToTheFinal() throws Exception {
		startMatch(0, 0, 0);
		assertEquals(4, Velletec.manager.teamCount);
		// Four teams give three opponents in teamOrder, one for each round that the loop and the
		// final play.
		assertEquals(3, Velletec.manager.teamOrder.length);
		for (int round = 1; round < 3; round++) {
			winSet(true);
			press(FIRE);
			press(FIRE);
			assertEquals(round, Velletec.manager.roundIndex);
			playTurn();
			assertEquals(0, Velletec.manager.setsWon[0]);
		}
		winSet(true);
		press(FIRE);
		press(FIRE);
		assertEquals(Velletec.gameScreen, GameCanvas.instance.currentScene);
		assertEquals(4, Velletec.gameScreen.state);
		press(FIRE);
		assertEquals(Velletec.menuScreen, GameCanvas.instance.currentScene);
		assertEquals(0, Velletec.manager.teamCount);
		assertFalse(Velletec.manager.paused);
	}

	@Test
	public void heightAheadCountsWholeFramesWhicheverWayTheBallFlies() {
		Ball ball = new Ball();
		ball.height = 1000;
		ball.stepY = 300;
		ball.speed = 1;
		ball.stepX = -500;
		// The ball flies toward negative x, and the expected height is 2120.
		assertEquals(2120, ball.heightAt(-2000));
	}

	@Test
	public void secondTeamPlacesItselfByItsPartnerAndBlocksAtTheNet() throws Exception {
		startMatch(1, 0, 0);
		// Pausing the canvas keeps the game loop from moving players between the manual
		// updatePhysics calls.
		GameCanvas.instance.paused = true;
		PlayerSprites players = Velletec.manager.players;
		players.side[1] = 1;
		players.playerPos[2][0] = 2750;
		players.setTarget(2, 6000);
		assertEquals(0, players.state[2]);

		Ball ball = Velletec.manager.ball;
		players.activePlayers[1] = 3;
		players.setState(2, 0);
		players.touched[2] = 0;
		ball.x = players.playerPos[2][0];
		ball.height = 1000;
		ball.angle = 60;
		ball.spriteFrame = 0;
		Velletec.manager.state = 3;
		players.updatePhysics();
		assertEquals(18, players.state[2]);
		// Runs up to 100 frames while aiTimer[0] stays 3 and fails if it never reaches 2.
		for (int frame = 0; frame < 100 && players.aiTimer[0] == 3; frame++)
			players.updatePhysics();
		assertEquals(2, players.aiTimer[0]);
		assertTrue(players.airborne[2]);
	}

	/** Plays a point, gives one side its 25th and closes the set with a key. */
	static void winSet(boolean user) throws Exception {
		// The FIRE below must come while a point is shown, which is the state the expected state
		// 14 follows from.
		if (!isPointShown())
			playPoint();
		Velletec.manager.score[user ? 0 : 1] = 25;
		Velletec.manager.score[user ? 1 : 0] = 3;
		press(FIRE);
		assertEquals(14, Velletec.manager.state);
	}
}
