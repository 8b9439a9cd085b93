/*
 * Holds string keys for SDK platforms and features, plus one static slot for the parsed platform
 * list. InitManager fills the slot from sdk_config.json during its constructor, so
 * getSdkPlatformListBean returns null before that or when no bean could be built from the file.
 */
package com.pi.plugin.interfaces.constant;

import com.pi.plugin.interfaces.bean.SdkPlatformListBean;

/**
 * @Description: SDK platform keys and the sdk platforms config.
 */
public final class SdkPlatform {

    public static final String BAIDU = "baidu";
    public static final String MSA = "msa";
    public static final String TD = "talkingdata";
    public static final String TAPDB = "tapdb";
    public static final String SMS = "sms";
    public static final String ALIPAY = "zfb";  //Ali Pay
    public static final String WEIBO = "weibo";
    public static final String GOOGLE = "google";
    public static final String QQ = "qq";
    public static final String WX = "wx";
    public static final String HUAWEI = "huawei";
    public static final String FACEBOOK = "facebook";
    public static final String ALIYUNPUSH = "aliyunpush";
    public static final String YC = "yc";
    public static final String WAY = "way";
    public static final String DW = "dw";
    public static final String KS = "ks";
    public static final String GDT = "gdt";
    public static final String TXGDT = "txgdt";
    public static final String JRTT_LOG = "jrtt_log";
    public static final String MUXUE = "muxue";
    public static final String CSJ = "csj";
    public static final String BQT = "bqt";
    public static final String JL = "juliang";
    /**
     * The ad key here is ks_ad, while KS above and AdKey.PLATFORM_KS are both ks.
     */
    public static final String ADKS = "ks_ad";
    public static final String MY = "my";
    public static final String Four = "4399";
    public static final String OHY = "ohy";
    public static final String CXX = "cxx";
    public static final String OHY_SDK = "ohy_sdk";
    public static final String TAPAD = "tapad";
    public static final String HWAD = "huaweiad";
    public static final String ADMOB = "admob";
    public static final String IRONSOURCE = "ironsource";
    public static final String TAKU = "taku";
    public static final String PANGLE = "pangle";
    public static final String META = "meta";
    //auto test by Pi
    public static final String AUTO_TEST_PI = "testpi";
    public static final String AUTOTEST_WEIYAN = "testweiyan";
    public static final String QUICKSDK = "quicksdk";
    public static final String DAQIAN = "daqian";
    public static final String QIANYOU = "qianyou";
    public static final String API_CAMERA = "api_camera";
    // = = = = = = = = = = = = = = = = = = = =
    // = = = = = = = Feature     = = = = = = =
    public static final String FUNCTION_LOGIN = "login";
    public static final String FUNCTION_PAY = "pay";
    public static final String FUNCTION_SHARE = "share";
    public static final String FUNCTION_PUSH = "push";
    public static final String FUNCTION_SPECIAL_CALL = "specialcall";
    public static final String FUNCTION_AUTO_TEST = "autotest";
    /**
     * These ad feature values are the same strings as the AdKey ad types, for example splash in
     * both.
     */
    public static final String FUNCTION_AD_SPLASH = "splash";
    public static final String FUNCTION_AD_REWARD = "reward";
    public static final String FUNCTION_AD_INTERSTITIAL = "interstitial";
    public static final String FUNCTION_AD_FULLSCREEN = "fullscreen";
    public static final String FUNCTION_UPLOAD = "upload";
    /**
     * Static, so one bean is shared by every caller and each set replaces it; InitManager stores
     * null here when its config parse returns nothing.
     */
    private static SdkPlatformListBean sSdkPlatformListBean;

    public static SdkPlatformListBean getSdkPlatformListBean() {
        return sSdkPlatformListBean;
    }

    /**
     * Overwrites the stored bean with no checks; passing null makes the getter return null.
     */
    public static void setSdkPlatformListBean(SdkPlatformListBean bean) {
        sSdkPlatformListBean = bean;
    }


}
