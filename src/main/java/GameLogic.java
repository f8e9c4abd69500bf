import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The custom screens 63-78: the board of a round (63), the round result (72), the day summary
 * (64), the purchase step (68) and the ending (66); also the game's sprites and player panels.
 */
public final class GameLogic {
	public static boolean adShown;
	public static Image[] headerImages;
	public static Image[] loadedData;
	public static int lastResult;
	public static int musicMode;
	public static int scoreCounter;
	public static int selectedInfo;
	public static int selectedItem;
	public static int usedItem;
	public static boolean[] cellVisible;
	public static boolean[] cellFlagged;
	private static Random random;
	private static int state;
	private static int cursor;
	private static int movesLeft;
	private static int roundEarned;
	private static boolean roundActive;
	private static int eventTimer;

	public static void init() {
		random = new Random();
		cellVisible = new boolean[getGridWidth() * getGridHeight()];
		cellFlagged = new boolean[cellVisible.length];
	}

	/** Drops the input of play, as after the pause menu. */
	public static void reset() {
		lastResult = 0;
	}

	public static int random(int n) {
		return (random.nextInt() >>> 1) % n;
	}

	public static int getGridWidth() {
		return 5;
	}

	public static int getGridHeight() {
		return 4;
	}

	public static SpriteData getSprite(int id) {
		return new SpriteData(SpriteData.loadFrames(id), true);
	}

	public static SpriteData getAnimatedSprite(int[] ids) {
		return new SpriteData(SpriteData.loadFrames(ids), true);
	}

	/** One of the game group's ten load steps: step 0 loads the popup headers. */
	public static void onStep(int step) {
		if (step == 0) {
			headerImages = new Image[5];
			for (int i = 0; i < headerImages.length; ++i) {
				headerImages[i] = ResourceManager.getImage(393216 + i);
			}
		}
	}

	public static void onStepEnd() {
		headerImages = null;
		loadedData = null;
		roundActive = false;
	}

	/**
	 * The last of a play screen's ten load steps loads the cell pictures (hidden, shown, flagged):
	 * states 64, 65 and 76 count their steps by whether they are loaded.
	 */
	public static void loadStep(int screenId, int step) {
		if (step == 9) {
			loadedData = new Image[] { ResourceManager.getImage(458752), ResourceManager.getImage(458753), ResourceManager.getImage(458754) };
		}
	}

	public static void unloadState(int screenId, int nextScreenId) {
		if (nextScreenId < 63 || nextScreenId > 78) {
			loadedData = null;
		}
	}

	public static void changeState(int previousState, int newState) {
		state = newState;
		lastResult = 0;
		if (newState == 63 && !roundActive) {
			startRound(previousState == 12);
		} else if (newState == 68) {
			// The step between a hub screen and the event screen 20 that shows its outcome.
			if (previousState == 11) {
				buyUpgrade(selectedItem);
			} else if (previousState == 13) {
				train();
			} else {
				GameData.eventType = 1;
				GameData.eventParams[0] = selectedInfo;
			}
		}
	}

	/** A training session: costs $50, every player gets fitter; shown as the report event 17. */
	private static void train() {
		GameData.trainingSlots[0]--;
		GameData.addMoney(-50, 8);
		GameData.changeSquad(2, 10);
		GameData.statGains = new int[][] { { 2, 10 }, { -1, 0 } };
		GameData.eventType = 17;
		GameData.eventParams[0] = -50;
		GameData.eventParams[1] = 0;
	}

	/**
	 * A fresh board: money in most cells, two bonus cells (-1) and a trap (-2). A big round, from
	 * the team screen, gives three more moves and closes the upgrades until a normal round. The
	 * upgrades: 0 doubles the money, 1 adds its count of moves, 2 gives its count of training
	 * sessions, 3 adds a bonus cell, 4 takes the trap away.
	 */
	private static void startRound(boolean big) {
		GameData.tutorialDone = true;
		GameData.gameMode[0] = big ? 1 : 0;
		roundActive = true;
		roundEarned = 0;
		cursor = 0;
		movesLeft = GameData.getSquadSize() + (GameData.purchased[1] ? GameData.upgradeTable[1][1] : 0) + (big ? 3 : 0);
		for (int i = 0; i < cellVisible.length; ++i) {
			cellVisible[i] = false;
			cellFlagged[i] = false;
			GameData.cellUsed[i] = false;
			GameData.cellValues[i] = 10 * (1 + random(6)) * (GameData.purchased[0] ? 2 : 1);
		}
		if (!GameData.purchased[4]) {
			GameData.cellValues[random(cellVisible.length)] = -2;
		}
		for (int i = GameData.purchased[3] ? 3 : 2; i > 0; --i) {
			GameData.cellValues[random(cellVisible.length)] = -1;
		}
	}

	private static void buyUpgrade(int upgrade) {
		GameData.addMoney(-GameData.upgradeTable[upgrade][4] * GameData.upgradeTable[upgrade][1], 8);
		GameData.purchased[upgrade] = true;
		if (upgrade == 2) {
			GameData.trainingSlots[0] += GameData.upgradeTable[2][1];
		}
		GameData.eventType = 18;
		GameData.eventParams[0] = upgrade;
	}

