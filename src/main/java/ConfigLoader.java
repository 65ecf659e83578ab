/**
 * ConfigLoader.java
 *
 * Reads runtime configuration from /bin/myConfig.txt.
 * Uses ArrayUtil.readConfig() to load the config text.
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
        String cfg = ArrayUtil.readConfig("/bin/myConfig.txt", false);
        ArrayUtil.readByteValue(cfg, "skipNeedle");

        ArrayUtil.readTextValue(cfg, "TitlesMusic");
        goodOrBad = ArrayUtil.readByteValue(cfg, "goodorbad");
        ArrayUtil.readString(cfg, "useImgColorTable");
        goodsMaxNum = ArrayUtil.readShortValue(cfg, "goodsMaxNum");
    }

}
