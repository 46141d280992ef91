package velletec;

import static org.junit.Assert.assertTrue;

import com.privedor.game.GameCanvas;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Velletec in MicroEmulator without a window and drives it with the device's key codes. */
abstract class GameHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	/** Starts the MIDlet as the emulator does (records in memory unless "--rms file" is given) and waits for the menu. */
	static void launch(String... options) throws Exception {
		GameCanvas.instance = null;
		String[] args = new String[options.length + 3];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "--appclassloader";
		args[options.length + 1] = "system";
		args[options.length + 2] = "velletec.Velletec";
		Headless.main(args);
		waitFor("the main menu", () -> GameCanvas.instance != null
				&& GameCanvas.instance.currentScene == Velletec.menuScreen && menuState() == 1);
	}

	static byte menuState() throws Exception {
		Field state = MenuScreen.class.getDeclaredField("state");
		state.setAccessible(true);
		return state.getByte(Velletec.menuScreen);
	}

	static void hold(int keyCode, long millis) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(millis);
		display.keyReleased(keyCode);
		Thread.sleep(200);
	}

	static void press(int keyCode) throws Exception {
		hold(keyCode, 150);
	}

	static void choose(int item) throws Exception {
		moveTo(item);
		press(FIRE);
	}

	static void moveTo(int item) throws Exception {
		for (int step = 0; step < 8 && Velletec.menuScreen.selection != item; step++)
			press(RIGHT);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** From the main menu: rounds, sets and level in the sub-menus, then the team on the flag grid. */
	static void startMatch(int item, int rounds, int sets) throws Exception {
		openFlagGrid(item, rounds, sets);
		press(RIGHT);
		press(FIRE);
		playTurn();
	}

	static void openFlagGrid(int item, int rounds, int sets) throws Exception {
		choose(item);
		if (item == 0)
			choose(rounds);
		choose(sets);
		choose(0);
		waitFor("the flag grid", () -> GameCanvas.instance.currentScene == Velletec.gameScreen
				&& Velletec.gameScreen.state == 2);
	}

	/** From the turn caption: the intro, the set caption, then the serve. */
	static void playTurn() throws Exception {
		waitFor("the turn caption", () -> Velletec.gameScreen.state == 3);
		press(FIRE);
		waitFor("the intro", () -> Velletec.manager.state == 0);
		press(FIRE);
		waitFor("the set caption", () -> Velletec.manager.state == 4);
		press(FIRE);
		waitFor("the serve", () -> Velletec.manager.state == 1);
	}

	/** Serves with power and angle when the player serves, then waits until a point is given. */
	static void playPoint() throws Exception {
		int before = Velletec.manager.score[0] + Velletec.manager.score[1];
		hold(FIRE, 300);
		hold(FIRE, 300);
		waitFor("a point", () -> isPointShown()
				&& Velletec.manager.score[0] + Velletec.manager.score[1] == before + 1);
	}

	static boolean isPointShown() {
		byte state = Velletec.manager.state;
		return state >= 5 && state <= 8 || state == 18;
	}
}
