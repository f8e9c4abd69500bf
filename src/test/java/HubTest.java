/*
 * Tests the hub (state 18) and the screens behind its items by setting GameData fields directly,
 * laying the hub out again and checking item states and GameData afterwards. The expected arrays
 * use 0 for an item that can be opened and 1 for one that cannot, as the locked-page and
 * placeholder assertions show. Each change to GameData is followed by refreshHub before the item
 * states are read. Most tests start from newGameAfterTheFirstRound, so they run on a reset squad
 * of four with the team items open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The hub and its screens, each test from the hub. */
public class HubTest {
	@Before
	public void toHub() throws Exception {
		// hub boots if needed and reaches state 18 either through Play, which uses a free play, or
		// through Back from a hub screen.
		Game.hub();
	}

	/**
	 * Reads getItemState for the first count items of whichever panel is shown now, so the result
	 * depends on the screen opened last.
	 */
	private static int[] states(int count) {
		int[] s = new int[count];
		for (int i = 0; i < count; ++i) {
			s[i] = GameMenu.currentPanel.getItemState(i);
		}
		return s;
	}

	/** Extras (item 6) and back lays the hub out again. */
	private static void refreshHub() throws Exception {
		Game.open(6);
		Game.pressUntil(Game.SOFT_RIGHT, 18);
	}

	/** A fresh game whose team screens are open, as after its first round. */
	private static void newGameAfterTheFirstRound() throws Exception {
		// reset wipes progress; flags[1] is the flag PlayTest sees set after the first round, and
		// it opens the team items.
		GameData.reset();
		GameData.flags[1] = true;
		refreshHub();
	}

	@Test
	public void hubItemsOpenAsTheRulesSay() throws Exception {
		// Three setups and their layouts: with the team flag off, items 1 to 5 are closed; with it
		// on, gameMode[0] 1 plus a training slot closes only item 3; mode 0 with no slot closes
		// only item 5.
		GameData.flags[1] = false;
		GameData.trainingSlots[0] = 0;
		refreshHub();
		assertEquals("[0, 1, 1, 1, 1, 1, 0]", java.util.Arrays.toString(states(7)));
		GameData.flags[1] = true;
		GameData.gameMode[0] = 1;
		GameData.trainingSlots[0] = 1;
		refreshHub();
		assertEquals("[0, 0, 0, 1, 0, 0, 0]", java.util.Arrays.toString(states(7)));
		GameData.gameMode[0] = 0;
		GameData.trainingSlots[0] = 0;
		refreshHub();
		assertEquals("[0, 0, 0, 0, 0, 1, 0]", java.util.Arrays.toString(states(7)));
		// Item 1 opens the team screen (state 12).
		Game.open(1);
		assertEquals(12, Game.state());
		Game.pressUntil(Game.SOFT_RIGHT, 18);
		assertTrue("back from the team screen locks keys for a while", GameMenu.currentPanel.timeout > 0);
	}

	@Test
	public void teamScreenFollowsTheSquadSize() throws Exception {
		newGameAfterTheFirstRound();
		Game.open(1);
		assertEquals("squad of 4: no big round", "[1, 0, 0]", java.util.Arrays.toString(states(3)));
		Game.pressUntil(Game.SOFT_RIGHT, 18);
		// A fifth player on top of the reset four opens item 0; removing two of the original four
		// afterwards closes all three items.
		GameData.recruitPlayer(0, 0, 1, 50, 50, 262187);
		Game.open(1);
		assertEquals("[0, 0, 0]", java.util.Arrays.toString(states(3)));
		Game.pressUntil(Game.SOFT_RIGHT, 18);
		GameData.removePlayer(0);
		GameData.removePlayer(1);
		Game.open(1);
		assertEquals("[1, 1, 1]", java.util.Arrays.toString(states(3)));
	}

	@Test
	public void rosterOpensAPlayerWhoMayBeReleased() throws Exception {
		newGameAfterTheFirstRound();
		Game.open(2);
		assertEquals(15, Game.state());
		assertEquals("four players, four pages", "[0, 0, 0, 0, 1]", java.util.Arrays.toString(states(5)));
		// RIGHT moves to the second player's page, so FIRE raises event type 1 with slot 1 as its
		// parameter and reaches state 20.
		Game.press(Game.RIGHT);
		Game.pressUntil(Game.FIRE, 20);
		assertEquals(1, GameData.eventType);
		assertEquals(1, GameData.eventParams[0]);
		int player = GameData.players[1][0];
		// SOFT_RIGHT declines and keeps the player; SOFT_LEFT below accepts, which sets slot 1's
		// first field to -1 and drops the squad to 3.
		Game.pressUntil(Game.SOFT_RIGHT, 18);
		assertEquals("Decline keeps the player", player, GameData.players[1][0]);
		assertEquals(4, GameData.getSquadSize());
		Game.open(2);
		Game.pressUntil(Game.FIRE, 20);
		assertEquals("the Roster reopens on that player", 1, GameData.eventParams[0]);
		Game.pressUntil(Game.SOFT_LEFT, 18);
		assertEquals(-1, GameData.players[1][0]);
		assertEquals(3, GameData.getSquadSize());
		// Every slot is emptied, including the one already released, so the roster falls back to
		// its placeholder page.
		for (int i = 0; i < GameData.players.length; ++i) {
			GameData.removePlayer(i);
		}
		Game.open(2);
		assertEquals("no players: the placeholder page", "[0, 1, 1, 1, 1]", java.util.Arrays.toString(states(5)));
	}

