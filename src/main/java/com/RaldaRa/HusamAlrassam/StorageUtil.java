/*
 * Compares the external storage state to MEDIA_MOUNTED exactly, so read-only or unmounted states
 * give false.
 */
package com.RaldaRa.HusamAlrassam;

import android.os.Environment;

final class StorageUtil {
	/** Returns true if external storage is mounted and writable **/
	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
