/*
 * Public-field bean for JSON mapping; each entry carries only a platform name.
 */
package com.pi.plugin.interfaces.bean;

import java.util.List;

/**
 * The platforms packed in this build, as sdk_config.json lists them.
 */
public class SdkPlatformListBean {
    public List<SdkPlatformBean> list;

    public static class SdkPlatformBean {
        public String name;
    }
}
