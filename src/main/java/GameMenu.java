/*
 * Drives a state-based menu shell through callbacks keyed by integer screen ids: it fills
 * MenuPanel content for each screen from GameData tables, records key presses as pending flags,
 * and turns those flags into game actions and next-state codes on the following tick.
 * handleCommand only sets selectPending, actionPending or cancelPending (or acts at once on a few
 * screens). processInput consumes them and returns -1 when nothing changes. changeState is the
 * single entry point for a new screen: it saves and restores per-state selections, releases
 * resources, runs entry actions, picks music and clears every pending flag. Settings and scores
 * persist as small records of ints, and trial, payment, license and league screens are hosted
 * alongside the game screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uc.payment.PayPlatform;

/**
 * Most state is static, so the flags written by handleCommand and by the payment thread are
 * visible to processInput, changeState and the static helpers without passing references.
 */
public final class GameMenu {
	/**
	 * Set by handleCommand on a confirm command or fire key for screens 19, 20, 38, 47 and 48.
	 * processInput acts on it, and changeState clears it on every state change.
	 */
	private static boolean actionPending;
	/**
	 * Stays null until state 53 first ticks in processInput. It then holds text 465, and text 466
	 * after a successful payment. changeState reads it when laying out state 53.
	 */
	private static String paymentText;
	/**
	 * Id of the track last chosen by playStateMusic, or -1 for none. Because a track restarts only
	 * when the new id differs, setting this to -1 forces the next nonnegative id to play again.
	 */
	private static int currentMusic = -1;
	/**
	 * Rows returned by GameData.buildCandidates for the recruit screen, indexed by the selected
	 * panel child. Columns 0 and 1 index first and last names, 2 is condition, 3 is role, 4 is the
	 * value shown and 11 is the sprite. unloadState for 19 clears it.
	 */
	private static int[][] candidates;
	/**
	 * Track ids that state 66 chooses between.
	 */
	private static final int[] randomTracks = { 65544, 65545, 65546, 65547, 65548 };
	/**
	 * Set by handleCommand for screens 11, 15, 21 and 22, and consumed by the matching case in
	 * processInput.
	 */
	public static boolean selectPending;
	/**
	 * Becomes true after setup step 4, which makes getActionCount return 0 for group 0. onStepEnd
	 * resets it.
	 */
	private boolean setupDone;
	
	/**
	 * Sets item open (0) or closed (1) states on the panels of states 12 and 18 from squad size,
	 * flags, game mode and training slots. Any other state leaves the panel untouched. setupPanel
	 * calls it in phase 2, and changeState calls it again when flag 1 is set on entering 18.
	 */
	private static void applyVisibility(int state, MenuPanel menuPanel) {
		// The panels of 12 and 18 are kept while in game, so each layout starts with every item
		// open again and the rules below close what they must.
		for (int i = 0; (state == 12 || state == 18) && i < 6; ++i) {
			menuPanel.setItemState(i, 0);
		}
		if (state == 12) {
			if (!GameData.flags[1]) {
				menuPanel.setItemState(1, 1);
				menuPanel.setItemState(2, 1);
			}
			// Example: with a minimum squad of 3, a squad of 5 closes only item 0 (5 <= 5). A
			// squad of 4 also closes items 1 and 2 (4 <= 4), whatever flag 1 says.
			if (GameData.getSquadSize() <= GameData.getMinSquad() + 2) {
				menuPanel.setItemState(0, 1);
			}
			if (GameData.getSquadSize() <= GameData.getMinSquad() + 1) {
				menuPanel.setItemState(1, 1);
				menuPanel.setItemState(2, 1);
				return;
			}
		} else if (state == 18) {
			if (!GameData.flags[1]) {
				menuPanel.setItemState(1, 1);
				menuPanel.setItemState(2, 1);
				menuPanel.setItemState(3, 1);
				menuPanel.setItemState(4, 1);
				menuPanel.setItemState(5, 1);
			}
			// Item 3 opens only when flag 1 is set and game mode is not 1, and this overrides the
			// flag-1 rule above in both directions.
			if (GameData.gameMode[0] != 1 && GameData.flags[1]) {
				menuPanel.setItemState(3, 0);
			} else {
				menuPanel.setItemState(3, 1);
			}
			// A positive count in training slot 0 reopens item 5 even when the flag-1 rule closed
			// it. Otherwise item 5 is closed.
			if (GameData.trainingSlots[0] > 0) {
				menuPanel.setItemState(5, 0);
				return;
			}
			menuPanel.setItemState(5, 1);
		}
	}
	
	/**
	 * Fills the panel of screen 20 from GameData.eventType. It starts with the text from
	 * eventTexts, formatted with the first event parameter, then each type branch may replace the
	 * title, sprite, text or arguments. Several types set the text to null and let GameLogic fill
	 * the panel instead. The finished text goes to item 1, or to item 0 for types 18 and 19, which
	 * show a sprite in item 1.
	 */
	private static void describeEvent(MenuPanel menuPanel) {
		String string = null;
		String[] formatArgs = null;
		// Types at or beyond the length of eventTexts start with no text and no arguments. Of the
		// branches below, only type 14 then supplies a text of its own.
		if (GameData.eventType < GameData.eventTexts.length) {
			string = ResourceManager.getString(GameData.eventTexts[GameData.eventType]);
			formatArgs = new String[] { String.valueOf(GameData.eventParams[0]) };
		}
		menuPanel.removeItem(0);
		
		// Type 17 builds a multi-line report: one line per stat gain, one per stat change, then
		// the money line and the bonus line. The format arguments are emptied because the report
		// is already assembled.
		if (GameData.eventType == 17) {
			formatArgs = new String[0];
			if (GameData.eventParams[0] != 0) {
				String separator = ": ";
				if (ResourceManager.getLanguage().equals("fr")) {
					separator = " : ";
				}
				if (GameData.statGains != null) {
					// Rows are read until the array ends or a row's stat index is -1, which ends
					// the list early. Each array is set to null after use, so the same gains are
					// not listed by a later call.
					for (int i = 0; i < GameData.statGains.length && GameData.statGains[i][0] != -1; i++) {
						// The appended backslash-n is a literal two-character sequence in the
						// string, not a newline character, matching the texts the panel renders.
						string = string + ResourceManager.getString(GameData.statNames[GameData.statGains[i][0]]) + separator + "+" + GameData.statGains[i][1] + "\\n";
					}
					GameData.statGains = null;
				}
				if (GameData.statChanges != null) {
					for (int i = 0; i < GameData.statChanges.length && GameData.statChanges[i][0] != -1; i++) {
						string = string + ResourceManager.getString(GameData.statNames[GameData.statChanges[i][0]]) + separator + GameData.statChanges[i][1] + "\\n";
					}
					GameData.statChanges = null;
				}
				String money = String.valueOf(GameData.eventParams[0]);
				// A positive amount gets an explicit plus sign. A negative one already carries its
				// minus from String.valueOf, and zero never reaches here because of the enclosing
				// check.
				if (GameData.eventParams[0] > 0) {
					money = "+" + money;
				}
				string = string + ResourceManager.format(ResourceManager.getString(447), new String[] { money });
			}
			if (GameData.eventParams[1] != 0) {
				String bonus;
				// The bonus is held in hundredths. Example: 1250 yields "+12", then text 444, then
				// "50%".
				bonus = "+" + GameData.eventParams[1] / 100;
				bonus = bonus + ResourceManager.getString(444);
				bonus = bonus + String.valueOf(GameData.eventParams[1] % 100);
				bonus = bonus + "%";
				string = string + ResourceManager.format(ResourceManager.getString(448), new String[] { bonus });
			}
			menuPanel.setTitleSprite(ResourceManager.getString(446), GameLogic.getSprite(524326), 0);
		} else if (GameData.eventType == 24) {
			string = null;
			// For types 24, 21, 20 and 23 the panel is filled entirely by
			// GameLogic.fillPlayerPanel for the slot that findPlayer returns, so no text item is
			// added below.
			GameLogic.fillPlayerPanel(menuPanel, true, GameData.findPlayer(6), -1, null);
		} else if (GameData.eventType == 21) {
			string = null;
			GameLogic.fillPlayerPanel(menuPanel, true, GameData.findPlayer(0), -1, null);
		} else if (GameData.eventType == 20) {
			string = null;
			GameLogic.fillPlayerPanel(menuPanel, false, GameData.findPlayer(0), 412, null);
		} else if (GameData.eventType == 10) {
			menuPanel.setTitleSprite(ResourceManager.getString(GameData.itemTable[0][1]), GameLogic.getSprite(GameData.itemTable[0][3]), 0);
		} else if (GameData.eventType == 14) {
			string = ResourceManager.getString(GameData.eventTextId);
			menuPanel.setTitleSprite(null, GameLogic.getSprite(GameData.eventSprite), 1);
		} else if (GameData.eventType == 12 || GameData.eventType == 11 || GameData.eventType == 13) {
			menuPanel.setTitleSprite(ResourceManager.getString(GameData.coachTable[0][0]) + " " + ResourceManager.getString(GameData.coachTable[0][1]), GameLogic.getSprite(GameData.coachTable[0][5]), 0);
		} else if (GameData.eventType == 1) {
			string = null;
			menuPanel.setLayout(1, 5, 1);
			// The panel returned by buildPlayerPanel replaces the local reference, so the title
			// and any later calls go to that returned panel.
			menuPanel = GameLogic.buildPlayerPanel(menuPanel, GameData.eventParams[0]);
			menuPanel.setTitleSprite(ResourceManager.getString(431), GameLogic.getSprite(262187), 0);
		} else if (GameData.eventType == 3 || GameData.eventType == 4) {
			menuPanel.setTitleSprite(ResourceManager.getString(438), GameLogic.getSprite(262187), 0);
		} else if (GameData.eventType == 15) {
			menuPanel.setTitleSprite(null, GameLogic.getSprite(262187), 1);
			formatArgs = new String[] { ResourceManager.getString(GameData.eventParams[0]) };
		} else if (GameData.eventType == 19) {
			menuPanel.setTitleSprite(null, GameLogic.getSprite(262187), 1);
			formatArgs = new String[] { ResourceManager.getString(GameData.itemTable[GameData.eventParams[0]][1]) };
		} else if (GameData.eventType == 18) {
			menuPanel.setTitleSprite(null, GameLogic.getSprite(262187), 1);
			formatArgs = new String[] { ResourceManager.getString(GameData.upgradeTable[GameData.eventParams[0]][0]) };
		} else if (GameData.eventType == 23) {
			string = null;
			GameLogic.fillPlayerPanel(menuPanel, true, GameData.findPlayer(5), 419, null);
		} else if (GameData.eventType == 5) {
			string = null;
			// Type 5 uses six items: buildPlayerPanel fills the first ones, and item 5 holds texts
			// 243 and 244 separated by an empty line.
			menuPanel.setLayout(1, 6, 1);
			menuPanel.setTitleSprite(ResourceManager.getString(438), GameLogic.getSprite(262187), 0);
			menuPanel = GameLogic.buildPlayerPanel(menuPanel, GameData.eventParams[0]);
			menuPanel.setItemSprite(5, 1, ResourceManager.getString(243) + "\\n\\n" + ResourceManager.getString(244), null, -1);
		} else {
			menuPanel.setTitleSprite(null, GameLogic.getSprite(262187), 1);
		}
		// Formatting is skipped when no text was chosen. formatArgs can be empty (type 17) or null
		// (types past eventTexts).
		if (null != string) {
			string = ResourceManager.format(string, formatArgs);
		}
		// Types 18 and 19 show text in item 0 and the upgrade or item picture in item 1. All other
		// types put the text in item 1 when there is one.
		if (GameData.eventType == 18) {
			menuPanel.setItem(0, 1, string, null, -1);
			menuPanel.setItemSprite(1, 1, null, GameLogic.getSprite(GameData.upgradeTable[GameData.eventParams[0]][7]), -1);
		} else if (GameData.eventType == 19) {
			menuPanel.setItem(0, 1, string, null, -1);
			menuPanel.setItemSprite(1, 1, null, GameLogic.getSprite(GameData.itemTable[GameData.eventParams[0]][3]), -1);
		} else {
			if (null != string) {
				menuPanel.setItem(1, 1, string, null, -1);
			}
		}
	}
	
