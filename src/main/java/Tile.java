/**
 * One gem on the battle board. BattleScene.initTile places it and gives it its kind; the board
 * moves it by its pixel centre while swapping and falling.
 */
public final class Tile {
	/** Pixel centre of the gem on screen. */
	int x;
	int y;

	/** Gem kind 1..7 (frame kind - 1 of /pic/fire.png); 8 is the wild gem. */
	short kind;

	/** The y the gem falls to after a clear; 0 or below means no fall target. */
	short targetY;

	/** False while the gem is being cleared: its clear animation is drawn in its place. */
	boolean visible;

	/** The clear animation (/av/disp.av), made once per tile and played again at each clear. */
	AnimPlayer anim;
}
