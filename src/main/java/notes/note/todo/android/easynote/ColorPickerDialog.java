package notes.note.todo.android.easynote;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

/**
 * A grid of colour swatches. The one touched is handed to the listener and the dialog closes;
 * the swatch of the initial colour carries a check mark.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private OnColorChangedListener mListener;

	private int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_color);

		final Context context = getContext();
		final int size = (int) (44 * context.getResources().getDisplayMetrics().density);
		// The same palette as a note's text colours.
		final int[] colors = new int[CreateNoteActivity.TEXT_COLORS.length];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = context.getResources().getColor(CreateNoteActivity.TEXT_COLORS[i]);
		}

		GridView grid = new GridView(context);
		grid.setNumColumns(5);
		grid.setColumnWidth(size);
		grid.setHorizontalSpacing(size / 8);
		grid.setVerticalSpacing(size / 8);
		grid.setPadding(size / 4, size / 4, size / 4, size / 4);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return colors.length;
			}

			public Object getItem(int position) {
				return colors[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				TextView swatch = (TextView) convertView;
				if (swatch == null) {
					swatch = new TextView(context);
					swatch.setLayoutParams(new AbsListView.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, size));
					swatch.setGravity(Gravity.CENTER);
					swatch.setTextColor(Color.WHITE);
					swatch.setShadowLayer(2, 0, 0, Color.BLACK);
				}
				swatch.setBackgroundColor(colors[position]);
				swatch.setText(colors[position] == mInitialColor ? "\u2713" : "");
				return swatch;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mListener.colorChanged(colors[position]);
				dismiss();
			}
		});
		setContentView(grid);
	}
}
