package notes.note.todo.android.easynote.util;

import java.io.File;

import android.os.Environment;

public class StorageHelper {
	/**
	 * The external storage's root folder.
	 */
	public static File getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * The state in which external storage can be read and written.
	 */
	public static String getExternalStorageState() {
		return Environment.MEDIA_MOUNTED;
	}
}
