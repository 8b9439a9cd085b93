package com.obmebex.sdkall.entity;

/**
 * Stand-in for the QY channel SDK (not served): the account data a successful login hands over.
 */
public class CallbackInfo {

    public String userId;
    public String platformUserId;
    public String platformId;
    public String timestamp;
    public String sign;

    @Override
    public String toString() {
        return "CallbackInfo{userId=" + userId + ", platformUserId=" + platformUserId
                + ", platformId=" + platformId + ", timestamp=" + timestamp + ", sign=" + sign + "}";
    }
}
