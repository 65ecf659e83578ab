import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Dialog text laid out into rows. layout strips the colour tags <0xRRGGBB>...</> and <n>...</> (n is
 * a 1-based palette index), breaks a row at each breakMark and wraps rows at a pixel width in
 * Util.font. The tags become colorSpans rows {line, start, end, colour}: start and end are
 * character indexes in rows[line], end exclusive, and colour is the tag's own text ("0x..." or the
 * palette number).
 */
public final class RichText {

	/** The plain rows; at least one after layout. An empty row holds one space. */
	public String[] rows;

	/** One row per coloured run: {line, start, end (exclusive), colour}. Null when untagged. */
	public String[][] colorSpans;

	/** Colours of the numeric tags <1> ... <n>. */
	public int[] palette = { 0xFF3C3C, 0xFFE650, 0x5AFECE, 0x50A0FF, 0x6EFF50, 0xFF8CE6 };

	private Vector rowList;

	private Vector spanList;

	private StringBuffer row;

	private String colour;

	private int spanStart;

	public RichText() {
	}

	public final void layout(String text, String breakMark, int width) {
		rowList = new Vector();
		spanList = new Vector();
		row = new StringBuffer();
		colour = null;
		spanStart = 0;
		Font font = Util.font;
		int rowWidth = 0;
		// A wrap just before a break mark must not make an extra empty row.
		boolean wrapped = false;
		int i = 0;
		while (text != null && i < text.length()) {
			if (breakMark != null && breakMark.length() > 0 && text.startsWith(breakMark, i)) {
				if (!(wrapped && row.length() == 0)) {
					newRow();
				}
				rowWidth = 0;
				wrapped = false;
				i += breakMark.length();
				continue;
			}
			char c = text.charAt(i);
			if (c == '<') {
				if (text.startsWith("</>", i)) {
					closeSpan();
					colour = null;
					i += 3;
					continue;
				}
				int close = text.indexOf('>', i);
				if (close > i + 1 && isColourTag(text.substring(i + 1, close))) {
					closeSpan();
					colour = text.substring(i + 1, close).trim();
					spanStart = row.length();
					i = close + 1;
					continue;
				}
			}
			int w = font.charWidth(c);
			if (row.length() > 0 && rowWidth + w > width) {
				newRow();
				rowWidth = 0;
				wrapped = true;
			}
			row.append(c);
			rowWidth += w;
			if (c != ' ') {
				wrapped = false;
			}
			i++;
		}
		if (row.length() > 0 || rowList.size() == 0) {
			newRow();
		}
		rows = new String[rowList.size()];
		rowList.copyInto(rows);
		colorSpans = null;
		if (spanList.size() > 0) {
			colorSpans = new String[spanList.size()][];
			spanList.copyInto(colorSpans);
		}
		rowList = null;
		spanList = null;
		row = null;
	}

	/** "0x" followed by hex digits, or a positive palette number. */
	private boolean isColourTag(String tag) {
		tag = tag.trim();
		int from = 0;
		if (tag.startsWith("0x") || tag.startsWith("0X")) {
			from = 2;
		}
		if (tag.length() <= from) {
			return false;
		}
		for (int k = from; k < tag.length(); k++) {
			char c = tag.charAt(k);
			boolean digit = c >= '0' && c <= '9';
			boolean hex = from == 2 && (c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F');
			if (!digit && !hex) {
				return false;
			}
		}
		return true;
	}

	/** Records the open colour's run on the current row up to its end. */
	private void closeSpan() {
		if (colour != null && row.length() > spanStart) {
			spanList.addElement(new String[] { String.valueOf(rowList.size()), String.valueOf(spanStart),
					String.valueOf(row.length()), colour });
		}
		spanStart = row.length();
	}

	private void newRow() {
		closeSpan();
		rowList.addElement(row.length() == 0 ? " " : row.toString());
		row = new StringBuffer();
		spanStart = 0;
	}

	/** The colour a span's colour cell names. */
	private int colourOf(String tag) {
		if (tag.startsWith("0x") || tag.startsWith("0X")) {
			return Util.parseInt(tag);
		}
		int n = Util.parseInt(tag);
		if (n >= 1 && n <= palette.length) {
			return palette[n - 1];
		}
		return palette[0];
	}

	/**
	 * Draws text (rows[line] or a prefix of it) TOP|LEFT at x,y: characters inside line's spans in
	 * the span colour, the rest in defaultColor.
	 */
	public final void drawRow(Graphics g, String text, int line, int x, int y, int defaultColor) {
		if (text == null) {
			return;
		}
		int n = text.length();
		int pos = 0;
		while (pos < n) {
			int col = defaultColor;
			int end = n;
			for (int s = 0; colorSpans != null && s < colorSpans.length; s++) {
				if (Util.parseInt(colorSpans[s][0]) != line) {
					continue;
				}
				int start = Util.parseInt(colorSpans[s][1]);
				int stop = Util.parseInt(colorSpans[s][2]);
				if (pos >= start && pos < stop) {
					col = colourOf(colorSpans[s][3]);
					end = stop < n ? stop : n;
					break;
				}
				if (start > pos && start < end) {
					end = start;
				}
			}
			String part = text.substring(pos, end);
			g.setColor(col);
			g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
			x += Util.font.stringWidth(part);
			pos = end;
		}
	}
}
