/*
 * Maps each widget id to the note id it shows, in the app-private preferences file note_widget.
 */
package notes.note.todo.android.easynote.util;

import android.content.Context;
import android.content.SharedPreferences;

public class WidgetNoteSetting {
  /**
   * Key pattern for each widget. For example, widget 7 uses the key WidgetNote-7.
   */
  public static final String WIDGET_NOTE_ID = "WidgetNote-%d";
  private static final String NOTE_WIDGET = "note_widget";

  private SharedPreferences mSettings;

  public WidgetNoteSetting(Context context) {
    mSettings = context.getSharedPreferences(NOTE_WIDGET, Context.MODE_PRIVATE);

  }

  public void setNoteWidgetId(int widgetId, int noteId) {
    SharedPreferences.Editor editor = mSettings.edit();
    editor.putInt(String.format(WIDGET_NOTE_ID, widgetId), noteId);
    // commit writes synchronously on the calling thread.
    editor.commit();
  }

  public int getNoteWidgetId(int widgetId) {
    // Returns -1 when no note is stored for the widget.
    return mSettings.getInt(String.format(WIDGET_NOTE_ID, widgetId), -1);
  }

  public void removeWidgetId(int widgetId) {
    SharedPreferences.Editor editor = mSettings.edit();
    editor.remove(String.format(WIDGET_NOTE_ID, widgetId));
    editor.commit();
  }
}
