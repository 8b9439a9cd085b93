/*
 * Application class whose constructor hands Tinker's base application the delegate class name and
 * the loader class name as strings.
 */
package com.tencent.tinker;

import com.tencent.tinker.loader.app.TinkerApplication;

public class AutoTinkerApplication extends TinkerApplication {
    public AutoTinkerApplication() {
        super(15, "com.pi.webview_app.tinker.TinkerApplicationLike", "com.tencent.tinker.loader.TinkerLoader", false, false, false);
    }
}
