/*
 * Tests GameData and GameLogic as plain static code without the emulator: candidates, money and
 * levels, extras, rounds and events. Each test starts from GameLogic.init, a Random seeded with 7
 * put into GameLogic's private random field, and a reset GameData, so every run draws the same
 * boards and events. The round helper calls handleKey and update directly instead of pressing keys
 * on a canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The game's rules in GameData and GameLogic, without the emulator. */
public class RulesTest {
	@Before
	public void newGame() throws Exception {
		GameLogic.init();
		java.lang.reflect.Field random = GameLogic.class.getDeclaredField("random");
		random.setAccessible(true);
		// The fixed seed makes the 300-round event checks below repeatable.
		random.set(null, new java.util.Random(7));
		GameData.initialize();
		GameData.reset();
	}

	@Test
	public void conditionNamesSplitAtAThird() {
		// The boundaries: up to 33 gives 0, 34 to 66 gives 1, and 67 or more gives 2.
		assertEquals(0, GameData.conditionIndex(33));
		assertEquals(1, GameData.conditionIndex(34));
		assertEquals(1, GameData.conditionIndex(66));
		assertEquals(2, GameData.conditionIndex(67));
	}

	@Test
	public void candidatesNeedAnOpenRoleAndAFreeSlot() {
		// buildCandidates returns null when the role is not open or no slot is free; role 2 with
		// the true flag gives three rows, each with role 2 in field 3 and field 2 between 60 and
		// 100.
		assertNull("role 6 opens at a higher level", GameData.buildCandidates(6, false));
		int[][] rows = GameData.buildCandidates(2, true);
		assertEquals(3, rows.length);
		for (int[] row : rows) {
			assertEquals(2, row[3]);
			assertTrue("a special player brings fitter ones", row[2] >= 60 && row[2] <= 100);
		}
		// The new player lands in slot 4, the first free slot after the reset squad of four, with
		// names looked up in the name tables by the row's indexes.
		GameData.recruitPlayer(rows[0][0], rows[0][1], 2, 70, 90, 262187);
		assertEquals(GameData.firstNames[rows[0][0]], GameData.players[4][0]);
		assertEquals(GameData.lastNames[rows[0][1]], GameData.players[4][1]);
		assertEquals(2, GameData.findPlayer(2));
		// Filling every slot and then freeing slot 2 leaves 7 players, so there are 8 slots, and
		// slot 2 becomes the first free one.
		while (GameData.findFreeSlot() != -1) {
			GameData.recruitPlayer(0, 0, 1, 50, 50, 262187);
		}
		assertNull("the squad is full", GameData.buildCandidates(1, false));
		GameData.removePlayer(2);
		assertEquals(7, GameData.getSquadSize());
		assertEquals(2, GameData.findFreeSlot());
	}

	@Test
	public void moneyLevelsAndTheGoal() {
		// 2000 earned and 300 spent (second argument 8) leave 500 + 2000 - 300 = 2200, and only
		// the 2000 counts toward highScore. Earning 300 more moves to level 1 and unlockedLevel 3,
		// which opens role 5 but not role 6.
		GameData.addMoney(2000, 1);
		GameData.addMoney(-300, 8);
		assertEquals(2200, GameData.balance);
		assertEquals("only earned money counts for the high score", 2000, GameData.highScore);
		assertEquals(0, GameData.getLevel());
		GameData.addMoney(300, 1);
		assertEquals(1, GameData.getLevel());
		assertEquals(3, GameData.unlockedLevel);
		assertTrue(GameData.roleAvailable[5]);
		assertFalse(GameData.roleAvailable[6]);
		// unlock(100, false) opens role 6 and raises unlockedLevel to the last upgrade level.
		GameData.unlock(100, false);
		assertTrue(GameData.roleAvailable[6]);
		assertEquals(GameData.upgradeTable.length - 1, GameData.unlockedLevel);
		// hasWon is false after a plain reset but true after a reset once GOAL has been earned, so
		// the win outlives reset.
		GameData.reset();
		assertFalse(GameData.hasWon());
		GameData.addMoney(GameData.GOAL, 1);
		GameData.reset();
		assertTrue(GameData.hasWon());
	}

	@Test
	public void extrasOpenWithTheirUnlocks() {
		// Row 1 of extrasTable opens with unlock 12 and row 0 with sponsor 0; -1 in field 0 marks
		// a closed row.
		assertEquals(-1, GameData.extrasTable[1][0]);
		GameData.unlock(12, false);
		assertTrue(GameData.extrasTable[1][0] != -1);
		assertEquals(-1, GameData.extrasTable[0][0]);
		GameData.useSponsor(0);
		assertTrue(GameData.extrasTable[0][0] != -1);
	}