	/**
	 * Fills the status panel of screen 40 from the event row chosen by the first event parameter.
	 * The sponsor in column 5 gives the title and sprite. Column 7 is the default text. When
	 * GameData.checkEvent passes, column 8 is shown instead, and at that moment the money in
	 * column 9 is added and the unlock in column 10 is applied.
	 */
	private static void describeStatus(MenuPanel menuPanel) {
		int sponsor = GameData.eventTable[GameData.eventParams[0]][5];
		menuPanel.setTitleSprite(ResourceManager.getString(GameData.sponsorTable[sponsor][0]) + ", " + ResourceManager.getString(GameData.sponsorTable[sponsor][1]), GameLogic.getSprite(GameData.sponsorTable[sponsor][3]), 0);
		int textId = GameData.eventTable[GameData.eventParams[0]][7];
		if (GameData.checkEvent(GameData.eventParams[0])) {
			textId = GameData.eventTable[GameData.eventParams[0]][8];
			GameData.addMoney(GameData.eventTable[GameData.eventParams[0]][9], 1);
			GameData.unlock(GameData.eventTable[GameData.eventParams[0]][10], true);
		}
		menuPanel.setItem(0, 1, ResourceManager.getString(textId), null, -1);
	}
	
	/**
	 * Fills screens 38, 47, 39 and 42 for the current event. Type 100 and 106 use the event row's
	 * own title and sprite. Type 105 shows the item from column 5 and adds it to the inventory.
	 * Type 108 picks a random player and removes that player. Every other type shows the sponsor
	 * from column 5 and calls GameData.useSponsor. The text id column differs per type: 8 for 100,
	 * 7 for 106 and 6 for the rest.
	 */
	private static void describeTarget(MenuPanel menuPanel, int screenId) {
		String playerName = null;
		int playerSlot = 0;
		int titleMode = 1;
		String title;
		SpriteData titleSprite;
		int textId;
		if (GameData.eventType == 100) {
			title = ResourceManager.getString(GameData.eventTable[GameData.eventParams[0]][5]);
			titleSprite = GameLogic.getSprite(GameData.eventTable[GameData.eventParams[0]][6]);
			textId = GameData.eventTable[GameData.eventParams[0]][8];
		} else if (GameData.eventType == 105) {
			int item = GameData.eventTable[GameData.eventParams[0]][5];
			// Rarity in itemTable column 2 counts from 1, so 1 is subtracted to index rarityNames.
			title = ResourceManager.getString(GameData.itemTable[item][1]) + ", " + ResourceManager.getString(GameData.rarityNames[GameData.itemTable[item][2] - 1]);
			titleSprite = GameLogic.getSprite(GameData.itemTable[item][3]);
			titleMode = 0;
			textId = GameData.eventTable[GameData.eventParams[0]][6];
			GameData.addItem(item);
		} else if (GameData.eventType == 106) {
			title = ResourceManager.getString(GameData.eventTable[GameData.eventParams[0]][5]);
			titleSprite = GameLogic.getSprite(GameData.eventTable[GameData.eventParams[0]][6]);
			textId = GameData.eventTable[GameData.eventParams[0]][7];
		} else if (GameData.eventType == 108) {
			// pick a random player that exists and has a role
			do {
				playerSlot = GameLogic.random(GameData.players.length);
			} while (GameData.players[playerSlot][0] == -1 || GameData.players[playerSlot][3] == 0);
			title = ResourceManager.getString(438);
			playerName = ResourceManager.getString(GameData.players[playerSlot][0]) + ResourceManager.getString(GameData.players[playerSlot][1]);
			titleSprite = GameLogic.getSprite(GameData.players[playerSlot][11]);
			titleMode = 0;
			textId = GameData.eventTable[GameData.eventParams[0]][6];
			GameData.removePlayer(playerSlot);
		} else {
			int sponsor = GameData.eventTable[GameData.eventParams[0]][5];
			title = ResourceManager.getString(GameData.sponsorTable[sponsor][0]) + ", " + ResourceManager.getString(GameData.sponsorTable[sponsor][1]);
			titleSprite = GameLogic.getSprite(GameData.sponsorTable[sponsor][3]);
			titleMode = 0;
			textId = GameData.eventTable[GameData.eventParams[0]][6];
			GameData.useSponsor(sponsor);
		}
		String localizedText = ResourceManager.getString(textId);
		
		// Only type 108 formats its text, with the player's name and role name. Type 102 falls
		// into the sponsor branch above and formats columns 8 and 9 as amount and rounds.
		if (GameData.eventType == 108) {
			String roleName = ResourceManager.getString(GameData.roleTable[GameData.players[playerSlot][3]][0]);
			localizedText = ResourceManager.format(localizedText, new String[] { playerName, roleName });
		} else if (GameData.eventType == 102) {
			int amount = GameData.eventTable[GameData.eventParams[0]][8];
			int rounds = GameData.eventTable[GameData.eventParams[0]][9];
			localizedText = ResourceManager.format(localizedText, new String[] { String.valueOf(amount), String.valueOf(rounds) });
		}
		menuPanel.setTitleSprite(title, titleSprite, titleMode);
		menuPanel.setItem(0, 1, localizedText, null, -1);
		// Screen 42 is the only one that hands column 12 of the event row to
		// GameLogic.selectedItem.
		if (screenId == 42) {
			GameLogic.selectedItem = GameData.eventTable[GameData.eventParams[0]][12];
		}
	}
	
	/**
	 * Runs one step of group 0 setup for the step index given by onStep. Steps 0 and 2 do nothing.
	 * Step 4 releases state 10 and sets setupDone, after which onStep ignores group 0.
	 */
	private void runSetupStep(int step) {
		if (step == 1) {
			this.scissors.initProgressSprite();
		}
		if (step == 3) {
			this.initCheatPanel();
		}
		if (step == 4) {
			this.scissors.releaseState(10);
			this.setupDone = true;
		}
	}
	
	/**
	 * Turning music on restores level 3 on both channels only when the volume is 0, so a nonzero
	 * level set earlier is kept. Turning it off mutes both channels. Either way the track for
	 * lastState is chosen again.
	 */
	private static void setMusicOn(boolean on) {
		musicOn = on;
		if (on) {
			if (ResourceManager.getVolume() == 0) {
				ResourceManager.setSfxVolume(3);
				ResourceManager.setMusicVolume(3);
			}
		} else {
			ResourceManager.setSfxVolume(0);
			ResourceManager.setMusicVolume(0);
		}
		GameMenu.playStateMusic(lastState);
	}
	
	/**
	 * Maps a state id to a track id and loop count, where -1 loops means the ResourceManager
	 * default. When musicOn is false the music is stopped and currentMusic becomes -1, so turning
	 * music on later restarts the chosen track from the start.
	 */
	public static void playStateMusic(int state) {
		int musicId = -1;
		int loops = -1;
		
		if (!musicOn) {
			if (musicId == -1) {
				ResourceManager.stopMusic();
			} else if (musicId != GameMenu.currentMusic) {
				if (musicId == -1) {
					ResourceManager.stopMusic();
				} else {
					ResourceManager.playMusic(musicId, loops);
				}
			}
			GameMenu.currentMusic = musicId;
			return;
		}
		
		switch (state) {
			// Intro, splash, league, license, loading and several menu screens play no music, so
			// entering them stops the current track.
			case 4:
			case 7:
			case 8:
			case 9:
			case 10:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 85:
			case 92:
			case -260: {
				musicId = -1;
				break;
			}
			case 63:
			case 77: {
				musicId = 65543;
				break;
			}
			case 72:
			case 73:
			case 74:
			{
				// Mode 0 and mode 2 play their track once (loops 1), mode 1 keeps the default loop
				// count, and any other mode leaves the id at -1, which stops the music.
				if (GameLogic.musicMode == 0) {
					musicId = 65549;
					loops = 1;
				} else if (GameLogic.musicMode == 1) {
					musicId = 65550;
				} else if (GameLogic.musicMode == 2) {
					musicId = 65551;
					loops = 1;
				}
				break;
			}
	
			case 66: {
				// Picks one of randomTracks at random each time state 66 is entered, unless it
				// matches the track already playing.
				musicId = randomTracks[GameLogic.random(randomTracks.length)];
				break;
			}
			// Every state not listed shares this track, so moving between such menu screens does
			// not restart it.
			default: {
				musicId = 65542;
				break;
			}
		}
	
		// Music only restarts when the chosen id differs from currentMusic, so states sharing a
		// track keep it playing across changes.
		if (musicId == -1) {
			ResourceManager.stopMusic();
		} else if (musicId != currentMusic) {
			if (musicId == -1) {
				ResourceManager.stopMusic();
			} else {
				ResourceManager.playMusic(musicId, loops);
			}
		}
		currentMusic = musicId;
	}
	
	/**
	 * Opens the payment platform's purchase flow over whatever Displayable is current, titled with
	 * text 469, and returns the platform's boolean result. handleCommand calls it on a separate
	 * thread.
	 */
	public static boolean launchPayment() {
		Display display = Display.getDisplay(GameMidlet.getInstance());
		Displayable displayable = display.getCurrent();
		String payTitle = ResourceManager.getString(469);
		boolean launchPay = PayPlatform.launchPay(GameMidlet.getInstance(), displayable, payTitle, "APP_ID_1", "APP_ID_2", "APP_ID_3", "APP_ID_4", 60);
		return launchPay;
	}
	
