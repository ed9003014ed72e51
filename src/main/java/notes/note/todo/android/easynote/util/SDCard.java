package notes.note.todo.android.easynote.util;

import android.os.Environment;

public class SDCard {
	/**
	 * True only when external storage is mounted.
	 */
	static public boolean checkSDCard() {
		boolean cardOK = false;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {

			cardOK = true;
		}
		return cardOK;
	}
}
