/*
 * Tests the pause dialog from the hub and from a round, reading the canvas's private activeDialog
 * and dialogPanel fields through Game.field. One test sets progress, quits through the pause menu,
 * and checks that reset followed by startGame brings the saved values back. The other checks that
 * quitting from a round asks for confirmation first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu, quitting and saving. */
public class PauseTest {
	private static Object dialog() throws Exception {
		return Game.field("activeDialog");
	}

	@Test
	public void pauseMenuResumesSetsVolumeAndQuitsSaving() throws Exception {
		Game.hub();
		// SOFT_RIGHT on the hub opens the pause dialog; DOWN then RIGHT raises the volume to 4,
		// and UP then FIRE resumes.
		Game.press(Game.SOFT_RIGHT);
		assertNotNull(dialog());
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		assertEquals(4, ResourceManager.getVolume());
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertNull(dialog());
		assertEquals(18, Game.state());
		GameData.balance = 4321;
		GameData.players[2][2] = 42;
		GameData.eventDone[7] = true;
		// The first SOFT_RIGHT opens the pause menu and the second quits to the main menu, saving
		// on the way.
		Game.press(Game.SOFT_RIGHT);
		Game.pressUntil(Game.SOFT_RIGHT, 0);
		GameData.reset();
		GameData.startGame();
		assertEquals("the saved progress is there again", 4321, GameData.balance);
		assertEquals(42, GameData.players[2][2]);
		assertTrue("a settled event stays settled", GameData.eventDone[7]);
	}

	@Test
	public void quitFromPlayAsksFirst() throws Exception {
		Game.hub();
		Game.open(0);
		// When the round opens on state 36, SOFT_LEFT passes it before play reaches state 63.
		if (Game.state() == 36) {
			Game.press(Game.SOFT_LEFT);
		}
		Game.runUntil(63);
		Game.press(Game.SOFT_LEFT);
		Game.frames(5);
		assertNotNull(dialog());
		// The first SOFT_RIGHT asks to quit and opens the confirmation; the second answers No.
		Game.press(Game.SOFT_RIGHT);
		assertNotNull("the confirmation", Game.field("dialogPanel"));
		Game.press(Game.SOFT_RIGHT);
		assertNull(Game.field("dialogPanel"));
		assertNotNull("No goes back to the menu", dialog());
		Game.press(Game.SOFT_RIGHT);
		Game.pressUntil(Game.SOFT_LEFT, 0);
	}
}
