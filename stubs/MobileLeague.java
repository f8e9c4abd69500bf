/*
 * Stand-in for the online high-score service: a local league that keeps the five best scores in
 * the record store "sciscore" and lists them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MobileLeague {
	private int[] best = new int[5];
	private boolean left;

	private void load() {
		best = new int[5];
		byte[] data = ResourceManager.loadRecord("sciscore");
		if (data != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				for (int i = 0; i < 5; ++i) {
					best[i] = in.readInt();
				}
			} catch (IOException ex) {}
		}
	}

	/** Puts each score into the five best, highest first, and stores them. */
	public void submitScore(int mode, int[] scores, Object extra) {
		load();
		for (int s = 0; s < scores.length; ++s) {
			for (int i = 0; i < 5; ++i) {
				if (scores[s] > best[i]) {
					System.arraycopy(best, i, best, i + 1, 4 - i);
					best[i] = scores[s];
					break;
				}
			}
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < 5; ++i) {
				out.writeInt(best[i]);
			}
			ResourceManager.saveRecord("sciscore", bytes.toByteArray(), 1);
		} catch (IOException ex) {}
	}

	public void start(int mode) {
		load();
		left = false;
	}

	public void paint(Graphics g) {
		int w = ResourceManager.getWidth();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, ResourceManager.getHeight());
		g.setColor(0);
		int line = g.getFont().getHeight() + 2;
		g.drawString(ResourceManager.getString(472), w / 2, line, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < 5; ++i) {
			g.drawString((i + 1) + ". " + best[i], w / 2, line * (i + 3), Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void handleKey(int keyCode, int state) {
		left = true;
	}

	/** Nonzero once a key has left the table. */
	public int update(int elapsed) {
		return left ? 1 : 0;
	}
}
