/*
 * Runs a menu-driven screen flow as a state machine whose layout is read from a binary resource.
 * Per-frame update calls drive it, and paint and handleKeyEvent follow the same flags. A splash
 * phase comes first, then a five-step initialization spread over frames. After that, goToState
 * records a requested state in nextState, and update unloads the old state, loads the new one in
 * steps under a progress bar, and enters it. State ids fall in three consecutive ranges: primary
 * states are menu panels built lazily from the data, secondary states hold lists of follow-up
 * targets, and tertiary states immediately pick one of two targets.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCScissors extends BaseCanvas {
	public static int exitCode;
	public static int freePlays = -1;
	private int introElapsed;
	/**
	 * Length of the splash phase, compared with the running sum of the elapsed values passed to
	 * update.
	 */
	private static int introDuration;
	private boolean introActive;
	/**
	 * Set once the splash time has passed, so the splash is never shown again.
	 */
	private boolean introDone = false;
	private Image splashImage;
	private boolean initialized;
	public static GameMenu gameView;
	private int resourceId;
	/**
	 * Indexed by a transition target and holding the state id it leads to, or -1 for none; values
	 * are read as signed 16-bit numbers, so -259 can appear, and goToState redirects it to state
	 * 57.
	 */
	private int[] nextStates;
	/**
	 * Byte offset of each state's record inside the resource data, indexed by state id.
	 */
	private int[] stateDataOffsets;
	/**
	 * Group of each state, read as a signed byte, where a negative value means no group; moving to
	 * a state of another group ends the old group and unloads all its states.
	 */
	private int[] stateGroups;
	private int currentState;
	/**
	 * -1 when no change is pending; the loop in update consumes it.
	 */
	private int nextState;
	private MenuPanel activePanel;
	/**
	 * Targets of the current secondary state; goToState(-2) follows the first one.
	 */
	private int[] linkedTargets;
	/**
	 * Two targets of the current tertiary state, one of which applyPendingTarget chooses right
	 * after the state is entered.
	 */
	private int[] pendingTargets;
	/**
	 * Built panels of primary states, indexed by state id minus primaryStart; null until
	 * buildState runs or after releaseState.
	 */
	private MenuPanel[] stateObjects;
	/**
	 * For each primary state, a flat array of (reply code, target) pairs, or null when the state
	 * has no links.
	 */
	private int[][] stateTransitions;
	private int[][] secondaryLists;
	private int[][] tertiaryPairs;
	private int primaryStart;
	private int primaryCount;
	private int secondaryStart;
	private int secondaryCount;
	private int tertiaryStart;
	private int tertiaryCount;
	/**
	 * True when the pending state was reached forward, which makes enterPrimaryState reselect item
	 * 0; false after a back step, so the old selection stays.
	 */
	private boolean viaTransition;
	/**
	 * Whether leaving the current state pushes it onto history; taken from gameView.hasSoftKeys on
	 * entry, and always false for tertiary states.
	 */
	private boolean recordHistory;
	private int[] history;
	private int historyCount;
	/**
	 * Shared by initialize and the state loop: true while staged work remains, which makes paint
	 * show progress and handleKeyEvent drop keys.
	 */
	private boolean loading;
	private SpriteData progressSprite;
	public static BitmapFont plainFont;
	public static BitmapFont messageFont;
	public static BitmapFont highlightFont;
	private int loadSteps;
	private int loadStep;
	private int[] pendingStates;
	/**
	 * Index into pendingStates of the state being loaded; -1 means the new group's own steps run
	 * first.
	 */
	private int pendingIndex;
	/**
	 * Steps done so far for the current group or pending state; reset to zero when it reaches that
	 * item's count.
	 */
	private int pendingCount;
	private String loadingMessage;
	/**
	 * Set by system event 0 and handled on the next update, which opens the panel of state 10 as a
	 * dialog.
	 */
	private boolean menuRequested;
	/**
	 * Modal panel; while it is set, update handles only it and the state machine does not advance.
	 */
	private MenuPanel activeDialog;
	/**
	 * Confirmation panel shown above activeDialog; it takes input before activeDialog does.
	 */
	private MenuPanel dialogPanel;

	static {
		exitCode = 0;
		introDuration = 1800;
	}

	public DCScissors() {
		nextState = -1;
	}

	/**
	 * Advances one frame, doing at most one stage of work per call before returning: splash
	 * timing, one initialization step, the modal dialogs, one loading step, or finishing pending
	 * state changes and then routing input from gameView and the active panel to goToState.
	 */
	public final void update(final int elapsed) {

		// First call only: loads the splash image and starts timing from zero without adding
		// elapsed.
		if ((!introDone) && (!introActive)) {
			introElapsed = 0;
			splashImage = ResourceManager.getImage(65540);
			introActive = true;
			return;
	 }
		if (introActive) {
			introElapsed += elapsed;
			// Example: with elapsed 50 per call, the sum stays at or below 1800 for 36 timed
			// calls, so the splash ends on the 37th.
			if (introElapsed <= introDuration) {
				return;
			}
			// The intro ends in the same call that starts initializing, so no frame is painted
			// between the two.
			introActive = false;
			introDone = true;
		}

		// initialize takes seven calls, and its step 3 runs loadState, which sets nextState to the
		// initial state, so the loop below enters that state once initialization ends.
		if (!this.initialized) {
			this.initialize();
			return;
		}
		if (this.menuRequested) {
			this.menuRequested = false;
			// The menu panel exists only if state 10 has already been built; otherwise the request
			// is dropped.
			if (this.stateObjects[10 - primaryStart] != null) {
				activeDialog = this.stateObjects[10 - this.primaryStart];
				gameView.layoutPanel(10, this.activeDialog);
				gameView.setupPanel(10, this.activeDialog, 2);
				this.activeDialog.show();
				GameMenu.playStateMusic(10);
			}
		}
		// While the confirmation is open, update handles only it and returns, every frame.
		if (this.dialogPanel != null) {
			int[] reply;
			if ((reply = this.dialogPanel.handleInput(elapsed)) != null) {
				// Code 2 leaves both dialogs and asks for target 2; code 7 only closes the
				// confirmation and shows the menu dialog again.
				if ((reply[0] == 0) && (reply[1] == 2)) {
					this.goToState(2);
					gameView.saveSettings();
					this.dialogPanel = null;
					this.activeDialog = null;
					return;
				}
				 if ((reply[0] == 0) && (reply[1] == 7)) {
					 ResourceManager.flush();
					 this.dialogPanel = null;
					 this.activeDialog.show();
				 }
			} return;
		}
		if (this.activeDialog != null) {
			GameLogic.adShown = false;
			int[] reply;
			if ((reply = this.activeDialog.handleInput(elapsed)) != null) {
				// Type 1 replies carry a target. Target 1 closes the dialog and resumes: the
				// underlying panel is shown again, or, with no panel and no load in progress,
				// GameLogic is reset. Any other target only records nextState; nothing is entered
				// while the dialog stays open.
				if (reply[0] == 1) {
					if (reply[1] == 1) {
						ResourceManager.flush();
						if (this.activePanel != null) {
							this.activePanel.show();
						} else if (!this.loading) {
							GameLogic.reset();
						}
						GameMenu.playStateMusic(GameMenu.lastState);
						gameView.saveSettings();
						this.activeDialog = null;
					} else
						this.goToState(reply[1]);
				} else if ((reply[0] == 0) && (reply[1] == 13)) {
					// Code 13 in state 63 asks for confirmation instead of leaving directly.
					if (this.currentState == 63) {
						this.showQuitDialog();
						return;
					}
					this.goToState(2);
					gameView.saveSettings();
					this.loading = false;
					this.activeDialog = null;
				}
			}
			return;
		}

		// A state change runs in phases. The first pass unloads the old state and, if there is
		// loading work, sets loading and returns. Later passes do one load step per call, and the
		// final pass enters the new state. The loop repeats when entering a tertiary state queues
		// a further change.
		while (this.nextState != -1) {
			if (!this.loading) {
				int oldGroup = stateGroups[this.currentState];
				int newGroup = stateGroups[this.nextState];
				// Leaving a group unloads every state in it; otherwise only the current state is
				// unloaded.
				if ((oldGroup >= 0) && (oldGroup != newGroup)) {
					gameView.onStepEnd(oldGroup, newGroup);
					for (int slot = 0; slot < stateGroups.length; ++slot) {
						if (stateGroups[slot] == oldGroup)
							gameView.unloadState(slot, nextState);
					}
				} else {
					gameView.unloadState(this.currentState, this.nextState);
				}
				resetState();
				loadSteps = 0;
				// Example: a new group with 3 actions and a next state with 2 load steps gives
				// loadSteps 5, run as group steps 0 to 2 and then state steps 0 and 1.
				if ((newGroup >= 0) && (newGroup != oldGroup)) {
					loadSteps += gameView.getActionCount(newGroup);
					this.pendingIndex = -1;
					this.pendingStates = new int[] { nextState };
				} else {
					this.pendingStates = new int[] { nextState };
					this.pendingIndex = 0;
				}
				for (int k = 0; k < this.pendingStates.length; ++k) {
					int item = this.pendingStates[k];
					loadSteps += gameView.getLoadStepCount(item);
				}
				// With no steps, the change completes in this same call without a progress screen.
				if (loadSteps > 0) {
					this.loadingMessage = ResourceManager.getString(440);
					loadStep = 0;
					this.pendingCount = 0;
					loading = true;
					ResourceManager.flush();
					GameMenu.playStateMusic(10);
					return;
				}
			} else {
				if (this.loadStep < this.loadSteps) {
					int count;
					if (this.pendingIndex == -1) {
						int group = stateGroups[nextState];
						gameView.onStep(group, this.pendingCount);
						count = gameView.getActionCount(group);
					} else {
						int pendingItem = this.pendingStates[this.pendingIndex];
						gameView.loadStep(pendingItem, this.pendingCount);
						count = gameView.getLoadStepCount(pendingItem);
					}
					// pendingIndex moves past the last pending state only after its final step,
					// and the loadStep check ends loading before that index is read again.
					if (++pendingCount >= count) {
						this.pendingCount = 0;
						this.pendingIndex++;
					}
					loadStep++;
					return;
				}
				this.loadingMessage = null;
				this.loading = false;
			}
			// Checked before currentState is replaced, so this fires when leaving state 66.
			if (this.currentState == 66) {
				exitCode = 1;
				GameData.exit();
			}
			int previous = this.currentState;
			this.currentState = nextState;
			nextState = -1;
			// If the new state is already in history, it and everything above it are dropped, so
			// reaching a state by any path trims the back stack; example: history [3, 8, 12] and
			// entering 8 leaves [3].
			int idx = this.historyCount;
			while (--idx >= 0) {
				if (history[idx] == currentState) {
					this.historyCount = idx;
					break;
				}
			}
			enterState(this.currentState);
			gameView.changeState(previous, this.currentState, this.activePanel);
			// Entering a tertiary state sets pendingTargets, and the resulting goToState refills
			// nextState, so the loop runs again.
			if (this.pendingTargets != null) {
				applyPendingTarget(this.currentState);
			}
		}

		// gameView may request a target every frame; -1 means none.
		this.goToState(gameView.processInput(this.currentState, elapsed));

		int[] reply;
		if (this.activePanel != null && (reply = this.activePanel.handleInput(elapsed)) != null)
			if (reply[0] == 1) {
				this.goToState(reply[1]);
			} else { if (reply[0] == 0) {
				int[] targets;
				// pairs of (code, target state)
				if ((targets = this.stateTransitions[this.currentState - this.primaryStart]) != null) {
					for (int i1 = 0; i1 < targets.length; ++i1) {
						// The i1++ in the test steps over the code, so targets[i1] is that code's
						// target and the loop's ++i1 moves to the next pair; each matching pair
						// calls goToState.
						if (targets[i1++] == reply[1])
							goToState(targets[i1]);
					}
				}
				// Runs after the table lookup for every code; code 5 goes back one state.
				this.handleSpecialCode(reply[1]);
			}}
	}

	/**
	 * Builds the confirmation panel shown above activeDialog; update acts on its reply codes 2 and
	 * 7.
	 */
	private void showQuitDialog() {
		this.dialogPanel = new MenuPanel();
		this.dialogPanel.setLayout(1, 1, 1);
		this.dialogPanel.setTitleSprite(null, GameLogic.getSprite(262187), 1);
		this.dialogPanel.setItemSprite(0, 1, ResourceManager.getString(357), null, -1);
		this.dialogPanel.setStyle(4);
		gameView.layoutPanel(-1, this.dialogPanel);
		this.dialogPanel.setCommand(2, 0);
		this.dialogPanel.setCommand(7, 1);
		this.dialogPanel.show();
	}

	/**
	 * Splits startup over calls so a frame can be painted between steps. The first call sets up
	 * five steps, each later call runs one, and the call after the last sets initialized;
	 * meanwhile paint shows loadStep*100/5 percent.
	 */
	private void initialize() {
		if (!this.loading) {
			loadSteps = 5;
			loadStep = 0;
			loading = true;
			return;
		}
		if (loadStep < loadSteps) {
			switch (loadStep) {
			case 0:
				SpriteData.initialize();
				loadImages();
				break;

			case 1:
				// Clearing the fonts makes loadFonts rebuild them, since it only builds while
				// plainFont is null.
				plainFont = null;
				messageFont = null;
				highlightFont = null;
				loadFonts();
				break;

			case 2:
				short[][] ss = SpriteData.loadFrames(new int[] { 393341, 458824 });
				short[][] ss1 = SpriteData.loadFrames(new int[] { 524328, 524333 });
				MenuPanel.setHeaderSprites(new SpriteData(ss, true), new SpriteData(ss1, true));
				ss = SpriteData.loadFrames(new int[] { 327745, 327745 });
				ss1 = SpriteData.loadFrames(new int[] { 393317, 393317 });
				MenuPanel.setBodySprites(new SpriteData(ss, true), new SpriteData(ss1, true));
				MenuPanel.setIconSprite(new SpriteData(SpriteData.loadFrames(65578), true));
				break;

			case 3:
				// Sets gameView, which handleSystemEvent and handleKeyEvent check before use, and
				// reads the state tables.
				loadState(65552, new GameMenu(this));
				break;

			case 4:
				GameLogic.init();
				GameData.initialize();
				GameData.startGame();
				break;
			}
			++loadStep;
			return;
		}
		initialized = true;
		loading = false;
	}

	/**
	 * Builds the three fonts from the small system font only while plainFont is null and hands
	 * them to MenuPanel; an IOException is ignored.
	 */
	public static void loadFonts() {
		if (plainFont == null) {
			try {
				Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				plainFont = new BitmapFont(font, 0, -1);
				messageFont = new BitmapFont(font, 16777215, 0);
				highlightFont = new BitmapFont(font, 16776960, 0);
				MenuPanel.setFonts(highlightFont, plainFont, messageFont);
			} catch (IOException ex) {}
		}
	}

	/**
	 * Draws whatever update is currently doing: the splash on white, the modal dialogs with the
	 * confirmation on top, or loading progress or the current state's view followed by the active
	 * panel.
	 */
	public final void paint(Graphics g) {
		if (introActive) {

			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, ResourceManager.getWidth(), ResourceManager.getHeight());
			if (splashImage != null) {
				g.drawImage(splashImage, ResourceManager.getWidth() / 2, ResourceManager.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		 }
		if (activeDialog != null) {
			activeDialog.paint(g);
			if (dialogPanel != null) {
				dialogPanel.paint(g);
			}

		} else {
			if (loading) {
				// loadSteps is above zero whenever loading is set, so the division cannot fail;
				// example: step 2 of 5 draws 40 percent.
				paintProgress(g, loadStep * 100 / loadSteps);
			} else {
				gameView.paint(this.currentState, g);
			}

			if (activePanel != null) {
				gameView.paintPanel(this.currentState, g, this.activePanel);

				if ((this.currentState == 20) && ((GameData.eventType == 16) || (GameData.eventType == 15)))
					GameLogic.drawOverlay(g);
			}
		}
	}

	/**
	 * Sends a key only to the topmost layer: first the confirmation, then the menu dialog. While
	 * loading, keys are dropped; otherwise both the active panel and gameView receive the key.
	 */
	public final void handleKeyEvent(final int keyCode, final int state) {
		System.out.println("DCScissors.keyEventOccurred("
				+ keyCode + "," + state + ")");
		if (this.dialogPanel != null) {
			System.out.println("DCScissors.keyEventOccurred("
					+ keyCode + "," + state + ")2");
			this.dialogPanel.handleKey(keyCode, state);
		} else if (this.activeDialog != null) {
			System.out.println("DCScissors.keyEventOccurred("
					+ keyCode + "," + state + ")3");
			this.activeDialog.handleKey(keyCode, state);
		} else if (this.loading) {
			System.out.println("DCScissors.keyEventOccurred("
					+ keyCode + "," + state + ")4");
		} else {
			if (this.activePanel != null) {
				System.out.println("DCScissors.keyEventOccurred("
						+ keyCode + "," + state + ")5");
				this.activePanel.handleKey(keyCode, state);
			}
			if (gameView != null) {
				System.out.println("DCScissors.keyEventOccurred("
						+ keyCode + "," + state + ")6");
				System.out.println("DCScissors.keyEventOccurred("
						+ keyCode + "," + state + ")6-2");
				gameView.handleCommand(this.currentState, keyCode, state);
			}
		}
	}

	/**
	 * Ignored until initialization has set gameView. Event 0 opens the menu dialog on the next
	 * update except in states 60 to 62, and drops any confirmation. Event 1 calls
	 * editCurrentPanel, and event 5 calls requestLicense.
	 */
	public final void handleSystemEvent(final int event) {
		if (gameView == null) {
			return;
		}
		switch (event) {
		case 0: {
			GameMenu.playStateMusic(10);

			if ((this.currentState != 60) && (this.currentState != 61) && (this.currentState != 62)) {
				this.menuRequested = true;
				this.dialogPanel = null;
				MenuPanel.reset();
			}
			break;
		}

		case 1: {
			if ((this.currentState != 57) && (this.currentState != 4))
				GameMenu.playStateMusic(74);
			if (this.activePanel != null)
				MenuPanel.reset();
			gameView.editCurrentPanel();

			break;
		}
		case 5: {
			gameView.requestLicense();
		}
		default:
			break;
		}
	}

	/**
	 * Reads a leading count byte, then ten-byte entries: a kind, a four-byte colour, a four-byte
	 * image id and a flag. Each entry is registered with ResourceManager, and an id of -1
	 * registers no image.
	 */
	private static void loadImages() {
		final byte[] bytes = ResourceManager.readBytes(589836);
		int pos = 0;
		++pos;
		for (int count = bytes[0]; count > 0; --count) {
			final byte kind = bytes[pos++];
			final int colour = bytes[pos++] << 24 | bytes[pos++] << 16 | (bytes[pos++] << 8) + (bytes[pos++] & 0xFF);
			int imageId = bytes[pos++] << 24 | bytes[pos++] << 16 | (bytes[pos++] << 8) + (bytes[pos++] & 0xFF);
			final byte flag = bytes[pos++];
			Image image = null;
			// Kind 9 always uses a fixed image id, whatever the data holds.
			if (kind == 9) {
				imageId = 262173;
			}
			if (imageId != -1) {
				image = SpriteData.loadSprite(imageId, 0, 1);
			}
			ResourceManager.addImage(kind, colour, image, flag);
		}
	}

	/**
	 * Parses the state table: a count byte with that many two-byte transition targets, one skipped
	 * byte, the three range sizes, one signed group byte and one two-byte offset per state, and
	 * then the initial state. Secondary and tertiary records are read now; primary panels are
	 * built when first entered.
	 */
	private void loadState(int resource, GameMenu menu) {
		int count;

		resourceId = resource;
		gameView = menu;
		byte[] data = ResourceManager.readBytes(resourceId);
		int pos = 0;
		pos++;
		int count1 = data[0] & 0xff;
		nextStates = new int[count1];
		for (int n = 0; n < count1; ++n) {
			// The high byte is signed, so values such as -1 and -259 are kept.
			nextStates[n] = data[pos++] << 8 | data[pos++] & 0xff;
		}
		++pos;

		// state ids are laid out as primary, then secondary, then tertiary ranges
		primaryStart = 0;
		primaryCount = data[pos++] & 0xff;
		secondaryStart = primaryStart + primaryCount;
		secondaryCount = data[pos++] & 0xff;
		tertiaryStart = secondaryStart + secondaryCount;
		tertiaryCount = data[pos++] & 0xff;

		count = primaryCount + secondaryCount + tertiaryCount;
		stateGroups = new int[count];
		for (int j = 0; j < count; j++) {
			stateGroups[j] = data[pos++];
		}
		stateDataOffsets = new int[count];
		for (int j = 0; j < count; j++) {
			stateDataOffsets[j] = data[pos++] << 8 | data[pos++] & 0xff;
		}
		// The first state to enter; update's loop picks it up once initialization finishes.
		nextState =data[pos] & 0xff;
		System.out.println("value of mNextState"+nextState);

		stateObjects = new MenuPanel[primaryCount];
		stateTransitions = new int[primaryCount][];

		secondaryLists = new int[secondaryCount][];
		tertiaryPairs = new int[tertiaryCount][];

		int dataIndex = primaryCount;
		for (int loop = 0; loop < secondaryCount; loop++) {
			loadSecondaryData(dataIndex);
			dataIndex++;
		}

		for (int loop2 = 0; loop2 < tertiaryCount; loop2++) {
			loadTertiaryData(dataIndex);
			dataIndex++;
		}

		// Trimming in update keeps each state at most once in history, so one slot per state is
		// enough.
		history = new int[primaryCount + tertiaryCount + secondaryCount];
		historyCount = 0;
		recordHistory = false;
	}

	/**
	 * Drops the old state's panel and targets before loading; resources are flushed except when
	 * the next state is 18, 63, 64 or 65.
	 */
	private void resetState() {
		activePanel = null;
		linkedTargets = null;
		pendingTargets = null;
		if ((nextState != 18) && (nextState != 63) && (nextState != 64) && (nextState != 65)) {
			ResourceManager.flush();
		}
	}

	/**
	 * Dispatches by range; negative and out-of-range ids do nothing.
	 */
	private void enterState(int id) {
		if (id >= 0) {

			 if (id >= primaryCount + tertiaryCount + secondaryCount) {
				return;
			}
			if (id < primaryCount) {
				enterPrimaryState(id);
				return;
			}
			if (id < primaryCount + secondaryCount) {
				enterSecondaryState(id);
				return;
			}
			if (id < primaryCount + secondaryCount + tertiaryCount) {
				enterTertiaryState(id);
				return;
			}
		}
	}

	/**
	 * The first build selects item 0. setupPanel then runs with phase 2 before layout and phase 3
	 * after show, following phases 0 and 1 used by buildState.
	 */
	private void enterPrimaryState(int id) {
		if (this.stateObjects[id - this.primaryStart] == null) {
			this.buildState(id);
			this.stateObjects[id - this.primaryStart].select(0);
		}
		this.activePanel = this.stateObjects[id - this.primaryStart];
		if (this.viaTransition) {
			this.activePanel.select(0);
		}
		gameView.setupPanel(id, this.activePanel, 2);
		gameView.layoutPanel(id, this.activePanel);
		this.activePanel.show();
		gameView.setupPanel(id, this.activePanel, 3);
		this.recordHistory = gameView.hasSoftKeys(id);
	}

	private void enterSecondaryState(int id) {
		if (this.secondaryLists[id - this.secondaryStart] == null) {
			this.loadSecondaryData(id);
		}
		this.linkedTargets = this.secondaryLists[id - this.secondaryStart];
		this.recordHistory = gameView.hasSoftKeys(id);
	}

	private void enterTertiaryState(int id) {
		if (this.tertiaryPairs[id - this.tertiaryStart] == null) {
			this.loadTertiaryData(id);
		}
		this.pendingTargets = this.tertiaryPairs[id - this.tertiaryStart];
		this.recordHistory = false;
	}

	/**
	 * Takes the first target when gameView reports the state enabled and the second otherwise; a
	 * -1 target makes goToState do nothing.
	 */
	private void applyPendingTarget(int id) {
		if (gameView.isEnabled(id)) {
			this.goToState(this.pendingTargets[0]);
		} else {
			this.goToState(this.pendingTargets[1]);
		}
	}

	/**
	 * Reads a primary state's record at its offset. The record holds the item count, layout type
	 * and alignment; a title string reference with one image entry and an alignment; and two
	 * (code, target) links, where target 255 means none. A style byte follows, then the items,
	 * each starting with a kind byte that fixes its layout. The panel is built through gameView
	 * and stored with its flattened link pairs.
	 */
	private void buildState(int id) {
		byte[] data = ResourceManager.readBytes(this.resourceId);
		int pos = this.stateDataOffsets[id - this.primaryStart];
		MenuPanel panel = new MenuPanel();
		gameView.setupPanel(id, panel, 0);

		Vector links = new Vector();

		byte itemCount = data[pos++];
		Image[][] images = new Image[1][];
		SpriteData[] sprites = new SpriteData[1];
		boolean[] isAnimated = new boolean[1];

		byte layoutType = data[pos++];
		byte align = data[pos++];
		gameView.setPanelSize(id, panel, layoutType, itemCount, align);

		int titleRef = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xff);
		String title = gameView.filterText(ResourceManager.getString(titleRef));
		isAnimated[0] = false;
		pos = readImages(data, pos, 1, images, sprites, isAnimated);
		Image titleImage = (images[0] == null) ? null : images[0][0];
		SpriteData titleSprite = sprites[0];
		boolean animated = isAnimated[0];
		byte titleAlignment =  data[pos++];

		// An empty title counts as no title.
		if (title != null && (title.length() == 0)) {
			title = null;
		}
		// An animated title uses the sprite; otherwise it uses the first loaded image, if any.
		if (animated) {
			if ((title != null) || (titleSprite != null)) {
				gameView.setPanelTitle(panel, title, titleSprite, titleAlignment);
			}
		}
		else if ((title != null) ||  (titleImage != null)) {
			gameView.setPanelTitleImage(panel, title, titleImage, titleAlignment);
		}

		byte linkA = data[pos++];
		int targetA;
		if ((targetA = data[pos++] & 0xFF) != 255)
			links.addElement(new int[] { linkA, targetA });
		gameView.setItemLayout(id, panel, linkA, 0);

		byte linkB = data[pos++];
		int targetB;
		if ((targetB = data[pos++] & 0xFF) != 255)
			links.addElement(new int[] { linkB, targetB });
		gameView.setItemLayout(id, panel, linkB, 1);

		byte style = data[pos++];
		gameView.setPanelStyle(panel, style);

		for (int n = 0; n < itemCount; ++n) {
			byte kind;
			switch (kind = data[pos++]) {
			// Kind 4: text with one image, added as a kind 1 item with no action.
			case 4: {
				int textRef = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xFF);
				String text = gameView.filterText(ResourceManager.getString(textRef));
				isAnimated[0] = false;
				pos = readImages(data, pos, 1, images, sprites, isAnimated);
				Image[] imgs = images[0];
				SpriteData sprite = sprites[0];
				boolean hasSprite = isAnimated[0];
				if (hasSprite) {
					gameView.addItemSprite(id, panel, n, 1, text, sprite, -1);
				} else {
					gameView.addItemImages(id, panel, n, 1, text, imgs, -1);
				}
				break;
			}

			case 0: {
				int textRef = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xFF);
				String text = gameView.filterText(ResourceManager.getString(textRef));
				isAnimated[0] = false;
				pos = readImages(data, pos, 3, images, sprites, isAnimated);
				Image[] imgs = images[0];
				SpriteData sprite = sprites[0];
				boolean hasSprite = isAnimated[0];
				int action;
				// 255 means no action and becomes -1.
				if ((action = (data[pos++] & 0xFF)) == 255)
					action = -1;
				if (hasSprite) {
					gameView.addItemSprite(id, panel, n, kind, text, sprite, action);
				} else {
					gameView.addItemImages(id, panel, n, kind, text, imgs, action);
				}
				break;
			}

			case 1: {
				int textRef = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xFF);
				String text = gameView.filterText(ResourceManager.getString(textRef));
				isAnimated[0] = false;
				pos = readImages(data, pos, 4, images, sprites, isAnimated);
				Image[] imgs = images[0];
				SpriteData sprite = sprites[0];
				boolean hasSprite = isAnimated[0];
				int optCount;
				String[] options = new String[optCount = data[pos++] & 0xFF];
				for (int optIdx = 0; optIdx < optCount; ++optIdx) {
					int optRef = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xFF);
					options[optIdx] = gameView.filterText(ResourceManager.getString(optRef));
				}
				// Seeding the flag with the item's own result makes the option images load as one
				// sprite whenever the item's images did, so both use the same form.
				isAnimated[0] = hasSprite;
				pos = readImages(data, pos, optCount, images, sprites, isAnimated);
				Image[] optImgs = images[0];
				SpriteData optSprite = sprites[0];
				boolean optHasSprite = isAnimated[0];
				int action;
				if ((action = (data[pos++] & 0xFF)) == 255)
					action = -1;
				if (optHasSprite) {
					gameView.addOptionsSprite(id, panel, n, text, sprite, options, optSprite, action);
				} else {
					gameView.addOptionsImages(id, panel, n, text, imgs, options, optImgs, action);
				}
				break;
			}

			case 2: {
				int textRef = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xFF);
				String text = gameView.filterText(ResourceManager.getString(textRef));
				isAnimated[0] = false;
				pos = readImages(data, pos, 4, images, sprites, isAnimated);
				Image[] imgs = images[0];
				SpriteData sprite = sprites[0];
				boolean hasSprite = isAnimated[0];
				int rangeMin = data[pos++] & 0xFF;
				int rangeMax = data[pos++] & 0xFF;
				int action;
				if ((action = (data[pos++] & 0xFF)) == 255)
					action = -1;
				if (hasSprite) {
					gameView.addValueItemSprite(id, panel, n, text, sprite, rangeMin, rangeMax, action);
				} else {
					gameView.addValueItemImages(id, panel, n, text, imgs, rangeMin, rangeMax, action);
				}
				break;
			}

			// Kind 3 adds nothing to the panel; its fields are read only to keep pos aligned for
			// the next item. Example: after the kind byte, it consumes 1 + 4 + 4 + 3*5 + 2 = 26
			// bytes.
			case 3: {
				++pos;
				int minRef = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xFF);
				String minLabel = ResourceManager.getString(minRef);
				int maxRef = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xFF);
				String maxLabel = ResourceManager.getString(maxRef);
				isAnimated[0] = false;
				pos = readImages(data, pos, 3, images, sprites, isAnimated);
				boolean hasSprite = isAnimated[0];
				pos++;
				pos++;
				break;
			}
			}

		}

		gameView.setupPanel(id, panel, 1);
		this.stateObjects[id - this.primaryStart] = panel;
		int[] transitions = null;
		// Example: links (3, 7) and (5, 2) become [3, 7, 5, 2], which update searches two entries
		// at a time.
		if (links.size() > 0) {
			transitions = new int[links.size() << 1];
			for (int n = 0; n < links.size(); ++n) {
				int[] pair = (int[]) links.elementAt(n);
				transitions[n << 1] = pair[0];
				transitions[(n << 1) + 1] = pair[1];
			}
		}
		this.stateTransitions[id - this.primaryStart] = transitions;
	}

	// Reads count (id, type) entries; types 2 and 3 make one animated sprite, otherwise plain images.
	private static int readImages(byte[] data, int pos, int count, Image[][] images, SpriteData[] sprites, boolean[] isAnimated) {
		// Each entry is five bytes, and the returned pos follows the last one. The flag is only
		// OR-ed here, so callers preset it. images[0] stays null when no entry yields an image;
		// otherwise it has one slot per entry, with null where an entry yielded none.
		int i;
		int[] ids = new int[count];
		int[] types = new int[count];
		images[0] = null;
		sprites[0] = null;
		for (i = 0; i < count; ++i) {
			ids[i] = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xFF);
			types[i] = data[pos++];
			isAnimated[0] |= ((types[i] == 2) || (types[i] == 3));
		}
		if (isAnimated[0]) {
			short[][] frames = new short[count][];
			for (i = 0; i < count; i++) {
				frames[i] = SpriteData.loadFrames(ids[i]);
			}

			sprites[0] = new SpriteData(frames, true);
		} else {
			for (i = 0; i < count; ++i) {
				Image img;

				// Example: types {0, 1, 5} load with getImage, with loadSprite and not at all,
				// giving a three-slot array whose last slot is null.
				if (types[i] == 0) {
					img = ResourceManager.getImage(ids[i]);
				} else if (types[i] == 1) {
					img = SpriteData.loadSprite(ids[i], 0, 1);
				} else {
					img = null;
				}
				if (img != null) {
					if (images[0] == null)
						images[0] = new Image[count];
					images[0][i] = img;
				}
			}
		}
		return pos;
	}

	/**
	 * Reads a count byte and that many targets at the state's offset, with 255 becoming -1; index
	 * is the state id, and since secondaryStart equals primaryCount, the offset slot is the id
	 * itself.
	 */
	private void loadSecondaryData(int index) {
		final byte[] data = ResourceManager.readBytes(resourceId);
		int pos;

		pos = stateDataOffsets[primaryCount + index - secondaryStart];
		int count = data[pos++] & 0xFF;
		int[] states = new int[count];
		for (int k = 0; k < count; ++k) {
			states[k] = (data[pos++] & 0xFF);
			if (states[k] == 255) {
				states[k] = -1;
			}
		}
		secondaryLists[index - secondaryStart] = states;
	}

	/**
	 * Reads two target bytes, with 255 becoming -1; applyPendingTarget uses the first when the
	 * state is enabled.
	 */
	private void loadTertiaryData(int index) {
		final byte[] data = ResourceManager.readBytes(this.resourceId);
		int pos = this.stateDataOffsets[this.primaryCount + this.secondaryCount + index - this.tertiaryStart];
		int[] pair = new int[2];
		pair[0] = data[pos++] & 0xFF;
		pair[1] = (data[pos] & 0xFF);
		if (pair[0] == 255) {
			pair[0] = -1;
		}
		if (pair[1] == 255) {
			pair[1] = -1;
		}
		this.tertiaryPairs[index - this.tertiaryStart] = pair;
	}

	/**
	 * Turns a target into a pending change. Special values: -1 does nothing, 17 opens the menu
	 * dialog, -2 follows the first linked target, and -3 pops history. Other non-negative targets
	 * index nextStates and always notify gameView.onMenuAction, even when the entry is -1.
	 */
	private void goToState(int target) {
		int next;
		if (target == -1) {
			return;
		}
		if (target == 17) {
			handleSystemEvent(0);
			return;
		}
		if (target == -2) {
			if ((linkedTargets != null) && (linkedTargets.length > 0)) {
				goToState(linkedTargets[0]);
				return;
			}
		} else if (target == -3) {
			viaTransition = false;
			// Going back takes the top of history without pushing, and viaTransition false keeps
			// the old panel selection.
			nextState = this.history[--historyCount];
			if (nextState == -259) {
				nextState = 57;

				return;
			}
		} else if (target >= 0) {
			if ((next = nextStates[target]) != -1) {
				viaTransition = true;
				nextState = next;
				if (nextState == -259) {
					nextState = 57;
				}
				// A forward move pushes the state being left only if that state allows history.
				if (this.recordHistory) {
					this.history[historyCount++] = currentState;
				}
			}
			 gameView.onMenuAction(target);
		}
	}

	/**
	 * Only code 5 has a meaning here: it goes back one state.
	 */
	private void handleSpecialCode(int code) {
		if (code == 5) {
			goToState(-3);
		}
	}

	public final MenuPanel createPanel() {
		return new MenuPanel();
	}

	public final String[][] getMenuItems() {
		return new String[][] { { ResourceManager.getString(17) } };
	}

	public final String formatValue(int value) {
		return String.valueOf(value);
	}

	/**
	 * Builds a primary panel only if it is missing, but rereads secondary and tertiary records
	 * every time; ids outside all ranges are ignored.
	 */
	public final void preloadState(int id) {
		if (id >= 0) {

			if (id >= primaryCount + tertiaryCount + secondaryCount) {
				return;
			}

			if (id < primaryCount) {
				if (this.stateObjects[id - this.primaryStart] == null) {
					this.buildState(id);
				}
			} else if (id < primaryCount + secondaryCount) {
				this.loadSecondaryData(id);
			} else if (id < primaryCount +  secondaryCount + tertiaryCount) {
				this.loadTertiaryData(id);
			}
		}
	}

	/**
	 * Only primary panels are dropped; the next entry rebuilds the panel and selects item 0 again.
	 */
	public final void releaseState(int id) {
		if (id >= 0) {

			if (id >= primaryCount + tertiaryCount + secondaryCount) {
				return;
			}

			if (id < primaryCount) {
				stateObjects[id - primaryStart] = null;
			}
		}
	}

	/**
	 * Loaded once; until then paintProgress draws the plain bar.
	 */
	public final void initProgressSprite() {
		if (progressSprite == null) {
			progressSprite = new SpriteData(SpriteData.loadFrames(65596), false);
		}
	}

	/**
	 * With a progress sprite, fills the sprite's box and colours its lower part by percent before
	 * drawing the sprite over it; example: height 40 at 25 percent fills the bottom 10 rows. The
	 * loading message goes below, at half of screen plus sprite height, plus half a line.
	 */
	public final void paintProgress(Graphics g, int percent) {
		int screenWidth;
		int screenHeight;
		int spriteWidth;
		int spriteHeight;
		int spriteAnchorX;
		int spriteAnchorY;
		if (progressSprite != null) {
			screenWidth = ResourceManager.getWidth();
			screenHeight = ResourceManager.getHeight();
			spriteWidth = progressSprite.getWidth();
			spriteHeight = progressSprite.getHeight();
			spriteAnchorX = progressSprite.getAnchorX();
			spriteAnchorY = progressSprite.getAnchorY();
			g.setColor(2338757);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(1142655);
			g.fillRect((screenWidth >> 1) - spriteAnchorX, (screenHeight >> 1) - spriteAnchorY, spriteWidth,
					spriteHeight);
			int filled = (spriteHeight * percent) / 100;
			g.setColor(12346);
			g.fillRect((screenWidth >> 1) - spriteAnchorX, (screenHeight >> 1) - spriteAnchorY + (spriteHeight - filled),
					spriteWidth, filled);
			progressSprite.drawAt(g, screenWidth >> 1, screenHeight >> 1);
			if (this.loadingMessage != null) {
				messageFont.drawString(g, this.loadingMessage, screenWidth >> 1, (screenHeight + spriteHeight >> 1) + (messageFont.getHeight() / 2), Graphics.TOP | Graphics.HCENTER);
			}
		} else {
			g.setColor(16777215);
			g.fillRect(0, 0, ResourceManager.getWidth(), ResourceManager.getHeight());
			int barWidth;
			int barX;
			int barY;
			int fillWidth;
			// Example: width 240 gives a 120-wide outline at x 60, and a fill inset by 2 that
			// reaches 117 at 100 percent.
			barWidth = ResourceManager.getWidth() >> 1;
			barX = (ResourceManager.getWidth() >> 1) - (barWidth >> 1);
			barY = (ResourceManager.getHeight() / 2) - 2;
			fillWidth = ((barWidth - 3) * percent) / 100;
			g.setColor(0);
			g.drawRect(barX, barY, barWidth, 5);
			g.fillRect(barX + 2, barY + 2, fillWidth, 2);
		}
	}
}
