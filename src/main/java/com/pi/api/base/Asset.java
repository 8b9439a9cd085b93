/*
 * Exposes bundled assets to callers through PiCallback results, using code 0 for success and 2 for
 * failure. Two readers return an asset's text or Base64 synchronously on the caller's thread.
 * copyAssetToData runs on a shared cached thread pool and copies an asset into the data folder
 * under the external app data path. The pool is created on the first copy and kept in a static
 * field, so every instance and call reuses it.
 */
package com.pi.api.base;

import com.pi.jsvm.IApiContext;
import com.pi.other.UpdateUtils;
import com.pi.util.AppUtil;
import com.pi.util.AssetsUtils;
import com.pi.util.LogUtils;
import com.pi.util.PathUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;
import com.pi.util.ThreadUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

/**
 * 资源管理
 */
public class Asset {


    /**
     * Set lazily by copyAssetToData from ThreadUtils and never replaced afterwards.
     */
    private static ExecutorService mCachedPool;

    private final IApiContext mApiContext;
    private AssetsUtils assetsUtils;


    public Asset(IApiContext apiContext) {
        mApiContext = apiContext;
    }


    /**
     * Reads on the caller's thread. A null from AssetsUtils becomes code 2 "file not found". With
     * a null cb the file is still read, but the result is dropped.
     */
    public void getStringFromAsset(final PiCallback<String> cb, String filePath) {
        String s = AssetsUtils.getStringContent(filePath);
        if (cb != null) {
            if (s != null) {
                cb.on(new PiResult<>(0, null, s));
            } else {
                cb.on(new PiResult<>(2, "file not found", null));
            }
        }

    }

    /**
     * Same contract as getStringFromAsset, except that the content comes back Base64-encoded.
     */
    public void getBase64FromAsset(final PiCallback<String> cb, String filePath) {
        String s = AssetsUtils.getBase64(filePath);
        if (cb != null) {
            if (s != null) {
                cb.on(new PiResult<>(0, null, s));
            } else {
                cb.on(new PiResult<>(2, "file not found", null));
            }
        }

    }

    private static String srcRoot;

    /**
     * Canonical paths resolve ".." and symlinks, so "../x" fails this check. The appended
     * separator stops a sibling such as "data2/x" from matching the prefix "data", and it also
     * rejects the data folder itself.
     */
    private static boolean isInDataDir(java.io.File root, java.io.File file) throws IOException {
        String base = new java.io.File(root + "/data").getCanonicalPath();
        return file.getCanonicalPath().startsWith(base + java.io.File.separator);
    }

    /**
     * cb must not be null, because every branch calls cb.on without a check. The callback fires on
     * a pool thread, not on the caller's thread.
     */
    public static void copyAssetToData(final PiCallback<String> cb, final String InputPath, final String outPath) {
        if (mCachedPool == null) {
            mCachedPool = ThreadUtils.getCachedPool();
        }
        mCachedPool.execute(new Runnable() {
            @Override
            public void run() {
                InputStream assetsIs = null;
                try {
                    // The asset path is versioned by the "first_app" entry of the assets config.
                    // For example, "v1" with InputPath "img/a.png" opens "app/v1/img/a.png". A
                    // missing asset throws here and is reported by the outer catch.
                    String oldVer = UpdateUtils.readAssetsCfg().getString("first_app");
                    String fileAndExt = "app/" + oldVer + "/" + InputPath;
                    assetsIs = AppUtil.getApp().getAssets().open(fileAndExt);
                    if (assetsIs == null) {
                        cb.on(new PiResult<>(2, "file not found", null));
                    } else {
                        try {
                            //先创建对应文件夹和文件
                            java.io.File f = new java.io.File(PathUtils.getExternalAppDataPath());

                            // outPath is relative to the data folder under the external app data
                            // path.
                            java.io.File destFile = new java.io.File(f + "/data/" + outPath);
                            // The path is rejected before any directory is created. The return
                            // still runs the finally block, so the asset stream gets closed.
                            if (!isInDataDir(f, destFile)) {
                                cb.on(new PiResult<>(2, "invalid path", null));
                                return;
                            }
                            if (!destFile.exists()) {
                                // mkdirs creates only the parent folders. The file itself is
                                // created by createNewFile below.
                                destFile.getParentFile().mkdirs(); //只创建了父目录的文件夹
                            }

                            // This returns false for a file that already exists, which is
                            // harmless: FileOutputStream truncates it before the copy.
                            destFile.createNewFile();

                            try (FileOutputStream fos = new FileOutputStream(destFile)) {
                                byte[] buf = new byte[1024 * 4];
                                int len;
                                // Copies in 4096-byte chunks until read returns -1.
                                while ((len = assetsIs.read(buf)) >= 0) {
                                    fos.write(buf, 0, len);
                                }
                            }
                            cb.on(new PiResult<>(0, "ok", null));
                        } catch (IOException e) {
                            LogUtils.d("assert copy err = ", e);
                            e.printStackTrace();
                            cb.on(new PiResult<>(2, e.getMessage(), null));
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e("get [" + InputPath + "] copy asset err: " + e.getMessage());
                    e.printStackTrace();
                    cb.on(new PiResult<>(2, e.getMessage(), null));
                } finally {
                    // Closes the asset stream on every exit, including the early "invalid path"
                    // return.
                    if (assetsIs != null) {
                        try {
                            assetsIs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