	/**
	 * Asks the MIDlet platform to open an external page. An exception is printed, and
	 * quitRequested is set in the finally block whether or not the request threw.
	 */
	public static void openStorePage() {
		try {
			GameMidlet.getInstance().platformRequest("http://games.example");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			GameMidlet.getInstance().quitRequested = true;
		}
	}
	/**
	 * paymentCount is raised by the payment thread on success. processInput compares it with
	 * paymentsShown to rebuild state 53 once per successful payment.
	 */
	private int paymentsShown = 0;
	private int paymentCount = 0;
	private static boolean cancelPending;
	/**
	 * Defaults to false, so playStateMusic stops music until setMusicOn(true) or a nonzero pick on
	 * the volume panel sets it.
	 */
	private static boolean musicOn;
	/**
	 * Six values compared against the low four bits of the last six key codes pressed on screen 0.
	 */
	private static final int[] comboSequence = new int[] { 7, 7, 3, 8, 2, 7 };
	/**
	 * Ring buffer written at comboPosition modulo the sequence length. Only the low four bits of
	 * each key code are kept.
	 */
	private static int[] comboInput = new int[comboSequence.length];
	private static int comboPosition;
	/**
	 * Once true, screen 18 accepts the number-key shortcuts in handleCommand. Nothing shown here
	 * sets it back to false.
	 */
	public static boolean cheatsEnabled;
	/**
	 * Milliseconds during which handleCommand ignores every key. changeState sets it to 500 and
	 * processInput subtracts each timespan.
	 */
	private static int inputLockTimer;
	
	/**
	 * Role index chosen on screen 22 (panel index minus one). buildCandidatePanels and screen 48
	 * read it.
	 */
	public static int selectedRole;
	
	private DCScissors scissors;
	/**
	 * Last selected index per state id, indexed directly by the id, so only states 0 to 99 can
	 * have a selection saved and restored.
	 */
	public static int[] savedSelections = new int[100];
	private int introTimer;
	/**
	 * Milliseconds the cheat notice stays on screen 0. It is set to 5000 when the combo matches.
	 */
	private int cheatPanelTimer;
	private MenuPanel cheatPanel;
	private Image splashImage;
	private BitmapFont font;
	private int splashTimer;
	/**
	 * Set by editCurrentPanel and consumed on the next processInput, which replays music for a few
	 * menu screens.
	 */
	private boolean cursorRefreshPending;
	/**
	 * Panel of the active state, set by changeState. processInput reads its selectedIndex to know
	 * which child was chosen.
	 */
	public static MenuPanel currentPanel;
	/**
	 * Written last in changeState and used by setMusicOn and by the state-53 refresh.
	 */
	public static int lastState;
	/**
	 * True only while ResourceManager.preload runs inside changeState for state 57. paint draws
	 * the progress bar while it is set.
	 */
	private boolean loadingOverlay;
	/**
	 * The panel whose selected item value sets the volume in onMenuAction 32 and 34. setupPanel
	 * assigns it for screens 4 and 10.
	 */
	private MenuPanel volumePanel;
	/**
	 * True when property 10 exists. It turns false for the rest of the session if the license
	 * manager's update returns 2.
	 */
	private boolean drmEnabled;
	/**
	 * Result of starting the license manager in mode 2 on entering state 80, and read by
	 * isEnabled(80).
	 */
	private boolean licenseOffered;
	/**
	 * True when the license manager supplies a title. Item 0 of screen 0 is then shown, labelled
	 * with that title.
	 */
	private boolean payReady;
	private LicenseManager licenseManager;
	private MobileLeague mobileLeague;
	private boolean licensePending;
	/**
	 * Five scores loaded from the "sciscore" record. Only loadScores writes to them here.
	 */
	private int[] scores = new int[5];
	/**
	 * Child panel caches for screens 11, 15, 21, 14 and 19. unloadState sets them to null so the
	 * next visit rebuilds them.
	 */
	private MenuPanel[] upgradePanels;
	private MenuPanel[] infoPanels;
	private MenuPanel[] stockPanels;
	private MenuPanel[] inventoryPanels;
	private MenuPanel[] extraPanels;
	private MenuPanel[] candidatePanels;
	/**
	 * Set by onMenuAction 1 and consumed by screen 10 in processInput, which then returns -4.
	 */
	private boolean backPressed;
	/**
	 * Result of the last payment launch. isEnabled 106 to 108 use it to switch between trial and
	 * paid menu items.
	 */
	public static boolean launched = false;
	
	/**
	 * Order matters: DRM detection and the license title come first, then the font, stored scores,
	 * a music reset and finally the saved settings, which override the free plays from property 7.
	 */
	public GameMenu(DCScissors scissors) {
		this.scissors = scissors;
		this.drmEnabled = ResourceManager.getProperty(10) != null;
		this.mobileLeague = ResourceManager.getMobileLeague();
		if (this.drmEnabled) {
			this.licenseManager = ResourceManager.getLicenseManager();
			this.payReady = this.licenseManager.getTitle() != null;
		}
		try {
			// A load failure leaves font null.
			this.font = new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
		}
		catch (IOException ex2) {}
		this.loadScores();
		// currentMusic is static, so it is reset here to make the first playStateMusic start a
		// track even if an earlier instance left an id behind.
		GameMenu.currentMusic = -1;
		this.loadSettings();
	}
	
	/**
	 * States 0, 10, 12, 13 and 18 keep their resources on entry. changeState calls releaseState
	 * for every other new state.
	 */
	private static boolean keepsResources(int screenId) {
		if (screenId != 0 && screenId != 10 && screenId != 18 && screenId != 12 && screenId != 13) {
			return false;
		}
		return true;
	}
	
	/**
	 * Replaces the item count for screens whose lists come from GameData tables, applies the
	 * layout, then hands off to the screen's builder. Example: screen 21 gets one slot per
	 * itemTable row whatever count the caller passed, and screens 25 and 26 get one.
	 */
	private void setPanelRegion(int screenId, MenuPanel panel, int type, int count, int align) {
		if (screenId == 11) {
			count = GameData.upgradeTable.length;
		} else if (screenId == 21) {
			count = GameData.itemTable.length;
		} else if (screenId == 20) {
			count = 2;
		} else if (screenId == 52) {
			count = 1;
		} else if (screenId == 15) {
			count = GameData.players.length;
		} else if (screenId == 14) {
			count = GameData.extrasTable.length;
		} else if (screenId == 19) {
			count = 3;
		} else if (screenId == 22) {
			count = 8;
		} else if (screenId == 25 || screenId == 26) {
			count = 1;
		} else if (screenId == 37 || screenId == 38 || screenId == 46 || screenId == 47 || screenId == 41 || screenId == 39 || screenId == 44 || screenId == 42 || screenId == 40 || screenId == 43 || screenId == 48) {
			count = 1;
		}
		panel.setLayout(type, count, align);
		// Screens 25 and 26 are redone as a one-item panel in style 10, titled with player 0.
		// Screen 26 shows text 237 and screen 25 shows text 35.
		if (screenId == 25 || screenId == 26) {
			panel.setLayout(1, 1, 1);
			panel.setStyle(10);
			panel.setCommand(1, 0);
			panel.setTitleSprite(ResourceManager.getString(GameData.players[0][0]) + " " + ResourceManager.getString(GameData.players[0][1]), GameLogic.getSprite(GameData.players[0][11]), 0);
			panel.setItem(0, 1, (screenId == 26) ? ResourceManager.getString(237) : ResourceManager.getString(35), null, -1);
			
			return;
		} else if (screenId == 11) {
			buildUpgradePanels(panel);
			return;
		} else if (screenId == 18) {
			
			// Screen 18 clears every checked mark each time its panel is laid out.
			for (int i = 0; i < panel.checked.length; ++i) {
				panel.checked[i] = false;
			}
		} else if (screenId == 22) {
			setupRecruitPanel(panel, count);
			return;
		} else if (screenId == 20) {
			describeEvent(panel);
			return;
		} else if (screenId == 52) {
			panel.setTitleSprite(ResourceManager.getString(433), GameLogic.getSprite(262187), 0);
			panel.setItem(0, 1, ResourceManager.getString(242), null, -1);
			return;
		} else if (screenId == 37 || screenId == 46 || screenId == 41 || screenId == 44) {
			// The title is set only when findPlayer(0) finds a slot. The text always comes from
			// column 4 of the current event row.
			int leader;
			if ((leader = GameData.findPlayer(0)) != -1) {
				String firstName = ResourceManager.getString(GameData.players[leader][0]);
				String lastName = ResourceManager.getString(GameData.players[leader][1]);
				panel.setTitleSprite(firstName + " " + lastName, GameLogic.getSprite(GameData.players[leader][11]), 0);
			}
			panel.setItem(0, 1, ResourceManager.getString(GameData.eventTable[GameData.eventParams[0]][4]), null, -1);
			return;
		} else if (screenId == 38 || screenId == 47 || screenId == 39 || screenId == 42) {
			describeTarget(panel, screenId);
			return;
		} else if (screenId == 40) {
			describeStatus(panel);
			return;
		} else if (screenId == 43) {
			// Screen 43 compares the score counter with column 11. Reaching it shows text 8 and
			// grants the money and unlock in columns 9 and 10. The counter is then reset to 0,
			// pass or fail.
			panel.setTitleSprite(null, GameLogic.getSprite(GameData.eventTable[GameData.eventParams[0]][13]), 1);
			int textId = GameData.eventTable[GameData.eventParams[0]][7];
			if (GameLogic.scoreCounter >= GameData.eventTable[GameData.eventParams[0]][11]) {
				textId = GameData.eventTable[GameData.eventParams[0]][8];
				GameData.addMoney(GameData.eventTable[GameData.eventParams[0]][9], 1);
				GameData.unlock(GameData.eventTable[GameData.eventParams[0]][10], true);
			}
			GameLogic.scoreCounter = 0;
			panel.setItem(0, 1, ResourceManager.getString(textId), null, -1);
			return;
		} else if (screenId == 15) {
			buildInfoPanels(panel);
			return;
		} else if (screenId == 21) {
			buildInventoryPanels(panel, screenId);
			return;
		} else if (screenId == 14) {
			buildExtraPanels(panel);
			return;
		} else if (screenId == 51) {
			// Screen 51 fills the panel for the slot from findPlayer(4), with text 423 after a win
			// and 424 otherwise.
			boolean won = GameData.hasWon();
			int joker = GameData.findPlayer(4);
			if (won) {
				GameLogic.fillPlayerPanel(panel, true, joker, 423, null);
				return;
			}
			GameLogic.fillPlayerPanel(panel, false, joker, 424, null);
			return;
		} else if (screenId == 19) {
			buildCandidatePanels(panel);
			return;
		} else {
			if (screenId == 48) {
				// Screen 48 shows the name and description of selectedRole, so selectedRole must
				// be a valid roleTable index when it opens.
				String roleName = ResourceManager.getString(GameData.roleTable[GameMenu.selectedRole][0]);
				String roleText = ResourceManager.getString(GameData.roleTable[GameMenu.selectedRole][1]);
				panel.setTitleSprite(roleName, GameLogic.getSprite(262187), 0);
				panel.setItemSprite(0, 1, roleText, null, -1);
			}
			return;
		}
	}
	
