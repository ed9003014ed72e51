package notes.note.todo.android.easynote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.Alarm;
import notes.note.todo.android.easynote.bean.Note;
import notes.note.todo.android.easynote.util.AlarmUitl;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmUitl alarmUitl = new AlarmUitl(context);
		// Missing extras default to 0 for the time and the note id.
		long time = intent.getLongExtra("time", 0);
		int noteId = intent.getIntExtra("noteId", 0);
		String body = intent.getStringExtra("body");
		String title = intent.getStringExtra("title");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		Alarm alarm = new Alarm(noteId, time, body, title);
		AlarmUitl.showNotification(context, alarm);
		NotePadDbAdapter dbAdapter = new NotePadDbAdapter(context);
		dbAdapter.open();
		dbAdapter.updateTodo(noteId);
		AlarmUitl.cancelAlarm(context);
		
		int repeatTime = alarmUitl.getRepeatTime(noteId);
		int mode = alarmUitl.getRepeatMode(noteId);
		Note note = dbAdapter.fetchNoteById(noteId);

		if (mode == -1
				|| mode == 0
				|| repeatTime == -1) {
			note.todo = 0;
		} else {
			Log.d(LOG_TAG, "mode=" + mode);
			Log.d(LOG_TAG, "repeatTime=" + repeatTime);
			// The calendar is set to the fired time, not the current time, so the next reminder is
			// the scheduled time plus the delay.
			long repeatDelayMillis = AlarmUitl.computeRepeatTime(calendar, mode, repeatTime);
			note.todo = time + repeatDelayMillis;
		}

		dbAdapter.updateNote(note, note.id);
		alarm = dbAdapter.fetchTodo();
		// A time of 0 from fetchTodo means no reminder is pending, so no alarm is set.
		if (alarm.time != 0)
			AlarmUitl.setAlarm(context, alarm);
		Log.d(LOG_TAG, "time=" + alarm.time);
	}

	private static final String LOG_TAG = "AlarmReceiver";
}
