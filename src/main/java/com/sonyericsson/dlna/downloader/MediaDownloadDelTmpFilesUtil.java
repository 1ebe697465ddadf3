/*
 * Cleans up temporary files kept for sharing, in two separate ways. packContent records one entry
 * per file in SharedPreferences, and deleteFilesWhileSDcardMounted walks a directory tree and
 * deletes files whose entry has the detailed-share flag set, removing the entry as well. The
 * second way is time based: setFileAttribList fills a static list with every file under a path,
 * and deleteOverTimeFiles then deletes those older than two days and clears the list. These two
 * methods must be called in that order, since they share the list.
 */
package com.sonyericsson.dlna.downloader;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.Vector;

/**
 * The class is used for cleaning temporary files for Share.
 */
public class MediaDownloadDelTmpFilesUtil {

    /**
     * Holds the attributes of a temporary file.
     */
    public static class FileAttrib {
        /**
         * This is the flag that marks a file for deletion in deleteFilesWhileSDcardMounted;
         * entries built by setFileAttribList always leave it false.
         */
        private boolean mDetailedShareKeyPressed;
        private long mLastModifiedTime;
        private String mName;

        /**
         * Constructs a new {@code FileAttrib} object.
         *
         * @param name the file name
         * @param lastModifiedTime the last modified time
         * @param detailedShareKeyPressed whether detailed share key is pressed
         */
        public FileAttrib(String name, long lastModifiedTime, boolean detailedShareKeyPressed) {
            mName = name;
            mLastModifiedTime = lastModifiedTime;
            mDetailedShareKeyPressed = detailedShareKeyPressed;
        }

        /**
         * Constructs a new {@code FileAttrib} object.
         */
        public FileAttrib() {
            mName = "";
            mLastModifiedTime = 0;
            mDetailedShareKeyPressed = false;
        }

        /**
         * Checks whether detailed share key is pressed.
         *
         * @return true if it is
         */
        public boolean getDetailedShareKeyPressed() {
            return mDetailedShareKeyPressed;
        }

        /**
         * Sets the name.
         *
         * @param name the name
         */
        public void setName(String name) {
            mName = name;
        }

        /**
         * Sets the last modified time.
         *
         * @param time the last modified time
         */
        public void setLastModifiedTime(long time) {
            mLastModifiedTime = time;
        }
    }

    /**
     * Field separator inside a packed preference value.
     */
    private static final String SEPERATOR_SYMBOL = "//";
    private static final String SHARED_PREFERENCE_FILE_NAME = "MediaDownloadDelTmpFilesUtil";
    /**
     * Two days in milliseconds, 172,800,000, which still fits in int arithmetic.
     */
    private static final long TWO_DAY_TIME_PERIOD = 2 * 24 * 60 * 60 * 1000;
    private static final String TAG = "SemcDlna: " + "MediaDownloadDelTmpFilesUtil";
    private static final boolean DEBUG = true;
    /**
     * Regex form of the separator for String.split; it still matches the two literal slashes.
     */
    private static final String SEPERATOR_SYMBOL_FOR_SPLIT = "\\" + SEPERATOR_SYMBOL;
    /**
     * A valid packed value splits into exactly name, time and flag.
     */
    private static final int PACK_ITEM_NUMS = 3;

    /**
     * Shared by all callers. setFileAttribList only appends and never clears, so calling it twice
     * lists the same files twice until deleteOverTimeFiles clears the list.
     */
    private static Vector<FileAttrib> mFileAttribList = new Vector<FileAttrib>();

    /**
     * Gets the file attribute list.
     *
     * @return the file attribute list
     */
    public static Vector<FileAttrib> getFileAttribList() {
        return mFileAttribList;
    }

    /**
     * Packs temporary file attribute information in preference.
     *
     * @param sharedPreferenceFile the shared perference file
     * @param fileName the file name which created for temporary share
     * @param fileLastModifiedTime the file's last modified time
     * @param detailedShareKeyPressed - whether the value is set true when the detailed
     *            share key is pressed.
     */
    public static void packContent(SharedPreferences sharedPreferenceFile, String fileName,
            long fileLastModifiedTime, boolean detailedShareKeyPressed) {
        if (DEBUG) {
            Log.d(TAG, "packContent: " + fileName + fileLastModifiedTime + detailedShareKeyPressed);
        }
        // For example, name "/sdcard/.share/a.jpg", time 1000 and true give
        // "/sdcard/.share/a.jpg//1000//true//".
        StringBuffer strBuf = new StringBuffer(fileName);
        strBuf.append(SEPERATOR_SYMBOL);
        strBuf.append(fileLastModifiedTime);
        strBuf.append(SEPERATOR_SYMBOL);
        strBuf.append(detailedShareKeyPressed);
        strBuf.append(SEPERATOR_SYMBOL);

        SharedPreferences.Editor sharedPreferenceEditor = sharedPreferenceFile.edit();
        // The key is fileName as given. deleteFilesWhileSDcardMounted looks entries up by path +
        // separator + name, so an entry is only found if the same full path string was used here.
        sharedPreferenceEditor.putString(fileName, strBuf.toString());
        if (DEBUG) {
            Log.d(TAG, "packContent: "+ "editor.apply()  ");
        }
        sharedPreferenceEditor.apply();
    }

