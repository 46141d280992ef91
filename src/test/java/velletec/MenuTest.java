/*
 * Checks the main menu and the screens it opens: start-up texts, how the selection skips and
 * wraps, rules, credits, help pages and the sound toggle. The emulator is launched once, and each
 * test ends back on the menu or stays on it, so the next test can start from there.
 */
package velletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.privedor.game.GameCanvas;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends GameHarness {

	@BeforeClass
	public static void start() throws Exception {
		launch();
	}

	@Test
	public void startEndsOnTheMenuWithItsTexts() throws Exception {
		assertEquals("Tournament", Velletec.menuScreen.menuItems[0]);
		assertNotNull(Velletec.menuScreen.image);
		assertEquals(0, Velletec.manager.teamCount);
	}

	@Test
	public void menuSkipsContinueWhenNoMatchIsPaused() throws Exception {
		// No match is paused here, so DOWN from item 1 jumps over item 2 to 3 and UP jumps back.
		moveTo(1);
		press(DOWN);
		assertEquals(3, Velletec.menuScreen.selection);
		press(UP);
		assertEquals(1, Velletec.menuScreen.selection);
		// Two LEFT presses from item 1 end on 7, so moving left from item 0 wraps to the last
		// item.
		press(LEFT);
		press(LEFT);
		assertEquals(7, Velletec.menuScreen.selection);
	}

	@Test
	public void rulesScrollAndGoBack() throws Exception {
		choose(5);
		assertEquals(Velletec.gameScreen, GameCanvas.instance.currentScene);
		assertEquals(0, Velletec.gameScreen.state);
		short top = Velletec.gameScreen.scrollY;
		// No key is pressed, so the scroll position falls on its own over time.
		waitFor("the rules to scroll", () -> Velletec.gameScreen.scrollY < top);
		press(SOFT1);
		assertEquals(Velletec.menuScreen, GameCanvas.instance.currentScene);
	}

	@Test
	public void creditsShowTheAboutText() throws Exception {
		choose(6);
		assertEquals(1, Velletec.gameScreen.state);
		assertTrue(Velletec.gameScreen.aboutText.startsWith(Velletec.gameScreen.lines[0]));
		press(FIRE);
		assertEquals(Velletec.menuScreen, GameCanvas.instance.currentScene);
	}

	@Test
	public void helpStepsThroughItsPagesAndLeavesAfterTheLast() throws Exception {
		choose(4);
		KickScreen help = (KickScreen) GameCanvas.instance.currentScene;
		// DOWN, DOWN, UP ends on page 1, so help opens on page 0 and DOWN moves one page ahead.
		press(DOWN);
		press(DOWN);
		press(UP);
		assertEquals(1, help.page);
		for (int page = 1; page < 10; page++)
			press(FIRE);
		assertEquals(10, help.page);
		// On page 10 DOWN does not go further, but FIRE leaves help; SOFT1 leaves from page 0 as
		// well.
		press(DOWN);
		assertEquals(10, help.page);
		press(FIRE);
		assertEquals(Velletec.menuScreen, GameCanvas.instance.currentScene);
		choose(4);
		press(SOFT1);
		assertEquals(Velletec.menuScreen, GameCanvas.instance.currentScene);
	}

	@Test
	public void soundItemStopsAndStartsTheMusic() throws Exception {
		// Sound starts on, so the first choose turns it off and leaves the player prefetched; the
		// second FIRE on the same item starts it again.
		choose(3);
		assertFalse(Velletec.menuScreen.soundOn);
		assertEquals(Player.PREFETCHED, ((Player) Velletec.menuScreen.music).getState());
		press(FIRE);
		assertTrue(Velletec.menuScreen.soundOn);
		assertEquals(Player.STARTED, ((Player) Velletec.menuScreen.music).getState());
	}
}
