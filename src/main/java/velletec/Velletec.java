/*
 * Entry point: the first startApp launches GameCanvas, creates both scenes and the FootballGame
 * manager as statics that scenes reach through Velletec, restores the saved game and shows the
 * menu. Later calls return early once GameCanvas.instance exists, and any start-up exception is
 * ignored.
 */
package velletec;

import com.privedor.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Velletec extends MIDlet {

	public static MenuScreen menuScreen;
	public static GameScreen gameScreen;
	public static FootballGame manager;
	public static boolean started = false;

	protected final void pauseApp() {		
	}

	protected final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	public final void startApp() throws MIDletStateChangeException {
		try {
			if (GameCanvas.instance != null)
				return;

			GameCanvas.launch(this);
			GameCanvas.instance.frameDelay = 60;

			menuScreen = new MenuScreen();
			gameScreen = new GameScreen();

			manager = new FootballGame();
			manager.activate();
			manager.loadGame();

			GameCanvas.instance.setScene(menuScreen);
			return;
		} catch (Exception e) {
			return;
		}
	}

}
