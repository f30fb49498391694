/*
 * Returns the path of the primary external storage directory.
 */
package com.gmail.heagoo.filemon.logging;

import android.os.Environment;

public class StorageUtil {

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

}
