package notes.note.todo.android.easynote.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text of a checklist row. A checked item is struck through, an unchecked one is plain.
 */
public class CheckableTextView extends TextView {

	public CheckableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChecked(boolean checked) {
		if (checked) {
			setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			setPaintFlags(getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
	}
}
