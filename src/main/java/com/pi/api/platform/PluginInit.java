/*
 * init() drops the InitManager it builds at once, so all start-up work happens in that
 * constructor.
 */
package com.pi.api.platform;

import com.pi.plugin_manager.InitManager;

/**
 * Starts the plug-ins packed in the app: InitManager reads the platform config and runs each
 * init plug-in.
 */
public final class PluginInit {

    public static void init() {
        new InitManager();
    }
}
