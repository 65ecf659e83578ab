// 游戏配置类，用于加载和管理游戏的全局配置信息
public final class GameConfig
{
    
    public static byte cutAvImage;
    public static byte cutImage;

    
    public static boolean allowMusic;
    public static boolean playMusic;
    public static byte defaultVolume = 80;

   
    public static boolean notUseMusicClose;

    public static boolean allowDebug;
    public static boolean debug;

    
    public static String model;

   
    /**
     * [0] is used as screen width and [1] as height, so the entry needs at least two values.
     * loadConfig must run before any screen reads it.
     */
    public static short[] screenSize;

    private static byte rmsCount;

    public static boolean cacheTxt;
    public static byte cacheTxtGroup;
    private static boolean cacheMap;
    public static boolean cacheAv;
    public static byte cacheAvGroup;
    public static boolean cacheMusic;
    public static byte cacheMusicGroup;

    public static boolean useImgColorTable;

    
    //加载配置文件
    public static void loadConfig()
    {
        //配置文件路径
        String path = "/bin/config.txt";
        //读取配置文件内容
        String content = UiUtil.readFile("/bin/config.txt", false);
        
        //解析各项配置参数
        UiUtil.readByte(content, "cutMapImg");

        GameConfig.cutAvImage = UiUtil.readByte(content, "cutAvImg");
        GameConfig.cutImage = UiUtil.readByte(content, "cutImg");

        GameConfig.allowMusic = UiUtil.readBool(content, "allowMusic");
        GameConfig.playMusic = UiUtil.readBool(content, "playMusic");

        GameConfig.notUseMusicClose = UiUtil.readBool(content, "notUseMusicClose");
        // The key is read as "alowDebug"; the config file has to use that exact spelling.
        GameConfig.allowDebug = UiUtil.readBool(content, "alowDebug");
        GameConfig.debug = UiUtil.readBool(content, "debug");

        GameConfig.model = UiUtil.readString(content, "model");

        UiUtil.readBool(content, "allowUseFrameSkip");
        UiUtil.readBool(content, "useGlassMirror");
        UiUtil.readBool(content, "useWaterMirror");
        UiUtil.readBool(content, "useAlphaMirror");

        UiUtil.readBool(content, "useMoonicNetPay");

        String s;
        // Only non-empty values are passed to applyOption.
        if ((s = UiUtil.readString(content, "useCarmarkCache")) != null && !s.equals("")){
            UiUtil.applyOption(s);
        }

        if ((s = UiUtil.readString(content, "fillMapBackColor")) != null && !s.equals("")){
            UiUtil.applyOption(s);
        }


        // A missing model becomes a single space, so later code never gets null here.
        if (GameConfig.model == null)
        {
            GameConfig.model = " ";
        }

        
        UiUtil.readString(content, "modelNo");

        //读取屏幕尺寸配置数组
        GameConfig.screenSize = UiUtil.readShorts(content, "screenSize");

        GameConfig.rmsCount = UiUtil.readByte(content, "rmsCount");
        UiUtil.readText(content, "rmsName");

        // A zero count falls back to 3.
        if (GameConfig.rmsCount == 0)
            GameConfig.rmsCount = 3;

        UiUtil.readText(content, "crack");
        // This runs after playMusic was read, so playMusic always ends up equal to allowMusic and
        // the file's playMusic entry has no effect.
        if (GameConfig.allowMusic)
        {
            GameConfig.playMusic = true;
        }
        else
        {
            GameConfig.playMusic = false;
        }
        GameConfig.cacheTxt = UiUtil.readBool(content, "cacheTxt");
        GameConfig.cacheTxtGroup = UiUtil.readByte(content, "cacheTxtGroup");
        GameConfig.cacheMap = UiUtil.readBool(content, "cacheMap");
        UiUtil.readByte(content, "cacheMapGroup");
        GameConfig.cacheAv = UiUtil.readBool(content, "cacheAv");
        GameConfig.cacheAvGroup = UiUtil.readByte(content, "cacheAvGroup");
        GameConfig.cacheMusic = UiUtil.readBool(content, "cacheMusic");
        GameConfig.cacheMusicGroup = UiUtil.readByte(content, "cacheMusicGroup");
        UiUtil.readBool(content, "needCopyRight");
        GameConfig.useImgColorTable = UiUtil.readBool(content, "useImgColorTable");

        UiUtil.readBool(content, "useStart");
        UiUtil.readBool(content, "useEnemyFlash");

        UiUtil.readBool(content, "unloadBeforeBattle");
        UiUtil.readBool(content, "moreSleep");
        UiUtil.readByte(content, "pansShowType");

        UiUtil.readText(content, "logo");
        UiUtil.readShorts(content, "logoTime");
        UiUtil.readColor(content, "logoBgColor");
    }
}
