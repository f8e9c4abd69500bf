import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Resources (classpath files named by their decimal id, pack << 16 | index), the string table,
 * records, JAD properties, screen size, keys and sound.
 */
public final class ResourceManager {
	/** Fill colour and tile of each panel kind, from the image table 589836. */
	public static int[] fillColours = new int[16];
	public static Image[] fillImages = new Image[16];
	private static Hashtable images = new Hashtable();
	private static String[] strings;
	private static int musicVolume = 3;
	private static int sfxVolume = 3;
	private static Player music;
	private static Player sound;
	private static LicenseManager licenseManager;
	private static MobileLeague mobileLeague;

	public static byte[] readBytes(int id) {
		return readFile("/" + id);
	}

	private static byte[] readFile(String name) {
		try {
			InputStream in = ResourceManager.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception ex) {
			return null;
		}
	}

	/** Decodes a PNG resource; images stay cached until flush. */
	public static Image getImage(int id) {
		Integer key = new Integer(id);
		Image image = (Image) images.get(key);
		if (image == null) {
			byte[] data = readBytes(id);
			if (data == null) {
				return null;
			}
			image = Image.createImage(data, 0, data.length);
			images.put(key, image);
		}
		return image;
	}

	public static void flush() {
		images.clear();
	}

	/** Loads the string table ahead of its first use. */
	public static void preload() {
		getString(0);
	}

	public static void addImage(int kind, int colour, Image image, int flag) {
		fillColours[kind] = colour;
		fillImages[kind] = (flag != 0) ? image : null;
	}

	public static String getLanguage() {
		return "en";
	}

	/** String id n is line n of the language's UTF-8 file; an unknown id gives "". */
	public static String getString(int id) {
		if (strings == null) {
			Vector lines = new Vector();
			try {
				String text = new String(readFile("/" + getLanguage() + ".txt"), "UTF-8");
				int start = 0;
				int end;
				while ((end = text.indexOf('\n', start)) != -1) {
					lines.addElement(text.substring(start, end));
					start = end + 1;
				}
			} catch (Exception ex) {}
			strings = new String[lines.size()];
			lines.copyInto(strings);
		}
		return (id >= 0 && id < strings.length) ? strings[id] : "";
	}

	/** Fills %0, %1... with args. */
	public static String format(String text, String[] args) {
		if (args != null) {
			for (int i = args.length - 1; i >= 0; --i) {
				String mark = "%" + i;
				int at = 0;
				while ((at = text.indexOf(mark, at)) != -1) {
					text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
					at += args[i].length();
				}
			}
		}
		return text;
	}

	public static String getProperty(int index) {
		return GameMidlet.getInstance().getAppProperty("Game-Property-" + index);
	}

	/** The trial's initial free plays, JAD property 7. */
	public static int getInitialSetting() {
		return Integer.parseInt(getProperty(7).trim());
	}

	public static LicenseManager getLicenseManager() {
		if (licenseManager == null) {
			licenseManager = new LicenseManager();
		}
		return licenseManager;
	}

	public static MobileLeague getMobileLeague() {
		if (mobileLeague == null) {
			mobileLeague = new MobileLeague();
		}
		return mobileLeague;
	}

	public static int getWidth() {
		return BaseCanvas.getInstance().getWidth();
	}

	public static int getHeight() {
		return BaseCanvas.getInstance().getHeight();
	}

	public static int getSoftKeyHeight() {
		return DCScissors.plainFont == null ? 16 : DCScissors.plainFont.getHeight() + 4;
	}

	/** The number-key code of a move (up 50, down 56, left 52, right 54, fire 53); a number key gives itself. */
	public static int getGameAction(int keyCode) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
			return keyCode;
		}
		int action;
		try {
			action = BaseCanvas.getInstance().getGameAction(keyCode);
		} catch (Exception ex) {
			return -1;
		}
		switch (action) {
		case Canvas.UP:
			return Canvas.KEY_NUM2;
		case Canvas.DOWN:
			return Canvas.KEY_NUM8;
		case Canvas.LEFT:
			return Canvas.KEY_NUM4;
		case Canvas.RIGHT:
			return Canvas.KEY_NUM6;
		case Canvas.FIRE:
			return Canvas.KEY_NUM5;
		default:
			return -1;
		}
	}

	/** Reads record 1 of the store, or null. */
	public static byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception ex) {
			return null;
		}
	}

	/** Writes data as record number `record`; null data deletes the store. */
	public static void saveRecord(String name, byte[] data, int record) {
		try {
			if (data == null) {
				RecordStore.deleteRecordStore(name);
				return;
			}
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() >= record) {
				store.setRecord(record, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {}
	}

	/** Volume levels 0..5; the music level counts as the game's volume. */
	public static int getVolume() {
		return musicVolume;
	}

	public static void setMusicVolume(int level) {
		musicVolume = level;
		setLevel(music, level);
	}

	public static void setSfxVolume(int level) {
		sfxVolume = level;
		setLevel(sound, level);
	}

	public static void playMusic(int id, int loops) {
		stopMusic();
		music = play(id, loops, musicVolume);
	}

	public static void stopMusic() {
		if (music != null) {
			music.close();
			music = null;
		}
	}

	public static void playSound(int id, int loops) {
		if (sound != null) {
			sound.close();
		}
		sound = play(id, loops, sfxVolume);
	}

	/** No sound device is no fault: the game goes on silent. */
	private static Player play(int id, int loops, int level) {
		if (level == 0) {
			return null;
		}
		try {
			Player player = Manager.createPlayer(ResourceManager.class.getResourceAsStream("/" + id), "audio/x-wav");
			player.realize();
			player.setLoopCount(loops);
			setLevel(player, level);
			player.start();
			return player;
		} catch (Exception ex) {
			return null;
		}
	}

	private static void setLevel(Player player, int level) {
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(level * 20);
			}
		}
	}
}
