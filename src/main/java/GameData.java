import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The game's state, tables and rules. Table cells hold string ids and image ids; the progress is
 * kept in the record store "scilogics".
 */
public final class GameData {
	/** Money that wins the game when a round ends with it. */
	public static final int GOAL = 10000;
	private static final int START_MONEY = 500;

	/** Per role: name, description. Role 0 leads, 4 is the joker, 5 the medic, 6 the trader. */
	public static int[][] roleTable = { { 120, 130 }, { 121, 131 }, { 122, 132 }, { 123, 133 }, { 124, 134 }, { 125, 135 }, { 126, 136 } };
	public static boolean[] roleAvailable = new boolean[7];
	public static int[] firstNames = { 140, 141, 142, 143, 144, 145 };
	public static int[] lastNames = { 150, 151, 152, 153, 154, 155 };
	public static int[] conditionNames = { 160, 161, 162 };
	public static int[] rarityNames = { 163, 164, 165 };
	public static int[] statNames = { 166, 167, 168 };
	public static String[] levelNames;
	/** Per upgrade: name, count, -, -, unit price, -, -, sprite. */
	public static int[][] upgradeTable = { { 170, 1, 0, 0, 200, 0, 0, 524336 }, { 171, 2, 0, 0, 150, 0, 0, 524336 }, { 172, 3, 0, 0, 150, 0, 0, 524336 },
			{ 173, 3, 0, 0, 250, 0, 0, 524336 }, { 174, 1, 0, 0, 900, 0, 0, 524336 } };
	public static boolean[] purchased = new boolean[5];
	public static int unlockedLevel;
	/** Per item: -, name, rarity (1-based), sprite, -, -, description. */
	public static int[][] itemTable = { { 0, 180, 1, 131111, 0, 0, 184 }, { 0, 181, 2, 131111, 0, 0, 185 }, { 0, 182, 3, 131111, 0, 0, 186 } };
	public static int[] itemCounts = new int[3];
	/** Per extra: name (-1 while locked), text; extra x opens with unlock id extraUnlocks[x]. */
	public static int[][] extrasTable = new int[3][2];
	private static final int[] extraUnlocks = { 11, 12, 16 };
	/** Per sponsor: name, second name, -, sprite. */
	public static int[][] sponsorTable = { { 190, 193, 0, 262187 }, { 191, 193, 0, 262187 }, { 192, 193, 0, 262187 } };
	public static int[][] coachTable = { { 194, 195, 0, 0, 0, 262187 } };
	/** Text of each simple event type; type 0 is no event. */
	public static int[] eventTexts = new int[25];
	/**
	 * Table events: 0 type, 4 intro text or -1, 5 sponsor/item/name, 6 sprite or text, 7 text,
	 * 8 text or amount, 9 unlock or amount, 10 unlock, 11 threshold, 12 item, 13 sprite.
	 */
	public static int[][] eventTable = {
			{ 100, 0, 0, 0, 200, 196, 262187, 0, 201, 16, 0, 0, 0, 0 },
			{ 101, 0, 0, 0, 202, 0, 203, 0, 0, 0, 0, 0, 0, 0 },
			{ 102, 0, 0, 0, 217, 1, 204, 0, 300, 2, 0, 0, 0, 0 },
			{ 103, 0, 0, 0, 205, 2, 0, 206, 207, 300, 12, 1500, 0, 0 },
			{ 104, 0, 0, 0, 208, 0, 0, 209, 210, 400, 11, 150, 0, 262187 },
			{ 105, 0, 0, 0, -1, 2, 211, 0, 0, 0, 0, 0, 0, 0 },
			{ 106, 0, 0, 0, 212, 197, 262187, 214, 0, 0, 0, 0, 0, 0 },
			{ 107, 0, 0, 0, -1, 2, 215, 0, -250, 0, 0, 0, 0, 0 },
			{ 108, 0, 0, 0, -1, 0, 216, 0, 0, 0, 0, 0, 0, 0 } };
	public static boolean[] eventDone = new boolean[9];
	public static int eventType;
	public static int[] eventParams = new int[2];
	public static int eventTextId;
	public static int eventSprite;
	public static int[][] statGains;
	public static int[][] statChanges;
	public static int pendingEvent;

	/** Per slot: 0 first name, 1 last name, 2 condition %, 3 role, 4 value, 7 special, 9 morale, 11 portrait. */
	public static int[][] players = new int[8][12];
	public static boolean[] flags = new boolean[4];
	public static int[] gameMode = new int[1];
	public static int[] trainingSlots = new int[1];
	public static int[] cellValues = new int[20];
	public static boolean[] cellUsed = new boolean[20];
	public static int balance;
	public static int highScore;
	public static boolean gameFinished;
	public static boolean tutorialDone;
	private static boolean[] unlocked = new boolean[128];
	private static boolean won;

