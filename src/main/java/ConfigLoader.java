/**
 * ConfigLoader.java
 *
 * Reads runtime configuration from /bin/myConfig.txt.
 * Uses Util.readText to load the config text.
 */
public final class ConfigLoader {

    /**
     * Value of the goodorbad setting.
     */
    public static byte goodOrBad;

    /**
     * Value of the goodsMaxNum setting.
     */
    public static short goodsMaxNum = 36;

    /**
     * Loads configuration from the config text.
     */
    public static void load() {
        String cfg = Util.readText("/bin/myConfig.txt", false);
        Util.getByte(cfg, "skipNeedle");

        Util.getString(cfg, "TitlesMusic");
        goodOrBad = Util.getByte(cfg, "goodorbad");
        Util.getString(cfg, "useImgColorTable");
        goodsMaxNum = Util.getShort(cfg, "goodsMaxNum");
    }

}
