/*
 * Holds the game's shared static data and drawing helpers: fonts and their heights, two
 * FixedVector scale constants, level and menu arrays, on-screen strings, and wrappers around MIDP
 * Graphics calls. Static initializers run in text order, so the static block fills the fonts
 * before hintWidths measures the hint texts with smallFont. Most helpers first reset the clip to a
 * 352 by 352 area at the origin, so a clip left by an earlier call cannot cut off what they draw.
 * drawBox and fillRect narrow the clip to their own area while drawing and widen it again
 * afterwards.
 */
package main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Pair;

public final class Assets {
	public static final FixedVector smallScale;
	public static final FixedVector largeScale;

	public static Font titleFont = null;
	public static Font labelFont = null;
	public static Font smallFont = null;
	public static final short smallFontHeight;
	private static short boldFontHeight;

	static {
		smallScale = new FixedVector(30L);
		largeScale = new FixedVector(3333333333333333333L, -20L);

		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		smallFontHeight = (short) smallFont.getHeight();
		boldFontHeight = (short) labelFont.getHeight();
	}

	public static short[][] movableObjects = null;
	public static short[][] staticObjects = null;
	public static short[] finishInfo = null;
	public static short[] ballInfo = null;

	/**
	 * One flag per stage, 20 in all; ScoreStore reads and writes exactly 20 of them in index
	 * order, so a change to the count must be made on both sides.
	 */
	public static boolean[] clearedStages = { false, false, false, false,
			false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false };

	public static final String softKeyLabels[] = { "退出", "重置", "返回", "排行榜",
			"清除", "确定", "跳过", "开始", "继续", "测试" };

	public static final String prompts[] = { "剩余时间:", "完成", "选  关", "下一关",
			"等待:", "按任意键开始", "可切割数:", "分数:", "暂停:" };

	public static final int menuIconPositions[] = { 30, 57, 30, 83, 35, 101, 32, 127,
			79, 163 };

	public static final String aboutLines[] = { "示例软件工作室", "客服电话:",
			"000-0000000", "客服信箱:", "service@studio.example" };

	public static final String hintTexts[] = {
			"方向键移动窗口，*键显示可摆放物体，确认键开始游戏。"
					+ "摆放物体和球的速度均为零，则游戏失败。",
			"左右选择要摆放的物体，确认键选择物体，*键取消。", "方向键移动物体，*和#旋转物体，数字键0取消，确认键放下物体。",
			"左右选择操作，确认键选择。", "游戏将在所有物体静止后开始。" };

	/**
	 * Pixel widths of the five hints in smallFont, measured once at class load in the same order
	 * as hintTexts; a hint added or edited there needs a matching entry here.
	 */
	public static final int hintWidths[] = {
			smallFont.stringWidth(hintTexts[0]),
			smallFont.stringWidth(hintTexts[1]),
			smallFont.stringWidth(hintTexts[2]),
			smallFont.stringWidth(hintTexts[3]),
			smallFont.stringWidth(hintTexts[4]) };

	public static final short[] targetPositions = { 135, 193, 149, 144, 137, 144,
			152, 170, 23, 142, 142, 134, 142, 34, 153, 176, 147, 161, 139, 195,
			132, 185, 106, 174, 25, 136, 75, 176, 82, 51, 120, 178, 111, 124,
			144, 198, 129, 189, 62, 175 };

	public static final short[] startPositions = { 22, 53, 31, 40, 29, 37, 25,
			33, 84, 50, 29, 70, 24, 37, 90, 54, 23, 34, 24, 116, 16, 78, 70,
			67, 17, 37, 90, 44, 175, 37, 21, 43, 29, 38, 81, 14, 18, 30, 50, 23 };

	/**
	 * When Image.createImage throws for any reason, this prints the file name and returns null, so
	 * callers must cope with a null image.
	 */
	public static final Image loadImage(String fileName) {
		Image retImg = null;
		try {
			retImg = Image.createImage(fileName);
		} catch (Exception e) {
			System.out.println("----------------->create image error:"
					+ fileName);
		}
		return retImg;
	}

	public static final long abs(long i) {
		return i > 0L ? i : -i;
	}

	/**
	 * Filling the whole area in the border color and then an inset area in the fill color leaves a
	 * 2-pixel border; for w 20 and h 10 the inner fill is 16 by 6 at x+2, y+2.
	 */
	public static final void drawBox(Graphics g, int x, int y, int w,
			int h, int fillColor, int borderColor) {
		g.setClip(x, y, w, h);
		g.setColor(borderColor);
		g.fillRect(x, y, w, h);
		g.setColor(fillColor);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		g.setClip(0, 0, 352, 352);
	}

	/**
	 * Only topBarHeight is read: the method paints a black band 176 pixels wide and topBarHeight
	 * tall from the origin.
	 */
	public static final void fillRect(Graphics g, int unused1, int unused2,
			int unused3, int topBarHeight, int unused4) {
		g.setClip(0, 0, 176, topBarHeight);
		g.setColor(0);
		g.fillRect(0, 0, 176, topBarHeight);
		g.setClip(0, 0, 352, 352);
	}

