/*
 * A size-capped cache of the files in the content and big-photo directories. The singleton scans
 * both directories when it is created, sums the file lengths and orders the files oldest first by
 * modification time. addFile appends newly written files, and once the total passes MEM_LIMIT_UP
 * the oldest are deleted until it drops to MEM_LIMIT_DOWN. checkAndRemoveFiles and
 * removeAllOldFiles add time-based clean-up on top of that.
 */
package com.jalvito.util;

import android.content.Context;

import com.talnomex.conference.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class SDCardManager {

    private Context context;
    /**
     * 100 MiB is 104,857,600 bytes and the lower limit of 90 MiB is 94,371,840 bytes; the 10 MiB
     * gap means each purge frees room for further files before the next purge.
     */
    public static final int MEM_LIMIT_UP = 1024 * 1024 * 100;
    public static final int MEM_LIMIT_DOWN = 1024 * 1024 * 90;

    public static final String PREFS_DATE = "last_clear_date";

    private LinkedList<File> files = new LinkedList<>();
    public static SDCardManager manager;
    private long size = 0;
    private SDCardManager() {
        context = App.getContext();
        // The list and size are built only here; a file written later is counted only if it is
        // passed to addFile.
        initSize();
    }
    public static SDCardManager getInstance() {
        if (manager == null) {
            synchronized (SDCardManager.class) {
                if (manager == null) {
                    manager = new SDCardManager();
                }
            }
        }
        return manager;
    }
    private void initSize() {
        String[] files = SDCardUtil.getContentDir(context).list();
        if (files != null) {
            for (int i = 0;  i < files.length; i++) {
                File file = new File(SDCardUtil.getContentDir(context) + "/" + files[i]);
                this.files.add(file);
                size += file.length();
            }
        }
        files = SDCardUtil.getContentDirBigPhoto(context).list();
        if (files != null) {
            for (int i = 0;  i < files.length; i++) {
                File file = new File(SDCardUtil.getContentDirBigPhoto(context) + "/" + files[i]);
                this.files.add(file);
                size += file.length();
            }
        }
        // Ascending lastModified puts the oldest file at index 0, which removeFiles deletes first.
        Collections.sort(this.files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return lhs.lastModified() < rhs.lastModified() ? -1 : (lhs.lastModified() == rhs.lastModified() ? 0 : 1);
            }
        });
    }
    private synchronized void removeFiles() {
        // For example, at 101 MiB files are removed from the head until the total is at most 90
        // MiB. The length is read before the delete because a deleted file reports a length of 0.
        while (size > MEM_LIMIT_DOWN) {
            size -= files.get(0).length();
            files.get(0).delete();
            LogUtil.logI("size : " + size + " files.size : " + files.size());
            files.remove(0);
        }
    }
    public synchronized void addFile(File file) {
        // Appended at the tail as the newest entry. Its length is taken now, so the file should be
        // fully written before this call.
        files.add(file);
        size += file.length();
        if (size > MEM_LIMIT_UP) {
            removeFiles();
        }
    }

    public synchronized void checkAndRemoveFiles() {
        long lastDelemedays = 48;
        long lastCall = PreferencesUtil.getLong(PREFS_DATE);
        long now = Calendar.getInstance().getTimeInMillis();
        // The first call only records the time. A full wipe happens once at least 48 whole hours
        // have passed since then; integer division means 47.9 hours counts as 47 and does nothing.
        if (lastCall == -1) {
            PreferencesUtil.putLong(PREFS_DATE, now);
        } else if (((now - lastCall) / 1000 / 60 / 60) >= lastDelemedays) {
            removeAllFiles();
            PreferencesUtil.putLong(PREFS_DATE, now);
        }
    }

    public synchronized void removeAllFiles() {
        long now = Calendar.getInstance().getTimeInMillis();
        for (File file : files) {
            file.delete();
        }
        files.clear();
        size = 0;
    }

    public synchronized void removeAllOldFiles() {
        long lastDelemedays = 48 * 60;
        long now = Calendar.getInstance().getTimeInMillis();
        // 1000 ms × 60 × 2880 minutes = 172,800,000 ms, which is 48 hours; lastDelemedays is a
        // long, so the product is computed as a long.
        long oldDate = 1000 * 60 * lastDelemedays;
        ArrayList<Integer> removeIndexes = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            long diffenceMills = now - file.lastModified();
            if (diffenceMills > oldDate) {
                size -= file.length();
                file.delete();
                removeIndexes.add(i);
            }
        }
        // remove by position, from the last index down so earlier indexes stay valid
        for (int j = removeIndexes.size() - 1; j >= 0; j--) {
            files.remove(removeIndexes.get(j).intValue());
        }
    }
}
