import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: makes the one game canvas, shows it and runs its frame loop until a quit is asked.
 */
public class GameMidlet extends MIDlet {
	private static GameMidlet instance;
	public boolean quitRequested;
	private DCScissors canvas;

	public GameMidlet() {
		instance = this;
	}

	public static GameMidlet getInstance() {
		return instance;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new DCScissors();
			// The first update only loads the splash, so there is something to paint at once.
			canvas.update(0);
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		quitRequested = true;
	}
}
