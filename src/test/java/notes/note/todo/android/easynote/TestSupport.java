package notes.note.todo.android.easynote;

import java.lang.reflect.Field;

import android.database.sqlite.SQLiteOpenHelper;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;

/**
 * NotePadDbAdapter keeps one process-wide helper holding the first test's Context; every test
 * starts from a fresh one.
 */
public final class TestSupport {
	private TestSupport() {
	}

	public static void resetDatabase() throws Exception {
		Class<?> helper = Class.forName(NotePadDbAdapter.class.getName() + "$DatabaseHelper");
		Field field = helper.getDeclaredField("databaseHelper");
		field.setAccessible(true);
		SQLiteOpenHelper open = (SQLiteOpenHelper) field.get(null);
		if (open != null) {
			open.close();
		}
		field.set(null, null);
	}
}
