/*
 * Builds and paints one menu screen or popup and turns key presses into replies. Builder calls
 * fill an array of item slots (plain text, selectable rows, option pickers, value bars or child
 * pages). layout() derives the box, the title and the scrolling item viewport from the bounds and
 * the style, and paint draws the body and then a soft-key bar. handleKey stores at most one reply,
 * tagged with the static epoch, and handleInput hands it out once on the next frame, dropping it
 * if reset() has run since. A panel of type 101 is a pager: its non-null items hold child panels,
 * and one of them is shown at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One screen or popup of the game's menus: a title, a list of items and two
 * soft-key commands. Keys go in through handleKey; once per frame the game
 * collects the panel's reply with handleInput.
 */
public class MenuPanel {
	/**
	 * These are compared with the results of ResourceManager.getGameAction, not with raw key
	 * codes.
	 */
	private static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5;
	/**
	 * Used as the item kind of a child page; such items take no row in the item list.
	 */
	private static final int PAGE = 4;
	/**
	 * TICK_W is room kept free at the right of every text column for the check mark that drawItem
	 * paints.
	 */
	private static final int PAD = 2, BAR = 6, TICK_W = 10;
	private static final int GREY = 0x808080, HILITE = 0x3060C0, TICK = 0x20C020;
	private static final int TL = Graphics.TOP | Graphics.LEFT;

	public int type;
	public int style;
	public int selectedIndex;
	/**
	 * While this is positive, handleKey ignores every key; handleInput counts it down by each
	 * frame's elapsed time.
	 */
	public int timeout;
	public boolean disabled;
	/**
	 * A true entry paints a tick on that row; setLayout replaces the array with a fresh one sized
	 * to the new item count.
	 */
	public boolean[] checked;
	public static BitmapFont titleFont;

	private static BitmapFont itemFont, textFont;
	private static SpriteData headFull, headPopup, bodyFull, bodyPopup, icon;
	/**
	 * Set by show(); BaseCanvas.keyPressed reads it to turn the soft keys into this panel's
	 * commands.
	 */
	private static MenuPanel shown;
	/**
	 * Bumped by reset(); a stored reply is handed out only while its replyEpoch still equals this
	 * value.
	 */
	private static int epoch;

	/** One item slot; a null slot is hidden. */
	private static class Item {
		int kind, action, state, value, max, lineW;
		String text;
		Image[] pics, optImgs;
		SpriteData sprite, optSprite;
		String[] opts;
		MenuPanel child;
		/**
		 * lines, lineW and lineF are the wrapped text cached by lines() for one width and one
		 * font.
		 */
		Vector lines;
		BitmapFont lineF;
	}

	private int align;
	private Item[] items;

	private String titleText;
	private Image titleImage;
	private SpriteData titleSprite;
	private int titleMode;
	/**
	 * Command ids for the left (0) and right (1) soft keys; -1 means the key has no command.
	 */
	private final int[] commands = { -1, -1 };
	private int x, y, w, h;
	/**
	 * Pixels of the item list scrolled out above the viewport, kept in range by fixScroll.
	 */
	private int scroll;
	private int[] reply;
	private int replyEpoch;

	// geometry computed by layout(): box, title height, item viewport, text width, content height
	private int bx, by, bw, bh, th, ix, iy, iw, ih, tw, ch;

	public MenuPanel() {
		setLayout(0, 0, 0);
	}

	// ---- static configuration ----

	public static void setFonts(BitmapFont title, BitmapFont item, BitmapFont text) {
		if (title != null) {
			titleFont = title;
		}
		if (item != null) {
			itemFont = item;
		}
		if (text != null) {
			textFont = text;
		}
	}

	public static void setHeaderSprites(SpriteData fullScreen, SpriteData popup) {
		headFull = fullScreen;
		headPopup = popup;
	}

	public static void setBodySprites(SpriteData fullScreen, SpriteData popup) {
		bodyFull = fullScreen;
		bodyPopup = popup;
	}

