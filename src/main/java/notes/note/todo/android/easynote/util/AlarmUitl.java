/*
 * Schedules note reminders as AlarmManager broadcasts to AlarmReceiver and keeps each note's
 * repeat setting as a "mode%interval" string in the "alarmSetting" preferences. It also runs the
 * alert cycle for a reminder that has fired. showNotification posts a loud notification, and the
 * static Handler swaps it for a silent copy after 10 s, then back to a loud one 50 s later, until
 * cancelNotification. The Context reference, NotificationManager and stop flag are static and
 * shared by every call. The repeat methods and computeDueTime need an instance built with a
 * Context.
 */
package notes.note.todo.android.easynote.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import notes.note.todo.android.easynote.AlarmReceiver;
import notes.note.todo.android.easynote.R;
import notes.note.todo.android.easynote.ViewNoteActivity;
import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.Alarm;
import notes.note.todo.android.easynote.bean.Note;

public class AlarmUitl {

	private static NotificationManager mNotificationManager;
	/**
	 * Preference key for one note's repeat setting; note 7, for example, gives "note-7".
	 */
	public static final String NOTE_KEY = "note-%d";
	/**
	 * Separates mode from interval in the stored value; "-1%-1" means no repeat and is also the
	 * default when a key is absent.
	 */
	private static final String REPEAT_SPLITOR = "%";
	private static final int MSG_START_NOTIFICATION = 1;
	private static final int MSG_STOP_NOTIFICATION = 0;
	private static final String KEY_ALARM = "NoteId";
	private static final long[] VIBRATE_PATTERN = { 500, 1000, 500, 2000 };
	private static WeakReference<Context> weakReference;
	/**
	 * One alert cycle lasts 60 s: the loud phase takes NOTIFICATION_TIME, which leaves 50 s
	 * silent.
	 */
	private static final int NOTIFICATION_INTERVAL = 60 * 1000;
	private static final int NOTIFICATION_TIME = 10 * 1000;
	/**
	 * Set by cancelNotification and cleared by showNotification; only the STOP branch reads it,
	 * before it queues the next loud phase.
	 */
	private static boolean sIsAlarmStop;
	private final SharedPreferences settings;

