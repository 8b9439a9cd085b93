/*
 * Reads local files as Base64 and writes bytes or text into the data folder under the external app
 * data path, reporting through PiCallback. Both writers use isInDataDir to refuse paths that
 * resolve outside that folder, create missing parent folders, and then write. deleteMore takes a
 * JSON list of paths and gives no result back.
 */
package com.pi.api.base;

import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.pi.jsvm.IApiContext;
import com.pi.util.FileIOUtils;
import com.pi.util.FileUtils;
import com.pi.util.JsonUtils;
import com.pi.util.LogUtils;
import com.pi.util.PathUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;

import java.io.IOException;
import java.util.List;

public class File {


    public File(IApiContext apiContext) {

    }


    /**
     * Reads the whole file into memory. Base64.DEFAULT wraps the output with line breaks. Any
     * exception is reported as code -99 with its message.
     */
    public void getBase64FromLocalFile(final PiCallback<String> cb, String filePath, int buf) {
        try {
            final String base64 = Base64.encodeToString(FileIOUtils.readFile2BytesByStream(filePath), Base64.DEFAULT);
            if (cb != null) {
                cb.on(new PiResult<>(0, null, base64));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cb != null) {
                cb.on(new PiResult<>(-99, e.getMessage(), null));
            }
        }


    }

    /**
     * With a null cb, nothing is written. An IOException from the path check or from createNewFile
     * reaches the caller rather than the callback.
     */
    public void writeFile_byte(final PiCallback<String> cb, String relPath, byte[] data) throws IOException {
        if (cb != null) {
            java.io.File f = new java.io.File(PathUtils.getExternalAppDataPath());
            java.io.File destFile = new java.io.File(f + "/data/" + relPath);
            // Stops "../"-style paths before any folder or file is created.
            if (!isInDataDir(f, destFile)) {
                cb.on(new PiResult<>(2, "invalid path", ""));
                return;
            }
            if (!destFile.exists()) {
                destFile.getParentFile().mkdirs(); //只创建了父目录的文件夹
                LogUtils.d("创建", destFile);

            }

            destFile.createNewFile();

            Boolean success = FileIOUtils.writeFileFromBytesByStream(destFile, data);
            if (success) {
                cb.on(new PiResult<>(0, null, ""));
            } else {
                cb.on(new PiResult<>(2, null, ""));
            }
        }
    }

    /**
     * Same flow as writeFile_byte, but it writes text and reports a success message as its data.
     */
    public void writeFile_string(final PiCallback<String> cb, String relPath, String data) throws IOException {
        if (cb != null) {
            java.io.File f = new java.io.File(PathUtils.getExternalAppDataPath());
            java.io.File destFile = new java.io.File(f + "/data/" + relPath);
            if (!isInDataDir(f, destFile)) {
                cb.on(new PiResult<>(2, "invalid path", ""));
                return;
            }
            if (!destFile.exists()) {
                destFile.getParentFile().mkdirs(); //只创建了父目录的文件夹
                LogUtils.d("创建", destFile);
            }

            destFile.createNewFile();

            Boolean success = FileIOUtils.writeFileFromString(destFile, data);
            if (success) {
                cb.on(new PiResult<>(0, null, "写文件成功"));
            } else {
                cb.on(new PiResult<>(2, null, ""));
            }
        }
    }

    /**
     * Uses the same rule as Asset.isInDataDir: the canonical path must sit strictly inside
     * root/data. The trailing separator stops prefix matches such as "data2".
     */
    private static boolean isInDataDir(java.io.File root, java.io.File file) throws IOException {
        String base = new java.io.File(root + "/data").getCanonicalPath();
        return file.getCanonicalPath().startsWith(base + java.io.File.separator);
    }

    /**
     * data must be a JSON array of path strings, for example ["a.txt","b/c.txt"]. The parsed list
     * goes unchanged to FileUtils.deleteMore.
     */
    public void deleteMore(String data) {
        List<String> filesList = JsonUtils.jsonToObj(data, new TypeToken<List<String>>() {
        });

        FileUtils.deleteMore(filesList);
    }

}