	/** Reveals a cell: money, a bonus (result 3) or a trap (result 4). */
	private static void reveal(int cell) {
		if (cellVisible[cell] || cellFlagged[cell] || movesLeft <= 0) {
			return;
		}
		cellVisible[cell] = true;
		GameData.cellUsed[cell] = true;
		int value = GameData.cellValues[cell];
		if (value > 0) {
			addBonus(value);
			roundEarned += value;
		} else if (value == -1) {
			GameData.addMoney(100, 1);
			roundEarned += 100;
			lastResult = 3;
		} else if (value == -2) {
			int slot = GameData.findPlayer(0);
			if (slot != -1) {
				GameData.players[slot][2] = Math.max(0, GameData.players[slot][2] - 20);
			}
			lastResult = 4;
		}
		--movesLeft;
	}

	/**
	 * Result 0 none, 1 pause menu, 2 screen over, 3 bonus (event 49), 4 trap (event 48). A round
	 * is over when its moves are used; it then draws the next event.
	 */
	public static int update(int elapsed) {
		if (state == 68) {
			return 2;
		}
		if (state == 63 && lastResult == 0 && movesLeft <= 0) {
			roundActive = false;
			musicMode = roundEarned >= 200 ? 0 : (roundEarned > 0 ? 1 : 2);
			drawEvent();
			return 2;
		}
		return lastResult;
	}

	/**
	 * After the first round, half of the rounds bring an event: a simple type or a table row not
	 * settled yet. An accepted tour (106) brings the contest (row 4) after the next round.
	 */
	private static void drawEvent() {
		GameData.eventType = 0;
		GameData.eventParams[1] = 0;
		GameMenu.selectedRole = random(GameData.roleTable.length);
		int leader = -1;
		int other = -1;
		for (int i = 0; i < GameData.players.length; ++i) {
			if (GameData.players[i][0] == -1) {
				continue;
			}
			if (GameData.players[i][3] != 0) {
				other = other == -1 ? i : other;
			} else if (leader == -1) {
				leader = i;
			}
		}
		int row = GameData.pendingEvent;
		GameData.pendingEvent = 0;
		if (row == 0) {
			if (!GameData.flags[1] || random(2) == 0) {
				return;
			}
			int[] simple = { 2, 3, 5, 10, 14, 15, 16, 17, 20, 21, 23, 24 };
			int pick = random(simple.length + GameData.eventTable.length);
			if (pick < simple.length) {
				drawSimpleEvent(simple[pick], leader == -1 ? other : leader);
				return;
			}
			row = pick - simple.length;
		}
		// A player leaves (108) only when there is one besides the leaders.
		if (!GameData.eventDone[row] && (GameData.eventTable[row][0] != 108 || other != -1)) {
			GameData.eventType = GameData.eventTable[row][0];
			GameData.eventParams[0] = row;
			if (GameData.eventType == 106) {
				GameData.pendingEvent = 4;
			}
		}
	}

	private static void drawSimpleEvent(int type, int slot) {
		GameData.eventType = type;
		GameData.eventParams[0] = type == 20 ? 0 : roundEarned;
		if (type == 5) {
			GameData.eventParams[0] = slot;
			GameData.eventParams[1] = random(2);
		} else if (type == 14) {
			GameData.eventParams[0] = 11 + random(2);
			GameData.eventTextId = 230;
			GameData.eventSprite = 262187;
		} else if (type == 15 || type == 16) {
			GameData.eventParams[0] = GameData.sponsorTable[random(GameData.sponsorTable.length)][0];
			eventTimer = 3000;
		} else if (type == 17) {
			GameData.statGains = new int[][] { { 0, 5 }, { -1, 0 } };
			GameData.statChanges = new int[][] { { 1, -3 }, { -1, 0 } };
			GameData.eventParams[1] = 1250;
			GameData.changeSquad(2, 5);
		}
		if ((type == 21 || type == 24 || type == 23) && GameData.findPlayer(type == 21 ? 0 : type - 18) == -1 || type == 5 && slot == -1) {
			GameData.eventType = 3;
		}
	}

	/** Timed events 15 and 16 run while their overlay is up; when the time is up 15 pays, 16 tires the squad. */
	public static void tickEvent(int elapsed) {
		if (!adShown || eventTimer <= 0) {
			return;
		}
		eventTimer -= elapsed;
		if (eventTimer <= 0 && GameData.eventType == 15) {
			GameData.addMoney(150, 1);
		}
		if (eventTimer <= 0 && GameData.eventType == 16) {
			GameData.changeSquad(2, -10);
		}
	}

	/** The countdown of a timed event; while it is drawn the event's time runs. */
	public static void drawOverlay(Graphics g) {
		adShown = true;
		int width = ResourceManager.getWidth() * Math.max(0, eventTimer) / 3000;
		g.setColor(0xCC0000);
		g.fillRect(0, 0, width, 4);
	}

	public static void addBonus(int amount) {
		scoreCounter += amount;
		GameData.addMoney(amount, 1);
	}