	public static void setIconSprite(SpriteData sprite) {
		icon = sprite;
	}

	/** Drops every pending reply of every panel. */
	public static void reset() {
		epoch++;
	}

	public static MenuPanel getShown() {
		return shown;
	}

	// ---- building ----

	public void setLayout(int type, int count, int align) {
		if (count < 0) {
			count = 0;
		}
		this.type = type;
		this.align = align;
		// Every item and check mark is dropped, so the panel is filled slot by slot after each
		// call.
		items = new Item[count];
		checked = new boolean[count];
		selectedIndex = 0;
		scroll = 0;
	}

	/** Puts a fresh item into slot i; null when i is out of range. */
	private Item put(int i, int kind, String text, Image[] p, SpriteData s, int action) {
		if (i < 0 || i >= items.length) {
			return null;
		}
		Item it = new Item();
		it.kind = kind;
		it.text = text;
		it.pics = p;
		it.sprite = s;
		it.action = action;
		items[i] = it;
		return it;
	}

	private Item item(int i) {
		return i >= 0 && i < items.length ? items[i] : null;
	}

	public void setItem(int i, int kind, String text, Image[] pictures, int action) {
		put(i, kind, text, pictures, null, action);
	}

	public void setItemSprite(int i, int kind, String text, SpriteData sprite, int action) {
		put(i, kind, text, null, sprite, action);
	}

	private void options(Item it, String[] options, Image[] pictures, SpriteData sprite) {
		if (it != null) {
			it.opts = options;
			it.optImgs = pictures;
			it.optSprite = sprite;
		}
	}

	public void setOptionsImages(int i, String text, Image[] pictures, String[] options, Image[] optionPictures, int action) {
		options(put(i, 2, text, pictures, null, action), options, optionPictures, null);
	}

	public void setOptionsSprite(int i, String text, SpriteData sprite, String[] options, SpriteData optionSprite, int action) {
		options(put(i, 2, text, null, sprite, action), options, null, optionSprite);
	}

	private void valueItem(int i, Item it, int value, int max) {
		if (it != null) {
			it.max = max;
			setItemValue(i, value);
		}
	}

	public void setValueItemImages(int i, String text, Image[] pictures, int value, int max, int action) {
		valueItem(i, put(i, 3, text, pictures, null, action), value, max);
	}

	public void setValueItemSprite(int i, String text, SpriteData sprite, int value, int max, int action) {
		valueItem(i, put(i, 3, text, null, sprite, action), value, max);
	}

	public void setItemState(int i, int state) {
		Item it = item(i);
		if (it != null) {
			it.state = state;
		}
	}

	public int getItemState(int i) {
		Item it = item(i);
		return it != null ? it.state : 1;
	}

	public void setItemFlags(int i, int state, int action) {
		Item it = item(i);
		if (it != null) {
			it.state = state;
			it.action = action;
		}
	}

	public void setItemValue(int i, int value) {
		Item it = item(i);
		if (it == null) {
			return;
		}
		// A value bar is clamped to its max, an option picker to its last option, and any other
		// kind only to at least 0. For example, a bar with max 10 given 12 keeps 10, and given -1
		// keeps 0.
		int max = it.kind == 3 ? it.max : it.kind == 2 && it.opts != null ? it.opts.length - 1 : value;
		it.value = Math.max(0, Math.min(value, max));
	}

	public int getItemValue(int i) {
		Item it = item(i);
		return it != null ? it.value : 0;
	}

	public void removeItem(int i) {
		if (item(i) != null) {
			items[i] = null;
			// select(i) searches from i forward, so the selection moves to the next selectable
			// row, wrapping round.
			if (i == selectedIndex) {
				select(i);
			}
		}
	}

	public void setChild(int i, MenuPanel child) {
		Item it = put(i, PAGE, null, null, null, -1);
		if (it != null) {
			it.child = child;
			if (child != null) {
				// The child starts out with this panel's current bounds; paintPage later narrows
				// them to the area under the title.
				child.setBounds(x, y, w, h);
			}
		}
	}

