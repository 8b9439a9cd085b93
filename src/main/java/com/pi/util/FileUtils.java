/*
 * Checks, lists, deletes, copies and renames files given as a File or a path. Each String overload
 * goes through getFileByPath, which turns a blank path into null, and every File method treats
 * null as failure. Delete and copy recurse through folders: delete empties a folder via
 * deleteAllInDir, which calls delete again on each child, and copy calls itself for each child.
 * Both stop at the first failing child and leave what was already done in place.
 */
package com.pi.util;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * File and folder operations; the boolean ones answer whether they succeeded.
 */
public final class FileUtils {

    /**
     * A null, empty or whitespace-only path gives null, which every caller below reads as "no
     * file".
     */
    public static File getFileByPath(String filePath) {
        return isSpace(filePath) ? null : new File(filePath);
    }

    public static boolean isFileExists(File file) {
        return file != null && file.exists();
    }

    public static boolean isFileExists(String filePath) {
        return isFileExists(getFileByPath(filePath));
    }

    public static boolean isDir(File file) {
        return file != null && file.isDirectory();
    }

    public static boolean isFile(File file) {
        return file != null && file.isFile();
    }

    public static boolean isFile(String filePath) {
        return isFile(getFileByPath(filePath));
    }

    /**
     * True when s is null or holds only whitespace.
     */
    public static boolean isSpace(String s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the folder already exists or mkdirs created it with all its missing parents. It is
     * false for a blank path, and also when a plain file sits at the path, because mkdirs fails
     * then.
     */
    public static boolean createOrExistsDir(String dirPath) {
        File dir = getFileByPath(dirPath);
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    /**
     * The direct children of dir; empty when dir is not a folder.
     */
    public static List<File> listFilesInDir(File dir) {
        // listFiles also returns null for a folder it cannot read; that case likewise gives an
        // empty list. The list is always a fresh ArrayList, so callers may sort or change it.
        File[] files = isDir(dir) ? dir.listFiles() : null;
        return files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
    }

    /**
     * Sorts the fresh list in place. A null comparator sorts by File's natural order, which
     * compares paths.
     */
    public static List<File> listFilesInDir(File dir, Comparator<File> comparator) {
        List<File> files = listFilesInDir(dir);
        Collections.sort(files, comparator);
        return files;
    }

    /**
     * Deletes a file, or a folder with everything in it. A missing file counts as deleted.
     */
    public static boolean delete(File file) {
        if (file == null) {
            return false;
        }
        // File.delete removes only empty folders, so a folder is emptied first, and a failure
        // inside it stops the whole delete.
        if (file.isDirectory() && !deleteAllInDir(file)) {
            return false;
        }
        return !file.exists() || file.delete();
    }

    public static boolean delete(String filePath) {
        return delete(getFileByPath(filePath));
    }

    /**
     * The result of each delete is dropped, so a blank path or a failed delete in the list does
     * not stop the loop.
     */
    public static void deleteMore(List<String> filePaths) {
        if (filePaths == null) {
            return;
        }
        for (String path : filePaths) {
            delete(path);
        }
    }

    public static boolean deleteAllInDir(String dirPath) {
        return deleteAllInDir(getFileByPath(dirPath));
    }

    private static boolean deleteAllInDir(File dir) {
        // The filter accepts every child, so the folder itself stays and only its content goes.
        return deleteFilesInDirWithFilter(dir, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return true;
            }
        });
    }

    /**
     * Deletes the direct children of dir that filter accepts (accepted folders go whole). A
     * missing dir counts as done.
     */
    public static boolean deleteFilesInDirWithFilter(String dirPath, FileFilter filter) {
        return deleteFilesInDirWithFilter(getFileByPath(dirPath), filter);
    }

    private static boolean deleteFilesInDirWithFilter(File dir, FileFilter filter) {
        if (dir == null || filter == null) {
            return false;
        }
        // Existence is checked before isDirectory: a missing dir counts as success, while an
        // existing plain file counts as failure.
        if (!dir.exists()) {
            return true;
        }
        if (!dir.isDirectory()) {
            return false;
        }
        // Children deleted before a failing one stay deleted, and later children are not tried.
        for (File file : listFilesInDir(dir)) {
            if (filter.accept(file) && !delete(file)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies a file, or a folder with its content, replacing what is at dest and creating its
     * parent folders.
     */
    public static boolean copy(File src, File dest) {
        if (src == null || dest == null || !src.exists() || src.equals(dest)) {
            return false;
        }
        if (src.isDirectory()) {
            // An existing dest folder is merged into: files only it holds stay, and same-named
            // children are replaced by the copy.
            if (!dest.isDirectory() && !dest.mkdirs()) {
                return false;
            }
            for (File child : listFilesInDir(src)) {
                if (!copy(child, new File(dest, child.getName()))) {
                    return false;
                }
            }
            return true;
        }
        // Whatever is at dest is removed first, including a whole folder with its content, before
        // the file is written.
        if (!delete(dest)) {
            return false;
        }
        try {
            // The FileInputStream constructor throws FileNotFoundException, an IOException, when
            // src cannot be opened, so that case lands in the catch.
            return FileIOUtils.writeFileFromIS(dest, new FileInputStream(src));
        } catch (IOException e) {
            LogUtils.e("copy err: " + e.getMessage());
            return false;
        }
    }

    public static boolean copy(String srcPath, String destPath) {
        return copy(getFileByPath(srcPath), getFileByPath(destPath));
    }

    /**
     * Copies an asset to destPath; when destPath is a folder the copy goes inside it under the
     * asset's file name.
     */
    public static boolean copyFileFromAssets(Context context, String assetPath, String destPath) {
        File dest = getFileByPath(destPath);
        if (dest == null) {
            return false;
        }
        // Example: with assetPath "web/index.html" and destPath an existing folder "/x", the copy
        // goes to "/x/index.html". A destPath that does not exist yet is used as the file path
        // itself.
        if (dest.isDirectory()) {
            dest = new File(dest, new File(assetPath).getName());
        }
        try {
            // AssetManager.open throws IOException for a missing asset, which gives false after
            // logging.
            InputStream is = context.getAssets().open(assetPath);
            return FileIOUtils.writeFileFromIS(dest, is);
        } catch (IOException e) {
            LogUtils.e("copy asset [" + assetPath + "] err: " + e.getMessage());
            return false;
        }
    }

    /**
     * Renames file within its folder; fails when another file already has newName.
     */
    public static boolean rename(File file, String newName) {
        if (file == null || !file.exists() || isSpace(newName)) {
            return false;
        }
        // Renaming to the current name succeeds without touching the disk.
        if (newName.equals(file.getName())) {
            return true;
        }
        File newFile = new File(file.getParentFile(), newName);
        // The exists check comes first, so an existing file of that name is never replaced.
        // renameTo's own false covers every other failure.
        return !newFile.exists() && file.renameTo(newFile);
    }

    public static boolean rename(String filePath, String newName) {
        return rename(getFileByPath(filePath), newName);
    }
}