	/** Play: arrows move, fire reveals, # flags; a soft key or command asks for the pause menu. */
	public static void handleKey(int keyCode, int keyState) {
		if (keyState == 3 || keyCode == -6 || keyCode == -7) {
			lastResult = state == 63 ? 1 : 2;
			return;
		}
		int action = ResourceManager.getGameAction(keyCode);
		if (state != 63) {
			if (action == Canvas.KEY_NUM5) {
				lastResult = 2;
			}
			return;
		}
		int w = getGridWidth();
		int cells = cellVisible.length;
		if (action == Canvas.KEY_NUM2) {
			cursor = (cursor + cells - w) % cells;
		} else if (action == Canvas.KEY_NUM8) {
			cursor = (cursor + w) % cells;
		} else if (action == Canvas.KEY_NUM4) {
			cursor = (cursor + cells - 1) % cells;
		} else if (action == Canvas.KEY_NUM6) {
			cursor = (cursor + 1) % cells;
		} else if (action == Canvas.KEY_NUM5) {
			reveal(cursor);
		} else if (keyCode == Canvas.KEY_POUND) {
			cellFlagged[cursor] = !cellFlagged[cursor] && !cellVisible[cursor];
		}
	}

	public static void paint(Graphics g) {
		int w = ResourceManager.getWidth();
		int h = ResourceManager.getHeight();
		g.setColor(0x234F35);
		g.fillRect(0, 0, w, h);
		BitmapFont font = DCScissors.messageFont;
		int line = font.getHeight();
		font.drawString(g, "$" + GameData.balance, 2, 2, Graphics.TOP | Graphics.LEFT);
		if (state == 63) {
			font.drawString(g, String.valueOf(movesLeft), w - 2, 2, Graphics.TOP | Graphics.RIGHT);
			int size = Math.min((w - 8) / getGridWidth(), (h - 3 * line) / getGridHeight());
			int left = (w - size * getGridWidth()) / 2;
			for (int i = 0; i < cellVisible.length; ++i) {
				int x = left + i % getGridWidth() * size;
				int y = line + 4 + i / getGridWidth() * size;
				Image picture = loadedData == null ? null : loadedData[cellVisible[i] ? 1 : (cellFlagged[i] ? 2 : 0)];
				g.setColor(cellVisible[i] ? 0xE0E0C0 : (cellFlagged[i] ? 0xC04040 : 0x607080));
				g.fillRect(x + 1, y + 1, size - 2, size - 2);
				if (picture != null) {
					g.drawImage(picture, x + size / 2, y + size / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (cellVisible[i]) {
					int value = GameData.cellValues[i];
					g.setColor(0);
					g.drawString(value > 0 ? String.valueOf(value) : (value == -1 ? "+" : "x"), x + size / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
				}
				if (i == cursor) {
					g.setColor(0xFFFF00);
					g.drawRect(x, y, size - 1, size - 1);
				}
			}
			font.drawString(g, ResourceManager.getString(17), 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			int text = state == 72 ? 240 : (state == 66 ? 241 : 239);
			String[] args = { String.valueOf(roundEarned), String.valueOf(GameData.balance) };
			font.drawString(g, ResourceManager.format(ResourceManager.getString(text), args), w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** Fills items 0-4 of a panel with a player's name, role, condition, value and role text. */
	public static MenuPanel buildPlayerPanel(MenuPanel panel, int slot) {
		int[] p = GameData.players[slot];
		panel.setItem(0, 1, ResourceManager.getString(p[0]) + " " + ResourceManager.getString(p[1]), null, -1);
		panel.setItem(1, 1, ResourceManager.getString(GameData.roleTable[p[3]][0]), null, -1);
		panel.setItem(2, 1, ResourceManager.getString(GameData.conditionNames[GameData.conditionIndex(p[2])]) + " (" + p[2] + "%)", null, -1);
		panel.setItem(3, 1, ResourceManager.format(ResourceManager.getString(234), new String[] { String.valueOf(p[4]) }), null, -1);
		panel.setItem(4, 1, ResourceManager.getString(GameData.roleTable[p[3]][1]), null, -1);
		return panel;
	}

	/**
	 * A player speaks: title with the name and portrait (the coach's when the slot is -1), and
	 * the text id (-1: the current event's text), happy or not, with extra text after it.
	 */
	public static void fillPlayerPanel(MenuPanel panel, boolean happy, int slot, int textId, String extra) {
		int[] speaker = slot == -1 ? GameData.coachTable[0] : GameData.players[slot];
		int portrait = slot == -1 ? GameData.coachTable[0][5] : speaker[11];
		panel.setTitleSprite(ResourceManager.getString(speaker[0]) + " " + ResourceManager.getString(speaker[1]), getSprite(portrait), 0);
		String text = ResourceManager.getString(textId == -1 ? GameData.eventTexts[GameData.eventType] : textId);
		text = ResourceManager.format(text, new String[] { String.valueOf(GameData.eventParams[0]) });
		panel.setItemSprite(0, 1, extra == null ? text : text + extra, getSprite(happy ? 393246 : 131078), -1);
	}
}