    /**
     * Checks whether the path is valid.
     *
     * @param path the directory's absolute path
     * @return true if it is a directory
     */
    public static boolean isPathValid(String path) {
        if (null == path) {
            return false;
        }

        File file = new File(path);
        return file.isDirectory();
    }

    /**
     * Deletes files.
     *
     * @param path the directory's absolute path
     * @param sharedPreferenceFile the shared perference file
     * @return true if it is successful
     */
    public static boolean deleteFilesWhileSDcardMounted(String path,
            SharedPreferences sharedPreferenceFile) {
        if (!isPathValid(path)) {
            return false;
        }

        File file = new File(path);
        String[] files = file.list();
        if (null == files) {
            return false;
        }
        FileAttrib fab;
        String content;
        boolean isSuccess = false;
        boolean success = true;
        // A single editor is reused for every removal, and each removal is applied straight away.
        SharedPreferences.Editor sharedPreferenceEditor = sharedPreferenceFile.edit();
        for (int i = 0; i < files.length; i++) {
            String filePath = path + File.separator + files[i];
            File f = new File(filePath);
            if (f.isFile()) {
                // Files without a stored entry are skipped and do not change the overall result.
                content = sharedPreferenceFile.getString(filePath, "");
                if (content.equals("")) {
                    continue;
                }
                fab = unpack(content);
                if (fab == null) {
                    continue;
                }
                isSuccess = true;
                // Only files whose packed flag is true are deleted; their preference entry is
                // removed only if File.delete succeeded.
                if (true == fab.mDetailedShareKeyPressed) {
                    if (f.exists()) {
                        isSuccess = f.delete();
                        if (true == isSuccess) {
                            sharedPreferenceEditor.remove(fab.mName);
                            sharedPreferenceEditor.apply();
                        }
                    }
                }
            } else {
                // Subdirectories are cleaned first and then deleted themselves, which File.delete
                // only does when the directory is empty.
                isSuccess = deleteFilesWhileSDcardMounted(filePath, sharedPreferenceFile);
                if (isSuccess) {
                    isSuccess = f.delete();
                }
            }

            // One failure anywhere in the tree makes the whole call return false, but the loop
            // still goes through the remaining entries.
            if (!isSuccess) {
                success = false;
            }
        }

        return success;
    }

    /**
     * Sets the file attribute list.
     *
     * @param path the path to store the temporary files created by share
     * @return true if files exist
     */
    public static boolean setFileAttribList(String path) {
        if (isPathValid(path) != true) {
            return false;
        }

        File file = new File(path);
        String[] files = file.list();
        // list() gives null when the directory cannot be read, and this is reported as false.
        if (null == files) {
            return false;
        }

        FileAttrib fab;
        for (int i = 0; i < files.length; i++) {
            String filePath = path + File.separator + files[i];
            File f = new File(filePath);
            if (f.isFile()) {
                fab = new FileAttrib();
                // The full path is stored, so deleteOverTimeFiles can open the file without
                // knowing the root.
                fab.mName = filePath;
                fab.mLastModifiedTime = f.lastModified();
                mFileAttribList.add(fab);
            } else {
                // Recursion appends files from subdirectories to the same list; its return value
                // is ignored.
                setFileAttribList(filePath);
            }
        }

        return true;
    }

    /**
     * Deletes the files of which last modified time is over two days. It will
     * remove those file names in the interim vector list.
     * @return true if all files deleted. FALSE if some of files can not be deleted.
     */
    public static boolean deleteOverTimeFiles() {
        if (mFileAttribList == null) {
            return true;
        }
        boolean result = true;

        for (FileAttrib fab : mFileAttribList) {
            File f = new File(fab.mName);
            Long currentTime;
            if (f.isFile()) {
                currentTime = System.currentTimeMillis();
                // Age is measured against the modification time captured when the list was built,
                // not the current one on disk.
                if (currentTime - fab.mLastModifiedTime > TWO_DAY_TIME_PERIOD) {
                    boolean delResult = f.delete();
                    if (false == delResult) {
                        if (DEBUG) {
                            Log.d(TAG, "deleteOverTimeFiles:file delete() failed");
                        }
                        // A failed delete is reported, and the remaining files are still tried.
                        result = false;
                    }
                }
            }
        }
        // The list is cleared whether or not every delete succeeded.
        mFileAttribList.clear();

        return result;
    }

    /**
     * Unpacks the read back temporary file attribute information from
     * preference.
     *
     * @param packContent the preference string information for temporary file
     *            which has already packed
     * @return FileAttrib - unpacked temporary file attribute.
     */
    public static FileAttrib unpack(String packContent) {
        String[] content;
        FileAttrib fab = null;

        if (packContent != null) {
            // Trailing empty strings are dropped by split, so the trailing separator still gives
            // three items; a name that contains "//" gives more than three pieces, and the result
            // is null.
            content = packContent.split(SEPERATOR_SYMBOL_FOR_SPLIT);
            if (PACK_ITEM_NUMS == content.length) {
                fab = new FileAttrib(content[0], Long.parseLong(content[1]),
                        Boolean.parseBoolean(content[2]));
            }
        }

        return fab;
    }
}