	/**
	 * Builds the recruit panel of screen 22. Item 0 is the level line, and items 1 to
	 * optionCount-1 show one role each. Example: with the count of 8 set in setPanelRegion, roles
	 * 0 to 6 fill items 1 to 7, and a role whose roleAvailable entry is false gets item state 1,
	 * which handleCommand refuses to select.
	 */
	private static void setupRecruitPanel(MenuPanel panel, int optionCount) {
		panel.setTitleSprite(ResourceManager.getString(236), GameLogic.getSprite(524326), 0);
		String separator = ": ";
		// French text puts a space before the colon, so the separator changes with the language.
		if (ResourceManager.getLanguage().equals("fr")) {
			separator = " : ";
		}
		panel.setItem(0, 1, ResourceManager.getString(455) + separator + GameData.levelNames[GameData.getLevel()], null, -1);
		panel.setItemFlags(0, 0, -1);
		// One animated sprite instance is shared by every role item.
		SpriteData anim = GameLogic.getAnimatedSprite(new int[] { 458792, 458792, 524338 });
		for (int i = 0; i < optionCount - 1; ++i) {
			panel.setItemSprite(i + 1, 0, ResourceManager.getString(GameData.roleTable[i][0]), anim, -1);
			if (GameData.roleAvailable[i]) {
				panel.setItemState(i + 1, 0);
			} else {
				panel.setItemState(i + 1, 1);
			}
		}
	}
	
	/**
	 * Creates the upgrade child panels once (kept until unloadState 11), then refreshes them on
	 * every call. Upgrades past unlockedLevel show text 227 and are disabled. Purchased ones show
	 * text 226 and are disabled. The rest show a total price equal to the unit price in column 4
	 * times column 1. Example: unit price 50 with column 1 equal to 3 shows "-$150" and "-50".
	 */
	private void buildUpgradePanels(MenuPanel panel) {
		String starsStr = ResourceManager.getString(213);
		if (null == this.upgradePanels) {
			this.upgradePanels = new MenuPanel[GameData.upgradeTable.length];
			for (int i = 0; i < this.upgradePanels.length; ++i) {
				String upgradeName = ResourceManager.getString(GameData.upgradeTable[i][0]);
				if (i > 3) {
					upgradeName = starsStr + " " + upgradeName;
				}
				this.upgradePanels[i] = new MenuPanel();
				this.upgradePanels[i].setLayout(1, 3, 1);
				this.upgradePanels[i].setCommand(5, 1);
				this.upgradePanels[i].setStyle(4);
				this.upgradePanels[i].setTitleSprite(upgradeName, GameLogic.getSprite(GameData.upgradeTable[i][7]), 0);
			}
		}
		
		for (int i = 0; i < this.upgradePanels.length; ++i) {
			String upgradeName = ResourceManager.getString(GameData.upgradeTable[i][0]);
			if (i > 6) {
				upgradeName = starsStr + upgradeName;
			}
			int unitPrice = GameData.upgradeTable[i][4];
			int totalPrice = unitPrice * GameData.upgradeTable[i][1];
			if (i > GameData.unlockedLevel) {
				this.upgradePanels[i].setItem(0, 1, ResourceManager.getString(227), null, -1);
				// handleCommand reads this disabled flag to refuse selection on screen 11.
				this.upgradePanels[i].disabled = true;
				// Locked and purchased upgrades keep only their status line.
				this.upgradePanels[i].removeItem(1);
			} else if (GameData.purchased[i]) {
				this.upgradePanels[i].setItem(0, 1, ResourceManager.getString(226), null, -1);
				this.upgradePanels[i].disabled = true;
				this.upgradePanels[i].removeItem(1);
			} else {
				this.upgradePanels[i].disabled = false;
				this.upgradePanels[i].setCommand(0, 0);
				this.upgradePanels[i].setItemSprite(0, 1, "-$" + totalPrice, GameLogic.getSprite(524336), -1);
				this.upgradePanels[i].setItemSprite(1, 1, "-" + unitPrice, GameLogic.getSprite(131111), -1);
			}
		}
		
		for (int i = 0; i < this.upgradePanels.length; ++i) {
			panel.setChild(i, this.upgradePanels[i]);
		}
	}
	
	/**
	 * Rebuilds the player info panels on every call, one per player slot. An occupied slot (first
	 * name not -1) shows role, condition with its percentage, the value from column 4 in text 234,
	 * a morale sprite and the role description. Empty slots are removed from the parent panel.
	 */
	private void buildInfoPanels(MenuPanel panel) {
		this.infoPanels = new MenuPanel[GameData.players.length];
		for (int i = 0; i < this.infoPanels.length; i++) {
			this.infoPanels[i] = new MenuPanel();
			this.infoPanels[i].setLayout(1, 5, 1);
			this.infoPanels[i].setStyle(4);
		}
		boolean show = false;
		for (int idx = 0; idx < this.infoPanels.length; ++idx) {
			if (GameData.players[idx][0] != -1) {
				show = true;
				String name = ResourceManager.getString(GameData.players[idx][0]);
				String lastName = ResourceManager.getString(GameData.players[idx][1]);
				String role = ResourceManager.getString(GameData.roleTable[GameData.players[idx][3]][0]);
				String condition = ResourceManager.getString(GameData.conditionNames[GameData.conditionIndex(GameData.players[idx][2])]);
				String conditionText = condition + " (" + GameData.players[idx][2] + "%)";
				// Morale in column 9 picks the sprite. Example: 15 uses the first alternative, 35
				// the second, and 50 or more keeps the default.
				int moraleSprite = 393246;
				if (GameData.players[idx][9] < 20) {
					moraleSprite = 131078;
				}
				else if (GameData.players[idx][9] < 50) {
					moraleSprite = 524316;
				}
				this.infoPanels[idx].setTitleSprite(name + " " + lastName, GameLogic.getSprite(GameData.players[idx][11]), 0);
				this.infoPanels[idx].setItemSprite(0, 1, role, null, -1);
				this.infoPanels[idx].setItemSprite(1, 1, conditionText, null, -1);
				this.infoPanels[idx].setItemSprite(2, 1, ResourceManager.format(ResourceManager.getString(234), new String[] { String.valueOf(GameData.players[idx][4]) }), GameLogic.getSprite(524336), -1);
				this.infoPanels[idx].setItemSprite(3, 1, null, GameLogic.getSprite(moraleSprite), -1);
				this.infoPanels[idx].setItemSprite(4, 1, ResourceManager.getString(GameData.roleTable[GameData.players[idx][3]][1]), null, -1);
				this.infoPanels[idx].setCommand(0, 0);
				this.infoPanels[idx].setCommand(5, 1);
				panel.setChild(idx, this.infoPanels[idx]);
			} else {
				panel.removeItem(idx);
			}
		}
		// With no occupied slot, panel 0 is stripped and reused as a placeholder showing text 370.
		if (!show) {
			this.infoPanels[0].removeItem(0);
			this.infoPanels[0].removeItem(1);
			this.infoPanels[0].removeItem(2);
			this.infoPanels[0].removeItem(3);
			this.infoPanels[0].removeItem(4);
			this.infoPanels[0].setCommand(5, 1);
			this.infoPanels[0].setTitleSprite(ResourceManager.getString(370), GameLogic.getSprite(262187), 0);
			this.infoPanels[0].setItem(0, 1, ResourceManager.getString(370), null, -1);
			panel.setChild(0, this.infoPanels[0]);
		}
	}
	
	/**
	 * Shows one child per item kind with a positive count: owned count in text 233, rarity and the
	 * description from column 6. Kinds with a zero count are removed from the parent. Screen 21
	 * starts from the inventoryPanels cache and any other screen from stockPanels, and missing
	 * panels are created here.
	 */
	private void buildInventoryPanels(MenuPanel menuPanel, int screenId) {
		MenuPanel[] panels = this.stockPanels;
		if (screenId == 21) {
			panels = this.inventoryPanels;
		}
		if (null == panels) {
			panels = new MenuPanel[GameData.itemCounts.length];
			for (int i = 0; i < panels.length; ++i) {
				panels[i] = new MenuPanel();
				panels[i].setLayout(1, 3, 1);
				panels[i].setCommand(0, 0);
				panels[i].setStyle(4);
			}
		}
		String ownedText = ResourceManager.getString(233);
		for (int i = 0; i < panels.length; ++i) {
			if (GameData.itemCounts[i] > 0) {
				String name = ResourceManager.getString(GameData.itemTable[i][1]);
				SpriteData sprite = GameLogic.getSprite(GameData.itemTable[i][3]);
				panels[i].setTitleSprite(name, sprite, 0);
				String count = ResourceManager.format(ownedText, new String[] { String.valueOf(GameData.itemCounts[i]) });
				String rarity = ResourceManager.getString(GameData.rarityNames[GameData.itemTable[i][2] - 1]);
				panels[i].setItemSprite(0, 1, count, GameLogic.getSprite(524336), -1);
				panels[i].setItemSprite(1, 1, rarity, null, -1);
				panels[i].setItemSprite(2, 1, ResourceManager.getString(GameData.itemTable[i][6]), null, -1);
				menuPanel.setChild(i, panels[i]);
			} else {
				menuPanel.removeItem(i);
			}
		}
	}
	
	/**
	 * Creates the extras panels once and fills one per extrasTable row whose name is not -1. The
	 * sprite comes from the sponsorTable row at the same index. When no row qualifies, panel 0
	 * shows texts 368 and 369 instead.
	 */
	private void buildExtraPanels(MenuPanel panel) {
		if (this.extraPanels == null) {
			this.extraPanels = new MenuPanel[GameData.extrasTable.length];
			for (int i = 0; i < this.extraPanels.length; i++) {
				this.extraPanels[i] = new MenuPanel();
				this.extraPanels[i].setLayout(1, 1, 1);
			}
		}
		boolean show = false;
		for (int idx = 0; idx < this.extraPanels.length; ++idx) {
			if (GameData.extrasTable[idx][0] != -1) {
				String name = ResourceManager.getString(GameData.extrasTable[idx][0]);
				String description = ResourceManager.getString(GameData.extrasTable[idx][1]);
				this.extraPanels[idx].setTitleSprite(name, GameLogic.getSprite(GameData.sponsorTable[idx][3]), 0);
				this.extraPanels[idx].setStyle(4);
				this.extraPanels[idx].setCommand(5, 1);
				show = true;
				this.extraPanels[idx].setItem(0, 1, description, null, -1);
				panel.setChild(idx, this.extraPanels[idx]);
			} else {
				panel.removeItem(idx);
			}
		}
		if (!show) {
			this.extraPanels[0].setCommand(5, 1);
			this.extraPanels[0].setStyle(4);
			this.extraPanels[0].setTitleSprite(ResourceManager.getString(368), GameLogic.getSprite(262187), 0);
			this.extraPanels[0].setItem(0, 1, ResourceManager.getString(369), null, -1);
			panel.setChild(0, this.extraPanels[0]);
		}
	}
	
