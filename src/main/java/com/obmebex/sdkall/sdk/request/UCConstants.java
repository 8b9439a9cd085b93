/*
 * Holds static identifiers used by the SDK's requests; GAME_ID and PERMISSION are mutable, while
 * PLATFORM_ID and SDK_VERSION are fixed.
 */
package com.obmebex.sdkall.sdk.request;

public class UCConstants {

    public static String GAME_ID = "YOUR_GAME_ID"; //游戏id
    public static final String PLATFORM_ID = "000255"; //平台id
    public static final String SDK_VERSION = "9.7.12.0";
    public static Boolean PERMISSION = false;

}
