/*
 * Controls the activity window's brightness and keep-screen-on flag, and detects screenshots. The
 * setters switch to the UI thread when they are called from another thread, then call back with
 * null. registerCaptureScreen stores a callback and asks for storage permission. Once permission
 * is granted, registerScreenShot creates a background HandlerThread and two ContentObservers on
 * the internal and external image tables. On each change an observer reads the newest image row,
 * and if it was added within about a second and its path contains a screenshot keyword, the path
 * goes to the stored callback.
 */
package com.pi.api.device;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.pi.jsvm.IApiContext;
import com.pi.util.LogUtils;
import com.pi.util.PermissionUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;
import com.pi.util.UtilsBridge;

import java.util.List;

public class Screen {

    private static final String TAG = "ScreenShot";
    /**
     * onChange takes the file path from DATA and the time the image was added, in seconds, from
     * DATE_ADDED.
     */
    private static final String[] MEDIA_PROJECTIONS = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_ADDED
    };

    /**
     * These are matched as substrings of the lowercased path. Every entry is lowercase, so the
     * match ignores case in the path.
     */
    private static final String[] KEYWORDS = {
            "screenshot",
            "screen_shot",
            "screen-shot",
            "screen shot",
            "screencapture",
            "screen_capture",
            "screen-capture",
            "screen capture",
            "screencap",
            "screen_cap",
            "screen-cap",
            "screen cap"
    };

    private final IApiContext mApiContext;
    private ContentResolver mContentResolver;
    private MediaContentObserver mInternalObserver;
    private MediaContentObserver mExternalObserver;
    /**
     * The permission result and both observers share this callback. unRegisterCaptureScreen sets
     * it to null, which stops the observers from reporting.
     */
    private PiCallback<String> mScreenShotCallback;

    public Screen(IApiContext apiContext) {
        this.mApiContext = apiContext;
    }

    /**
     * 设置显示亮度
     *
     * @param brightness 屏幕亮度值。
     */
    public void setBrightness(@NonNull PiCallback<Object> cb, double brightness) {
        if( Looper.myLooper()!=Looper.getMainLooper() ){ // 非Ui线程
            mApiContext.getActivity().runOnUiThread(new Runnable() { @Override public void run() {setBrightnessMustOnUi(cb,(float)brightness);} });
        }else{ setBrightnessMustOnUi(cb,(float)brightness); }
    }
    private void setBrightnessMustOnUi(@NonNull PiCallback<Object> cb, float brightness){
        // The scaled value is truncated. For example, 0.5 × 255 = 127.5 becomes 127.
        UtilsBridge.setWindowBrightness(mApiContext.getActivity().getWindow(),(int) (brightness * 255));
        if(cb != null) cb.on(null);
    }

    /**
     * 获取屏幕亮度
     */
    public void getBrightness(@NonNull PiCallback<Float> cb) {
        if (cb != null) {
            try {
                float brightness = (float)UtilsBridge.getWindowBrightness(this.mApiContext.getActivity().getWindow())/255;
                cb.on(new PiResult<>(0, brightness > 1?1:brightness));
            } catch (Exception e) {
                cb.on(new PiResult<>(-99,"获取屏幕亮度出错:"+e.getMessage()));
                e.printStackTrace();
            }
        }
    }

    /**
     * App保持常亮；注意不要设置后后一直不恢复，导致程序一直耗电
     * @param isKeepOn true:保持常亮，false:取消常亮
     */
    public void setKeepOn(@NonNull PiCallback<Object> cb, boolean isKeepOn) {
        if( Looper.myLooper()!=Looper.getMainLooper() ){ // 非Ui线程
            mApiContext.getActivity().runOnUiThread(new Runnable() {@Override public void run() { setKeepOnMustOnUi(cb,isKeepOn); } });
        }else{ setKeepOnMustOnUi(cb,isKeepOn); }
    }
    private void setKeepOnMustOnUi(@NonNull PiCallback<Object> cb, boolean isKeepOn){
        Window window = this.mApiContext.getActivity().getWindow();
        if (isKeepOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if(cb != null) cb.on(null);
    }

    public void registerCaptureScreen(@NonNull PiCallback<String> cb) {
        // The callback is stored before the permission request so that a denial can be reported
        // through it. Only a grant registers the observers.
        mScreenShotCallback = cb;
        // 查看手机读取权限
        PermissionUtils.permission("STORAGE").callback(new PermissionUtils.FullCallback() {
            @Override
            public void onGranted(List<String> permissionsGranted) {
                LogUtils.d("Screenshot, Storage permission onGranted.");
                registerScreenShot();
            }

            @Override
            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                LogUtils.d("Screenshot, Storage permission onDenied.");
                if (mScreenShotCallback != null) {
                    mScreenShotCallback.on(new PiResult<>(-1, "监听截屏,获取图片路径需要内存权限,权限被拒绝" ,null));
                }
            }
        }).request();
    }

    /**
     * Does nothing unless registerScreenShot has run and set mContentResolver. The observers are
     * kept, so a later registration reuses them.
     */
    public void unRegisterCaptureScreen() {
        if (mContentResolver != null) {
            mScreenShotCallback = null;
            mContentResolver.unregisterContentObserver(mInternalObserver);
            mContentResolver.unregisterContentObserver(mExternalObserver);
        }
    }

    private void registerScreenShot() {
        // The resolver, the thread and the observers are created once. Each later call only
        // registers the existing observers again.
        if (mContentResolver == null || mInternalObserver == null || mExternalObserver == null) {
            mContentResolver = mApiContext.getActivity().getContentResolver();
            // 建立线程并启动之
            final HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            // 建立Handler，观察者回调在该线程中执行，不能更新UI
            final Handler handler = new Handler(thread.getLooper());
            mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);
            mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);
        }
        // notifyForDescendants is false, so only changes reported for these exact URIs reach the
        // observers.
        mContentResolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, mInternalObserver);
        mContentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mExternalObserver);
    }

    /**
     * Each instance watches one image table and queries that same table, mUri, when a change
     * arrives.
     */
    private class MediaContentObserver extends ContentObserver {

        private Uri mUri;

        MediaContentObserver(Uri uri, Handler handler) {
            super(handler);
            mUri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Cursor cursor = null;
            try {
                // 数据改变时查询数据库中最后加入的一条数据
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From Android 11 a limit in the sort order is rejected; it goes as a query argument.
                    Bundle queryArgs = new Bundle();
                    queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.ImageColumns.DATE_ADDED});
                    queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                    queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                    cursor = mContentResolver.query(mUri, MEDIA_PROJECTIONS, queryArgs, null);
                } else {
                    cursor = mContentResolver.query(
                            mUri,
                            MEDIA_PROJECTIONS,
                            null,
                            null,
                            MediaStore.Images.ImageColumns.DATE_ADDED + " desc limit 1"
                    );
                }
                // The limit of 1 leaves at most the newest row by DATE_ADDED in the cursor.
                if (cursor == null) {
                    // A null cursor or an empty result ends the check without reporting anything.
                    return;
                }
                if (!cursor.moveToFirst()) {
                    return;
                }
                // 获取各列的索引
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int dateAddedIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);

                // 获取行数据
                String data = cursor.getString(dataIndex);
                long dateAdded = cursor.getLong(dateAddedIndex);

                // 处理获取到的第一行数据
                if (Math.abs(System.currentTimeMillis() / 1000 - dateAdded) <= 1) {
                    // 在1秒内的回调，认为是截屏消息
                    long waitTime = 0;
                    // If the path has no keyword, the loop sleeps in 100 ms steps while waitTime
                    // is at most 500. That is six sleeps, 600 ms in all, on the observer thread.
                    while (!checkScreenShot(data)) {
                        if (waitTime <= 500) {
                            waitTime += 100;
                            Thread.sleep(100);
                        } else {
                            break;
                        }
                    }
                    // The path is reported with code 0 only if it matches a keyword and a callback
                    // is still registered.
                    if (checkScreenShot(data) && mScreenShotCallback != null) {
                        mScreenShotCallback.on(new PiResult<>(0, null, data));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Failures during the query or the wait are reported with code -99, unless
                // unregistering has already cleared the callback.
                if (mScreenShotCallback != null) {
                    mScreenShotCallback.on(new PiResult<>(-99, "截屏监听时捕获异常：" + e.getMessage() ,null));
                }
            } finally {
                // 确保Cursor一定被释放
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * Returns false for a null path. Otherwise it returns true as soon as any keyword occurs
         * anywhere in the lowercased path.
         */
        private boolean checkScreenShot(String data) {
            if (data == null) {
                return false;
            }
            data = data.toLowerCase();
            for (String keyWord: KEYWORDS) {
                if (data.contains(keyWord)) {
                    return true;
                }
            }
            return false;
        }

    }
}
