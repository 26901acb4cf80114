package cn.ixvoza.ai;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.ixvoza.ai";
    public static final String BUILD_TYPE = "release";

    public static final String UTSVersion = "46393246313841";
    public static final int VERSION_CODE = 110;
    public static final String VERSION_NAME = "1.1.0";
    public static final String OAK = "YOUR_OAK";
}
