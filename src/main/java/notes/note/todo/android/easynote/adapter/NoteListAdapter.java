package notes.note.todo.android.easynote.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import notes.note.todo.android.easynote.MainActivity;
import notes.note.todo.android.easynote.R;
import notes.note.todo.android.easynote.bean.CheckItem;
import notes.note.todo.android.easynote.bean.Note;
import notes.note.todo.android.easynote.util.NotePadUtil;

public class NoteListAdapter extends ArrayAdapter<Note> {

	private List<Note> notes;
	private final WeakReference<Context> weakReference;
	/**
	 * These two fields are recomputed in every getView call and hold only the last row's values.
	 */
	private List<CheckItem> mCheckList = new ArrayList<CheckItem>();
	private int mUncheckedCount;
	/**
	 * Maps a note's textStyle string to its loaded Typeface; the built-in default is cached too,
	 * so later rows skip the lookup logic.
	 */
	private final HashMap<String, Typeface> typefaceHashMap;
	private final AssetManager mAssetManager;
	public NoteListAdapter(Context context, List<Note> items) {
		super(context, 0, items);
		weakReference = new WeakReference<Context>(context);
		this.notes = items;
		mAssetManager = context.getAssets();

		typefaceHashMap = new HashMap<String, Typeface>();
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Note getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = weakReference.get();
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.note_item, null);
		}
		TextView total = (TextView) view.findViewById(R.id.total1);
		
		TextView title = (TextView) view.findViewById(R.id.note_title);
		TextView body = (TextView) view.findViewById(R.id.note_body);
		ImageView ratingOne = (ImageView) view.findViewById(R.id.note_rating_one);
		ImageView ratingTwo = (ImageView) view.findViewById(R.id.note_rating_two);
		ImageView ratingThree = (ImageView) view.findViewById(R.id.note_rating_three);
		ImageView todo = (ImageView) view.findViewById(R.id.note_todo);
		
		Note note = notes.get(position);
		int textStyle = NotePadUtil.getSystemTextStyle(note.textStyle);
		Typeface tf = typefaceHashMap.get(note.textStyle);
		if (tf == null) {
			// A result of -1 from getSystemTextStyle sends the name to the asset path, where the
			// font is loaded from fonts/<textStyle>.ttf.
			if (textStyle != -1) {
				tf = Typeface.DEFAULT;
			} else {
				tf = Typeface.createFromAsset(mAssetManager, "fonts/" + note.textStyle + ".ttf");
			}
			typefaceHashMap.put(note.textStyle, tf);
		}
		
		mCheckList = NotePadUtil.parseCheckList(note);
        // Counts down from the total for each checked item. Example: 5 items with 2 checked gives
        // 3.
        mUncheckedCount = mCheckList.size();
        for (int i = 0; i < mCheckList.size(); i ++) {
        	if (mCheckList.get(i).isChecked) {
        		mUncheckedCount--;
        	}
        }
        
        // The badge is hidden for non-checklist notes, so a count left on a recycled view does not
        // carry over.
        if (NotePadUtil.isCheckListNote(note.body)) {
        	if (total.getVisibility() == View.INVISIBLE) {
        		total.setVisibility(View.VISIBLE);
        	}
        	total.setText(""+mUncheckedCount);
        	total.setBackgroundResource(R.drawable.todo_bg);
        } else {
        	total.setVisibility(View.INVISIBLE);
        }
        
		title.setText(note.title);
        title.setTypeface(tf, textStyle);
        // A textColor of 0 is treated as unset, and the layout's black is used.
        if (note.textColor != 0) {
        	title.setTextColor(note.textColor);
        } else {
        	title.setTextColor(context.getResources().getColor(R.color.black));
        }
        if (NotePadUtil.isCheckListNote(note.body)) {
        	// Checklist notes show the text from getOmitItemList instead of the raw body.
        	body.setText(NotePadUtil.getOmitItemList(note, true));
        } else {
        	body.setText(note.body);
        }
        if (note.textColor != 0) {
        	body.setTextColor(note.textColor);
        } else {
        	body.setTextColor(context.getResources().getColor(R.color.black));
        }
        body.setTypeface(tf, textStyle);
        // Only indices 0 to 7 are kept, and anything else becomes 1 (for example 9 becomes 1). The
        // correction is written back into the Note object itself, not just the view.
        if (note.textBackground >= 8 || note.textBackground < 0)
        	note.textBackground = 1;
        view.setBackgroundResource(MainActivity.s_note_bg[note.textBackground]);
        
        if (note.todo == 0) {
        	todo.setVisibility(View.INVISIBLE);
        } else {
        	todo.setVisibility(View.VISIBLE);
        }
		
		// Priority 0 to 3 lights that many stars. Any other value falls to default and leaves the
		// stars from the recycled view unchanged.
		switch (note.priority) {
		case 0: 
			ratingOne.setBackgroundResource(R.drawable.norating);
			ratingTwo.setBackgroundResource(R.drawable.norating);
			ratingThree.setBackgroundResource(R.drawable.norating);
			break;
		case 1: 
			ratingOne.setBackgroundResource(R.drawable.rating);
			ratingTwo.setBackgroundResource(R.drawable.norating);
			ratingThree.setBackgroundResource(R.drawable.norating);
			break;
		case 2: 
			ratingOne.setBackgroundResource(R.drawable.rating);
			ratingTwo.setBackgroundResource(R.drawable.rating);
			ratingThree.setBackgroundResource(R.drawable.norating);
			break;
		case 3: 
			ratingOne.setBackgroundResource(R.drawable.rating);
			ratingTwo.setBackgroundResource(R.drawable.rating);
			ratingThree.setBackgroundResource(R.drawable.rating);
			break;
		default: 
			break;
		}
		return view;
	}
	
	/**
	 * Replaces the list that getCount, getItem and getView read, then notifies the list view to
	 * rebind.
	 */
	public void setData(List<Note> notes) {
		this.notes = notes;
		notifyDataSetChanged();
	}

}
