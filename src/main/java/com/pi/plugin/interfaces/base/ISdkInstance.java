/*
 * The SDK comes back as Object; callers must cast to the expected type.
 */
package com.pi.plugin.interfaces.base;

/**
 * A plug-in's holder of its SDK.
 */
public interface ISdkInstance extends IPlugin {
    Object getSDKInstance();
}
