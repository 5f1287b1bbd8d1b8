public final class Config
{
    // build-time switch: '*' ends the level as won
    public static boolean cheatMode = false;
    // height of the font App.drawText uses, and the gap between two text lines
    public static final int fontHeight = 14;
    /**
     * One text line thus takes 14 + 4 = 18 px.
     */
    public static final int lineSpacing = 4;
}