	@Test
	public void recruitHiresOnlyOnHire() throws Exception {
		newGameAfterTheFirstRound();
		// Item 1 twice goes from the hub to the team screen, then to its item 1, the recruit
		// screen (state 22).
		Game.open(1);
		Game.open(1);
		assertEquals(22, Game.state());
		// Item 0 is left out; items 1 to 7 stand for roles 0 to 6, so the last three are roles 4
		// to 6.
		assertEquals("roles 4-6 are closed at the first level", "[0, 0, 0, 0, 1, 1, 1]", java.util.Arrays.toString(new int[] { states(8)[1], states(8)[2], states(8)[3], states(8)[4], states(8)[5], states(8)[6], states(8)[7] }));
		// FIRE on a candidate asks to hire (state 19): SOFT_RIGHT turns it down and the squad
		// stays at 4, while SOFT_LEFT on the second try hires into slot 4.
		Game.pressUntil(Game.FIRE, 19);
		Game.pressUntil(Game.SOFT_RIGHT, 18);
		assertEquals(4, GameData.getSquadSize());
		Game.open(1);
		Game.open(1);
		Game.pressUntil(Game.FIRE, 19);
		Game.pressUntil(Game.SOFT_LEFT, 18);
		assertEquals(5, GameData.getSquadSize());
		assertEquals(0, GameData.players[4][3]);
	}

	@Test
	public void openUpgradeIsBoughtLockedOneIsNot() throws Exception {
		newGameAfterTheFirstRound();
		Game.open(3);
		assertEquals(11, Game.state());
		// Three RIGHTs reach page 3 counting from 0; it is locked, so FIRE leaves the state at 11.
		for (int i = 0; i < 3; ++i) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.FIRE);
		assertEquals("page 3 is locked", 11, Game.state());
		for (int i = 0; i < 3; ++i) {
			Game.press(Game.LEFT);
		}
		// Back on page 0, FIRE buys upgrade 0 for 200 (the balance goes from 500 to 300) and
		// raises event 18.
		Game.pressUntil(Game.FIRE, 20);
		assertEquals(18, GameData.eventType);
		assertTrue(GameData.purchased[0]);
		assertEquals(300, GameData.balance);
		Game.pressUntil(Game.SOFT_LEFT, 18);
	}

	@Test
	public void inventoryItemIsUsed() throws Exception {
		newGameAfterTheFirstRound();
		Game.open(4);
		// With nothing owned, FIRE does nothing: after five frames the state, the balance and the
		// counts are unchanged.
		Game.press(Game.FIRE);
		Game.frames(5);
		assertEquals("nothing owned: nothing used", 21, Game.state());
		assertEquals(500, GameData.balance);
		assertEquals("[0, 0, 0]", java.util.Arrays.toString(GameData.itemCounts));
		Game.pressUntil(Game.SOFT_RIGHT, 18);
		// Using one item of kind 0 gives event 19, sets the count back to 0 and adds 250 to the
		// balance, from 500 to 750.
		GameData.itemCounts[0] = 1;
		Game.open(4);
		assertEquals(21, Game.state());
		Game.pressUntil(Game.FIRE, 20);
		assertEquals(19, GameData.eventType);
		assertEquals(0, GameData.itemCounts[0]);
		assertEquals(750, GameData.balance);
	}

	@Test
	public void extrasShowTheUnlockedOnes() throws Exception {
		GameData.reset();
		refreshHub();
		Game.open(6);
		assertEquals("none: the placeholder page", "[0, 1, 1]", java.util.Arrays.toString(states(3)));
		Game.pressUntil(Game.SOFT_RIGHT, 18);
		// unlock(12, false) opens the first extra and closes the placeholder page.
		GameData.unlock(12, false);
		Game.open(6);
		assertEquals("[1, 0, 1]", java.util.Arrays.toString(states(3)));
	}

	@Test
	public void cheatKeysOnTheHub() throws Exception {
		// With cheats on, key 49 adds 3000, key 50 takes 1000 off (a net of +2000), key 51 unlocks
		// 100 and key 42 raises player 0's field 2 by one. With cheats off, key 49 changes
		// nothing.
		GameMenu.cheatsEnabled = true;
		int balance = GameData.balance;
		Game.press(49);
		assertEquals(balance + 3000, GameData.balance);
		Game.press(50);
		assertEquals(balance + 2000, GameData.balance);
		Game.press(51);
		assertTrue(GameData.isUnlocked(100));
		int condition = GameData.players[0][2];
		Game.press(42);
		assertEquals(condition + 1, GameData.players[0][2]);
		GameMenu.cheatsEnabled = false;
		Game.press(49);
		assertEquals(balance + 2000, GameData.balance);
		assertFalse(GameMenu.cheatsEnabled);
	}
}
