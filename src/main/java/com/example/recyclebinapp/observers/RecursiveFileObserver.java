/*
 * Watches a directory tree by building one SingleFileObserver for each directory found when
 * startWatching runs, and each of them passes events back with full paths. When a file whose
 * extension is in Constants' list is opened, makeBackup copies it into the app cache directory and
 * keeps that cache near twenty entries. When a file is deleted, deleteCalled copies its cached
 * copy, matched by file name, into the ".A Bin" folder under the main directory. Directories
 * created after startWatching are not watched. The Context constructor must be used, because both
 * handlers read mContext.
 */
package com.example.recyclebinapp.observers;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import com.example.recyclebinapp.utils.Constants;
import com.example.recyclebinapp.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class RecursiveFileObserver extends FileObserver {
    /**
     * One entry per watched directory. It is null whenever watching is stopped, which is how
     * startWatching and stopWatching tell the current state.
     */
    List<SingleFileObserver>  mObservers;
    String mPath;
    int mMask;

    private Context mContext;

    private final String TAG = RecursiveFileObserver.class.getCanonicalName();
    private final ArrayList<String> pathArrayList = new ArrayList<>();

    /**
     * Watches all events, and is the only constructor that sets mContext.
     */
    public RecursiveFileObserver(String path, Context context) {
        this(path, ALL_EVENTS);
        this.mContext = context;
    }

    public RecursiveFileObserver(String path, int mask) {
        super(path, mask);
        mPath = path;
        mMask = mask;
    }

    @Override
    public void startWatching() {
        // A repeated call returns early, so no directory gets a second observer.
        if (mObservers != null) return;
        mObservers = new ArrayList<SingleFileObserver>();
        Stack<String> stack = new Stack<String>();
        // Walks the tree depth-first with an explicit stack instead of recursion.
        stack.push(mPath);

        while (!stack.empty()) {
            String parent = stack.pop();
            mObservers.add(new SingleFileObserver(parent, mMask));
            File path = new File(parent);
            File[] files = path.listFiles();
            // listFiles returns null for unreadable paths; such a path still keeps the observer
            // added above.
            if (files == null) continue;
            for (File f : files) {
                if (f.isDirectory() && !f.getName().equals(".") && !f.getName().equals("..")) {
                    stack.push(f.getPath());
                }
            }
        }
        // Observers start only after the whole tree is listed.
        for (int i = 0; i < mObservers.size(); i++)
            mObservers.get(i).startWatching();
    }

    @Override
    public void stopWatching() {
        if (mObservers == null) return;

        for (int i = 0; i < mObservers.size(); i++)
            mObservers.get(i).stopWatching();

        mObservers.clear();
        // Resetting to null lets a later startWatching rebuild the list from the current tree.
        mObservers = null;
    }

    // Files are copied to the cache when opened, so a copy exists once they are deleted.
    @Override
    public void onEvent(int event, String path) {
        // Events are compared with ==, so only exact OPEN and DELETE values are handled. The
        // extension is the text after the last dot, e.g. "dir/photo.jpg" gives "jpg"; with no dot,
        // lastIndexOf returns -1 and the whole path is used.
        File file = new File(path);
        if (event == OPEN) {
            String extension = path.substring(path.lastIndexOf(".") + 1);
            if (Constants.Companion.getAllFilesExtList().contains(extension)) {
                makeBackup(file);
            }
        } else if (event == DELETE) {
            deleteCalled(file);
        }
    }

    /**
     * Deletes inside ".A Bin" are ignored. The cache copy is found by file name alone, so
     * same-named files from different directories share one copy, and the last one backed up is
     * what reaches the bin.
     */
    private void deleteCalled(File file) {
        File cacheFile = new File(mContext.getCacheDir(), file.getName());
        if (!file.getPath().contains("/.A Bin")) {
            if (cacheFile.exists()) {
                try {
                    File binFile = new File(Constants.Companion.getMainDirectory().getPath(), "/.A Bin/" + file.getName());
                    // Creates the bin folder on first use.
                    binFile.getParentFile().mkdirs();
                    Utils.INSTANCE.copyFileFast1(cacheFile, binFile);
                    Log.e(TAG, "Deleted File Saved");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "deleteCalled: Exception: " + e);
                }
            }
        }
    }

    /**
     * With no readable cache directory listing, no backup is made at all.
     */
    private void makeBackup(File file) {
        String fileName = file.getName();
        // Cached backups, oldest first after sorting
        File[] cachedFiles = mContext.getCacheDir().listFiles();
        if (cachedFiles != null) {
            // list of files
            Arrays.sort(cachedFiles, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);

            // Only one file, the oldest, is removed per call; e.g. 23 cached files drop to 22, not
            // to 20.
            if (cachedFiles.length > 20) {
                cachedFiles[0].delete();
            }

            File fileBackup = new File(mContext.getCacheDir(), file.getName());
            // An existing cached copy is kept until the file changes after it was made.
            if (!fileBackup.exists() || fileBackup.lastModified() < file.lastModified()) {
                // The extension is checked again here, on the file name rather than the full path.
                String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                if (Constants.Companion.getAllFilesExtList().contains(extension)) {
                    try {
                        File backupFile = new File(mContext.getCacheDir().getPath() + "/" + file.getName());
                        Utils.INSTANCE.copyFileFast1(file, backupFile);
                        Log.e(TAG, "New Backup created: " + file.getName());
                    } catch (Exception e) {
                        Log.e(TAG, "makeBackup: Exception: " + e);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Each instance watches a single directory and receives paths relative to it.
     */
    private class SingleFileObserver extends FileObserver {
        private String mPath;

        public SingleFileObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // Joins the watched directory and the relative name, e.g. "/sdcard/DCIM" and "a.jpg"
            // become "/sdcard/DCIM/a.jpg", before handing the event to the outer observer.
            String newPath = mPath + "/" + path;
            RecursiveFileObserver.this.onEvent(event, newPath);
        }
    }

    public static int CHANGES_ONLY = 801;
}
