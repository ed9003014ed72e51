package notes.note.todo.android.easynote;

import android.app.Activity;

/**
 * The base of the drawing screen: a plain Activity that FingerPaint builds on.
 */
public class GraphicsActivity extends Activity {
}
