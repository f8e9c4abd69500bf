import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: frames played in turn, one image each, anchored at the image centre. A frame record
 * holds the image id as two shorts (pack, index).
 */
public final class SpriteData {
	private short[][] frames;
	private boolean loop;
	private int frame;

	public SpriteData(short[][] frames, boolean loop) {
		this.frames = frames;
		this.loop = loop;
	}

	public SpriteData(short[] frame, boolean loop) {
		this(new short[][] { frame }, loop);
	}

	public static void initialize() {
		ResourceManager.flush();
	}

	public static short[] loadFrames(int id) {
		return new short[] { (short) (id >> 16), (short) id };
	}

	public static short[][] loadFrames(int[] ids) {
		short[][] records = new short[ids.length][];
		for (int i = 0; i < ids.length; ++i) {
			records[i] = loadFrames(ids[i]);
		}
		return records;
	}

	/** Frame `index` of an image holding `count` frames side by side. */
	public static Image loadSprite(int id, int index, int count) {
		Image image = ResourceManager.getImage(id);
		if (image == null || count <= 1) {
			return image;
		}
		int width = image.getWidth() / count;
		return Image.createImage(image, width * index, 0, width, image.getHeight(), 0);
	}

	/** Decodes count images of a pack (-1: the front end's pack 1) ahead of their use. */
	public static void loadGroup(int pack, int first, int count) {
		for (int i = first; i < first + count; ++i) {
			ResourceManager.getImage((pack == -1 ? 1 : pack) << 16 | i);
		}
	}

	private Image image() {
		short[] record = frames[frame];
		return ResourceManager.getImage(record[0] << 16 | (record[1] & 0xFFFF));
	}

	public int getWidth() {
		Image image = image();
		return image == null ? 0 : image.getWidth();
	}

	public int getHeight() {
		Image image = image();
		return image == null ? 0 : image.getHeight();
	}

	public int getAnchorX() {
		return getWidth() / 2;
	}

	public int getAnchorY() {
		return getHeight() / 2;
	}

	/** Draws the current frame with its anchor at x, y, then moves on to the next frame. */
	public void drawAt(Graphics g, int x, int y) {
		Image image = image();
		if (image != null) {
			g.drawImage(image, x - image.getWidth() / 2, y - image.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		}
		if (frame + 1 < frames.length) {
			++frame;
		} else if (loop) {
			frame = 0;
		}
	}
}
