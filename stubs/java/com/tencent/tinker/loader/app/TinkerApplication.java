package com.tencent.tinker.loader.app;

import android.app.Application;

/**
 * Stand-in for the hot-patch loader's Application (not served): it loads no patch and only keeps
 * the arguments it was built with.
 */
public abstract class TinkerApplication extends Application {

    private final int tinkerFlags;
    private final String delegateClassName;
    private final String loaderClassName;
    private final boolean tinkerLoadVerifyFlag;
    private final boolean useDelegateLastClassLoader;
    private final boolean useInterpretModeOnSupported32BitSystem;

    /**
     * Unlike Tinker's class, which loads patches and runs the delegateClassName delegate, this
     * stub only stores these arguments.
     */
    protected TinkerApplication(int tinkerFlags, String delegateClassName, String loaderClassName,
                                boolean tinkerLoadVerifyFlag, boolean useDelegateLastClassLoader,
                                boolean useInterpretModeOnSupported32BitSystem) {
        this.tinkerFlags = tinkerFlags;
        this.delegateClassName = delegateClassName;
        this.loaderClassName = loaderClassName;
        this.tinkerLoadVerifyFlag = tinkerLoadVerifyFlag;
        this.useDelegateLastClassLoader = useDelegateLastClassLoader;
        this.useInterpretModeOnSupported32BitSystem = useInterpretModeOnSupported32BitSystem;
    }
}