	/** Plays a round with the number keys 5 (reveal) and 6 (next cell) until it is over. */
	private static int[] playRound() {
		// changeState(64, 63) starts a round directly. Each pass reveals with key 5, steps with
		// key 6, runs one 50 ms update and counts the update results by value from 0 to 5. Result
		// 2 ends the round, and the loop gives up after 60 passes.
		GameLogic.changeState(64, 63);
		int[] results = new int[6];
		for (int i = 0; i < 60; ++i) {
			GameLogic.handleKey(53, 0);
			GameLogic.handleKey(54, 0);
			int result = GameLogic.update(50);
			GameLogic.lastResult = 0;
			results[result]++;
			if (result == 2) {
				break;
			}
		}
		return results;
	}

	@Test
	public void aRoundHasOneMovePerPlayerAndPaysItsCells() {
		int balance = GameData.balance;
		int[] results = playRound();
		// Exactly one update returned 2.
		assertEquals(1, results[2]);
		int paid = 0;
		int moves = 0;
		for (int i = 0; i < GameData.cellValues.length; ++i) {
			if (GameLogic.cellVisible[i]) {
				++moves;
				// Expected pay for each revealed cell: its value when positive, 100 for -1, and
				// nothing for other negatives.
				paid += GameData.cellValues[i] > 0 ? GameData.cellValues[i] : (GameData.cellValues[i] == -1 ? 100 : 0);
			}
		}
		// Each squad member reveals one cell.
		assertEquals(GameData.getSquadSize(), moves);
		assertEquals(balance + paid, GameData.balance);
		assertEquals("no event before the team screens open", 0, GameData.eventType);
	}

	@Test
	public void upgradesAreBoughtAndChangeTheBoard() {
		// changeState(11, 68) with item 2 selected buys three training slots at 150 each: 500 -
		// 450 = 50.
		GameLogic.selectedItem = 2;
		GameLogic.changeState(11, 68);
		assertEquals(500 - 3 * 150, GameData.balance);
		assertEquals(3, GameData.trainingSlots[0]);
		assertEquals(18, GameData.eventType);
		// Upgrades 0, 1 and 4 give a board with no traps, with every value either -1 or a positive
		// multiple of 20, and two moves beyond the squad size.
		GameData.purchased[0] = true;
		GameData.purchased[1] = true;
		GameData.purchased[4] = true;
		playRound();
		int moves = 0;
		for (int i = 0; i < GameData.cellValues.length; ++i) {
			moves += GameLogic.cellVisible[i] ? 1 : 0;
			assertTrue("no trap, doubled money", GameData.cellValues[i] == -1 || GameData.cellValues[i] % 20 == 0 && GameData.cellValues[i] > 0);
		}
		assertEquals(GameData.getSquadSize() + 2, moves);
	}

	@Test
	public void roundsDrawValidEvents() {
		// With the team flag set, 300 seeded rounds draw events. Each type is checked against what
		// its parameter points to: an eventTable row for 100 and up, an occupied slot for 5, a
		// squad member for 21, 23 and 24, and the text table for the rest.
		GameData.flags[1] = true;
		boolean[] seen = new boolean[110];
		for (int round = 0; round < 300; ++round) {
			playRound();
			int type = GameData.eventType;
			seen[type] = true;
			if (type >= 100) {
				assertEquals(type, GameData.eventTable[GameData.eventParams[0]][0]);
			} else if (type == 5) {
				assertTrue(GameData.players[GameData.eventParams[0]][0] != -1);
			} else if (type == 21 || type == 23 || type == 24) {
				// type - 18 maps 23 and 24 to 5 and 6, and 21 uses 0.
				assertTrue("the speaker is in the squad", GameData.findPlayer(type == 21 ? 0 : type - 18) != -1);
			} else if (type != 0) {
				assertTrue(type < GameData.eventTexts.length);
			}
		}
		assertTrue("half of the rounds have none", seen[0]);
		// pendingEvent 4 makes the next round's event 104, and the round then clears it to 0.
		GameData.pendingEvent = 4;
		playRound();
		assertEquals("an accepted tour brings the contest", 104, GameData.eventType);
		assertEquals(0, GameData.pendingEvent);
		// With every row marked done, all later events stay below 100.
		java.util.Arrays.fill(GameData.eventDone, true);
		for (int round = 0; round < 100; ++round) {
			playRound();
			assertTrue("settled rows do not come back", GameData.eventType < 100);
		}
		// With seed 7, types 5, 17, 100 and 108 occur, while 23 and 24 never come up with the
		// starting squad.
		assertTrue(seen[5] && seen[17] && seen[100] && seen[108]);
		assertFalse("no medic or trader in the starting squad", seen[23] || seen[24]);
	}
}
