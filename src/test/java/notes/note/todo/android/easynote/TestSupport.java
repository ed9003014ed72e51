package notes.note.todo.android.easynote;

import java.lang.reflect.Field;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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

	/** The launcher's periodic widget refresh; NoteWidget closes the shared database after it. */
	public static void refreshWidgets() {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, app, NoteWidget.class));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
