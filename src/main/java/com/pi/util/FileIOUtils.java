/*
 * Every writer first calls createParent and returns false if the folder cannot be made. All
 * streams and channels are closed by try-with-resources. IOExceptions are logged and turned into
 * false or null rather than thrown. The stream readers share readAll, which AssetsUtils also uses.
 * The channel reader instead sizes its buffer from the file length.
 */
package com.pi.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes whole files. Writers replace the file and create its parent folders; readers
 * answer null when the file cannot be read.
 */
public final class FileIOUtils {

    private static boolean createParent(File file) {
        File parent = file.getParentFile();
        // True for a bare name with no parent, an existing folder, or a folder mkdirs creates. A
        // regular file sitting at the parent path gives false.
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    /**
     * Writes all of is to file and closes is.
     */
    public static boolean writeFileFromIS(File file, InputStream is) {
        if (file == null || is == null) {
            return false;
        }
        // Adopting is into try-with-resources closes the caller's stream on every later path,
        // including the createParent failure. The null check above returns before this, leaving a
        // non-null is open when file is null.
        try (InputStream in = is) {
            if (!createParent(file)) {
                return false;
            }
            // FileOutputStream truncates an existing file, so its old content is replaced, not
            // appended to.
            try (FileOutputStream os = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
            }
            return true;
        } catch (IOException e) {
            LogUtils.e("write file err: " + e.getMessage());
            return false;
        }
    }

    public static boolean writeFileFromIS(String filePath, InputStream is) {
        // Whatever getFileByPath returns, a null File is handled by the overload, which returns
        // false.
        return writeFileFromIS(FileUtils.getFileByPath(filePath), is);
    }

    public static boolean writeFileFromBytesByStream(File file, byte[] bytes) {
        // Checks run left to right, so a null file or bytes returns before any folder is created.
        if (file == null || bytes == null || !createParent(file)) {
            return false;
        }
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(bytes);
            return true;
        } catch (IOException e) {
            LogUtils.e("write file err: " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes bytes through a FileChannel; isForce also flushes them to the storage device.
     */
    public static boolean writeFileFromBytesByChannel(String filePath, byte[] bytes, boolean isForce) {
        File file = FileUtils.getFileByPath(filePath);
        if (file == null || bytes == null || !createParent(file)) {
            return false;
        }
        // Closing the channel also closes the FileOutputStream it came from.
        try (FileChannel fc = new FileOutputStream(file).getChannel()) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // One write may take only part of the buffer, so it loops until nothing remains.
            while (buffer.hasRemaining()) {
                fc.write(buffer);
            }
            if (isForce) {
                // force(true) also writes the file's metadata, such as its length, to the device.
                fc.force(true);
            }
            return true;
        } catch (IOException e) {
            LogUtils.e("write file err: " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes content as UTF-8.
     */
    public static boolean writeFileFromString(File file, String content) {
        // Null content returns false without touching the file; an empty string writes an empty
        // file.
        return content != null && writeFileFromBytesByStream(file, content.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] readFile2BytesByStream(String filePath) {
        File file = FileUtils.getFileByPath(filePath);
        // Anything that is not a plain file goes straight to null without opening a stream.
        if (!FileUtils.isFile(file)) {
            return null;
        }
        try (InputStream is = new FileInputStream(file)) {
            return readAll(is);
        } catch (IOException e) {
            LogUtils.e("read file err: " + e.getMessage());
            return null;
        }
    }

    /**
     * Package-private so AssetsUtils can share it. Closing the stream is left to the caller. Reads
     * 8 KB chunks until read returns -1; an empty stream gives a zero-length array.
     */
    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = is.read(buf)) != -1) {
            os.write(buf, 0, len);
        }
        return os.toByteArray();
    }

    public static byte[] readFile2BytesByChannel(String filePath) {
        File file = FileUtils.getFileByPath(filePath);
        if (!FileUtils.isFile(file)) {
            return null;
        }
        try (FileChannel fc = new RandomAccessFile(file, "r").getChannel()) {
            // The buffer is sized from the length at open time. The int cast limits this reader to
            // files under 2 GB.
            ByteBuffer buffer = ByteBuffer.allocate((int) fc.size());
            // read returns -1 at end of file, and the loop also stops on 0; a full buffer ends it
            // as well.
            while (buffer.hasRemaining() && fc.read(buffer) > 0) {
                // reads until the buffer is full
            }
            // array() is the whole backing buffer, whose length equals the size read at open.
            return buffer.array();
        } catch (IOException e) {
            LogUtils.e("read file err: " + e.getMessage());
            return null;
        }
    }

    /**
     * The file's content as UTF-8 text, or null when it cannot be read.
     */
    public static String readFile2String(String filePath) {
        byte[] bytes = readFile2BytesByStream(filePath);
        // Decoded as UTF-8 whatever the device's default charset.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static String readFile2String(File file) {
        // A null File gives null, just as an unreadable file does.
        return file == null ? null : readFile2String(file.getPath());
    }
}