	public static final void drawLine(Graphics g, Pair p1, Pair p2) {
		g.setClip(0, 0, 352, 352);
		g.drawLine((int) p1.x.value(), (int) p1.y.value(), (int) p2.x.value(),
				(int) p2.y.value());
	}

	public static final void drawRectOutline(Graphics g, int x, int y, int w,
			int h, int color) {
		g.setClip(0, 0, 352, 352);
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}

	/**
	 * The radius value is passed to fillArc as both width and height. The inner disc is 4 smaller
	 * and 2 pixels in, so radius 20 gives a 20 by 20 disc with a 16 by 16 disc inside it, leaving
	 * a 2-pixel ring.
	 */
	public static final void drawCircle(Graphics g, int x, int y,
			int radius, int fillColor, int borderColor) {
		g.setClip(x, y, radius << 1, radius << 1);
		g.setColor(borderColor);
		g.fillArc(x, y, radius, radius, 0, 360);
		radius -= 4;
		g.setColor(fillColor);
		g.fillArc(x + 2, y + 2, radius, radius, 0, 360);
	}

	public static final void fillCircle(Graphics g, int x, int y, int radius) {
		g.setClip(0, 0, 352, 352);
		g.fillArc(x, y, radius, radius, 0, 360);
	}

	public static final void fillTriangle(Graphics g, Pair p1, Pair p2, Pair p3) {
		g.setClip(0, 0, 352, 352);
		g.fillTriangle((int) p1.x.value(), (int) p1.y.value(), (int) p2.x
				.value(), (int) p2.y.value(), (int) p3.x.value(),
				(int) p3.y.value());
	}

	public static final void drawString(Graphics g, String s, int x, int y,
			int anchor, int color, Font font) {
		g.setClip(0, 0, 352, 352);
		if (font != null) {
			g.setFont(font);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * The text is drawn four times in the shadow color, shifted one pixel left, right, up and
	 * down, then once on top in the text color, giving a one-pixel outline.
	 */
	public static final void drawOutlinedString(Graphics g, String s, int x,
			int y, int anchor, int textColor, int shadowColor, Font font) {
		g.setClip(0, 0, 352, 352);
		if (font != null) {
			g.setFont(font);
		}
		g.setColor(shadowColor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.setColor(textColor);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Strings under 9 characters go through drawString as one line at x 30. Longer ones are cut
	 * into 9-character slices starting at lineIdx, each drawn one font height lower in color 0
	 * with anchor 20 (TOP | LEFT). Drawing stops at the string's end or after seven lines. For
	 * example, a 30-character string with lineIdx 0 draws slices 0-8, 9-17 and 18-26, then 27-29
	 * as its last line.
	 */
	public static final void drawWrappedText(Graphics g, String s, int x,
			int y, int anchor, int lineIdx, int maxChars, int maxLines,
			Font font) {
		g.setClip(0, 0, 352, 352);
		if (s.length() < 9) {
			drawString(g, s, 30, y, 20, 0, font);
			return;
		}
		int i = 0;
		g.setClip(0, 0, 352, 352);
		if (font != null) {
			g.setFont(font);
		}
		int lineH = g.getFont().getHeight();
		int yy = y;
		int adj = 0;
		g.setClip(0, 0, 352, 352);
		g.setColor(0);
		// nine characters per line, at most seven lines
		for (i = lineIdx; i < s.length(); i += 9) {
			int end = i + 9;
			if (end >= s.length()) {
				g.drawString(s.substring(i, s.length()), 30, yy, 20);
				return;
			}
			g.drawString(s.substring(i, end), 30, yy, 20);
			yy += lineH;
			if (++adj == 7) {
				return;
			}
		}
	}

	/**
	 * Sizes a bar for text shown in 9-character lines, seven at a time (63 characters). Each
	 * scrolled line adds step = 140 / ((len - 54) / 9) pixels; step stays 0 when len is 63 or
	 * less, so the divisor is at least 1 when used. Position 0 gives a 2-pixel bar, and any
	 * position whose window reaches the end gives the full 138. Example: for len 99, step is 140 /
	 * 5 = 28, position 18 gives 56, and position 36 gives 138.
	 */
	public static final void drawScrollBar(Graphics g, String s, int x,
			int y, int anchor, int position, int maxPos, int maxLines) {
		int len = s.length();
		int barLen = len - 54;
		int step = 0;
		if (len > 63) {
			int col = barLen / 9;
			step = 140 / col;
		}
		int totalH = (position / 9) * step;
		if (totalH == 0 && position == 0) {
			totalH = 2;
		}
		if (position + 63 >= len) {
			totalH = 138;
		}
		g.setClip(0, 0, 352, 352);
		g.setColor(16777215);
		g.drawRect(155, 39, 7, 141);
		g.drawRect(156, 40, 5, 139);
		g.setColor(13421772);
		g.drawRect(157, 41, 3, 137);
		g.setColor(16711680);
		g.fillRect(158, 41, 2, totalH);
	}
}