	/**
	 * Asks GameData for candidates of selectedRole. The flag is true only when findPlayer(4) finds
	 * a slot whose column 7 equals 1. When no candidates come back, a single panel with text 376
	 * is shown. Panels are cached, so their count stays at the size of the first candidate list
	 * until unloadState 19.
	 */
	private void buildCandidatePanels(MenuPanel panel) {
		int joker;
		if ((joker = GameData.findPlayer(4)) != -1 && GameData.players[joker][7] == 1) {
			GameMenu.candidates = GameData.buildCandidates(selectedRole, true);
		} else {
			GameMenu.candidates = GameData.buildCandidates(selectedRole, false);
		}
		if (null != GameMenu.candidates) {
			if (null == this.candidatePanels) {
				this.candidatePanels = new MenuPanel[GameMenu.candidates.length];
				for (int i = 0; i < this.candidatePanels.length; ++i) {
					this.candidatePanels[i] = new MenuPanel();
					this.candidatePanels[i].setLayout(1, 2, 1);
					this.candidatePanels[i].setCommand(18, 0);
					this.candidatePanels[i].setCommand(11, 1);
					this.candidatePanels[i].setStyle(4);
				}
			}
			for (int i = 0; i < this.candidatePanels.length; ++i) {
				String name = ResourceManager.getString(GameData.firstNames[GameMenu.candidates[i][0]]) + " " + ResourceManager.getString(GameData.lastNames[GameMenu.candidates[i][1]]);
				// Argument order for template 429: full name, role name, condition with
				// percentage, value, role description.
				String[] args = new String[] {
						name,
						ResourceManager.getString(GameData.roleTable[GameMenu.candidates[i][3]][0]),
						ResourceManager.getString(GameData.conditionNames[GameData.conditionIndex(GameMenu.candidates[i][2])]) + " (" + GameMenu.candidates[i][2] + "%)",
						String.valueOf(GameMenu.candidates[i][4]),
						ResourceManager.getString(GameData.roleTable[GameMenu.candidates[i][3]][1])
				};
				String string = ResourceManager.format(ResourceManager.getString(429), args);
				this.candidatePanels[i].setTitleSprite(ResourceManager.getString(430), GameLogic.getSprite(GameMenu.candidates[i][11]), 0);
				this.candidatePanels[i].setItemSprite(0, 1, string, null, -1);
				panel.setChild(i, this.candidatePanels[i]);
			}
		} else {
			MenuPanel mp = new MenuPanel();
			mp.setLayout(1, 2, 1);
			mp.setCommand(1, 0);
			mp.setStyle(4);
			mp.setTitleSprite(ResourceManager.getString(430), GameLogic.getSprite(262187), 0);
			mp.setItemSprite(0, 1, ResourceManager.getString(376), null, -1);
			panel.setChild(0, mp);
		}
	}
	
