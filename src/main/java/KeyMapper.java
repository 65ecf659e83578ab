// 按键映射器类，用于将物理按键码转换为游戏按键码
public final class KeyMapper
{
    

    private static short[] upCodes = { -1 };      //映射为游戏键1的物理按键码
    private static short[] downCodes = { -2 };      //映射为游戏键6的物理按键码
    private static short[] leftCodes = { -3 };      //映射为游戏键2的物理按键码
    private static short[] rightCodes = { -4 };      //映射为游戏键5的物理按键码
    private static short[] fireCodes = { -5 };      //中心键物理按键码
    /**
     * Each soft key code returns the public leftSoftCode or rightSoftCode. Changing 998 or
     * 999 changes what callers receive.
     */
    private static short[] softLeftCodes = { -6, -21, 21 };     
    private static short[] softRightCodes = { -7, -22, 22 };     

   
    private static short[][] digitCodes = {
        {48}, {49}, {50}, {51}, {52},
        {53}, {54}, {55}, {56}, {57}
    };

    //*键物理按键码
    private static short[] starCodes = { 42 };
    //#键物理按键码
    private static short[] poundCodes = { 35 };

    
    public static short leftSoftCode = 998;
    public static short rightSoftCode = 999;

    
    /**
     * The tables are searched in a fixed order: fire, up, down, left, right, soft left,
     * soft right, *, #, then digits. The first match wins, so a code listed in two tables maps by the
     * earlier one.
     */
    public static int toGameKey(int keyCode)
    {
        int currentCode = keyCode;

        // 遍历中心键物理按键码，检查是否匹配
        for (int i = 0; i < fireCodes.length; i++)
        {
            if (currentCode == fireCodes[i])
            {
                return 8;
            }
        }

        // 遍历upCodes，检查是否匹配
        for (int i = 0; i < upCodes.length; i++)
        {
            if (currentCode == upCodes[i])
            {
                return 1;
            }
        }

        // 遍历downCodes，检查是否匹配
        for (int i = 0; i < downCodes.length; i++)
        {
            if (currentCode == downCodes[i])
            {
                return 6;
            }
        }

        // 遍历leftCodes，检查是否匹配
        for (int i = 0; i < leftCodes.length; i++)
        {
            if (currentCode == leftCodes[i])
            {
                return 2;
            }
        }

        // 遍历rightCodes，检查是否匹配
        for (int i = 0; i < rightCodes.length; i++)
        {
            if (currentCode == rightCodes[i])
            {
                return 5;
            }
        }

        // 遍历softLeftCodes，检查是否匹配
        for (int i = 0; i < softLeftCodes.length; i++)
        {
            if (currentCode == softLeftCodes[i])
            {
                return KeyMapper.leftSoftCode;
            }
        }

        // 遍历softRightCodes，检查是否匹配
        for (int i = 0; i < softRightCodes.length; i++)
        {
            if (currentCode == softRightCodes[i])
            {
                return KeyMapper.rightSoftCode;
            }
        }

        // 遍历*键物理按键码，检查是否匹配
        for (int i = 0; i < starCodes.length; i++)
        {
            if (currentCode == starCodes[i])
            {
                return 42;
            }
        }

        // 遍历#键物理按键码，检查是否匹配
        for (int i = 0; i < poundCodes.length; i++)
        {
            if (currentCode == poundCodes[i])
            {
                return 35;
            }
        }

        // 数字键：2/4/5/6/8 映射为游戏键，其余返回原键码
        for (int i = 0; i < digitCodes.length; i++)
        {
            for (int j = 0; j < digitCodes[i].length; j++)
            {
                if (digitCodes[i][j] == currentCode)
                {
                    // Digits 2, 4, 5, 6 and 8 return the same values as upCodes, leftCodes,
                    // fireCodes, rightCodes and downCodes. For example, 52 ('4') returns 2,
                    // like -3. Digits 0, 1, 3, 7 and 9 return their own code, as * and # do.
                    if (i == 0)
                    {
                        return 48;
                    }

                    if (i == 1)
                    {
                        return 49;
                    }

                    if (i == 2)
                    {
                        return 1;
                    }

                    if (i == 3)
                    {
                        return 51;
                    }

                    if (i == 4)
                    {
                        return 2;
                    }

                    if (i == 5)
                    {
                        return 8;
                    }

                    if (i == 6)
                    {
                        return 5;
                    }

                    if (i == 7)
                    {
                        return 55;
                    }

                    if (i == 8)
                    {
                        return 6;
                    }

                    if (i == 9)
                    {
                        return 57;
                    }
                }
            }
        }

        // A code found in no table returns 0.
        return 0;
    }
}