	public void setCommand(int command, int side) {
		if (side == 0 || side == 1) {
			commands[side] = command;
		}
	}

	public int getCommand(int side) {
		if (side != 0 && side != 1) {
			return -1;
		}
		MenuPanel p = page();
		// In a pager, the shown page's command wins on each side where it has one, and the pager's
		// own command fills in otherwise.
		if (p != null && p.commands[side] >= 0) {
			return p.commands[side];
		}
		return commands[side];
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public void setTitleSprite(String text, SpriteData sprite, int mode) {
		titleText = text;
		titleSprite = sprite;
		titleImage = null;
		titleMode = mode;
	}

	public void setTitleImage(String text, Image image, int mode) {
		titleText = text;
		titleImage = image;
		titleSprite = null;
		titleMode = mode;
	}

	public void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	// ---- selection ----

	private static boolean isRow(Item it) {
		return it != null && it.kind != PAGE;
	}

	private boolean selectable(int i) {
		Item it = item(i);
		return it != null && it.state == 0 && (it.kind == 0 || it.kind == 2 || it.kind == 3);
	}

	private MenuPanel page() {
		Item it = type == 101 ? item(selectedIndex) : null;
		return it != null ? it.child : null;
	}

	/** Next selectable item (pager: present page) from s in direction d, starting k0 steps away; -1 if none. */
	private int find(int s, int d, int k0) {
		int n = items.length;
		for (int k = k0; k <= n && n > 0; k++) {
			// The double modulo keeps j in range when d is -1. For example, with n=5, s=0 and k=1:
			// ((0-1)%5+5)%5 = 4. At k=n the search comes back to s itself.
			int j = ((s + d * k) % n + n) % n;
			if (type == 101 ? item(j) != null : selectable(j)) {
				return j;
			}
		}
		return -1;
	}

	public void select(int i) {
		// With no items the clamp gives s=0 and find returns -1, so selectedIndex ends up 0.
		int s = Math.max(0, Math.min(i, items.length - 1));
		int j = find(s, 1, 0);
		selectedIndex = j >= 0 ? j : s;
		if (j >= 0 && type != 101) {
			scrollToSelection();
		}
	}

	public void scrollToSelection() {
		layout();
		fixScroll();
	}

	/** Keeps the selected row visible and the scroll offset in range; needs layout(). */
	private void fixScroll() {
		int s = selectedIndex;
		if (type != 101 && selectable(s)) {
			int top = 0;
			for (int i = 0; i < s; i++) {
				if (isRow(items[i])) {
					// top is the offset of the selected row within the whole list. For example,
					// with rows 20 high, a viewport of 50 and item 3 selected, top=60, and 60+20 >
					// 0+50 sets scroll to 30.
					top += rowHeight(items[i]);
				}
			}
			int rh = rowHeight(items[s]);
			if (top + rh > scroll + ih) {
				scroll = top + rh - ih;
			}
			if (top < scroll) {
				scroll = top;
			}
		}
		// When the content is shorter than the viewport, ch-ih is negative, so the scroll ends at
		// 0.
		scroll = Math.max(0, Math.min(scroll, ch - ih));
	}

	public void show() {
		shown = this;
	}

	// ---- input ----

	private void setReply(int a, int b) {
		reply = new int[] { a, b };
		replyEpoch = epoch;
	}

	private boolean canFire() {
		return !disabled && selectable(selectedIndex) && items[selectedIndex].action >= 0;
	}

	public void handleKey(int key, int state) {
		if (timeout > 0) {
			return;
		}
		if (state == 3) {
			// State 3 is a command, which BaseCanvas queues with that state for the soft keys.
			// Commands 0 and 1 fire the selected item's action when they can; any other command
			// comes back as the reply (0, command).
			if ((key == 0 || key == 1) && type != 101 && canFire()) {
				setReply(1, items[selectedIndex].action);
			} else {
				setReply(0, key);
			}
			return;
		}
		// Only key presses (state 0) move or change anything.
		if (state != 0) {
			return;
		}
		int a = ResourceManager.getGameAction(key);
		if (a == UP || a == DOWN) {
			if (type == 101) {
				MenuPanel p = page();
				if (p != null) {
					p.handleKey(key, 0);
				}
			} else {
				move(a == UP ? -1 : 1);
			}
		} else if (a == LEFT || a == RIGHT) {
			int d = a == LEFT ? -1 : 1;
			if (type == 101) {
				move(d);
			} else {
				change(d);
			}
		} else if (a == FIRE && type != 101 && canFire()) {
			setReply(1, items[selectedIndex].action);
		}
	}

	/** Moves the selection (or turns the page) by d; with nothing selectable scrolls the text a line. */
	private void move(int d) {
		// Starting one step away means the current item is checked last, so a lone selectable item
		// stays selected.
		int j = find(selectedIndex, d, 1);
		if (j >= 0) {
			selectedIndex = j;
		} else if (type != 101) {
			// The line scroll can overshoot here; the fixScroll run by scrollToSelection clamps
			// it.
			scroll += d * fh(textFont);
		}
		if (type != 101) {
			scrollToSelection();
		}
	}

	private void change(int d) {
		int i = selectedIndex;
		if (disabled || !selectable(i)) {
			return;
		}
		Item it = items[i];
		int old = it.value;
		if (it.kind == 3) {
			// Bars step by one and stop at their ends. Options wrap round: with 3 options, 2+1
			// gives 0 and 0-1 gives 2.
			setItemValue(i, old + d);
		} else if (it.kind == 2 && it.opts != null && it.opts.length > 0) {
			int n = it.opts.length;
			it.value = ((old + d) % n + n) % n;
		}
		// A reply is sent only when the value really changed, so pressing against the end of a bar
		// does nothing.
		if (it.value != old) {
			setReply(1, it.action);
		}
	}

	public int[] handleInput(int elapsed) {
		timeout = Math.max(0, timeout - elapsed);
		int[] r = reply;
		reply = null;
		// The reply is cleared whether or not it is returned, so it is seen at most once.
		return r != null && replyEpoch == epoch ? r : null;
	}

	// ---- measuring ----

	private static int fh(BitmapFont f) {
		// A null font means the MIDP default font; greyed items are drawn this way.
		return f != null ? f.getHeight() : Font.getDefaultFont().getHeight();
	}

	private static int sw(BitmapFont f, String s) {
		return f != null ? f.stringWidth(s) : Font.getDefaultFont().stringWidth(s);
	}

	private static void text(Graphics g, BitmapFont f, String s, int x, int y, int anchor, int colour) {
		if (f != null) {
			f.drawString(g, s, x, y, anchor);
		} else {
			g.setColor(colour);
			g.setFont(Font.getDefaultFont());
			g.drawString(s, x, y, anchor);
		}
	}

	/** Splits s at backslash+n sequences and wraps each part to width w. */
	private static Vector wrap(String s, BitmapFont f, int w) {
		Vector v = new Vector();
		int start = 0;
		while (s != null) {
			// The separator is the two characters backslash and n, not a newline character.
			int nl = s.indexOf("\\n", start);
			String p = s.substring(start, nl < 0 ? s.length() : nl);
			int a = 0, n = p.length();
			do {
				int end = n;
				// Greedy wrapping: the rest of the part is taken whole when it fits; otherwise the
				// line grows while it still fits, remembering the last space.
				if (sw(f, p.substring(a)) > w) {
					int brk = -1;
					// end starts one character past a, so a line always takes at least one
					// character, even when that character alone is wider than w.
					end = a + 1;
					for (int k = a + 1; k <= n && sw(f, p.substring(a, k)) <= w; k++) {
						end = k;
						if (k < n && p.charAt(k) == ' ') {
							brk = k;
						}
					}
					// The line breaks at the last space when there is one; otherwise it is cut at
					// the longest prefix that fits.
					if (brk > a) {
						end = brk;
					}
				}
				v.addElement(p.substring(a, end));
				a = end;
				// Spaces at the break are skipped so that the next line does not start with them.
				while (a < n && p.charAt(a) == ' ') {
					a++;
				}
			} while (a < n);
			if (nl < 0) {
				break;
			}
			start = nl + 2;
		}
		return v;
	}

	/** Wrapped lines of an item's text, cached per width and font. */
	private static Vector lines(Item it, BitmapFont f, int width) {
		// The cache must be rebuilt when the font changes too, because greying an item switches it
		// to the default font.
		if (it.lines == null || it.lineW != width || it.lineF != f) {
			it.lines = wrap(it.text, f, width);
			it.lineW = width;
			it.lineF = f;
		}
		return it.lines;
	}

	private boolean greyed(Item it) {
		// Plain text (kind 1) keeps its normal look when the whole panel is disabled.
		return it.state == 1 || (disabled && it.kind != 1);
	}

	/** Font of an item; null (default font) when greyed. */
	private BitmapFont fontOf(Item it) {
		return greyed(it) ? null : it.kind == 1 ? textFont : itemFont;
	}

	private static Image img(Image[] a, int n) {
		return a != null && n >= 0 && n < a.length ? a[n] : null;
	}

	private static int picW(Image m, SpriteData s) {
		return m != null ? m.getWidth() : s != null ? s.getWidth() : 0;
	}

	private static int picH(Image m, SpriteData s) {
		return m != null ? m.getHeight() : s != null ? s.getHeight() : 0;
	}

	/** Draws an image or sprite with its top-left corner at x,y. */
	private static void drawPic(Graphics g, Image m, SpriteData s, int x, int y) {
		if (m != null) {
			g.drawImage(m, x, y, TL);
		} else if (s != null) {
			// drawAt is given the centre point, so half the sprite's size is added to reach the
			// same top-left corner as an image.
			s.drawAt(g, x + s.getWidth() / 2, y + s.getHeight() / 2);
		}
	}

	private int leftMargin() {
		return icon != null ? icon.getWidth() + PAD : 0;
	}

	private int textWidth(Item it) {
		int pw = picW(img(it.pics, 0), it.sprite);
		// When there is both text and a picture, the text sits to the right of the picture and
		// loses its width plus PAD.
		return it.text != null && pw > 0 ? tw - pw - PAD : tw;
	}

	/** Height of the text/picture part of an item. */
	private int headHeight(Item it, BitmapFont f) {
		int ph = picH(img(it.pics, 0), it.sprite);
		return it.text == null ? ph : Math.max(ph, lines(it, f, textWidth(it)).size() * fh(f));
	}

	private int rowHeight(Item it) {
		BitmapFont f = fontOf(it);
		int r = headHeight(it, f);
		if (it.kind == 2) {
			// An option picker adds a line as tall as the font or the option picture, whichever is
			// taller; a bar adds BAR+PAD = 8.
			r += Math.max(fh(f), picH(img(it.optImgs, it.value), it.optSprite));
		} else if (it.kind == 3) {
			r += BAR + PAD;
		}
		// Every kind except plain text gets PAD above and below. For example, a bar with two
		// 12-pixel text lines and no picture is 24+8+4 = 36 high.
		return it.kind == 1 ? r : r + 2 * PAD;
	}

	private boolean isPopup() {
		// These styles draw as a framed box inside the bounds; all other styles fill the bounds.
		return style == 4 || style == 5 || style == 10;
	}

	private int titleHeight(boolean pop) {
		int ph = picH(titleImage, titleSprite);
		int fhh = titleText != null ? fh(titleFont) : 0;
		if (ph == 0 && fhh == 0) {
			return 0;
		}
		// Mode 1 stacks the picture above the text; other modes put them side by side. The title
		// is never shorter than the header sprite.
		int r = (titleMode == 1 ? ph + fhh : Math.max(ph, fhh)) + 4;
		SpriteData hs = pop ? headPopup : headFull;
		return hs != null ? Math.max(r, hs.getHeight()) : r;
	}

	private void layout() {
		boolean pop = isPopup();
		// Popups and style 1 keep an outer margin of 6 and a padding of 4; other styles use no
		// margin and a padding of 2.
		int out = pop || style == 1 ? 6 : 0, pad = pop || style == 1 ? 4 : 2;
		th = titleHeight(pop);
		iw = w - 2 * out - 2 * pad;
		ix = x + out + pad;
		// The text column leaves room for the selection icon on the left and the tick on the
		// right, and is never below 1 pixel.
		tw = Math.max(1, iw - leftMargin() - TICK_W);
		ch = 0;
		for (int i = 0; i < items.length; i++) {
			if (isRow(items[i])) {
				ch += rowHeight(items[i]);
			}
		}
		bx = x;
		by = y;
		bw = w;
		bh = h;
		if (pop) {
			bx = x + out;
			bw = w - 2 * out;
			// A popup shrinks to its title and content unless it is a pager, which keeps the full
			// height; the box is then centred vertically.
			bh = type == 101 ? h - 2 * out : Math.min(h - 2 * out, th + ch + 2 * pad);
			by = y + (h - bh) / 2;
			iy = by + th + pad;
			ih = bh - th - 2 * pad;
		} else if (style == 1) {
			int avail = h - th - 2 * out - 2 * pad;
			ih = Math.min(avail, ch);
			// Style 1 centres a viewport no taller than the content in the space under the title.
			iy = y + th + out + pad + (avail - ih) / 2;
		} else {
			iy = y + th;
			ih = h - th;
		}
		if (ih < 0) {
			ih = 0;
		}
	}

	// ---- painting ----

	private static int colour(int k) {
		int[] c = ResourceManager.fillColours;
		return c != null && k < c.length ? c[k] : 0;
	}

	/** Black or white, whichever contrasts with fill colour k. */
	private static int ink(int k) {
		int c = colour(k);
		// Weighted brightness, at most 2550. For example, 0x808080 gives 128*10 = 1280, which is
		// not above 1280, so it gets white ink.
		int lum = ((c >> 16) & 255) * 3 + ((c >> 8) & 255) * 6 + (c & 255);
		return lum > 1280 ? 0x000000 : 0xFFFFFF;
	}

	private static void fill(Graphics g, int k, int x, int y, int w, int h) {
		g.setColor(colour(k));
		g.fillRect(x, y, w, h);
		Image[] a = ResourceManager.fillImages;
		Image t = img(a, k);
		// A tile of width or height 0 would never advance the loops below, so such tiles are
		// skipped.
		if (t == null || t.getWidth() <= 0 || t.getHeight() <= 0) {
			return;
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), chh = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int yy = y; yy < y + h; yy += t.getHeight()) {
			for (int xx = x; xx < x + w; xx += t.getWidth()) {
				g.drawImage(t, xx, yy, TL);
			}
		}
		// The caller's clip is put back, because clipRect only narrows it.
		g.setClip(cx, cy, cw, chh);
	}

