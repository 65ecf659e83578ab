/**
 * Abstract base holding a position offset and a visibility flag, visible by default.
 */
public abstract class Element {
	public short offsetX;
	public short offsetY;
	public boolean visible = true;
	
	public Element() {
	}
}
