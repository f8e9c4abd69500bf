/*
 * Checks the two main-menu ways of ending the MIDlet, the store page (item 7, then state 54) and
 * Exit (item 11), by watching GameMidlet's quitRequested flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What ends the MIDlet. */
public class QuitTest {
	@Test
	public void storePageOpensAndQuits() throws Exception {
		Game.boot();
		Game.mainMenu();
		Game.open(7);
		Game.pressUntil(Game.SOFT_LEFT, 54);
		Game.press(Game.SOFT_LEFT);
		// Waits for the flag for up to 40 × 50 ms, which is 2 seconds.
		for (int i = 0; i < 40 && !GameMidlet.getInstance().quitRequested; ++i) {
			Thread.sleep(50);
		}
		assertTrue(GameMidlet.getInstance().quitRequested);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Game.boot();
		// The flag is cleared first, because an earlier test in the same JVM may have set it.
		GameMidlet.getInstance().quitRequested = false;
		Game.mainMenu();
		Game.open(11);
		assertTrue(GameMidlet.getInstance().quitRequested);
	}
}
