/**
 * Config2.java
 *
 * Game configuration continued: intro animation frames and further settings.
 */
public final class Config2 {

    // === Intro Animation ===
    /** Intro animation frame file names (.png/.gf images and .av animations) */
    public static String[] defaultFrameNames;

    /** Background colors for each animation frame (RGB hex) */
    public static int[] defaultFrameColors;

    /** Duration (ms) for each animation frame before auto-advancing */
    public static short[] defaultFrameDurations;

    public static String textA;

    public static String textB;

    public static String textC;

    public static String textD;

    public static String textE;

    public static boolean enableFlag;

    public static String textF;
}
