import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Full-screen canvas with the frame loop: one thread hands queued keys and system events to the
 * game, calls update and paints, about every 50 ms, until the MIDlet asks to quit.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
	private static BaseCanvas instance;
	/** Queued (key code, state) pairs; state -1 carries a system event. */
	private Vector events = new Vector();

	protected BaseCanvas() {
		instance = this;
		setFullScreenMode(true);
	}

	public static BaseCanvas getInstance() {
		return instance;
	}

	public abstract void update(int elapsed);

	public abstract void handleKeyEvent(int keyCode, int state);

	public abstract void handleSystemEvent(int event);

	public void run() {
		long last = System.currentTimeMillis();
		while (!GameMidlet.getInstance().quitRequested) {
			long now = System.currentTimeMillis();
			frame((int) (now - last));
			last = now;
			long rest = 50 - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException ex) {}
		}
		GameMidlet.getInstance().notifyDestroyed();
	}

	/** One frame: the queued input, one update, one paint. */
	public synchronized void frame(int elapsed) {
		while (events.size() > 0) {
			int[] event = (int[]) events.elementAt(0);
			events.removeElementAt(0);
			if (event[1] == -1) {
				handleSystemEvent(event[0]);
			} else {
				handleKeyEvent(event[0], event[1]);
			}
		}
		update(elapsed);
		repaint();
		serviceRepaints();
	}

	/** The soft keys (-6 left, -7 right) become the shown panel's command on that side, when it has one. */
	protected void keyPressed(int keyCode) {
		MenuPanel shown = MenuPanel.getShown();
		int command = -1;
		if (shown != null && (keyCode == -6 || keyCode == -7)) {
			command = shown.getCommand(keyCode == -6 ? 0 : 1);
		}
		events.addElement(command == -1 ? new int[] { keyCode, 0 } : new int[] { command, 3 });
	}

	protected void hideNotify() {
		events.addElement(new int[] { 0, -1 });
	}

	protected void showNotify() {
		events.addElement(new int[] { 1, -1 });
	}
}
