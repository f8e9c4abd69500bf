import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.SynchronousQueue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test harness: starts the real MIDlet in MicroEmulator (Headless, system class loader, the
 * shipped JAD's properties) and drives it deterministically. A driver thread holds the canvas's
 * monitor, so the game's own frame loop waits, and runs frames of 50 ms and key presses on order.
 */
public final class Game {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static DCScissors canvas;
	private static final SynchronousQueue<Callable<Object>> tasks = new SynchronousQueue<Callable<Object>>();
	private static final SynchronousQueue<Object[]> results = new SynchronousQueue<Object[]>();
	private static Image screen;

	/** Starts the MIDlet once per test JVM, answers Yes to the sound prompt and runs to the main menu. */
	public static synchronized void boot() throws Exception {
		if (canvas == null) {
			start("scissors.jad");
			press(FIRE);
			runUntil(0);
		}
	}

	/** Starts the MIDlet with a JAD's properties and runs it to the sound prompt (state 5). */
	public static void start(String jad) throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--propertiesjad", jad, "--appclassloader", "system", "GameMidlet" });
		for (int i = 0; i < 200 && BaseCanvas.getInstance() == null; ++i) {
			Thread.sleep(25);
		}
		canvas = (DCScissors) BaseCanvas.getInstance();
		Thread driver = new Thread() {
			public void run() {
				synchronized (canvas) {
					while (true) {
						Object[] result;
						try {
							result = new Object[] { tasks.take().call() };
						} catch (Throwable t) {
							result = new Object[] { null, t };
						}
						try {
							results.put(result);
						} catch (InterruptedException ex) {
							return;
						}
					}
				}
			}
		};
		driver.setDaemon(true);
		driver.start();
		screen = Image.createImage(ResourceManager.getWidth(), ResourceManager.getHeight());
		runUntil(5);
	}

	private static Object call(Callable<Object> task) throws Exception {
		tasks.put(task);
		Object[] result = results.take();
		if (result.length > 1) {
			throw new AssertionError((Throwable) result[1]);
		}
		return result[0];
	}

	/** Runs n frames of 50 ms; each is also painted here, so a paint fault fails the test. */
	public static void frames(final int n) throws Exception {
		call(new Callable<Object>() {
			public Object call() {
				Graphics g = screen.getGraphics();
				for (int i = 0; i < n; ++i) {
					canvas.frame(50);
					canvas.paint(g);
				}
				return null;
			}
		});
	}

	/** A key press as the phone sends it, then a few frames. */
	public static void press(final int keyCode) throws Exception {
		call(new Callable<Object>() {
			public Object call() {
				canvas.keyPressed(keyCode);
				return null;
			}
		});
		frames(3);
	}

	public static void press(int... keys) throws Exception {
		for (int key : keys) {
			press(key);
		}
	}

	/** Moves the shown menu's selection to item i and opens it. */
	public static void open(int item) throws Exception {
		while (GameMenu.currentPanel.timeout > 0) {
			frames(1);
		}
		for (int n = 0; n < 12 && GameMenu.currentPanel.selectedIndex != item; ++n) {
			press(DOWN);
		}
		press(FIRE);
		frames(40);
	}

	/** To the hub: Play from the main menu (a free play of the trial) or Back from a hub screen. */
	public static void hub() throws Exception {
		boot();
		if (((int[]) field("stateGroups"))[state()] != 2) {
			mainMenu();
			open(1);
		}
		for (int i = 0; i < 5 && state() != 18 && !((Boolean) field("loading")).booleanValue(); ++i) {
			press(SOFT_RIGHT);
			frames(20);
		}
		runUntil(18);
	}

	/** From the hub, plays a round to its end (state 72): reveals cells, closing the bonus and trap popups. */
	public static void playRound() throws Exception {
		open(0);
		if (state() == 36) {
			press(SOFT_LEFT);
		}
		runUntil(63);
		for (int i = 0; i < 100 && state() != 72; ++i) {
			if (state() == 25 || state() == 26) {
				press(SOFT_LEFT);
			} else {
				press(FIRE);
				press(RIGHT);
			}
			frames(20);
		}
		runUntil(72);
	}

	/** The state the game shows, once loading is over. */
	public static int state() throws Exception {
		return ((Integer) field("currentState")).intValue();
	}

	static Object field(String name) throws Exception {
		Field f = DCScissors.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	/** A key press, then frames until the state is reached. */
	public static void pressUntil(int keyCode, int state) throws Exception {
		press(keyCode);
		runUntil(state);
	}

	/** Runs frames until the state is reached, loading done, input lock over; fails after 600 frames. */
	public static void runUntil(int state) throws Exception {
		for (int i = 0; i < 600; ++i) {
			if (state() == state && !((Boolean) field("loading")).booleanValue() && field("nextState").equals(Integer.valueOf(-1))) {
				frames(12);
				return;
			}
			frames(1);
		}
		throw new AssertionError("state " + state + " not reached; at " + state());
	}

	/** Back to the main menu: through the pause menu's Quit in game, Back elsewhere. */
	public static void mainMenu() throws Exception {
		for (int i = 0; i < 10 && state() != 0; ++i) {
			if (((int[]) field("stateGroups"))[state()] == 2) {
				if (field("activeDialog") == null) {
					call(new Callable<Object>() {
						public Object call() {
							canvas.hideNotify();
							return null;
						}
					});
					frames(3);
				}
				press(SOFT_RIGHT);
				if (field("dialogPanel") != null) {
					press(SOFT_LEFT);
				}
			} else {
				press(SOFT_RIGHT);
			}
			frames(20);
		}
		runUntil(0);
	}
}
