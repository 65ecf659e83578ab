// 游戏配置类，用于加载和管理游戏的全局配置信息
public final class GameConfig
{
    
    public static byte cutAvImage;
    public static byte cutImage;

    
    public static boolean allowMusic;
    public static boolean playMusic;
    /**
     * Keeps its declared value of 80, because loadConfig reads no key for it.
     */
    public static byte defaultVolume = 80;

   
    public static boolean notUseMusicClose;

    public static boolean allowDebug;
    public static boolean debug;

    
    public static String model;

   
    /**
     * Filled from the screenSize key. RoleSelectScreen scales its slide offset by index 0
     * (screenSize[0] * progress / 100) and centers its sale prompt at index 0 / 2 and index 1 / 2,
     * so the array needs at least two entries before that screen paints.
     */
    public static short[] screenSize;

    /**
     * Read from the rmsCount key in loadConfig, where a value of 0 is replaced by 3.
     */
    private static byte rmsCount;

    public static boolean cacheTxt;
    public static byte cacheTxtGroup;
    private static boolean cacheMap;
    public static boolean cacheAv;
    public static byte cacheAvGroup;
    public static boolean cacheMusic;
    public static byte cacheMusicGroup;

    public static boolean useImgColorTable;


    // === Intro Animation ===
    /** Intro animation frame file names (.png/.gf images and .av animations) */
    public static String[] defaultFrameNames;

    /** Background colors for each animation frame (RGB hex) */
    public static int[] defaultFrameColors;

    /** Duration (ms) for each animation frame before auto-advancing */
    public static short[] defaultFrameDurations;

    // === Further settings: the about text, the cover menu's link item and URL, the battle exit box ===
    public static String aboutText;

    public static String textB;

    public static String textC;

    public static String linkItem;

    public static String linkUrl;

    public static boolean confirmExit;

    public static String textF;

    
    //加载配置文件
    public static void loadConfig()
    {
        //读取配置文件内容
        String content = Util.readText("/bin/config.txt", false);
        
        //解析各项配置参数
        Util.getByte(content, "cutMapImg");

        GameConfig.cutAvImage = Util.getByte(content, "cutAvImg");
        GameConfig.cutImage = Util.getByte(content, "cutImg");

        GameConfig.allowMusic = Util.getBoolean(content, "allowMusic");
        GameConfig.playMusic = Util.getBoolean(content, "playMusic");

        GameConfig.notUseMusicClose = Util.getBoolean(content, "notUseMusicClose");
        // The key is read as alowDebug, spelled as shown, so the config file must use that exact
        // spelling for allowDebug to pick it up.
        GameConfig.allowDebug = Util.getBoolean(content, "alowDebug");
        GameConfig.debug = Util.getBoolean(content, "debug");

        GameConfig.model = Util.getString(content, "model");

        Util.getBoolean(content, "allowUseFrameSkip");
        Util.getBoolean(content, "useGlassMirror");
        Util.getBoolean(content, "useWaterMirror");
        Util.getBoolean(content, "useAlphaMirror");

        Util.getBoolean(content, "useMoonicNetPay");

        String s;
        // The option string goes to Util.applyOption only when the key gives a non-null, non-empty
        // value. The null test comes first, so equals is never called on null.
        if ((s = Util.getString(content, "useCarmarkCache")) != null && !s.equals("")){
            Util.applyOption(s);
        }

        if ((s = Util.getString(content, "fillMapBackColor")) != null && !s.equals("")){
            Util.applyOption(s);
        }


        // Substitutes a single space when the model key yields null, so model is non-null once
        // this block has run.
        if (GameConfig.model == null)
        {
            GameConfig.model = " ";
        }

        
        Util.getString(content, "modelNo");

        //读取屏幕尺寸配置数组
        GameConfig.screenSize = Util.getShortArray(content, "screenSize");

        GameConfig.rmsCount = Util.getByte(content, "rmsCount");
        Util.getString(content, "rmsName");

        // Only a value of exactly 0 is replaced. Any other byte, including a negative one, is kept
        // as read.
        if (GameConfig.rmsCount == 0)
            GameConfig.rmsCount = 3;

        Util.getString(content, "crack");
        // Sets playMusic to allowMusic, replacing what the playMusic key gave earlier. For
        // example, allowMusic true with playMusic false in the file still ends with playMusic
        // true.
        if (GameConfig.allowMusic)
        {
            GameConfig.playMusic = true;
        }
        else
        {
            GameConfig.playMusic = false;
        }
        // The cache switches and their group bytes are read as pairs, from keys named cacheX and
        // cacheXGroup.
        GameConfig.cacheTxt = Util.getBoolean(content, "cacheTxt");
        GameConfig.cacheTxtGroup = Util.getByte(content, "cacheTxtGroup");
        GameConfig.cacheMap = Util.getBoolean(content, "cacheMap");
        Util.getByte(content, "cacheMapGroup");
        GameConfig.cacheAv = Util.getBoolean(content, "cacheAv");
        GameConfig.cacheAvGroup = Util.getByte(content, "cacheAvGroup");
        GameConfig.cacheMusic = Util.getBoolean(content, "cacheMusic");
        GameConfig.cacheMusicGroup = Util.getByte(content, "cacheMusicGroup");
        Util.getBoolean(content, "needCopyRight");
        GameConfig.useImgColorTable = Util.getBoolean(content, "useImgColorTable");

        Util.getBoolean(content, "useStart");
        Util.getBoolean(content, "useEnemyFlash");

        Util.getBoolean(content, "unloadBeforeBattle");
        Util.getBoolean(content, "moreSleep");
        Util.getByte(content, "pansShowType");

        // Frame names, durations and background colors come from three separate keys (logo,
        // logoTime, logoBgColor) and pair up by index. Those three lists in the file should
        // therefore have the same number of entries.
        GameConfig.defaultFrameNames = Util.getStringArray(content, "logo");
        GameConfig.defaultFrameDurations = Util.getShortArray(content, "logoTime");
        GameConfig.defaultFrameColors = Util.getIntArray(content, "logoBgColor");
        // The last four fields come from the keys textA, textD, textE and enableFlag, whose names
        // differ from the field names.
        GameConfig.aboutText = Util.getString(content, "textA");
        GameConfig.linkItem = Util.getString(content, "textD");
        GameConfig.linkUrl = Util.getString(content, "textE");
        GameConfig.confirmExit = Util.getBoolean(content, "enableFlag");
    }
}
