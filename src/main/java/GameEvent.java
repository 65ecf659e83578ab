/**
 * One map event as read from an eventN: block of /bin/s<mapId>e.txt by ScriptRunner.loadEvents.
 * A plain data holder: the runner fills it, GameScene tests the player against its area and draws
 * its marker, and the runner plays its script.
 */
public final class GameEvent {

	/** Event id. Ids > 0 of non-looping events are marked happened when the script ends. */
	short id;

	/** Label drawn only by the debug overlay. */
	String name;

	/** Trigger rectangle {x, y, w, h} in map pixels. */
	short[] area;

	/** The block's auto key. Stored as read; events start on the fire key. */
	boolean auto;

	/** A looping event is never marked happened, so it can run again. */
	boolean loop;

	/** Script rows; cell 0 of a row is the command, the rest its arguments. */
	String[][] script;

	/**
	 * The preEvent list: ids that must all be in the happened list before the event unlocks.
	 */
	int[] requiredFlags;

	/** Read by the trigger scan; a done event is passed over. */
	boolean done;
}
