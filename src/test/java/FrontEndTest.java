/*
 * Drives the real game from the main menu, one menu item per test: volume, help screens, high
 * scores, reset, free plays, payment and the cheat code. Each test opens an item by its index
 * through the Game harness and checks the state the canvas reaches. Where settings or progress
 * matter, it reads them back from the record store through ResourceManager. The MIDlet is booted
 * once per JVM, so tests share its state, and the setup backs out to state 0 from wherever the
 * previous test stopped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;

/** What each main menu item does, each from the main menu. */
public class FrontEndTest {
	@Before
	public void toMainMenu() throws Exception {
		// boot only starts the MIDlet when no canvas exists yet; mainMenu then leaves whatever
		// screen the previous test ended on.
		Game.boot();
		Game.mainMenu();
	}

	/**
	 * Reads the first two ints of the "scisett" record; the tests compare index 0 with the free
	 * plays left and index 1 with the volume.
	 */
	private static int[] settings() throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceManager.loadRecord("scisett")));
		return new int[] { in.readInt(), in.readInt() };
	}

	@Test
	public void volumeIsSetAndKeptAcrossARestart() throws Exception {
		Game.open(3);
		assertEquals(4, Game.state());
		Game.press(Game.RIGHT);
		assertEquals(4, ResourceManager.getVolume());
		// Leaving the screen must write the new volume to the record; then a fresh GameMenu, built
		// after the live volume is set to 1, must load 4 back from it.
		Game.pressUntil(Game.SOFT_RIGHT, 0);
		assertEquals(4, settings()[1]);
		ResourceManager.setMusicVolume(1);
		new GameMenu(Game.canvas);
		assertEquals(4, ResourceManager.getVolume());
	}

	@Test
	public void helpAndAboutGoBack() throws Exception {
		Game.open(4);
		assertEquals(7, Game.state());
		Game.pressUntil(Game.SOFT_RIGHT, 0);
		Game.open(7);
		assertEquals(3, Game.state());
		assertEquals("without DRM: item 0, not item 1", "01", "" + GameMenu.currentPanel.getItemState(0) + GameMenu.currentPanel.getItemState(1));
		Game.pressUntil(Game.SOFT_RIGHT, 0);
	}

	@Test
	public void highScoresLeaveOnAKey() throws Exception {
		Game.open(8);
		assertEquals(57, Game.state());
		Game.pressUntil(Game.FIRE, 0);
	}

	@Test
	public void resetWipesProgressOnlyWhenConfirmed() throws Exception {
		// A known balance is saved first, so a declined reset (balance kept at 1234) can be told
		// apart from a confirmed one (balance back to the starting 500).
		GameData.balance = 1234;
		GameData.save();
		Game.open(10);
		assertEquals(52, Game.state());
		Game.pressUntil(Game.SOFT_RIGHT, 0);
		GameData.startGame();
		assertEquals(1234, GameData.balance);
		Game.open(10);
		Game.pressUntil(Game.SOFT_LEFT, 0);
		GameData.startGame();
		assertEquals(500, GameData.balance);
	}

	@Test
	public void playUsesTheFreePlaysThenLeadsToPayment() throws Exception {
		assertEquals(3, DCScissors.freePlays);
		// Each pass uses one of the three free plays: after reaching the hub (state 18), both the
		// count and the stored record drop, to 2, then 1, then 0.
		for (int play = 2; play >= 0; --play) {
			Game.open(1);
			Game.runUntil(18);
			assertEquals(play, DCScissors.freePlays);
			assertEquals(play, settings()[0]);
			Game.mainMenu();
		}
		Game.open(10);
		Game.pressUntil(Game.SOFT_LEFT, 0);
		assertEquals("reset gives no plays back", 0, DCScissors.freePlays);
		// With no plays left, Play leads to state 53, the same state the payment item opens,
		// instead of to the hub.
		Game.open(1);
		Game.runUntil(53);
		Game.pressUntil(Game.SOFT_RIGHT, 0);
	}

	@Test
	public void paymentIsAnsweredUnpaid() throws Exception {
		Game.open(9);
		assertEquals(53, Game.state());
		Game.press(Game.SOFT_LEFT);
		// The sleep gives any answer to the payment time to arrive; state 53 and launched staying
		// false show the purchase was not taken as paid.
		Thread.sleep(300);
		Game.frames(10);
		assertEquals(53, Game.state());
		assertFalse(GameMenu.launched);
		Game.pressUntil(Game.SOFT_RIGHT, 0);
	}

	@Test
	public void cheatCodeTurnsCheatsOn() throws Exception {
		assertFalse(GameMenu.cheatsEnabled);
		// Six MIDP number-key codes in a row, entered on the main menu, set the cheat flag that
		// HubTest and PlayTest set directly.
		Game.press(55, 55, 51, 56, 50, 55);
		assertTrue(GameMenu.cheatsEnabled);
	}
}
