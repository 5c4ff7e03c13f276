/*
 * Maps a fixed set of numbered image slots to resource ids for the chosen theme, then loads those
 * images one per call so loading can be spread out. setTheme releases the old set and writes
 * resourceIds; loadNextImage must then be called until it returns true before getImage or the draw
 * methods read a slot, since unloaded slots hold null. All state is static and shared by every
 * caller.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ImageBank {
	public static int currentSet = -1;
	public static int loadCount = 0;
	public static int imageCount;
	public static final int SLOT_FIRST;
	public static final int SLOT_SECOND;
	public static final int SLOT_THIRD;
	public static final int SLOT_FOURTH;
	public static final int[] suitSlots = new int[4];
	public static final int[] rankSlots = new int[4];
	public static final int[] buttonSlots = new int[5];
	public static final int[] digitSlots = new int[4];
	public static final int SLOT_LOGO;
	public static final int SLOT_BANNER;
	public static final int SLOT_CURSOR;
	public static final int SLOT_BORDER;
	private static Image[] images;
	private static int[] resourceIds;

	static {
		// Slots are numbered in declaration order: the four single slots get 0–3, suits 4–7, ranks
		// 8–11, buttons 12–16, digits 17–20, then logo 21, banner 22, cursor 23 and border 24,
		// leaving imageCount at 25.
		int slot = 0;
		SLOT_FIRST = slot++;
		SLOT_SECOND = slot++;
		SLOT_THIRD = slot++;
		SLOT_FOURTH = slot++;

		for (int i = 0; i < 4; i++)
			suitSlots[i] = slot++;

		for (int i = 0; i < 4; i++)
			rankSlots[i] = slot++;

		for (int i = 0; i < 5; i++)
			buttonSlots[i] = slot++;

		for (int i = 0; i < 4; i++)
			digitSlots[i] = slot++;

		SLOT_LOGO = slot++;
		SLOT_BANNER = slot++;
		SLOT_CURSOR = slot++;
		SLOT_BORDER = slot++;
		imageCount = slot;
		images = new Image[imageCount];
		resourceIds = new int[imageCount];
	}

	public static final void setTheme(byte theme) {
		// Re-selecting the active theme returns at once and keeps the images already loaded.
		if (theme == currentSet) {
			return;
		}

		releaseImages();
		currentSet = theme;
		setResourceId(SLOT_CURSOR, -2147483578);
		setResourceId(SLOT_BORDER, -2147483577);

		// Theme 3 assigns only the suit slots here; every other theme also assigns the four rank
		// slots.
		if (theme == 3) {
			setResourceId(suitSlots[0], -2147483586);
			setResourceId(suitSlots[1], -2147483584);
			setResourceId(suitSlots[2], -2147483582);
			setResourceId(suitSlots[3], -2147483580);
		} else {
			setResourceId(suitSlots[0], -2147483594);
			setResourceId(suitSlots[1], -2147483592);
			setResourceId(suitSlots[2], -2147483590);
			setResourceId(suitSlots[3], -2147483588);
			setResourceId(rankSlots[0], -2147483593);
			setResourceId(rankSlots[1], -2147483591);
			setResourceId(rankSlots[2], -2147483589);
			setResourceId(rankSlots[3], -2147483587);
		}

		// Themes 0 and 1 give each button and digit slot its own id, theme 2 assigns none of them,
		// and theme 3 gives all four button slots one id.
		switch (theme) {
		case 0:
			setResourceId(SLOT_FIRST, -2147483637);
			setResourceId(SLOT_THIRD, -2147483632);
			setResourceId(SLOT_FOURTH, -2147483628);
			setResourceId(SLOT_SECOND, -2147483624);
			setResourceId(SLOT_LOGO, -2147483600);
			setResourceId(SLOT_BANNER, -2147483597);

			for (int i = 0; i < 4; i++) {
				setResourceId(buttonSlots[i], -2147483620 + i);
			}

			for (int i = 0; i < 4; i++) {
				setResourceId(digitSlots[i], -2147483616 + i);
			}
			break;

		case 1:
			setResourceId(SLOT_FIRST, -2147483636);
			setResourceId(SLOT_THIRD, -2147483631);
			setResourceId(SLOT_FOURTH, -2147483627);
			setResourceId(SLOT_SECOND, -2147483623);
			setResourceId(SLOT_LOGO, -2147483599);
			setResourceId(SLOT_BANNER, -2147483596);

			for (int i = 0; i < 4; i++) {
				setResourceId(buttonSlots[i], -2147483612 + i);
			}

			for (int i = 0; i < 4; i++) {
				setResourceId(digitSlots[i], -2147483608 + i);
			}
			break;

		case 2:
			setResourceId(SLOT_FIRST, -2147483635);
			setResourceId(SLOT_THIRD, -2147483630);
			setResourceId(SLOT_FOURTH, -2147483626);
			setResourceId(SLOT_SECOND, -2147483622);
			setResourceId(SLOT_LOGO, -2147483598);
			setResourceId(SLOT_BANNER, -2147483595);
			break;

		case 3:
			setResourceId(SLOT_FIRST, -2147483634);
			setResourceId(SLOT_THIRD, -2147483629);
			setResourceId(SLOT_FOURTH, -2147483625);
			setResourceId(SLOT_SECOND, -2147483621);

			for (int i = 0; i < 4; i++) {
				setResourceId(buttonSlots[i], -2147483604);
			}

			for (int i = 0; i < 4; i++) {
				setResourceId(digitSlots[i], -2147483604 + i);
			}
			break;
		}
	}

	public static final boolean loadNextImage() {
		if (currentSet == -1) {
			return true;
		}

		// Loads one image per call and returns false to ask for another call; returns true once
		// slots 0 to imageCount-1 are all loaded.
		if (loadCount < imageCount) {
			images[loadCount] = ResourceLoader.loadImage(resourceIds[loadCount], "r");
			loadCount++;
			return false;
		}

		return true;
	}

	public static final void drawImage(Graphics g, int slot, short x, short y) {
		// Resets the clip to the whole screen so a clip left by drawImageClipped cannot cut this
		// image; anchor 0 is read as top-left by MIDP Graphics.
		g.setClip(0, 0, Sol4p.screenWidth, Sol4p.screenHeight);
		g.drawImage(images[slot], x, y, 0);
	}

	public static final void drawImageClipped(Graphics g, int slot, short x, short y, short offsetX, short offsetY,
		short width, short height) {
		g.setClip(0, 0, Sol4p.screenWidth, Sol4p.screenHeight);
		// Narrows the clip to the target rectangle, then shifts the image so its point (offsetX,
		// offsetY) lands on (x, y): with offsetX 10 the image is drawn at x-10, so its column 10
		// is the first one visible.
		g.clipRect(x, y, width, height);
		g.drawImage(images[slot], x - offsetX, y - offsetY, 0);
	}

	public static final void releaseImages() {
		if (currentSet != -1) {
			loadCount = 0;

			for (int i = 0; i < imageCount; i++) {
				resourceIds[i] = -1;
				images[i] = null;
			}

			System.gc();
			currentSet = -1;
		}
	}

	public static final Image getImage(int slot) {
		return images[slot];
	}

	public static final void setResourceId(int slot, int value) {
		resourceIds[slot] = value;
	}
}