	/**
	 * Writes the settings record "scisett" as two ints. An IOException leaves the earlier record
	 * as it was.
	 */
	public final void saveSettings() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Record layout: the free plays, then volume, as two ints. loadSettings reads them in
			// the same order.
			out.writeInt(DCScissors.freePlays);
			out.writeInt(ResourceManager.getVolume());
			out.close();
			ResourceManager.saveRecord("scisett", bytes.toByteArray(), 1);
		} catch (IOException ex) {
		}
	}
	
	/**
	 * Reads five ints from "sciscore". A shorter record throws an EOFException, which is caught,
	 * so the entries already read keep their new values and the rest stay as they were.
	 */
	private void loadScores() {
		byte[] data;
		if ((data = ResourceManager.loadRecord("sciscore")) != null) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				for (int i = 0; i < 5; ++i) {
					this.scores[i] = dis.readInt();
				}
			} catch (IOException ex) {
			}
		}
	}
	
	/**
	 * Applies property 7 first and then the saved record, so a saved count of free plays wins over
	 * the initial setting.
	 */
	private void loadSettings() {
		// Property 7 supplies the initial free plays. A saved record read below overrides it.
		if (ResourceManager.getProperty(7) != null) {
			DCScissors.freePlays = ResourceManager.getInitialSetting();
		}
		byte[] data;
		if ((data = ResourceManager.loadRecord("scisett")) != null) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				DCScissors.freePlays = dis.readInt();
				// One stored volume is applied to both the music and the sound channels.
				int volume = dis.readInt();
				ResourceManager.setMusicVolume(volume);
				ResourceManager.setSfxVolume(volume);
				dis.close();
			} catch (IOException ex) {}
		}
	}
	
	/**
	 * Callers use this to re-trigger the track of the current screen after its panel changes.
	 */
	public final void editCurrentPanel() {
		// Setting currentMusic to -1 forces the next playStateMusic to call playMusic again even for
		// the same id. The pending flag makes processInput do that on the next tick.
		this.cursorRefreshPending = true;
		GameMenu.currentMusic = -1;
	}
	
	/**
	 * Runs once per tick with the elapsed milliseconds. It counts down the input lock, serves a
	 * pending license request, replays music when asked, then lets the case for screenId consume
	 * pending flags or advance timers. It returns -1 when the screen stays, otherwise a next-state
	 * id or a negative control code.
	 */
	public final int processInput(int screenId, int timespan) {
		GameMenu.inputLockTimer -= timespan;
		
		// A pending license request takes precedence over everything else on this tick and returns
		// 39.
		if (this.drmEnabled && this.licensePending) {
			this.licensePending = false;
			return 39;
		}
		if (this.cursorRefreshPending) {
			this.cursorRefreshPending = false;
			// Only these menu screens replay their music after editCurrentPanel.
			switch (screenId) {
				case -259:
				case 0:
				case 1:
				case 2:
				case 3:
				case 5:
				case 16:
				case 17:
				case 50: {
					GameMenu.playStateMusic(screenId);
					break;
				}
				default: {
					break;
				}
			}
		}
		switch (screenId) {
			case 10: {
				if (this.backPressed) {
					this.backPressed = false;
					return -4;
				}
				break;
			}
			case 11: {
				// An upgrade that has not been purchased is handed to GameLogic and leads to state
				// 50. Selecting a purchased one only clears the flag.
				if (GameMenu.selectPending) {
					GameMenu.selectPending = false;
					if (!GameData.purchased[GameMenu.currentPanel.selectedIndex]) {
						GameLogic.selectedItem = GameMenu.currentPanel.selectedIndex;
						return 50;
					}
				}
				break;
			}
			case 15: {
				if (GameMenu.selectPending) {
					GameMenu.selectPending = false;
					GameLogic.selectedInfo = GameMenu.currentPanel.selectedIndex;
					return 63;
				}
				break;
			}
			case 19: {
				// A confirm on the recruit screen copies the chosen candidate's columns into
				// GameData.recruitPlayer. Confirm and cancel both return 71.
				if (GameMenu.actionPending && null != GameMenu.candidates) {
					int[] candidate;
					GameData.recruitPlayer((candidate = GameMenu.candidates[GameMenu.currentPanel.selectedIndex])[0], candidate[1], candidate[3], candidate[2], candidate[4], candidate[11]);
				}
				if (!GameMenu.actionPending && !GameMenu.cancelPending) {
					break;
				}
				GameMenu.actionPending = false;
				GameMenu.cancelPending = false;
				return 71;
			}
			case 20: {
				// Events 15 and 16 advance GameLogic on every tick while the screen shows.
				if (GameData.eventType == 15 || GameData.eventType == 16) {
					GameLogic.tickEvent(timespan);
				}
				if (!GameMenu.actionPending && !GameMenu.cancelPending) {
					break;
				}
				if (GameData.eventType == 20) {
					// For type 20 the unlock happens only when the first parameter is 100, using
					// column 9 of event row 100.
					if (GameData.eventParams[0] == 100) {
						GameData.unlock(GameData.eventTable[GameData.eventParams[0]][9], true);
					}
				} else if (GameData.eventType == 1) {
					if (GameMenu.actionPending) {
						GameData.removePlayer(GameData.eventParams[0]);
					}
				} else if (GameData.eventType == 10) {
					if (GameMenu.actionPending) {
						// Accepting type 10 doubles the count of item 0 by a one-bit shift.
						// Example: 3 becomes 6.
						GameData.itemCounts[0] <<= 1;
					}
				} else if (GameData.eventType == 14) {
					// Type 14 unlocks on either answer.
					if (GameMenu.actionPending || GameMenu.cancelPending) {
						GameData.unlock(GameData.eventParams[0], true);
					}
				} else if (GameData.eventType == 5) {
					if (GameMenu.actionPending) {
						GameData.acceptEvent(GameData.eventParams[0]);
					} else if (GameMenu.cancelPending && GameData.eventParams[1] == 1) {
						GameData.declineEvent(GameData.eventParams[0]);
					}
				}
				GameMenu.actionPending = false;
				GameMenu.cancelPending = false;
				// Any answer on screen 20 clears both flags and returns 72.
				return 72;
			}
			case 21: {
				if (GameMenu.selectPending) {
					GameMenu.selectPending = false;
					// Only an item in stock is used, and that leads to state 61.
					if (GameData.itemCounts[GameMenu.currentPanel.selectedIndex] > 0) {
						GameLogic.usedItem = GameMenu.currentPanel.selectedIndex;
						GameData.useItem(GameLogic.usedItem);
						return 61;
					}
				}
				break;
			}
			case 22: {
				if (GameMenu.selectPending) {
					GameMenu.selectPending = false;
					// Minus one because item 0 of the state-22 panel is the level line from
					// setupRecruitPanel. Role options start at item 1, so item 1 maps to
					// roleTable[0].
					GameMenu.selectedRole = GameMenu.currentPanel.selectedIndex - 1;
					return 137;
				}
				break;
			}
			case 38: {
				if (GameData.eventType == 107) {
					if (GameMenu.actionPending) {
						// Accepting type 107 pays column 8 on channel 8 and marks the event done.
						GameData.addMoney(GameData.eventTable[GameData.eventParams[0]][8], 8);
						GameData.eventDone[GameData.eventParams[0]] = true;
					}
				} else if (GameData.eventType == 100) {
					if (GameMenu.actionPending || GameMenu.cancelPending) {
						GameData.unlock(GameData.eventTable[GameData.eventParams[0]][9], true);
					}
				} else if (GameData.eventType == 106) {
					if (GameMenu.cancelPending) {
						// Cancelling type 106 clears the pending event.
						GameData.pendingEvent = 0;
					}
				} else if (GameData.eventType == 108) {
					// For type 108 this reset runs on every tick the screen shows, not only on a
					// key: every cell becomes visible and unflagged, and all cell values and used
					// marks are cleared.
					for (int i = 0; i < GameLogic.getGridWidth() * GameLogic.getGridHeight(); i++) {
						GameLogic.cellVisible[i] = true;
						GameLogic.cellFlagged[i] = false;
					}
					for (int i = 0; i < GameData.cellValues.length; i++) {
						GameData.cellValues[i] = 0;
					}
					for (int i = 0; i < GameData.cellUsed.length; i++) {
						GameData.cellUsed[i] = false;
					}
					GameData.eventDone[GameData.eventParams[0]] = true;
				}
				if (!GameMenu.actionPending && !GameMenu.cancelPending) {
					break;
				}
				GameMenu.actionPending = false;
				GameMenu.cancelPending = false;
				return 71;
			}
			case 47: {
				// Screen 47 resolves the event on confirm but returns -1, so the state does not
				// change here.
				if (GameMenu.actionPending) {
					GameData.resolveEvent(GameData.eventParams[0]);
					GameMenu.actionPending = false;
				}
				GameMenu.cancelPending = false;
				break;
			}
			// Screen 48 confirms on action and returns -1 for both answers.
			case 48: {
				if (GameMenu.actionPending) {
					GameData.confirmEvent();
				}
				if (!GameMenu.actionPending && !GameMenu.cancelPending) {
					break;
				}
				GameMenu.actionPending = false;
				GameMenu.cancelPending = false;
				break;
			}
			case 53: {
				// The first tick on 53 sets the waiting text and rebuilds the panel through
				// changeState into the same state.
				if (null == GameMenu.paymentText) {
					GameMenu.paymentText = ResourceManager.getString(465);
					this.changeState(GameMenu.lastState, GameMenu.lastState, GameMenu.currentPanel);
				}
				// Each successful payment since the last check swaps the text and re-enters the
				// same state once. paymentsShown then catches up with paymentCount.
				if (this.paymentCount != this.paymentsShown) {
					GameMenu.paymentText = ResourceManager.getString(466);
					this.paymentsShown = this.paymentCount;
					this.changeState(GameMenu.lastState, GameMenu.lastState, GameMenu.currentPanel);
				}
				break;
			}
			case 55: {
				// Entry sets introTimer to 0, so any positive timespan ends the intro on the first
				// tick with -2.
				this.introTimer -= timespan;
				if (this.introTimer < 0) {
					return -2;
				}
				break;
			}
			case 56: {
				// The splash lasts 5000 ms from entry, or ends on the next tick after the fire key
				// sets the timer to 0.
				this.splashTimer -= timespan;
				if (this.splashTimer < 0) {
					return -2;
				}
				break;
			}
			case 57: {
				// Any nonzero result from the league screen ends it with -3.
				if (this.mobileLeague.update(timespan) != 0) {
					return -3;
				}
				break;
			}
			case 60:
			case 61:
			case 62: {
				if (this.drmEnabled) {
					int result;
					// Result 2 switches DRM and the license title off for the rest of the session,
					// and any nonzero result leaves the screen with -2.
					if ((result = this.licenseManager.update(timespan)) == 2) {
						this.drmEnabled = false;
						this.payReady = false;
					}
					if (result != 0) {
						return -2;
					}
				}
				break;
			}
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 75:
			case 76:
			case 77:
			case 78: {
				// lastResult is cleared after every update. A result of 2 ends the game; a balance
				// of GOAL or more submits the high score, wipes progress and goes to 88.
				int result = GameLogic.update(timespan);
				GameLogic.lastResult = 0;
				// GameLogic results map to states: 1 to 17, 3 to 49, 4 to 48, 5 to 75. Result 0
				// stays on the screen.
				if (result == 1) {
					return 17;
				}
				if (result == 2) {
					GameData.gameFinished = true;
					if (GameData.balance >= GameData.GOAL) {
						this.mobileLeague.submitScore(0, new int[] { GameData.highScore }, null);
					}
					if (GameData.balance >= GameData.GOAL) {
						GameMenu.resetProgress();
						return 88;
					}
					return -2;
				}
				if (result == 3) {
					return 49;
				}
				if (result == 4) {
					return 48;
				}
				if (result == 5) {
					return 75;
				}
				break;
			}
			case 73:
			case 74: {
				// States 73 and 74 react only to result 2, which returns -2 without the
				// end-of-game handling above.
				int result = GameLogic.update(timespan);
				GameLogic.lastResult = 0;
				if (result == 2) {
					return -2;
				}
				break;
			}
			default: {
				break;
			}
		}
		// Counts down the cheat notice shown on screen 0.
		if (this.cheatPanelTimer > 0) {
			this.cheatPanelTimer -= timespan;
		}
		return -1;
	}
	
	/**
	 * Order of work: save the outgoing selection, release resources for the new state, run its
	 * entry action, pick music, make menuPanel current and restore its saved selection, lock input
	 * and clear pending flags, then record lastState.
	 */
	public final void changeState(int previousState, int newState, MenuPanel menuPanel) {
		// Only panels of type 0 and 101 save and restore a selection.
		if (null != GameMenu.currentPanel && (GameMenu.currentPanel.type == 0 || GameMenu.currentPanel.type == 101)) {
			GameMenu.savedSelections[previousState] = GameMenu.currentPanel.selectedIndex;
		}
		
		if (!keepsResources(newState)) {
			this.scissors.releaseState(newState);
		}
		
		switch (newState) {
			case 0: {
				// Returning to 0 from 4 saves settings only. Returning from 10 or 18 saves the
				// game as well.
				if (previousState == 4) {
					this.saveSettings();
					break;
				}
				if (previousState != 10 && previousState != 18) {
					break;
				}
				GameData.save();
				this.saveSettings();
				break;
			}
			case 18: {
				if (GameData.gameFinished) {
					GameData.save();
				}
				// Arriving from 64 or 36 marks flag 1.
				if (previousState == 64 || previousState == 36) {
					GameData.flags[1] = true;
					// The panel was laid out before the flag was set: open its items now.
					GameMenu.applyVisibility(18, menuPanel);
				}
				// Only arrivals from 12 or 13 set the panel timeout.
				if (previousState != 12 && previousState != 13) {
					break;
				}
				menuPanel.timeout = 1000;
				break;
			}
			case 53: {
				// The payment screen is one full-screen item holding paymentText.
				menuPanel.setLayout(1, 1, 3);
				menuPanel.setItem(0, 1, GameMenu.paymentText, null, 0);
				menuPanel.setBounds(0, 0, ResourceManager.getWidth(), ResourceManager.getHeight());
				break;
			}
			case 55: {
				this.introTimer = 0;
				break;
			}
			case 56: {
				this.splashTimer = 5000;
				break;
			}
			case 57: {
				this.loadingOverlay = true;
				// Preload runs synchronously inside this call, with the flag set just around it.
				ResourceManager.preload();
				this.loadingOverlay = false;
				this.mobileLeague.start(0);
				break;
			}
			case 62: {
				if (this.drmEnabled) {
					this.licenseManager.start(4);
				}
				break;
			}
			case 71:
				// State 71 also sets flag 0, which hides the item checked by isEnabled(85), before
				// joining the other game states.
				GameData.flags[0] = true;
				// fall through
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78: {
				GameLogic.changeState(previousState, newState);
				break;
			}
			case 80: {
				if (this.drmEnabled) {
					this.licenseOffered = this.licenseManager.start(2);
				}
				break;
			}
			default: {
				break;
			}
		}
		
		GameMenu.playStateMusic(newState);
		GameMenu.currentPanel = menuPanel;
		if (null != GameMenu.currentPanel && (GameMenu.currentPanel.type == 0 || GameMenu.currentPanel.type == 101)) {
			// savedSelections holds 0 for a state never left, so the first visit starts at item 0.
			GameMenu.currentPanel.select(GameMenu.savedSelections[newState]);
			GameMenu.currentPanel.scrollToSelection();
		}
		// Screen 22 starts at item 0 every time, overriding the restored selection.
		if (newState == 22) {
			menuPanel.select(0);
		}
		// Input is locked for 500 ms after every change except between 64 and 65 in either
		// direction and any change into or out of 68. Example: 64 to 65 keeps accepting keys at
		// once, while 65 to 66 locks them.
		if ((newState != 64 || previousState != 65) && (previousState != 64 || newState != 65) && previousState != 68 && newState != 68) {
			GameMenu.inputLockTimer = 500;
		}
		GameMenu.selectPending = false;
		GameMenu.actionPending = false;
		GameMenu.cancelPending = false;
		// lastState lets setMusicOn and the state-53 refresh rebuild the current screen without a
		// state id.
		GameMenu.lastState = newState;
	}
	
	/**
	 * Routes a key to the current screen. A keyState of 3 is matched against command ids in
	 * keyCode, and a keyState of 0 against the key's game action (fire). Most menu cases only set
	 * a pending flag for processInput. Nothing is handled while the input lock runs.
	 */
	public final void handleCommand(int screenId, int keyCode, int keyState) {
		if (GameMenu.inputLockTimer > 0) {
			return;
		}
		
		int action = ResourceManager.getGameAction(keyCode);
		
		switch (screenId) {
			case 0: {
				if (keyState == 0) {
					// remember the last key presses and enable cheats when they match the secret sequence
					GameMenu.comboInput[GameMenu.comboPosition % GameMenu.comboSequence.length] = keyCode & 0xf;
					boolean mismatch = false;
					for (int i = 0; i < GameMenu.comboSequence.length && !mismatch; i++) {
						if (GameMenu.comboInput[(GameMenu.comboPosition + i + 1) % GameMenu.comboSequence.length] != GameMenu.comboSequence[i]) {
							mismatch = true;
						}
					}
					if (!mismatch) {
						GameMenu.cheatsEnabled = true;
						// While cheatPanelTimer stays above zero, paintPanel draws cheatPanel over
						// screen 0. processInput counts the timer down by each timespan.
						this.cheatPanelTimer = 5000;
					}
					GameMenu.comboPosition++;
					return;
				}
				break;
			}
			case 8: {
				System.out.println("MenuIDs.STATE_LANGUAGE_QUERY8");
				return;
			}
			case 11:
			case 15:
			case 21:
			case 22: {
				// Selection happens on a confirm command (keyCode 0 or 1) or on fire. It
				// is refused for a disabled upgrade panel on 11 and for an item in state 1 on 22.
				if ((keyState == 3 && (keyCode == 0 || keyCode == 1) || keyState == 0 && action == Canvas.KEY_NUM5)
						&& (screenId != 11 || !this.upgradePanels[GameMenu.currentPanel.selectedIndex].disabled)
						&& (screenId != 22 || GameMenu.currentPanel.getItemState(GameMenu.currentPanel.selectedIndex) != 1)) {
					GameMenu.selectPending = true;
					return;
				}
				break;
			}
			case 18: {
				// Cheat keys on screen 18: 1 adds 3000 on channel 1, 2 subtracts 1000 on channel
				// 8, 3 applies unlock 100, 0 adds a bonus of 100, and star raises column 2 of
				// every player slot by one, empty slots included.
				if (GameMenu.cheatsEnabled && keyState == 0) {
					if (keyCode == Canvas.KEY_NUM1) {
						GameData.addMoney(3000, 1);
						return;
					}
					if (keyCode == Canvas.KEY_NUM2) {
						GameData.addMoney(-1000, 8);
						return;
					}
					if (keyCode == Canvas.KEY_NUM3) {
						GameData.unlock(100, false);
						return;
					}
					if (keyCode == Canvas.KEY_NUM0) {
						GameLogic.addBonus(100);
						return;
					}
					if (keyCode == Canvas.KEY_STAR) {
						for (int i = 0; i < GameData.players.length; ++i) {
							GameData.players[i][2]++;
						}
					}
				}
				break;
			}
			case 19:
			case 20:
			case 38:
			case 47:
			case 48: {
				// Confirm-type commands and fire set actionPending. Back-type commands set
				// cancelPending. processInput decides what each means for the screen.
				if (keyState == 3 && (keyCode == 2 || keyCode == 1 || keyCode == 18 || keyCode == 40) || keyState == 0 && action == Canvas.KEY_NUM5) {
					GameMenu.actionPending = true;
					return;
				}
				if (keyState == 3 && (keyCode == 7 || keyCode == 36 || keyCode == 11)) {
					GameMenu.cancelPending = true;
					return;
				}
				break;
			}
			case 52: {
				// Screen 52 resets all progress directly in the key handler, with no pending flag.
				if (keyState == 3 && (keyCode == 0 || keyCode == 1) || keyState == 0 && action == Canvas.KEY_NUM5) {
					GameMenu.resetProgress();
				}
				break;
			}
			case 53: {
				// Only keyCode 1 counts here, whatever the keyState.
				if (keyCode == 1) {
					// The payment call runs on its own thread, off the thread delivering the key.
					// On success paymentCount grows; state 53 in processInput sees it differ from
					// paymentsShown and rebuilds the panel once.
					new Thread() {
						public final void run() {
							GameMenu.launched = GameMenu.launchPayment();
							if (GameMenu.launched) {
								GameMenu.this.paymentCount++;
							}
							GameData.save();
						}
					}.start();
					return;
				}
				break;
			}
			case 54: {
				if (keyCode == 1) {
					// The page request runs on its own thread like the payment call.
					new Thread() {
						public final void run() {
							GameMenu.openStorePage();
						}
					}.start();
					return;
				}
				break;
			}
			case 55: {
				if (keyState == 0 && action == Canvas.KEY_NUM5) {
					this.introTimer = 0;
					return;
				}
				break;
			}
			case 56: {
				if (keyState == 0 && action == Canvas.KEY_NUM5) {
					this.splashTimer = 0;
					return;
				}
				break;
			}
			case 57: {
				System.out.println("MenuIDs.STATE_MOBILE_LEAGUE57");
				// The league screen receives every key.
				this.mobileLeague.handleKey(keyCode, keyState);
				return;
			}
			case 58: {
				System.out.println("MenuIDs.STATE_TELL_A_FRIEND58");
				return;
			}
			case 59: {
				System.out.println("MenuIDs.STATE_GET_MORE_GAMES59");
				return;
			}
			case 60:
			case 61: {
				System.out.println("MenuIDs.STATE_LICENSE_MANAGER60");
				if (this.drmEnabled) {
					this.licenseManager.handleKey(keyCode, keyState);
					return;
				}
				break;
			}
			case 62: {
				System.out.println("MenuIDs.STATE_LICENSE_MANAGER_GET_GAME62");
				if (this.drmEnabled) {
					this.licenseManager.handleKey(keyCode, keyState);
					return;
				}
				break;
			}
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 84: {
				// Game screens pass every key to GameLogic.
				GameLogic.handleKey(keyCode, keyState);
				return;
			}
			default: {
				break;
			}
		}
		
	}
	
	/**
	 * Answers whether menu entry n is shown or enabled. Several answers depend on the current
	 * event type, on unlocks or on the trial and payment state. Entries 81, 82, 84, 99 and 87 also
	 * set flag 1 as a side effect of being asked.
	 */
	public final boolean isEnabled(int n) {
		switch (n) {
			case 79: {
				break;
			}
			case 80: {
				return this.drmEnabled && this.licenseOffered;
			}
			case 81:
			case 82:
			case 84:
			case 99: {
				GameData.flags[1] = true;
				return GameData.findFreeSlot() != -1;
			}
			case 83: {
				return GameData.eventType == 0;
			}
			case 85: {
				return !GameData.flags[0];
			}
			case 86: {
				return !GameData.flags[1];
			}
			case 87: {
				GameData.flags[1] = true;
				return GameData.isUnlocked(5);
			}
			case 88: {
				return GameData.isUnlocked(7);
			}
			case 89: {
				return GameData.isUnlocked(6);
			}
			case 90: {
				return GameData.isUnlocked(11);
			}
			case 91: {
				return GameData.isUnlocked(12);
			}
			case 92: {
				return !GameData.tutorialDone;
			}
			case 93: {
				if (GameData.eventType == 100 || GameData.eventType == 101 || GameData.eventType == 105 || GameData.eventType == 106 || GameData.eventType == 107 || GameData.eventType == 108) {
					return true;
				}
				return false;
			}
			case 94: {
				return GameData.eventType == 104;
			}
			case 95: {
				return GameData.eventType == 103;
			}
			case 96: {
				return GameData.isUnlocked(15);
			}
			case 97: {
				if (GameData.flags[3]) {
					return GameData.isUnlocked(8);
				}
				return false;
			}
			case 98: {
				return GameData.eventType == 102;
			}
			case 100: {
				return GameData.eventTable[GameData.eventParams[0]][4] != -1 && GameData.eventType != 108;
			}
			case 101: {
				return GameData.isUnlocked(16);
			}
			case 102: {
				return GameData.findPlayer(4) != -1;
			}
			case 103: {
				return GameData.eventType == 6;
			}
			case 104: {
				return GameData.eventType == 4;
			}
			case 105: {
				return GameData.eventType == 2;
			}
			case 106: {
				// Entry 106 needs free plays left and no payment. After a payment it is false, and
				// with no plays left and no payment it falls to the final false.
				if (DCScissors.freePlays > 0 && !GameMenu.launched) {
					return true;
				}
				if (GameMenu.launched) {
					return false;
				}
				break;
			}
			case 107: {
				return GameMenu.launched;
			}
			case 108: {
				// Entry 108 is true when a payment went through or when no free plays remain.
				// Example: 2 plays and no payment gives false, and 0 plays gives true.
				if (!GameMenu.launched && (DCScissors.freePlays != 0 || GameMenu.launched)) {
					return false;
				}
				return true;
			}
			default: {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Empties the "scilogics" record, resets GameData and saves the fresh state.
	 */
	private static void resetProgress() {
		ResourceManager.saveRecord("scilogics", null, 0);
		GameData.reset();
		GameData.save();
	}
	
	/**
	 * Builds the one-line notice shown over screen 0 after the combo, laid out by the screen-0
	 * rules of layoutPanel.
	 */
	private void initCheatPanel() {
		this.cheatPanel = new MenuPanel();
		this.cheatPanel.setLayout(1, 1, 3);
		this.cheatPanel.setItem(0, 1, ResourceManager.getString(441), null, -1);
		this.cheatPanel.setStyle(1);
		this.layoutPanel(0, this.cheatPanel);
	}
	
	/**
	 * Draws the non-menu screens: splash, league, license and the game states. The progress bar is
	 * drawn over any screen while loadingOverlay is set.
	 */
	public final void paint(int screenId, Graphics graphics) {
		switch (screenId) {
			case 56:
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, ResourceManager.getWidth(), ResourceManager.getHeight());
				// The splash is centred on screen over a white fill.
				graphics.drawImage(this.splashImage, ResourceManager.getWidth() >> 1, ResourceManager.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 57:
				this.mobileLeague.paint(graphics);
				break;
			case 60:
			case 61:
				if (this.drmEnabled) {
					// License states 60 and 61 clear the screen to white first. State 62 draws the
					// license manager without clearing.
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, ResourceManager.getWidth(), ResourceManager.getHeight());
					this.licenseManager.paint(graphics);
				}
				break;
			case 62:
				if (this.drmEnabled) {
					this.licenseManager.paint(graphics);
				}
				break;
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
				GameLogic.paint(graphics);
				break;
			default:
				break;
		}
		if (this.loadingOverlay) {
			this.scissors.paintProgress(graphics, 50);
		}
	}
	
	/**
	 * The cheat notice is drawn after the panel, so it sits on top of screen 0.
	 */
	public final void paintPanel(int screenId, Graphics graphics, MenuPanel panel) {
		panel.paint(graphics);
		if (screenId == 0 && this.cheatPanel != null && this.cheatPanelTimer > 0) {
			this.cheatPanel.paint(graphics);
		}
	}
	
	/**
	 * Handles panel actions. Most only set a flag or a setting, and quitting only raises
	 * quitRequested on the MIDlet.
	 */
	public final void onMenuAction(int action) {
		switch (action) {
			case 1:
				this.backPressed = true;
				return;
			case 4:
				// Play with a free play of the trial: one is used and the count is saved.
				DCScissors.freePlays--;
				this.saveSettings();
				return;
			case 10:
				GameMenu.setMusicOn(true);
				return;
			case 11:
				GameMenu.setMusicOn(false);
				return;
			case 12:
				GameMidlet.getInstance().quitRequested = true;
				return;
			case 18:
			case 21:
				return;
			case 20:
				return;
			case 32:
			case 34: {
				int volume;
				// The selected item value becomes the volume of both channels. Zero also turns
				// musicOn off. A nonzero value plays a test sound.
				GameMenu.musicOn = (volume = this.volumePanel.getItemValue(this.volumePanel.selectedIndex)) != 0;
				ResourceManager.setMusicVolume(volume);
				ResourceManager.setSfxVolume(volume);
				if (GameMenu.musicOn) {
					ResourceManager.playSound(65541, 1);
				}
				break;
			}
			case 41:
				return;
			default:
				break;
		}
	}
	
	/**
	 * Returns the text unchanged.
	 */
	public final String filterText(String s) {
		return s;
	}
	
	/**
	 * Phase 1 gives screen 7 the bitmap font. Phase 2 binds the volume panel for screens 4 and 10
	 * and shows the current volume in item 1 or item 2 respectively, then applies the visibility
	 * rules for 12 and 18.
	 */
	public final void setupPanel(int screenId, MenuPanel panel, int phase) {
		if (phase == 1) {
			switch (screenId) {
				case 7:
					panel.setFonts(null, this.font, this.font);
					break;
				default:
					break;
			}
		}
		if (phase == 2) {
			switch (screenId) {
				case 4:
					this.volumePanel = panel;
					panel.setItemValue(1, ResourceManager.getVolume());
					break;
				case 10:
					this.volumePanel = panel;
					panel.setItemValue(2, ResourceManager.getVolume());
					break;
				default:
					break;
			}
			GameMenu.applyVisibility(screenId, panel);
		}
	}
	
	public final int getActionCount(int group) {
		switch (group) {
			case 0:
				// Group 0 runs 5 setup steps only until runSetupStep step 4 sets setupDone.
				// onStepEnd resets setupDone.
				if (!this.setupDone) {
					return 5;
				}
				return 0;
			case 2:
				// Group 2 has ten steps, matching the ten load steps of GameLogic.
				return 10;
			default:
				return 0;
		}
	}
	
	/**
	 * Group 0 runs the setup steps until setupDone. Group 2 forwards each step to GameLogic and
	 * preloads the menu states used during play.
	 */
	public final void onStep(int group, int step) {
		switch (group) {
			case 0:
				if (!this.setupDone) {
					this.runSetupStep(step);
					return;
				}
				break;
			case 2:
				GameLogic.onStep(step);
				// Steps 7 to 9 retain states 10, 18, 12 and 13. onStepEnd releases 18, 12 and 13
				// again when the game group is left for any group but 3.
				if (step == 7) {
					this.scissors.preloadState(10);
				}
				if (step == 8) {
					this.scissors.preloadState(18);
					this.scissors.preloadState(12);
				}
				if (step == 9) {
					this.scissors.preloadState(13);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Leaving group 0 for any group but 1 drops the cheat panel and resets setupDone, so setup
	 * runs again next time. Leaving group 2 for any group but 3 ends GameLogic's step phase and
	 * releases 18, 12 and 13.
	 */
	public final void onStepEnd(int group, int newGroup) {
		switch (group) {
			case 0:
				if (newGroup != 1) {
					this.cheatPanel = null;
					this.setupDone = false;
					return;
				}
				break;
			case 2:
				if (newGroup != 3) {
					GameLogic.onStepEnd();
					this.scissors.releaseState(18);
					this.scissors.releaseState(12);
					this.scissors.releaseState(13);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Number of load steps per screen. States 64, 65 and 76 skip loading when GameLogic already
	 * holds loaded data.
	 */
	public final int getLoadStepCount(int screenId) {
		switch (screenId) {
			case 11:
				return 0;
			case 55:
				return 3;
			case 56:
				return 3;
			case 59:
				return 3;
			case 63:
			case 66:
			case 67:
			case 69:
			case 70:
			case 72:
			case 73:
			case 74:
			case 75:
			case 77:
			case 78:
				return 10;
			case 64:
			case 65:
			case 76:
				if (GameLogic.loadedData == null) {
					return 10;
				}
				return 0;
			default:
				return 0;
		}
	}
	
	/**
	 * For 55 and 56 only step 1 loads anything: the sprite group for the intro, the splash image
	 * for 56.
	 */
	public final void loadStep(int screenId, int step) {
		switch (screenId) {
			case 55:
				if (step == 1) {
					SpriteData.loadGroup(-1, 0, 1);
					return;
				}
				break;
			case 56:
				if (step == 1) {
					this.splashImage = ResourceManager.getImage(65536);
					return;
				}
				break;
			case 59:
				return;
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 69:
			case 70:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
				GameLogic.loadStep(screenId, step);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Dropping a cache here makes the next build of that screen create fresh panels. Screen 19
	 * also clears the candidate list, and game states hand over to GameLogic.
	 */
	public final void unloadState(int screenId, int nextScreenId) {
		switch (screenId) {
			case 11:
				this.upgradePanels = null;
				return;
			case 13:
				this.infoPanels = null;
				return;
			case 14:
				this.extraPanels = null;
				return;
			case 19:
				this.candidatePanels = null;
				GameMenu.candidates = null;
				break;
			case 21:
				this.inventoryPanels = null;
				return;
			case 55:
				return;
			case 56:
				this.splashImage = null;
				return;
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 69:
			case 70:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
				GameLogic.unloadState(screenId, nextScreenId);
				return;
			default:
				break;
		}
	}
	
	/**
	 * Only takes effect with DRM on. processInput then returns 39 on its next tick.
	 */
	public final void requestLicense() {
		if (this.drmEnabled) {
			this.licensePending = true;
		}
	}
	
	/**
	 * Styles 4, 5 and 10 count as popups, which layoutPanel centres below the header.
	 */
	private static boolean isPopupPanel(MenuPanel panel) {
		if (panel.style != 4 && panel.style != 5 && panel.style != 10) {
			return false;
		}
		return true;
	}
	
	/**
	 * Hides fixed items of screens 0, 3, 4 and 10. Item 0 of screen 0 shows only with DRM on and a
	 * license title. Item -257 of screen 0 shows only with DRM off. Screen 3 shows item 0 without
	 * DRM and item 1 with it.
	 */
	private boolean isItemVisible(int screenId, int item) {
		boolean hidden = screenId == 4 && item == 2 || screenId == 10 && item == 3 || screenId == 4 && item == 3 || screenId == 0 && item == 6 || screenId == 0 && item == 5
				|| screenId == 0 && item == 2 || this.drmEnabled && screenId == 0 && item == -257 || screenId == 4 && item == 0 || screenId == 10 && item == 1
				|| (!this.drmEnabled || !this.payReady) && screenId == 0 && item == 0 || !this.drmEnabled && screenId == 3 && item == 1 || this.drmEnabled && screenId == 3 && item == 0;
		return !hidden;
	}
	
	public final void setPanelSize(int screenId, MenuPanel panel, int type, int count, int align) {
		this.setPanelRegion(screenId, panel, type, count, align);
	}
	
	public final void setPanelTitle(MenuPanel panel, String text, SpriteData sprite, int mode) {
		// A sprite suppresses the text, so a title is either text or picture.
		panel.setTitleSprite(sprite == null ? text : null, sprite, mode);
	}
	
	public final void setPanelTitleImage(MenuPanel panel, String text, Image image, int mode) {
		panel.setTitleImage(image == null ? text : null, image, mode);
	}
	
	/**
	 * Screen 20 with event 5 and screen 38 with events 106 or 107 get two commands (2 and 7) for
	 * accept and decline. Other events on 38 get command 1 only. Screen 22 gets commands 0 and 5.
	 * Every other case uses the caller's command and side.
	 */
	public final void setItemLayout(int screenId, MenuPanel panel, int command, int side) {
		if (screenId == 20) {
			if (GameData.eventType == 5) {
				panel.setCommand(2, 0);
				panel.setCommand(7, 1);
				return;
			}
			panel.setCommand(command, side);
			return;
		}
		if (screenId == 38) {
			if (GameData.eventType != 107 && GameData.eventType != 106) {
				panel.setCommand(1, 0);
				return;
			}
			panel.setCommand(2, 0);
			panel.setCommand(7, 1);
			return;
		}
		if (screenId == 22) {
			panel.setCommand(0, 0);
			panel.setCommand(5, 1);
			return;
		}
		panel.setCommand(command, side);
	}
	
	public final void addItemSprite(int screenId, MenuPanel panel, int item, int kind, String text, SpriteData sprite, int action) {
		if (this.isItemVisible(screenId, item)) {
			// Main menu item 0 takes the license manager's title as its label when DRM and the
			// title are both present.
			if (screenId == 0 && item == 0 && this.drmEnabled && this.payReady) {
				text = this.licenseManager.getTitle();
			}
			panel.setItemSprite(item, kind, text, sprite, action);
		}
	}
	
	public final void addItemImages(int screenId, MenuPanel panel, int item, int kind, String text, Image[] images, int action) {
		if (this.isItemVisible(screenId, item)) {
			if (screenId == 0 && item == 0 && this.drmEnabled && this.payReady) {
				text = this.licenseManager.getTitle();
			}
			// A text that is only the backslash-n marker is replaced by a single space.
			if (text != null && text.equals("\\n")) {
				text = " ";
			}
			panel.setItem(item, kind, text, images, action);
		}
	}
	
	public final void addOptionsSprite(int screenId, MenuPanel panel, int item, String text, SpriteData sprite, String[] options, SpriteData optionSprite, int action) {
		if (this.isItemVisible(screenId, item)) {
			panel.setOptionsSprite(item, text, sprite, options, optionSprite, action);
		}
	}
	
	public final void addOptionsImages(int screenId, MenuPanel panel, int item, String text, Image[] images, String[] options, Image[] optionImages, int action) {
		if (this.isItemVisible(screenId, item)) {
			panel.setOptionsImages(item, text, images, options, optionImages, action);
		}
	}
	
	public final void addValueItemSprite(int screenId, MenuPanel panel, int item, String text, SpriteData sprite, int value, int maxValue, int action) {
		if (this.isItemVisible(screenId, item)) {
			panel.setValueItemSprite(item, text, sprite, value, maxValue, action);
		}
	}
	
	public final void addValueItemImages(int screenId, MenuPanel panel, int item, String text, Image[] images, int value, int maxValue, int action) {
		if (this.isItemVisible(screenId, item)) {
			panel.setValueItemImages(item, text, images, value, maxValue, action);
		}
	}
	
	public final void setPanelStyle(MenuPanel panel, int style) {
		panel.setStyle(style);
	}
	
	/**
	 * Non-popup panels outside the listed list screens fill the whole screen. The others are 7/8
	 * of the width and 9/11 of the height left above the soft keys, centred horizontally and
	 * placed one and a half header heights from the top plus a title band. Example: 240x320 with
	 * 20-pixel soft keys gives height 300, width 210, x 15 and a panel height of 245 before the
	 * title band is taken off.
	 */
	public final void layoutPanel(int screenId, MenuPanel panel) {
		if (!GameMenu.isPopupPanel(panel) && screenId != 11 && screenId != 15 && screenId != 21 && screenId != 14 && screenId != 19 && screenId != 67 && screenId != 51) {
			panel.setBounds(0, 0, ResourceManager.getWidth(), ResourceManager.getHeight());
			return;
		}
		// popup panels are centred below the header
		int width = ResourceManager.getWidth();
		int height = ResourceManager.getHeight() - ResourceManager.getSoftKeyHeight();
		int panelWidth = width * 7 / 8;
		int panelHeight = height * 9 / 11;
		int x = width - panelWidth >> 1;
		int top = GameLogic.headerImages[4].getHeight() * 3 / 2;
		int titleHeight = MenuPanel.titleFont.getHeight() - MenuPanel.titleFont.getBaseline() + 2;
		panel.setBounds(x, top + titleHeight, panelWidth, panelHeight - titleHeight);
	}
	
	/**
	 * Returns false for the listed screens, which show no soft keys, and true for every other
	 * screen.
	 */
	public final boolean hasSoftKeys(int screenId) {
		if (screenId != 28 && screenId != 30 && screenId != 29 && screenId != 26 && screenId != 31 && screenId != 32 && screenId != 33 && screenId != 69 && screenId != 71 && screenId != 34
				&& screenId != 27 && screenId != 36 && screenId != 20) {
			return true;
		}
		return false;
	}
}
