import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the screens: the game font and its metrics, resource reading, the text
 * formats of the data files, number parsing, array growth, text wrapping and sprite drawing.
 * <p>
 * Text formats (all text is UTF-8):
 * <ul>
 * <li>key/value: one "key=value" per line, the key matched exactly at a line start;</li>
 * <li>sections: a line "name:" ... a line "nameEnd";</li>
 * <li>tables: one row per line inside a section, cells separated by a TAB;</li>
 * <li>lists inside a value: commas; booleans "true" or "1"; numbers may be "0x.." hex.</li>
 * </ul>
 * Every array helper returns a new array and treats a null array as empty.
 */
public final class Util {
	/** The game font, set on the Graphics for every paint; wrapping measures with it. */
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/** Height of one text line in pixels. */
	public static int fontHeight;
	/** Same value as fontHeight, under the name the scrolling list uses. */
	public static int lineHeight;
	/** Width of one CJK glyph. */
	public static int charWidth;
	/** Pixel pad around message text. */
	public static int margin = 4;

	static {
		try {
			initFont();
		} catch (RuntimeException e) {
			// No display device yet (data read before the MIDlet runs): the metrics stay 0 until
			// initFont is called once the display exists.
		}
	}

	/** Option values handed to applyOption, in the order they came. */
	static Vector options = new Vector();

	private Util() {
	}

	/** Measures the font: fontHeight, lineHeight and charWidth. */
	public static void initFont() {
		fontHeight = font.getHeight();
		lineHeight = fontHeight;
		charWidth = font.stringWidth("\u4e2d");
	}

	// ---------------------------------------------------------------- resources

	/**
	 * Reads a whole resource. With usePack the pack index (PackReader) is asked first, so the pack
	 * reader itself passes false to read its chunk files. Returns null if the resource is missing.
	 */
	public static byte[] readBytes(String path, boolean usePack) {
		if (path == null) {
			return null;
		}
		if (usePack && PackReader.hasEntry(path)) {
			return PackReader.readEntry(path);
		}
		InputStream in = Util.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/** Reads a UTF-8 text resource, or null if it is missing. */
	public static String readText(String path) {
		return readText(path, true);
	}

	/** Reads a UTF-8 text resource (usePack as in readBytes), or null if it is missing. */
	public static String readText(String path, boolean usePack) {
		byte[] data = readBytes(path, usePack);
		if (data == null) {
			return null;
		}
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (IOException e) {
			text = new String(data);
		}
		// A byte order mark some editors write is not part of the text.
		if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
			text = text.substring(1);
		}
		return text;
	}

	// ---------------------------------------------------------------- sections and tables

	/** Index of mark where it stands at a line start, searching from from; -1 if absent. */
	private static int indexAtLineStart(String text, String mark, int from) {
		int i = text.indexOf(mark, from);
		while (i > 0 && text.charAt(i - 1) != '\n') {
			i = text.indexOf(mark, i + 1);
		}
		return i;
	}

	/**
	 * Returns the lines between the line "start" and the line "end" (both matched at a line start),
	 * without the marker lines; null if text is null or a marker is missing.
	 */
	public static String extract(String text, String start, String end) {
		if (text == null) {
			return null;
		}
		int from = indexAtLineStart(text, start, 0);
		if (from < 0) {
			return null;
		}
		from += start.length();
		// The content starts on the line after the start marker.
		int eol = text.indexOf('\n', from);
		from = eol < 0 ? text.length() : eol + 1;
		int to = indexAtLineStart(text, end, from);
		if (to < 0) {
			return null;
		}
		if (to > from && text.charAt(to - 1) == '\n') {
			to--;
			if (to > from && text.charAt(to - 1) == '\r') {
				to--;
			}
		}
		return text.substring(from, to);
	}

