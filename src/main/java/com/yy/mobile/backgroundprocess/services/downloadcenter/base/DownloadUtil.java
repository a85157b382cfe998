/*
 * Disk-space queries in bytes: total and available space on the internal data partition via
 * StatFs, and usable space for any given directory.
 */
package com.yy.mobile.backgroundprocess.services.downloadcenter.base;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class DownloadUtil {
    public static long getTotalInternalSpace() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static long getAvailableInternalSpace() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public static long getUsableSpace(File dir) {
        // Gives 0 when dir does not name a partition.
        return dir.getUsableSpace();
    }
}