	/** Fills the tables that come from the strings. */
	public static void initialize() {
		levelNames = new String[] { ResourceManager.getString(175), ResourceManager.getString(176), ResourceManager.getString(177) };
		for (int i = 0; i < eventTexts.length; ++i) {
			eventTexts[i] = 300 + i;
		}
	}

	/** Loads the saved progress, or starts afresh when there is none. */
	public static void startGame() {
		byte[] data = ResourceManager.loadRecord("scilogics");
		if (data == null) {
			reset();
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int i = 0; i < players.length; ++i) {
				for (int c = 0; c < players[i].length; ++c) {
					players[i][c] = in.readInt();
				}
			}
			balance = in.readInt();
			highScore = in.readInt();
			for (int i = 0; i < itemCounts.length; ++i) {
				itemCounts[i] = in.readInt();
			}
			for (int i = 0; i < purchased.length; ++i) {
				purchased[i] = in.readBoolean();
			}
			for (int i = 0; i < flags.length; ++i) {
				flags[i] = in.readBoolean();
			}
			for (int i = 0; i < unlocked.length; ++i) {
				unlocked[i] = in.readBoolean();
			}
			for (int i = 0; i < eventDone.length; ++i) {
				eventDone[i] = in.readBoolean();
			}
			tutorialDone = in.readBoolean();
			GameMenu.launched = in.readBoolean();
			trainingSlots[0] = in.readInt();
			updateLevel();
		} catch (IOException ex) {
			reset();
		}
	}

	public static void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < players.length; ++i) {
				for (int c = 0; c < players[i].length; ++c) {
					out.writeInt(players[i][c]);
				}
			}
			out.writeInt(balance);
			out.writeInt(highScore);
			for (int i = 0; i < itemCounts.length; ++i) {
				out.writeInt(itemCounts[i]);
			}
			for (int i = 0; i < purchased.length; ++i) {
				out.writeBoolean(purchased[i]);
			}
			for (int i = 0; i < flags.length; ++i) {
				out.writeBoolean(flags[i]);
			}
			for (int i = 0; i < unlocked.length; ++i) {
				out.writeBoolean(unlocked[i]);
			}
			for (int i = 0; i < eventDone.length; ++i) {
				out.writeBoolean(eventDone[i]);
			}
			out.writeBoolean(tutorialDone);
			out.writeBoolean(GameMenu.launched);
			out.writeInt(trainingSlots[0]);
			ResourceManager.saveRecord("scilogics", bytes.toByteArray(), 1);
		} catch (IOException ex) {}
	}

	/** A new game: four players, the starting money, nothing bought or unlocked. */
	public static void reset() {
		won = balance >= GOAL;
		for (int i = 0; i < players.length; ++i) {
			players[i] = new int[12];
			players[i][0] = -1;
		}
		for (int i = 0; i < 4; ++i) {
			recruitPlayer(i, i, i, 80, 100, 262187);
		}
		balance = START_MONEY;
		highScore = 0;
		itemCounts = new int[itemCounts.length];
		purchased = new boolean[purchased.length];
		flags = new boolean[flags.length];
		unlocked = new boolean[unlocked.length];
		eventDone = new boolean[eventDone.length];
		trainingSlots[0] = 0;
		tutorialDone = false;
		gameFinished = false;
		eventType = 0;
		updateLevel();
	}

	/** Saves and asks the MIDlet to quit. */
	public static void exit() {
		save();
		GameMidlet.getInstance().quitRequested = true;
	}

	/** Whether the progress that the last reset wiped had reached the goal. */
	public static boolean hasWon() {
		return won;
	}

	public static int getLevel() {
		int level = balance / 2500;
		return level < levelNames.length ? level : levelNames.length - 1;
	}

	/** The level opens upgrades and roles. */
	private static void updateLevel() {
		int level = getLevel();
		unlockedLevel = unlocked[100] ? upgradeTable.length - 1 : level + 2;
		for (int i = 0; i < roleAvailable.length; ++i) {
			roleAvailable[i] = i < 4 + level * 2 || unlocked[100];
		}
		for (int x = 0; x < extrasTable.length; ++x) {
			boolean open = unlocked[extraUnlocks[x]] || unlocked[100];
			extrasTable[x][0] = open ? 187 + x : -1;
			extrasTable[x][1] = 220 + x;
		}
	}

	/** Kind 1 is earned money, which also counts for the high score; other kinds are spent or paid. */
	public static void addMoney(int amount, int kind) {
		balance += amount;
		if (kind == 1 && amount > 0) {
			highScore += amount;
		}
		updateLevel();
	}

	/** Opens an unlock id; with save set, the progress is stored at once. */
	public static void unlock(int id, boolean save) {
		unlocked[id] = true;
		updateLevel();
		if (save) {
			save();
		}
	}

	public static boolean isUnlocked(int id) {
		return unlocked[id];
	}

	public static int conditionIndex(int condition) {
		return condition < 34 ? 0 : (condition < 67 ? 1 : 2);
	}

	public static int findPlayer(int role) {
		for (int i = 0; i < players.length; ++i) {
			if (players[i][0] != -1 && players[i][3] == role) {
				return i;
			}
		}
		return -1;
	}

	public static int findFreeSlot() {
		for (int i = 0; i < players.length; ++i) {
			if (players[i][0] == -1) {
				return i;
			}
		}
		return -1;
	}

	public static int getSquadSize() {
		int size = 0;
		for (int i = 0; i < players.length; ++i) {
			if (players[i][0] != -1) {
				++size;
			}
		}
		return size;
	}

	public static int getMinSquad() {
		return 2;
	}

	/**
	 * Three candidates of a role: 0 first-name index, 1 last-name index, 2 condition, 3 role,
	 * 4 value, 7 special, 11 portrait. A special player brings fitter ones. Null when the role is
	 * closed or the squad is full.
	 */
	public static int[][] buildCandidates(int role, boolean special) {
		if (!roleAvailable[role] || findFreeSlot() == -1) {
			return null;
		}
		int[][] rows = new int[3][12];
		for (int i = 0; i < rows.length; ++i) {
			rows[i][0] = GameLogic.random(firstNames.length);
			rows[i][1] = GameLogic.random(lastNames.length);
			rows[i][2] = (special ? 60 : 30) + GameLogic.random(41);
			rows[i][3] = role;
			rows[i][4] = 50 + rows[i][2] * (role + 1);
			rows[i][7] = role == 4 ? 1 : 0;
			rows[i][11] = 262187;
		}
		return rows;
	}

	/** Hires into a free slot; the name indices become string ids. */
	public static void recruitPlayer(int first, int last, int role, int condition, int value, int portrait) {
		int slot = findFreeSlot();
		if (slot == -1) {
			return;
		}
		players[slot] = new int[12];
		players[slot][0] = firstNames[first];
		players[slot][1] = lastNames[last];
		players[slot][2] = condition;
		players[slot][3] = role;
		players[slot][4] = value;
		players[slot][7] = role == 4 ? 1 : 0;
		players[slot][9] = 60;
		players[slot][11] = portrait;
	}

	public static void removePlayer(int slot) {
		players[slot][0] = -1;
	}

	public static void addItem(int item) {
		itemCounts[item]++;
	}

	/** Uses one of an item: 0 money, 1 condition of all, 2 morale of all. Shown as event 19. */
	public static void useItem(int item) {
		itemCounts[item]--;
		if (item == 0) {
			addMoney(250, 1);
		}
		if (item == 1) {
			changeSquad(2, 20);
		} else if (item == 2) {
			changeSquad(9, 20);
		}
		eventType = 19;
		eventParams[0] = item;
	}

	/** Changes a stat (2 condition, 9 morale) of every slot by amount, within 0 to 100. */
	public static void changeSquad(int stat, int amount) {
		for (int i = 0; i < players.length; ++i) {
			players[i][stat] = Math.max(0, Math.min(100, players[i][stat] + amount));
		}
	}

	/** Dealing with a sponsor opens its extra. */
	public static void useSponsor(int sponsor) {
		unlock(extraUnlocks[sponsor], false);
	}

	/** Whether the money has reached the row's threshold. */
	public static boolean checkEvent(int row) {
		return balance >= eventTable[row][11];
	}

	/** Type 5: the player in the slot asks for a raise; accepting lifts morale and value. */
	public static void acceptEvent(int slot) {
		players[slot][9] = Math.min(100, players[slot][9] + 30);
		players[slot][4] += 50;
	}

	/** Type 5 declined when the player would leave over it. */
	public static void declineEvent(int slot) {
		removePlayer(slot);
	}

	/** Type 4 with a table row: the row is settled and pays its amount. */
	public static void resolveEvent(int row) {
		eventDone[row] = true;
		addMoney(eventTable[row][8], 1);
	}

	/** Type 2: a player of the offered role (GameMenu.selectedRole) joins when there is room. */
	public static void confirmEvent() {
		recruitPlayer(GameLogic.random(firstNames.length), GameLogic.random(lastNames.length), GameMenu.selectedRole, 70, 120, 262187);
	}
}