	/**
	 * Returns the non-empty lines of a section with "\r" dropped, or null if the section is absent.
	 * Each line is one record. The separator argument names the cell separator of the section's
	 * records; the lines are returned whole.
	 */
	public static String[] readSection(String text, String start, String end, String sep) {
		String body = extract(text, start, end);
		if (body == null) {
			return null;
		}
		Vector lines = new Vector();
		int from = 0;
		while (from <= body.length()) {
			int eol = body.indexOf('\n', from);
			if (eol < 0) {
				eol = body.length();
			}
			String line = body.substring(from, eol);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.length() > 0) {
				lines.addElement(line);
			}
			from = eol + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Returns the rows of a section, each split on sep, as [row][col] in file order; null if the
	 * section is absent. The 4th argument (null or "null" at every call) does not change the result.
	 */
	public static String[][] readTable(String text, String start, String end, String unused, String sep) {
		String[] lines = readSection(text, start, end, sep);
		if (lines == null) {
			return null;
		}
		String[][] rows = new String[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			rows[i] = split(lines[i], sep);
		}
		return rows;
	}

	/** readTable with the TAB cell separator (event script rows). */
	public static String[][] readTable(String text, String start, String end, String unused) {
		return readTable(text, start, end, unused, "\t");
	}

	/**
	 * Splits s on every sep, keeping empty pieces ("a,,b" gives "a", "", "b"); null for a null s.
	 */
	public static String[] split(String s, String sep) {
		if (s == null) {
			return null;
		}
		Vector parts = new Vector();
		int from = 0;
		int i;
		while ((i = s.indexOf(sep, from)) != -1) {
			parts.addElement(s.substring(from, i));
			from = i + sep.length();
		}
		parts.addElement(s.substring(from));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// ---------------------------------------------------------------- key/value

	/**
	 * Returns the value of the line "key=value" (key matched exactly at a line start), without a
	 * trailing "\r"; null if text is null or the key is absent.
	 */
	public static String getString(String text, String key) {
		if (text == null || key == null) {
			return null;
		}
		String mark = key + "=";
		int i = indexAtLineStart(text, mark, 0);
		if (i < 0) {
			return null;
		}
		i += mark.length();
		int eol = text.indexOf('\n', i);
		if (eol < 0) {
			eol = text.length();
		}
		if (eol > i && text.charAt(eol - 1) == '\r') {
			eol--;
		}
		return text.substring(i, eol);
	}

	public static byte getByte(String text, String key) {
		return (byte) getInt(text, key);
	}

	public static short getShort(String text, String key) {
		return (short) getInt(text, key);
	}

	/** The value as a number (decimal or 0x hex); 0 if absent. */
	public static int getInt(String text, String key) {
		return parseInt(getString(text, key));
	}

	/** True for "true" or "1"; false otherwise or if absent. */
	public static boolean getBoolean(String text, String key) {
		String value = getString(text, key);
		if (value == null) {
			return false;
		}
		value = value.trim();
		return value.equals("true") || value.equals("1");
	}

	/** The comma list value as short[]; null if absent or empty. */
	public static short[] getShortArray(String text, String key) {
		String[] items = getStringArray(text, key);
		if (items == null) {
			return null;
		}
		short[] result = new short[items.length];
		for (int i = 0; i < items.length; i++) {
			result[i] = parseShort(items[i]);
		}
		return result;
	}

	/** The comma list value as int[]; null if absent or empty. */
	public static int[] getIntArray(String text, String key) {
		String[] items = getStringArray(text, key);
		if (items == null) {
			return null;
		}
		int[] result = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			result[i] = parseInt(items[i]);
		}
		return result;
	}

	/** The comma list value split into strings; null if absent or empty. */
	public static String[] getStringArray(String text, String key) {
		String value = getString(text, key);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		return split(value, ",");
	}

	/** Records a non-empty option value from the config. */
	public static void applyOption(String value) {
		options.addElement(value);
	}

	// ---------------------------------------------------------------- numbers

	/** Parses a decimal or "0x"/"0X" hex number, trimmed; null or empty gives 0. */
	public static int parseInt(String s) {
		if (s == null) {
			return 0;
		}
		s = s.trim();
		if (s.length() == 0) {
			return 0;
		}
		boolean negative = s.charAt(0) == '-';
		String digits = negative || s.charAt(0) == '+' ? s.substring(1) : s;
		int value;
		if (digits.startsWith("0x") || digits.startsWith("0X")) {
			// Parsed as long so colours such as 0xFFFFFFFF keep all 32 bits.
			value = (int) Long.parseLong(digits.substring(2), 16);
		} else {
			value = Integer.parseInt(digits);
		}
		return negative ? -value : value;
	}

	public static short parseShort(String s) {
		return (short) parseInt(s);
	}

	/** A random value in [min,max] (both inclusive) other than except; min when min >= max. */
	public static int randomExcept(int min, int max, int except) {
		if (max <= min) {
			return min;
		}
		int value;
		do {
			value = Draw.randomBetween(min, max);
		} while (value == except);
		return value;
	}

	/** Number of decimal digits of value, without a sign; 0 has one digit. */
	public static int digitCount(int value) {
		int count = 1;
		value = Math.abs(value / 10);
		while (value > 0) {
			value /= 10;
			count++;
		}
		return count;
	}

	// ---------------------------------------------------------------- arrays

	public static short[] appendShort(short[] array, int value) {
		int n = array == null ? 0 : array.length;
		short[] result = new short[n + 1];
		if (n > 0) {
			System.arraycopy(array, 0, result, 0, n);
		}
		result[n] = (short) value;
		return result;
	}

	public static int[] appendInt(int[] array, int value) {
		int n = array == null ? 0 : array.length;
		int[] result = new int[n + 1];
		if (n > 0) {
			System.arraycopy(array, 0, result, 0, n);
		}
		result[n] = value;
		return result;
	}

	public static byte[] appendByte(byte[] array, int value) {
		int n = array == null ? 0 : array.length;
		byte[] result = new byte[n + 1];
		if (n > 0) {
			System.arraycopy(array, 0, result, 0, n);
		}
		result[n] = (byte) value;
		return result;
	}

	public static String[] appendString(String[] array, String value) {
		int n = array == null ? 0 : array.length;
		String[] result = new String[n + 1];
		if (n > 0) {
			System.arraycopy(array, 0, result, 0, n);
		}
		result[n] = value;
		return result;
	}

	/** Appends a row; the row array itself is shared, not copied. */
	public static short[][] appendRow(short[][] table, short[] row) {
		int n = table == null ? 0 : table.length;
		short[][] result = new short[n + 1][];
		if (n > 0) {
			System.arraycopy(table, 0, result, 0, n);
		}
		result[n] = row;
		return result;
	}

	public static boolean contains(short[] array, int value) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (array[i] == value) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean contains(int[] array, int value) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (array[i] == value) {
					return true;
				}
			}
		}
		return false;
	}

	/** Same as contains(short[],int). */
	public static boolean containsShort(short[] array, int value) {
		return contains(array, value);
	}

	/** Same as contains(int[],int). */
	public static boolean containsInt(int[] array, int value) {
		return contains(array, value);
	}

	/** A copy without the element at index; removing the last element gives a zero-length array. */
	public static short[] removeShortAt(short[] array, int index) {
		int n = array == null ? 0 : array.length;
		if (index < 0 || index >= n) {
			short[] copy = new short[n];
			if (n > 0) {
				System.arraycopy(array, 0, copy, 0, n);
			}
			return copy;
		}
		short[] result = new short[n - 1];
		System.arraycopy(array, 0, result, 0, index);
		System.arraycopy(array, index + 1, result, index, n - 1 - index);
		return result;
	}

	/** A copy without the first element equal to value. */
	public static int[] removeInt(int[] array, int value) {
		int n = array == null ? 0 : array.length;
		int index = -1;
		for (int i = 0; i < n; i++) {
			if (array[i] == value) {
				index = i;
				break;
			}
		}
		if (index < 0) {
			int[] copy = new int[n];
			if (n > 0) {
				System.arraycopy(array, 0, copy, 0, n);
			}
			return copy;
		}
		int[] result = new int[n - 1];
		System.arraycopy(array, 0, result, 0, index);
		System.arraycopy(array, index + 1, result, index, n - 1 - index);
		return result;
	}

	// ---------------------------------------------------------------- text wrapping

	/**
	 * Breaks s character by character into lines no wider than width in Util.font ("\n" also breaks,
	 * "\r" is dropped). Non-null for a non-null s; a line holds at least one character.
	 */
	public static String[] wrap(String s, int width) {
		if (s == null) {
			return null;
		}
		Vector lines = new Vector();
		wrapInto(lines, s, width);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Splits s on sep (hard breaks) and wraps each piece; null for a null s. */
	public static String[] wrap(String s, String sep, int width) {
		if (s == null) {
			return null;
		}
		String[] pieces = split(s, sep);
		Vector lines = new Vector();
		for (int i = 0; i < pieces.length; i++) {
			wrapInto(lines, pieces[i], width);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static void wrapInto(Vector lines, String s, int width) {
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\r') {
				continue;
			}
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				continue;
			}
			int w = font.charWidth(c);
			if (lineWidth + w > width && line.length() > 0) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
			}
			line.append(c);
			lineWidth += w;
		}
		lines.addElement(line.toString());
	}

	// ---------------------------------------------------------------- drawing

	/**
	 * Draws cell frame of a sheet cut into frameWidth x frameHeight cells, read left to right and
	 * top to bottom. A null image draws nothing.
	 */
	public static void drawImageFrame(Graphics g, Image image, int frameWidth, int frameHeight, int frame, int x, int y, int anchor, int transform) {
		if (image == null) {
			return;
		}
		int cols = image.getWidth() / frameWidth;
		g.drawRegion(image, (frame % cols) * frameWidth, (frame / cols) * frameHeight, frameWidth, frameHeight, transform, x, y, anchor);
	}

	/**
	 * Draws the decimal digits of value as frames 0-9 of the digits sheet (each digitWidth x
	 * digitHeight), left to right. The anchor places the whole block, so HCENTER centres the number.
	 */
	public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int digitWidth, int digitHeight, int anchor) {
		if (digits == null) {
			return;
		}
		String text = String.valueOf(Math.abs(value));
		int width = text.length() * digitWidth;
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= digitHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= digitHeight;
		}
		for (int i = 0; i < text.length(); i++) {
			drawImageFrame(g, digits, digitWidth, digitHeight, text.charAt(i) - '0', x + i * digitWidth, y, Graphics.TOP | Graphics.LEFT, 0);
		}
	}

	/** Draws s in color with a one-pixel border in outline around it. */
	public static void drawOutlined(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
		g.setColor(outline);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * True when rectangle (px,py,pw,ph) overlaps rectangle (x,y,w,h), edges included; a point
	 * (pw = ph = 0) tests containment.
	 */
	public static boolean inRect(int x, int y, int w, int h, int px, int py, int pw, int ph) {
		return px <= x + w && px + pw >= x && py <= y + h && py + ph >= y;
	}
}
