package com.galbelor.gui.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * The windows' icons. The program ships no image files: each icon is a blank placeholder drawn
 * here, a light frame holding a short tag so that icon-only buttons stay visible.
 */
public class Images {

	public static final ImageIcon ABORT24 = make("X", 24);
	public static final ImageIcon ASCII24 = make("A", 24);
	public static final ImageIcon BACK24 = make("<", 24);
	public static final ImageIcon BINARY24 = make("B", 24);
	public static final ImageIcon COL_WIDTH24 = make("|", 24);
	public static final ImageIcon CONNECT24 = make("C", 24);
	public static final ImageIcon CUT24 = make("Ct", 24);
	public static final ImageIcon DIR16 = make("", 16);
	public static final ImageIcon DIR24 = make("D", 24);
	public static final ImageIcon EDIT24 = make("E", 24);
	public static final ImageIcon ENGINE_STOPPED24 = make("[]", 24);
	public static final ImageIcon ENGINE_SUSPENDED24 = make("||", 24);
	public static final ImageIcon EXIT24 = make("Q", 24);
	public static final ImageIcon FILE16 = make("", 16);
	public static final ImageIcon FORWARD24 = make(">", 24);
	public static final ImageIcon GOUP16 = make("^", 16);
	public static final ImageIcon HELP24 = make("?", 24);
	public static final ImageIcon HIDDEN16 = make(".", 16);
	public static final ImageIcon HOUSE24 = make("H", 24);
	public static final ImageIcon MESSAGE24 = make("M", 24);
	public static final ImageIcon NEW24 = make("N", 24);
	public static final ImageIcon NEWDIR24 = make("D+", 24);
	public static final ImageIcon REFRESH24 = make("R", 24);
	public static final ImageIcon RUN24 = make(">", 24);
	public static final ImageIcon RUN24_2 = make(">>", 24);
	public static final ImageIcon SCHEDULE24 = make("S", 24);
	public static final ImageIcon TOOLS24 = make("T", 24);
	public static final ImageIcon VIEW24 = make("V", 24);

	/** The icon shown for every task type. */
	private static final ImageIcon TASK16 = make("", 16);

	private Images() {
	}

	/**
	 * @param taskTypeKey a task type such as "TaskTypes.FTP"
	 * @return the icon of that task type
	 */
	public static ImageIcon getImageIcon(String taskTypeKey) {
		return TASK16;
	}

	/**
	 * A blank square of the given size with a grey frame and a short tag.
	 */
	static ImageIcon make(String tag, int size) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.GRAY);
		g.setStroke(new BasicStroke(1f));
		g.drawRect(1, 1, size - 3, size - 3);
		if (tag.length() > 0) {
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size / 2));
			int w = g.getFontMetrics().stringWidth(tag);
			g.drawString(tag, (size - w) / 2, size / 2 + size / 5);
		}
		g.dispose();
		return new ImageIcon(img);
	}
}
