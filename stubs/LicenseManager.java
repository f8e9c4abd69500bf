/*
 * Stand-in for the DRM client and its licence server, used only when JAD property 10 is set. It
 * offers a licence, shows that the licence is refused, and leaves on any key. It never grants one.
 */
import javax.microedition.lcdui.Graphics;

public final class LicenseManager {
	private boolean keyPressed;

	/** The label of the offer. */
	public String getTitle() {
		return ResourceManager.getString(470);
	}

	public boolean start(int mode) {
		keyPressed = false;
		return true;
	}

	public void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, ResourceManager.getWidth(), ResourceManager.getHeight());
		g.setColor(0);
		g.drawString(ResourceManager.getString(471), ResourceManager.getWidth() / 2, ResourceManager.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
	}

	public void handleKey(int keyCode, int state) {
		keyPressed = true;
	}

	/** 0 while shown, 1 once a key was pressed; never 2, which would switch the DRM off. */
	public int update(int elapsed) {
		return keyPressed ? 1 : 0;
	}
}