	public void paint(Graphics g) {
		paintBody(g);
		int l = getCommand(0), r = getCommand(1);
		if (l < 0 && r < 0) {
			return;
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), chh = g.getClipHeight();
		int sw = ResourceManager.getWidth(), sh = ResourceManager.getHeight();
		int kh = ResourceManager.getSoftKeyHeight();
		// The soft-key bar lies at the bottom of the screen, outside the panel's bounds, so the
		// clip is widened to the whole screen first.
		g.setClip(0, 0, sw, sh);
		fill(g, 0, 0, sh - kh, sw, kh);
		// The text is centred vertically in the bar.
		int ty = sh - kh + (kh - fh(textFont)) / 2;
		String s = l >= 0 ? ResourceManager.getString(l) : null;
		if (s != null) {
			text(g, textFont, s, 2, ty, TL, ink(0));
		}
		s = r >= 0 ? ResourceManager.getString(r) : null;
		if (s != null) {
			text(g, textFont, s, sw - 2, ty, Graphics.TOP | Graphics.RIGHT, ink(0));
		}
		g.setClip(cx, cy, cw, chh);
	}

	/** Paints everything except the soft keys, clipped to the bounds. */
	private void paintBody(Graphics g) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), chh = g.getClipHeight();
		g.setClip(x, y, w, h);
		layout();
		fixScroll();
		boolean pop = isPopup();
		boolean boxed = style == 1 && !pop;
		// Fill colour and tile 1 belong to popups and 0 to full screens; ink picks the text colour
		// that contrasts with them.
		int k = pop ? 1 : 0;
		// Boxed text fills only its box, so the screen under it stays in view.
		if (!boxed) {
			fill(g, k, bx, by, bw, bh);
		}
		if (pop) {
			g.setColor(ink(k));
			g.drawRect(bx, by, bw - 1, bh - 1);
		}
		SpriteData body = pop ? bodyPopup : bodyFull;
		if (body != null && !boxed) {
			body.drawAt(g, bx + bw / 2, by + th + (bh - th) / 2);
		}
		paintTitle(g, pop, ink(k));
		if (type == 101) {
			paintPage(g, ink(k));
		} else {
			if (boxed) {
				fill(g, k, ix - 4, iy - 4, iw + 8, ih + 8);
				g.setColor(ink(k));
				g.drawRect(ix - 4, iy - 4, iw + 7, ih + 7);
			}
			paintItems(g, k);
		}
		g.setClip(cx, cy, cw, chh);
	}

	private void paintTitle(Graphics g, boolean pop, int col) {
		if (th == 0) {
			return;
		}
		int cx = bx + bw / 2;
		SpriteData hs = pop ? headPopup : headFull;
		if (hs != null) {
			hs.drawAt(g, cx, by + th / 2);
		}
		int pw = picW(titleImage, titleSprite), ph = picH(titleImage, titleSprite);
		int fhh = titleText != null ? fh(titleFont) : 0;
		if (titleMode == 1) {
			int top = by + (th - ph - fhh) / 2;
			drawPic(g, titleImage, titleSprite, cx - pw / 2, top);
			if (titleText != null) {
				text(g, titleFont, titleText, cx, top + ph, Graphics.TOP | Graphics.HCENTER, col);
			}
		} else {
			int tw0 = titleText != null ? sw(titleFont, titleText) : 0;
			int gap = pw > 0 && tw0 > 0 ? 4 : 0;
			int left = cx - (pw + gap + tw0) / 2;
			drawPic(g, titleImage, titleSprite, left, by + (th - ph) / 2);
			if (titleText != null) {
				text(g, titleFont, titleText, left + pw + gap, by + (th - fhh) / 2, TL, col);
			}
		}
	}

	private void paintPage(Graphics g, int col) {
		int py = by + th, ph = bh - th;
		MenuPanel p = page();
		if (p != null) {
			// The shown page is painted into the pager's area under the title, whatever bounds it
			// had before.
			p.setBounds(bx, py, bw, ph);
			p.paintBody(g);
		}
		int next = find(selectedIndex, 1, 1);
		// The arrows show only when some other page exists to turn to.
		if (next >= 0 && next != selectedIndex) {
			int my = py + ph / 2;
			g.setColor(col);
			g.fillTriangle(bx + 2, my, bx + 7, my - 5, bx + 7, my + 5);
			g.fillTriangle(bx + bw - 3, my, bx + bw - 8, my - 5, bx + bw - 8, my + 5);
		}
	}

	private void paintItems(Graphics g, int k) {
		g.clipRect(ix, iy, iw, ih);
		int yy = iy - scroll;
		// With align 3, content shorter than the viewport is centred vertically.
		if (align == 3 && ch < ih) {
			yy += (ih - ch) / 2;
		}
		for (int i = 0; i < items.length; i++) {
			if (!isRow(items[i])) {
				continue;
			}
			int rh = rowHeight(items[i]);
			// Rows entirely outside the viewport are not drawn, but their heights still move yy
			// down.
			if (yy + rh > iy && yy < iy + ih) {
				drawItem(g, i, yy, rh, k);
			}
			yy += rh;
		}
	}

	private void drawItem(Graphics g, int i, int ry, int rh, int k) {
		Item it = items[i];
		int kind = it.kind;
		BitmapFont f = fontOf(it);
		int lh = fh(f), col = greyed(it) ? GREY : ink(k);
		// Only a selectable selected row is highlighted, and it is grey while the panel is
		// disabled.
		if (i == selectedIndex && selectable(i)) {
			g.setColor(disabled ? GREY : HILITE);
			g.fillRect(ix, ry, iw, rh);
			if (icon != null) {
				icon.drawAt(g, ix + icon.getWidth() / 2, ry + rh / 2);
			}
		}
		int x0 = ix + leftMargin(), tx = x0, top = kind == 1 ? ry : ry + PAD;
		int head = headHeight(it, f);
		Image im = img(it.pics, 0);
		int pw = picW(im, it.sprite);
		String s = it.text;
		if (pw > 0) {
			// A picture without text is centred in the text column.
			int px = s == null ? x0 + (tw - pw) / 2 : x0;
			drawPic(g, im, it.sprite, px, top + (head - picH(im, it.sprite)) / 2);
			if (s != null) {
				tx += pw + PAD;
			}
		}
		if (s != null) {
			Vector v = lines(it, f, textWidth(it));
			int ly = top + (head - v.size() * lh) / 2;
			for (int n = 0; n < v.size(); n++, ly += lh) {
				text(g, f, (String) v.elementAt(n), tx, ly, TL, col);
			}
		}
		int y2 = top + head;
		if (kind == 2) {
			Image oi = img(it.optImgs, it.value);
			int opw = picW(oi, it.optSprite), oph = picH(oi, it.optSprite);
			int oh = Math.max(lh, oph), ox = x0;
			String o = it.opts != null && it.value < it.opts.length ? it.opts[it.value] : null;
			text(g, f, "< ", ox, y2 + (oh - lh) / 2, TL, col);
			ox += sw(f, "< ");
			drawPic(g, oi, it.optSprite, ox, y2 + (oh - oph) / 2);
			ox += opw > 0 ? opw + PAD : 0;
			text(g, f, (o != null ? o : "") + " >", ox, y2 + (oh - lh) / 2, TL, col);
		} else if (kind == 3) {
			int bar = Math.max(2, tw);
			g.setColor(col);
			g.drawRect(x0, y2 + PAD, bar - 1, BAR - 1);
			if (it.max > 0) {
				// The filled part is proportional to value/max. For example, with a 100-pixel bar,
				// value 3 and max 10, the fill is 98*3/10 = 29 pixels.
				g.fillRect(x0 + 1, y2 + PAD + 1, (bar - 2) * it.value / it.max, BAR - 2);
			}
		}
		if (checked != null && i < checked.length && checked[i]) {
			// The tick is drawn two pixels thick in the TICK_W space that layout keeps free at the
			// right edge.
			int cx = ix + iw - 3, m = ry + rh / 2;
			g.setColor(TICK);
			for (int d = 0; d < 2; d++) {
				g.drawLine(cx - 7, m - 1 + d, cx - 4, m + 2 + d);
				g.drawLine(cx - 4, m + 2 + d, cx, m - 3 + d);
			}
		}
	}
}
