/*
 * Saves a paused tournament into the file-backed record store, checks bytes of the stored record,
 * then launches again and checks that the match comes back paused and can be resumed.
 */
package velletec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privedor.game.GameCanvas;
import java.nio.file.Files;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveTest extends GameHarness {

	@Test
	public void savedTournamentIsOfferedAgainAtTheNextStart() throws Exception {
		// A new temporary home directory gives this launch its own record files.
		System.setProperty("user.home", Files.createTempDirectory("velletec").toString());
		launch("--rms", "file");
		startMatch(0, 1, 1);
		playPoint();
		press(FIRE);
		// SOFT1 pauses the match to the menu; the values are copied before item 7 is chosen, after
		// which the "PARTIDA" record is read.
		press(SOFT1);
		byte[] score = Velletec.manager.score.clone();
		byte[] order = Velletec.manager.teamOrder.clone();
		byte team = Velletec.manager.userTeam;
		choose(7);
		byte[] record = GameCanvas.loadRecords("PARTIDA", 0)[0];
		assertEquals(8, record[1]);
		assertEquals(0, record[2]);
		// The byte right after the team order, at offset 4 plus its length, is expected to be -1.
		assertEquals(-1, record[4 + order.length]);
		assertEquals(2, record[25]);

		launch("--rms", "file");
		// The second launch reads the record back: the match is paused and the menu opens on
		// Continue, item 2.
		assertTrue(Velletec.manager.paused);
		assertEquals(2, Velletec.menuScreen.selection);
		assertEquals(team, Velletec.manager.userTeam);
		assertArrayEquals(order, Velletec.manager.teamOrder);
		assertArrayEquals(score, Velletec.manager.score);
		press(FIRE);
		press(FIRE);
		assertEquals(Velletec.manager, GameCanvas.instance.currentScene);
		assertEquals(1, Velletec.manager.state);
		RecordStore.deleteRecordStore("PARTIDA");
	}
}