	/**
	 * Alternates two messages that carry the Alarm. STOP reposts a silent copy and queues START
	 * after 50 s; START reposts the loud one and queues STOP after 10 s.
	 */
	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Context context = weakReference.get();
			if (msg.what == MSG_STOP_NOTIFICATION) {
				// re-post the notification silently, then alert again later
				if (mNotificationManager != null) {
					Alarm alarm = (Alarm) msg.getData().getSerializable(
							KEY_ALARM);
					// Cancelling first ends the insistent sound of the loud notification before
					// the silent copy with the same id replaces it.
					mNotificationManager.cancel(alarm.noteId);
					mNotificationManager.notify(alarm.noteId,
							formatNotification(context, alarm, true));
					if (!sIsAlarmStop) {
						mHandler.sendMessageDelayed(formatMessage(
								MSG_START_NOTIFICATION, alarm),
								NOTIFICATION_INTERVAL - NOTIFICATION_TIME);
					}
				}
			} else if (msg.what == MSG_START_NOTIFICATION) {
				Alarm alarm = (Alarm) msg.getData().getSerializable(
						KEY_ALARM);
				// START is queued only from the STOP branch, after its null check, so the manager
				// exists here.
				mNotificationManager.cancel(alarm.noteId);
				mNotificationManager.notify(alarm.noteId,
						formatNotification(context, alarm, false));
				mHandler.sendMessageDelayed(formatMessage(
						MSG_STOP_NOTIFICATION, alarm), NOTIFICATION_TIME);
			}
			super.handleMessage(msg);
		}

	};
	private static long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
	private static long ONE_HOUR_MILLIS = 60 * 60 * 1000;
	private static long ONE_MINUTE_MILLIS = 60 * 1000;

	public AlarmUitl(Context context) {
		weakReference = new WeakReference<Context>(context);
		settings = weakReference.get().getSharedPreferences("alarmSetting",
				Context.MODE_PRIVATE);
	}

	/**
	 * Ends the cycle by dropping queued messages; the notification currently shown is not
	 * cancelled here.
	 */
	public static final void cancelNotification() {
		sIsAlarmStop = true;
		mHandler.removeMessages(MSG_START_NOTIFICATION);
		mHandler.removeMessages(MSG_STOP_NOTIFICATION);
	}

	/**
	 * Every call builds an Intent for the same receiver with request code 0, so Android treats it
	 * as one PendingIntent. FLAG_UPDATE_CURRENT swaps in the new extras and set replaces any
	 * earlier alarm, so only one reminder is pending at a time.
	 */
	public static synchronized void setAlarm(Context context, Alarm alarm) {
		if (weakReference == null || weakReference.get() == null) {
			weakReference = new WeakReference<Context>(context);
		}
		Context reference = weakReference.get();

		Intent intent = new Intent(reference, AlarmReceiver.class);
		intent.putExtra("noteId", alarm.noteId);
		intent.putExtra("time", alarm.time);
		intent.putExtra("body", alarm.body);
		intent.putExtra("title", alarm.title);

		PendingIntent sender = PendingIntent.getBroadcast(reference, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) reference
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, alarm.time, sender);
	}

	/**
	 * Returns the delay in ms from calendar to the next repeat: mode 1 counts days, mode 2 weeks
	 * and mode 3 months, and any other mode gives -1. For example, mode 1 with interval 2 gives
	 * 172,800,000; the long literals keep the product from overflowing int.
	 */
	public static long computeRepeatTime(Calendar calendar, int mode,
			int interval) {
		long triggerTime = -1;
		if (mode == 1) {
			triggerTime = interval * 24L * 60 * 60 * 1000;
		} else if (mode == 2) {
			triggerTime = interval * 7L * 24 * 60 * 60 * 1000;
		} else if (mode == 3) {
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);

			Calendar futureCalendar = Calendar.getInstance();
			// Months past December wrap and add one year: November (10) plus 3 gives 13 % 12 = 1,
			// which is February of the next year.
			if (month + interval >= 12) {
				month = (month + interval) % 12;
				year++;
			} else {
				month += interval;
			}
			futureCalendar.set(Calendar.YEAR, year);
			futureCalendar.set(Calendar.MONTH, month);
			futureCalendar.set(Calendar.DAY_OF_MONTH, day);
			futureCalendar.set(Calendar.HOUR_OF_DAY, hour);
			futureCalendar.set(Calendar.MINUTE, minute);
			futureCalendar.set(Calendar.SECOND, second);
			long futureTime = futureCalendar.getTimeInMillis();
			long currentTime = calendar.getTimeInMillis();
			triggerTime = futureTime - currentTime;
		}
		return triggerTime;
	}

	/**
	 * After removal, both getters fall back to "-1%-1" and return -1.
	 */
	public void removeRepeatMode(int noteId) {
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(String.format(NOTE_KEY, noteId));
		editor.commit();
	}

	/**
	 * Stores the same "-1%-1" value the getters use as their default; noteId -1 is ignored.
	 */
	public void setNotRepeat(int noteId) {
		if (noteId != -1) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(String.format(NOTE_KEY, noteId), -1
					+ REPEAT_SPLITOR + -1);
			editor.commit();
		}
	}

	/**
	 * Clears the alarm that setAlarm scheduled, whichever note it was for, because AlarmManager
	 * matches this Intent while ignoring extras. Unlike the other static methods, it always
	 * replaces the shared Context.
	 */
	public static synchronized void cancelAlarm(Context context) {
		weakReference = new WeakReference<Context>(context);
		Context reference = weakReference.get();
		Intent intent = new Intent(reference, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(reference, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) reference
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}

	/**
	 * For example, repeatMode 2 and interval 1 are stored as "2%1".
	 */
	public void setRepeatTime(int noteId, int repeatMode, int interval) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(String.format(NOTE_KEY, noteId),
				formatRepeatString(repeatMode, interval));
		editor.commit();
	}

	private String formatRepeatString(int repeatMode, int interval) {
		return repeatMode + REPEAT_SPLITOR + interval;
	}

	public int getRepeatMode(int noteId) {
		String repeatString = settings.getString(String.format(NOTE_KEY, noteId),
				-1 + REPEAT_SPLITOR + -1);
		// "3%2" splits into "3" and "2", which gives mode 3 (and getRepeatTime gives 2); a value
		// that does not split into two parts yields -1.
		String[] repeatParts = repeatString.split(REPEAT_SPLITOR);
		return repeatParts.length == 2 ? Integer.parseInt(repeatParts[0]) : -1;
	}

	public int getRepeatTime(int noteId) {
		String repeatString = settings.getString(String.format(NOTE_KEY, noteId),
				-1 + REPEAT_SPLITOR + -1);
		String[] repeatParts = repeatString.split(REPEAT_SPLITOR);
		return repeatParts.length == 2 ? Integer.parseInt(repeatParts[1]) : -1;
	}

	/**
	 * Starts the alert cycle: clears the stop flag, creates the NotificationManager on first use,
	 * posts the loud notification and queues STOP.
	 */
	public static void showNotification(Context context, Alarm alarm) {
		if (weakReference == null || weakReference.get() == null) {
			weakReference = new WeakReference<Context>(context);
		}
		Context reference = weakReference.get();
		sIsAlarmStop = false;

		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) reference
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		mNotificationManager.notify(alarm.noteId, formatNotification(reference,
				alarm, false));
		mHandler.sendMessageDelayed(formatMessage(MSG_STOP_NOTIFICATION, alarm),
				NOTIFICATION_TIME);
	}

	/**
	 * Tapping the notification opens ViewNoteActivity for the note. For a checklist body, noteMode
	 * becomes 1 and the text is rebuilt from the note loaded from the database. isTextOnly leaves
	 * out vibration, sound, lights and flags, which is what makes the STOP phase silent.
	 */
	private static Notification formatNotification(Context context,
			Alarm alarm, boolean isTextOnly) {
		if (weakReference == null || weakReference.get() == null) {
			weakReference = new WeakReference<Context>(context);
		}
		Context reference = weakReference.get();
		CharSequence title = alarm.title;
		CharSequence text = alarm.body;
		Intent intent = new Intent(reference, ViewNoteActivity.class);
		intent.putExtra("noteId", alarm.noteId);
		intent.putExtra("isNeedVerify", true);
		intent.putExtra("isNotification", true);
		int noteMode = 0;
		if (NotePadUtil.isCheckListNote(alarm.body)) {
			noteMode = 1;
			NotePadDbAdapter dbAdapter = new NotePadDbAdapter(reference);
			dbAdapter.open();
			Note note = dbAdapter.fetchNoteById(alarm.noteId);
			text = NotePadUtil.getOmitItemList(note, false);


		}
		intent.putExtra("noteMode", noteMode);
		PendingIntent contentIntent = PendingIntent.getActivity(reference, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification(R.drawable.stat_sample,
				title, alarm.time);
		notification.setLatestEventInfo(reference, title, text, contentIntent);
		if (!isTextOnly) {
			notification.vibrate = VIBRATE_PATTERN;
			notification.flags = Notification.FLAG_AUTO_CANCEL
					| Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;

			notification.ledOnMS = 300;
			notification.ledOffMS = 1000;
			notification.sound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_ALARM);
		}
		return notification;
	}

	/**
	 * The whole Alarm goes under KEY_ALARM, not just its id.
	 */
	private static Message formatMessage(int what, Alarm alarm) {
		Message message = new Message();
		message.what = what;
		Bundle data = new Bundle();
		data.putSerializable(KEY_ALARM, alarm);
		message.setData(data);
		return message;
	}

	/**
	 * Shows only the largest non-zero unit of the time left. For example, 5,400,000 ms gives 0
	 * days, then 1 hour, so the result is the due_in text followed by 1 and the hour unit. A due
	 * time in the past gives negative numbers.
	 */
	public String computeDueTime(long dueTime) {
		Context context = weakReference.get();
		String dueIn = (String) context.getText(R.string.due_in);
		String day = (String) context.getText(R.string.unit_day);
		String hour = (String) context.getText(R.string.unit_hour);
		String minute = (String) context.getText(R.string.unit_minute);
		String second = (String) context.getText(R.string.unit_second);
		StringBuilder builder = new StringBuilder(dueIn);
		long remainTime = dueTime - System.currentTimeMillis();
		int remainDay = (int) (remainTime / ONE_DAY_MILLIS);
		if (remainDay != 0) {
			builder.append(remainDay).append(day).append(" ");
		} else {
			int remainHour = (int) (remainTime / ONE_HOUR_MILLIS);
			if (remainHour != 0) {
				builder.append(remainHour).append(hour).append(" ");
			} else {
				int remainMinute = (int) (remainTime / ONE_MINUTE_MILLIS);
				if (remainMinute != 0) {
					builder.append(remainMinute).append(minute);
				} else {
					builder.append(remainTime / 1000).append(second);
				}
			}
		}
		return builder.toString();
	}
}
