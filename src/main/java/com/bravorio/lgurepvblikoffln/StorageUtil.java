/*
 * Checks the external storage state; MEDIA_MOUNTED_READ_ONLY and every other state count as
 * unavailable.
 */
package com.bravorio.lgurepvblikoffln;

import android.os.Environment;

final class StorageUtil {
    private StorageUtil() {
    }

    /** True while external storage is mounted for reading and writing. */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
