package cn.dorlebex.qilinpm.work;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.dorlebex.qilinpm.work";
  public static final String BUILD_TYPE = "release";
  public static final String UTSVersion = "46303439314236";
  public static final String OAK = "YOUR_OAK_APP_KEY";
  public static final int VERSION_CODE = 200102;
  public static final String VERSION_NAME = "2.1.2";
}
