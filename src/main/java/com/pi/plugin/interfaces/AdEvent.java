/*
 * Names four ad events and maps each constant to the string getString returns, for example
 * PlayFailed to playFailed.
 */
package com.pi.plugin.interfaces;

/**
 * @Description: Ad event
 */
public enum AdEvent {

    PlayFailed("playFailed"), //播放异常
    Click("click"),           //点击
    Break("break"),
    Complete("complete");     //广告结束

    private String type;

    AdEvent(String type) {
        this.type = type;
    }

    public String getString() {
        return this.type;
    }
}
