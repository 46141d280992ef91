package velletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		for (int key = 0; key < 20 && GameCanvas.instance.currentScene != Velletec.menuScreen; key++)
			press(Velletec.manager.state == 1 || Velletec.manager.state == 3 ? SOFT1 : FIRE);
	}

	@Test
	public void singleMatchServesAndScoresAPoint() throws Exception {
		startMatch(1, 0, 0);
		assertEquals(2, Velletec.manager.teamCount);
		assertEquals(1, Velletec.manager.userTeam);
		assertTrue(Velletec.manager.teamOrder[0] != 1);
		playPoint();
	}

	@Test
	public void pauseShowsContinueWhichResumes() throws Exception {
		startMatch(1, 0, 0);
		press(SOFT1);
		assertEquals(1, Velletec.manager.savedState);
		assertTrue(Velletec.manager.paused);
		assertEquals(Velletec.menuScreen, GameCanvas.instance.currentScene);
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
		winSet(false);
		assertEquals(1, Velletec.manager.goals[1]);
		press(FIRE);
		press(FIRE);
		assertEquals(Velletec.menuScreen, GameCanvas.instance.currentScene);
		assertEquals(0, Velletec.manager.teamCount);
	}

	@Test
	public void setBeforeTheLastStartsTheNextSet() throws Exception {
		startMatch(1, 0, 1);
		assertEquals(2, Velletec.manager.maxRounds);
		winSet(true);
		press(FIRE);
		assertEquals(17, Velletec.manager.state);
		waitFor("the next set", () -> Velletec.manager.state == 4);
		assertEquals(0, Velletec.manager.score[0] + Velletec.manager.score[1]);
		assertEquals(1, Velletec.manager.goals[0]);
	}

	@Test
	public void tournamentWinsLeadThroughTheRoundsToTheFinal() throws Exception {
		startMatch(0, 0, 0);
		assertEquals(4, Velletec.manager.teamCount);
		assertEquals(3, Velletec.manager.teamOrder.length);
		for (int round = 1; round < 3; round++) {
			winSet(true);
			press(FIRE);
			press(FIRE);
			assertEquals(round, Velletec.manager.roundIndex);
			playTurn();
			assertEquals(0, Velletec.manager.goals[0]);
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

	/** Plays a point, gives one side its 25th and closes the set with a key. */
	static void winSet(boolean user) throws Exception {
		if (!isPointShown())
			playPoint();
		Velletec.manager.score[user ? 0 : 1] = 25;
		Velletec.manager.score[user ? 1 : 0] = 3;
		press(FIRE);
		assertEquals(14, Velletec.manager.state);
	}
}
