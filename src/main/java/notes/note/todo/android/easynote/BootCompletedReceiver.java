/*
 * Re-arms the next pending reminder from the note database after the device boots.
 */
package notes.note.todo.android.easynote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.Alarm;
import notes.note.todo.android.easynote.util.AlarmUitl;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotePadDbAdapter dbAdapter = new NotePadDbAdapter(context);
		dbAdapter.open();
		
		Alarm alarm = dbAdapter.fetchTodo();
		// fetchTodo reports "no pending reminder" as time 0, and in that case nothing is
		// scheduled.
		if(alarm.time != 0) {
			Log.d(LOG_TAG, "receiver time=" + alarm.time);
			AlarmUitl.setAlarm(context, alarm);
		}
		Log.d(LOG_TAG, "BootCompletedReceiver");
	}
	
	private static final String LOG_TAG = "BootCompletedReceiver";

}
