/*
 * Draws home-screen widgets that each show one note. The widget-to-note link lives in
 * WidgetNoteSetting: onUpdate and update broadcasts look up each widget's note id there, load the
 * note through NotePadDbAdapter and push the RemoteViews that updateWidget builds. onDeleted
 * cancels each deleted widget's update alarm and drops its stored link.
 */
package notes.note.todo.android.easynote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.Note;
import notes.note.todo.android.easynote.util.NotePadUtil;
import notes.note.todo.android.easynote.util.WidgetNoteSetting;

public class NoteWidget extends AppWidgetProvider {
    private final String TAG = NoteWidget.class.getSimpleName();

    public static final String URI_SCHEME = "notes_widget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(TAG, "onUpdate");
        updateWidgetNotes(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Opens the database once for the whole batch and closes it after the loop. A widget with no
     * stored note (-1), or whose note no longer loads, is skipped and keeps its current view.
     */
    private void updateWidgetNotes(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetNoteSetting setting = new WidgetNoteSetting(context);
        NotePadDbAdapter adapter = new NotePadDbAdapter(context);
        adapter.open();
        for (int i = 0; i < appWidgetIds.length; i++) {
            Log.i(TAG, "onUpdate id=" + appWidgetIds[i]);
            int noteId = setting.getNoteWidgetId(appWidgetIds[i]);
            if (noteId != -1) {
                Note note = adapter.fetchNoteById(noteId);
                Log.i(TAG, "onUpdate noteId=" + noteId);
                if (note != null) {
                    Log.i(TAG, "onUpdate note title=" + note.title);
                    updateWidget(appWidgetManager, context, appWidgetIds[i], note);
                }
            }
        }
        adapter.closeDatabase();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle data = intent.getExtras();
        Log.i(TAG, "***********action=" + action + "*************");

        // A delete broadcast carrying a single widget id is routed to onDeleted here.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
            if (data != null) {
                int appWidgetId = data.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    onDeleted(context, new int[] { appWidgetId });
                }
            }
        } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            Log.i(TAG, "we need to update widget now");
            // Any update broadcast refreshes every widget of this provider, whatever ids it
            // carries, so NoteConfigActivity's broadcasts work without an id list.
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, NoteWidget.class));
            Log.i(TAG, "widget count=" + appWidgetIds.length);
            updateWidgetNotes(context, widgetManager, appWidgetIds);
        }
        // The framework's own dispatch for the same action still runs after this.
        super.onReceive(context, intent);
    }

    private void updateWidget(AppWidgetManager appWidgetManager, Context context, int appWidgetId, Note note) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // Check-list bodies are shown through NotePadUtil.getOmitItemList instead of the raw
        // stored text.
        if (NotePadUtil.isCheckListNote(note.body))
            views.setTextViewText(R.id.note_body, NotePadUtil.getOmitItemList(note, true));
        else
            views.setTextViewText(R.id.note_body, note.body);
        views.setTextColor(R.id.note_body, note.textColor);
        views.setTextViewText(R.id.note_title, note.title);
        views.setTextColor(R.id.note_title, note.textColor);
        Log.i(TAG, "note.title=" + note.title);
        // textBackground indexes MainActivity.s_note_bg directly, so it must be a valid index into
        // that array.
        views.setImageViewResource(R.id.note_bg, MainActivity.s_note_bg[note.textBackground]);

        if (note.todo == 0)
            views.setViewVisibility(R.id.note_todo, View.INVISIBLE);
        else
            views.setViewVisibility(R.id.note_todo, View.VISIBLE);
        // Same rule as the configuration note list: priority 0 to 3 fills that many stars.
        switch (note.priority) {
        case 0:
            views.setImageViewResource(R.id.note_rating_one, R.drawable.norating);
            views.setImageViewResource(R.id.note_rating_two, R.drawable.norating);
            views.setImageViewResource(R.id.note_rating_three, R.drawable.norating);
            break;
        case 1:
            views.setImageViewResource(R.id.note_rating_one, R.drawable.rating);
            views.setImageViewResource(R.id.note_rating_two, R.drawable.norating);
            views.setImageViewResource(R.id.note_rating_three, R.drawable.norating);
            break;
        case 2:
            views.setImageViewResource(R.id.note_rating_one, R.drawable.rating);
            views.setImageViewResource(R.id.note_rating_two, R.drawable.rating);
            views.setImageViewResource(R.id.note_rating_three, R.drawable.norating);
            break;
        case 3:
            views.setImageViewResource(R.id.note_rating_one, R.drawable.rating);
            views.setImageViewResource(R.id.note_rating_two, R.drawable.rating);
            views.setImageViewResource(R.id.note_rating_three, R.drawable.rating);
            break;
        }

        Intent intent = new Intent(context, ViewNoteActivity.class);
        // The note id as the intent's data tells ViewNoteActivity which note to open. It also
        // keeps each note's PendingIntent distinct, although all of them use request code 0.
        Uri data = Uri.parse(String.valueOf(note.id));
        intent.setData(data);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.note_item, pendingIntent);

        // Replaces the widget's whole view with the one built here.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i(TAG, "onDeleted");
        WidgetNoteSetting setting = new WidgetNoteSetting(context);
        for (int i = 0; i < appWidgetIds.length; i++) {
            // Rebuild the update broadcast so its alarm can be cancelled
            Intent promptIntent = new Intent();
            promptIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            promptIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            Uri uri = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"),
                    String.valueOf(appWidgetIds[i]));
            promptIntent.setData(uri);
            // AlarmManager.cancel removes alarms whose intent matches this one by action and data;
            // the extra plays no part in that match.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, promptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarms.cancel(pending);
            Log.i(TAG, "remove alarm for id=" + appWidgetIds[i]);
            // Dropping the link means a reused widget id starts with no note until it is
            // configured again.
            setting.removeWidgetId(appWidgetIds[i]);
            Log.i(TAG, "remove preference for id=" + appWidgetIds[i]);
        }
        super.onDeleted(context, appWidgetIds);
    }

}
