/*
 * Plays real rounds on the emulator. One test sets the board's cell values by hand to check
 * payouts, a bonus, a trap, pausing and the save made after the round. The other adds money with
 * the cheat keys until the goal is reached, then follows the win through the high score to the
 * MIDlet quitting. Cell values are written once state 63 is reached, before any cell is revealed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** A round on the board, its bonus and trap cells, and the end of the game. */
public class PlayTest {
	@Test
	public void aRoundPaysItsCellsAndEndsAtTheHub() throws Exception {
		Game.hub();
		Game.open(0);
		Game.pressUntil(Game.SOFT_LEFT, 63);
		// Cells from 3 on are worth 20, cell 0 is worth 30, cell 1 is -1 and cell 2 is -2. The
		// asserts show that -1 pays a bonus of 100 and -2 takes 20 from the leader.
		for (int i = 3; i < GameData.cellValues.length; ++i) {
			GameData.cellValues[i] = 20;
		}
		GameData.cellValues[0] = 30;
		GameData.cellValues[1] = -1;
		GameData.cellValues[2] = -2;
		int balance = GameData.balance;
		int score = GameLogic.scoreCounter;
		// Key 35 flags the current cell, so FIRE leaves it covered; a second 35 unflags it, and
		// FIRE then reveals it and pays 30 to both the balance and the score.
		Game.press(35);
		Game.press(Game.FIRE);
		assertFalse("a flagged cell stays covered", GameLogic.cellVisible[0]);
		Game.press(35);
		Game.press(Game.FIRE);
		assertTrue(GameLogic.cellVisible[0] && GameData.cellUsed[0]);
		assertEquals(balance + 30, GameData.balance);
		assertEquals(score + 30, GameLogic.scoreCounter);
		Game.press(Game.RIGHT);
		// Cell 1 leads to state 25 with the balance now 30 + 100 = 130 above the start; cell 2
		// leads to state 26.
		Game.pressUntil(Game.FIRE, 25);
		assertEquals("the bonus", balance + 130, GameData.balance);
		Game.pressUntil(Game.SOFT_LEFT, 63);
		int condition = GameData.players[0][2];
		Game.press(Game.RIGHT);
		Game.pressUntil(Game.FIRE, 26);
		assertEquals("the trap hurts the leader", condition - 20, GameData.players[0][2]);
		Game.pressUntil(Game.SOFT_LEFT, 63);
		// SOFT_RIGHT pauses in mid-round and FIRE resumes.
		Game.press(Game.SOFT_RIGHT);
		Game.frames(5);
		assertTrue("the Menu key pauses", Game.field("activeDialog") != null);
		Game.press(Game.FIRE);
		// Reveals cells one after another until the round leaves state 63, giving up after 20
		// tries.
		for (int i = 0; i < 20 && Game.state() == 63; ++i) {
			Game.press(Game.RIGHT, Game.FIRE);
			Game.frames(10);
		}
		Game.runUntil(72);
		assertEquals("a middling round's music", 1, GameLogic.musicMode);
		// FIRE passes the round's end (72) and then state 64 on the way back to the hub.
		Game.pressUntil(Game.FIRE, 64);
		Game.pressUntil(Game.FIRE, 18);
		assertTrue("the team screens open after the first round", GameData.flags[1]);
		assertEquals(0, GameMenu.currentPanel.getItemState(1));
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(ResourceManager.loadRecord("scilogics")));
		// The "scilogics" record starts with 12 ints for each player slot: with 8 slots that is 8
		// × 12 × 4 = 384 bytes, and the balance is the next int.
		saved.skipBytes(GameData.players.length * 12 * 4);
		assertEquals("saved on return", GameData.balance, saved.readInt());
	}

	@Test
	public void reachingTheGoalWinsAndEndsTheGame() throws Exception {
		Game.hub();
		GameMenu.cheatsEnabled = true;
		// Four presses of 49 with cheats on add 4 × 3000 = 12000; the test relies on this reaching
		// the goal within one round.
		for (int i = 0; i < 4; ++i) {
			Game.press(49);
		}
		int score = GameData.highScore;
		Game.open(0);
		if (Game.state() == 36) {
			Game.press(Game.SOFT_LEFT);
		}
		Game.runUntil(63);
		// FIRE reveals while in play and SOFT_LEFT closes any popup; state 51 follows reaching the
		// goal.
		for (int i = 0; i < 40 && Game.state() != 51; ++i) {
			Game.press(Game.state() == 63 ? Game.FIRE : Game.SOFT_LEFT);
			Game.press(Game.RIGHT);
			Game.frames(10);
		}
		Game.runUntil(51);
		assertTrue(GameData.hasWon());
		// Reads the private items array of the shown MenuPanel and the text of its first item, and
		// compares it with string 423.
		java.lang.reflect.Field items = MenuPanel.class.getDeclaredField("items");
		items.setAccessible(true);
		Object item = ((Object[]) items.get(GameMenu.currentPanel))[0];
		java.lang.reflect.Field text = item.getClass().getDeclaredField("text");
		text.setAccessible(true);
		assertEquals("the win text", ResourceManager.getString(423), text.get(item));
		assertEquals("progress is wiped", 500, GameData.balance);
		// The first int of "sciscore" is the league's best score, since submitScore keeps the five
		// best with the highest first.
		int best = new DataInputStream(new ByteArrayInputStream(ResourceManager.loadRecord("sciscore"))).readInt();
		assertTrue("the high score went to the league", best > score);
		// SOFT_LEFT leads to state 66; quitRequested is set only once FIRE leaves that screen.
		Game.pressUntil(Game.SOFT_LEFT, 66);
		assertFalse(GameMidlet.getInstance().quitRequested);
		Game.press(Game.FIRE);
		Game.frames(40);
		assertTrue("leaving the ending ends the MIDlet", GameMidlet.getInstance().quitRequested);
	}
}
