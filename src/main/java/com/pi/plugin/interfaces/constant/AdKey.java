package com.pi.plugin.interfaces.constant;

/**
 * @Description: Define AD TYPE, AD PLATFORM & AD ID
 */
public interface AdKey {

    // = = = = = = = = = = = = = = = = = = = =
    // = = = = = = = AD TYPE = = = = = = = = =
    String TYPE_SPLASH = "splash";
    /**
     * AdManager matches these TYPE_ values exactly against the "adType" field of the ad order
     * JSON. Any other string is skipped.
     */
    String TYPE_REWARD = "reward";
    String TYPE_INTERSTITIAL = "interstitial";
    String TYPE_FULLSCREEN = "fullscreen";

    // = = = = = = = = = = = = = = = = = = = =
    // = = = = = = = AD ID = = = = = = = = = =
    String ID_SPLASH = "splash_id";
    String ID_REWARD = "reward_id";
    String ID_INTERSTITIAL = "interstitial_id";
    String ID_FULLSCREEN = "fullscreen_id";

    // = = = = = = = = = = = = = = = = = = = =
    // = = = = = = = AD PLATFORM = = = = = = =
    String PLATFORM_CSJ = "csj";            // CSJ AD
    String PLATFORM_BQT = "bqt";            // BQT AD
    String PLATFORM_PANGLE = "pangle";      // pangle AD
    String PLATFORM_CXX = "cxx";

    // = = = = = = = = other = = = = = = = = = =
    String PLATFORM_GDT = "gdt";           //GDT

    //KS
    String PLATFORM_KS = "ks";

    //Hua Wei AD
    String PLATFORM_HWAD = "huaweiad";


    //TAPAD
    String PLATFORM_TAPAD = "tapad";

    //AdMob
    String PLATFORM_ADMOB = "admob";

    //TAKU
    String PLATFORM_TAKU = "taku";

    String PLATFORM_IRONSOURCE = "ironsource";

    String PLATFORM_OHY = "ohy";

    //META
    String PLATFORM_META = "meta";
}
