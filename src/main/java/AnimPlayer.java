import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays a .av animation: a PNG sheet cut into equal cells and, per action, the list of cells
 * shown one after another. The .av resource is key/value text:
 * <pre>
 * image=/av/x.png     the sheet
 * width=W             cell width
 * height=H            cell height (cells are counted left to right, top to bottom)
 * action0=0,1,2,3     cell indices of action 0's frames; action1, action2 ... optional
 * </pre>
 * The current frame is drawn centred on (x, y), moved by the Element offset. Callers pace the
 * animation by calling nextFrame; after the last frame comes frame 0 again, so a one-shot whose
 * caller stops at the last frame plays from the start the next time it is stepped.
 */
public class AnimPlayer extends Element {
	/** Draw position (the centre of a frame). */
	public short x;
	public short y;

	/** The cell sheet, or null if it could not be loaded. */
	private Image sheet;
	private int cellWidth;
	private int cellHeight;
	/** Cell indices of each action's frames; an action without frames has a null or empty row. */
	private short[][] actions;
	private int action;
	private int frame;

	public AnimPlayer() {
	}

	/**
	 * Loads the .av resource at path. Returns true when the file and its sheet were read. A
	 * missing file leaves no frames, so a one-shot counts as finished at once; this never throws.
	 */
	public boolean load(String path) {
		sheet = null;
		actions = null;
		action = 0;
		frame = 0;
		String text = Util.readText(path);
		if (text == null) {
			return false;
		}
		cellWidth = Util.getInt(text, "width");
		cellHeight = Util.getInt(text, "height");
		String cells;
		for (int i = 0; (cells = Util.getString(text, "action" + i)) != null; i++) {
			short[][] grown = new short[i + 1][];
			if (actions != null) {
				System.arraycopy(actions, 0, grown, 0, i);
			}
			grown[i] = Draw.parseShortArray(cells, ",");
			actions = grown;
		}
		sheet = ImageLoader.load(Util.getString(text, "image"));
		return sheet != null && cellWidth > 0 && cellHeight > 0;
	}

	/** Number of frames of the given action; 0 for an action the file does not have. */
	public int getFrameCount(int action) {
		if (actions == null || action < 0 || action >= actions.length || actions[action] == null) {
			return 0;
		}
		return actions[action].length;
	}

	/** Index of the current frame within the current action. */
	public int getFrame() {
		return frame;
	}

	/** Switches to another action from its first frame; the same action keeps its frame. */
	public void setAction(int action) {
		if (action != this.action) {
			this.action = action;
			frame = 0;
		}
	}

	/** Moves to the given frame of the current action (0 rewinds). */
	public void setFrame(int frame) {
		int count = getFrameCount(action);
		this.frame = frame < 0 || frame >= count ? 0 : frame;
	}

	/**
	 * Advances one frame. loop tells a looping animation from a one-shot; either way the frame
	 * after the last is frame 0, which is how a finished one-shot starts again.
	 */
	public void nextFrame(boolean loop) {
		int count = getFrameCount(action);
		if (count == 0) {
			frame = 0;
			return;
		}
		frame++;
		if (frame >= count) {
			frame = 0;
		}
	}

	/** Draws the current frame centred on (x, y). */
	public void paint(Graphics g) {
		paint(g, x, y);
	}

	/** Draws the current frame centred on (px, py); nothing when not visible or without frames. */
	public void paint(Graphics g, int px, int py) {
		if (!visible || sheet == null || cellWidth <= 0 || cellHeight <= 0 || frame >= getFrameCount(action)) {
			return;
		}
		Util.drawImageFrame(g, sheet, cellWidth, cellHeight, actions[action][frame], px + offsetX, py + offsetY, Graphics.HCENTER | Graphics.VCENTER, 0);
	}
}
