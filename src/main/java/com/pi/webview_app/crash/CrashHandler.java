/*
 * A single instance that init installs as the process's default uncaught-exception handler,
 * remembering the handler it replaces. On an uncaught exception it writes the thread name and
 * stack trace to a time-named file in a crash folder under the parent of the app's external files
 * directory, then calls the earlier handler.
 */
package com.pi.webview_app.crash;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Records an uncaught exception to a file under the app's external data folder, then hands it
 * on to the handler that was there before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler sInstance = new CrashHandler();

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context;
        // Captured before it is replaced, so after a crash is recorded the process still ends the
        // way it would have without this handler.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        File dir = new File(mContext.getExternalFilesDir(null).getParentFile(), "crash");
        // The result of mkdirs is ignored: if the folder cannot be made, the FileWriter fails and
        // the catch below logs it.
        dir.mkdirs();
        // The name carries System.currentTimeMillis, so each crash gets its own file.
        // Try-with-resources closes the writer, which flushes it, before the earlier handler can
        // end the process.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".txt")))) {
            writer.println("Thread: " + t.getName());
            e.printStackTrace(writer);
        } catch (Exception ex) {
            // A failure while recording is only logged, so the exception is still handed on below.
            Log.e("CrashHandler", "crash not recorded", ex);
        }
        // With no earlier handler, this method simply returns after recording.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }
}
