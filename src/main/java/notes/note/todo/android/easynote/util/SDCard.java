package notes.note.todo.android.easynote.util;

import android.os.Environment;

public class SDCard {
	/**
	 * True only when the external storage state equals the one StorageHelper reports.
	 */
	static public boolean checkSDCard() {
		boolean cardOK = false;
		String state = Environment.getExternalStorageState();
		if (state.equals(StorageHelper.getExternalStorageState())) {
			cardOK = true;
		}
		return cardOK;
	}
}
