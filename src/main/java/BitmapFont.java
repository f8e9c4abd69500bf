/*
 * Draws a string in one MIDP font and colour. When the outline colour is not -1, the string is
 * first drawn four times in that colour, shifted one pixel left, right, up and down, which leaves
 * a one-pixel border around the final draw. Measuring calls go straight to the font.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with a MIDP font in one colour, with an optional outline colour (-1 none).
 */
public final class BitmapFont {
	private Font font;
	private int colour;
	private int outline;

	public BitmapFont(Font font, int colour, int outline) throws IOException {
		if (font == null) {
			throw new IOException();
		}
		this.font = font;
		this.colour = colour;
		this.outline = outline;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(font);
		if (outline != -1) {
			g.setColor(outline);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		}
		g.setColor(colour);
		g.drawString(s, x, y, anchor);
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int getBaseline() {
		return font.getBaselinePosition();
	}

	public int stringWidth(String s) {
		return font.stringWidth(s);
	}
}
