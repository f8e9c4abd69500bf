/*
 * Drives the game from the hub through rounds whose closing event is forced, then checks which
 * screen state comes up and what the event did to the static GameData. The before-test hook resets
 * the shared state, afterRound forces the event and returns the state reached, and leave presses a
 * soft key until state 18. Within each test the steps run in order, and later checks rely on the
 * data that earlier events left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The events a round ends with: each is set when the round is over and runs through the table's checks. */
public class EventTest {
	/**
	 * Game and GameData are static, so without this reset one test's events would leak into the
	 * next.
	 */
	@Before
	public void freshGame() throws Exception {
		Game.hub();
		GameData.reset();
		GameData.flags[1] = true;
	}

	/** Plays a round, then makes its event the given one and leaves the round result; returns the next state. */
	private static int afterRound(int type, int param0, int param1) throws Exception {
		Game.playRound();
		// The event is written after playRound, so the round's own outcome does not choose it;
		// FIRE then leaves the result and 40 frames let the next screen settle.
		GameData.eventType = type;
		GameData.eventParams[0] = param0;
		GameData.eventParams[1] = param1;
		Game.press(Game.FIRE);
		Game.frames(40);
		return Game.state();
	}

	private static void leave(int softKey) throws Exception {
		Game.pressUntil(softKey, 18);
	}

	@Test
	public void simpleEventsShowOnScreen20() throws Exception {
		assertEquals("no event: the day's summary", 64, afterRound(0, 0, 0));
		Game.pressUntil(Game.FIRE, 18);

		int morale = GameData.players[1][9];
		// Event 5 with params 1, 1 concerns player 1: the left soft key raises value 9 of that
		// player, and the right one sets slot 0 to -1.
		assertEquals(20, afterRound(5, 1, 1));
		leave(Game.SOFT_LEFT);
		assertTrue("a raise accepted", GameData.players[1][9] > morale);
		afterRound(5, 1, 1);
		leave(Game.SOFT_RIGHT);
		assertEquals("a raise refused: the player leaves", -1, GameData.players[1][0]);

		GameData.itemCounts[0] = 2;
		afterRound(10, 0, 0);
		leave(Game.SOFT_LEFT);
		assertEquals(4, GameData.itemCounts[0]);

		afterRound(14, 12, 0);
		leave(Game.SOFT_RIGHT);
		assertTrue(GameData.isUnlocked(12));

		// Both tables are set before event 17; the gains field is null right after the round, so
		// they are consumed as they are shown.
		GameData.statGains = new int[][] { { 0, 5 }, { -1, 0 } };
		GameData.statChanges = new int[][] { { 1, -2 }, { -1, 0 } };
		afterRound(17, 120, 250);
		assertNull("the gains are shown once", GameData.statGains);
		leave(Game.SOFT_LEFT);

		int balance = GameData.balance;
		Game.playRound();
		GameData.eventType = 15;
		GameData.eventParams[0] = 190;
		GameLogic.musicMode = 1;
		// eventTimer is private and is reached by reflection; balance is read again after
		// playRound, so the round's own earnings do not count toward the expected 150.
		java.lang.reflect.Field timer = GameLogic.class.getDeclaredField("eventTimer");
		timer.setAccessible(true);
		timer.setInt(null, 3000);
		balance = GameData.balance;
		Game.pressUntil(Game.FIRE, 20);
		Game.frames(70);
		assertEquals("the timed event paid while its overlay was up", balance + 150, GameData.balance);
		leave(Game.SOFT_LEFT);

		for (int type : new int[] { 20, 21, 23, 24 }) {
			assertEquals(20, afterRound(type, 0, 0));
			leave(Game.SOFT_LEFT);
		}
	}

	@Test
	public void tableEventsGoThroughTheirChecksAndScreens() throws Exception {
		assertEquals("100: intro first", 37, afterRound(100, 0, 0));
		Game.pressUntil(Game.SOFT_LEFT, 38);
		leave(Game.SOFT_LEFT);
		assertTrue(GameData.isUnlocked(16));

		// The contest is expected to bring the score counter from 200 to 0 and to unlock item 11
		// by screen 43.
		GameLogic.scoreCounter = 200;
		int balance = GameData.balance;
		assertEquals("104: a contest", 41, afterRound(104, 4, 0));
		Game.pressUntil(Game.SOFT_LEFT, 43);
		assertEquals(0, GameLogic.scoreCounter);
		assertTrue(GameData.isUnlocked(11));
		leave(Game.SOFT_LEFT);

		GameData.balance = 1000;
		assertEquals("103: the bank", 44, afterRound(103, 3, 0));
		Game.pressUntil(Game.SOFT_LEFT, 40);
		assertTrue("no reward below the threshold", !GameData.isUnlocked(12));
		leave(Game.SOFT_LEFT);

		assertEquals("102: an offer", 46, afterRound(102, 2, 0));
		Game.pressUntil(Game.SOFT_LEFT, 47);
		leave(Game.SOFT_LEFT);
		assertTrue(GameData.eventDone[2]);

		assertEquals("105: an item, no intro", 38, afterRound(105, 5, 0));
		leave(Game.SOFT_LEFT);
		assertTrue(GameData.itemCounts[2] > 0);

		// Event 106 needs a pending event to decline; the right soft key clears it to 0.
		GameData.pendingEvent = 6;
		assertEquals(37, afterRound(106, 6, 0));
		Game.pressUntil(Game.SOFT_LEFT, 38);
		leave(Game.SOFT_RIGHT);
		assertEquals("106 declined", 0, GameData.pendingEvent);

		assertEquals(38, afterRound(107, 7, 0));
		// Balance is read after the screen is up but before leaving, so the 250 tax is taken on
		// leaving.
		balance = GameData.balance;
		leave(Game.SOFT_LEFT);
		assertEquals("107: the tax is paid", balance - 250, GameData.balance);

		int squad = GameData.getSquadSize();
		assertEquals(38, afterRound(108, 8, 0));
		assertEquals("108: a player leaves", squad - 1, GameData.getSquadSize());
		leave(Game.SOFT_LEFT);
		assertTrue(GameData.eventDone[8]);

		GameMenu.selectedRole = 1;
		squad = GameData.getSquadSize();
		assertEquals("2: a role is offered", 48, afterRound(2, 0, 0));
		leave(Game.SOFT_LEFT);
		assertEquals(squad + 1, GameData.getSquadSize());
	}
}
