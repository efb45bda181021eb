/*
 * Holds static UI globals fixed when the class loads: the small plain system font with its
 * measured line height and one-character width, two adjustable sizes starting at 160, a scroll
 * offset starting at 0, and constant integer tables.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontMetrics {

	public static int popupWidth;

	public static final Font font;

	public static final int fontHeight;

	public static final int glyphWidth;

	public static int bagCapacity;

	public static int scrollOffset;

	/**
	 * Eight rows of eight, where each row is an ordering of 0 to 7 and row 0 is the identity.
	 */
	public static final int[][] flipTable;

	public static final int[][] tileGrid;

	public static final int[] offsets;

	public static final int[] cursorIds;

	static {
		FontMetrics.popupWidth = 160;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = FontMetrics.font.getHeight();
		glyphWidth = FontMetrics.font.stringWidth("\u5f3a");
		FontMetrics.bagCapacity = 160;
		FontMetrics.scrollOffset = 0;
		flipTable = new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 1, 0, 3, 2, 6, 7, 4, 5 }, { 2, 3, 0, 1, 5, 4, 7, 6 }, { 3, 2, 1, 0, 7, 6, 5, 4 }, { 4, 6, 5, 7, 0, 1, 2, 3 }, { 5, 7, 4, 6, 2, 3, 0, 1 }, { 6, 4, 7, 5, 1, 0, 3, 2 }, { 7, 5, 6, 4, 3, 2, 1, 0 } };
		tileGrid = new int[][] { { 0, 0, 17, 0, 5, 0 }, { 0, 0, 16, 11, 6, 0 }, { 0, 26, 24, 10, 7, 0 }, { 19, 25, 3, 20, 8, 0 }, { 18, 0, 2, 1, 0, 0 }, { 13, 22, 9, 23, 14, 15 }, { 0, 0, 21, 12, 0, 0 } };
		offsets = new int[] { -3, -6, 3, 6 };
		cursorIds = new int[] { 322, 321 };
	}
}
