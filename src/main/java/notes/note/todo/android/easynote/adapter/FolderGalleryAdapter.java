/*
 * Binds rows of up to five folders each to a reusable folder_item layout. The constructor keeps
 * the context weakly and keeps the list that getCount and getItem read, and setData swaps that
 * list and asks the list view to redraw. For each slot, getView either fills the title, icon,
 * count badge and background, or hides the slot's frame. Icons and backgrounds are chosen by index
 * into MainActivity.icon and MainActivity.bg. At the end the view is tagged with its row position.
 */
package notes.note.todo.android.easynote.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import notes.note.todo.android.easynote.MainActivity;
import notes.note.todo.android.easynote.R;
import notes.note.todo.android.easynote.bean.Folder;

/**
 * Each row is a Folder[] shown as up to five side-by-side slots: index i fills the views whose ids
 * end in i + 1. getView reads indices 0 to 4, so every array needs a length of at least 5. A null
 * entry hides its slot.
 */
public class FolderGalleryAdapter extends ArrayAdapter<Folder[]> {
	
	private List<Folder[]> folderItems;
	/**
	 * Held weakly so the adapter alone does not keep the context reachable; getView reads it back
	 * on every call.
	 */
	private final WeakReference<Context> weakReference;
	/**
	 * Set at the start of each getView call and read only within that call, so it holds the row
	 * most recently bound.
	 */
	private Folder[] folderItem;
	
	public FolderGalleryAdapter(Context context, List<Folder[]> items) {
		super(context, 0, items);
		weakReference = new WeakReference<Context>(context);
		// The superclass keeps the list passed here. getCount and getItem read this field instead,
		// so a list swapped in by setData is what gets shown.
		this.folderItems = items;
	}

	@Override
	public int getCount() {
		return folderItems.size();
	}

	@Override
	public Folder[] getItem(int position) {
		return folderItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = weakReference.get();
		View view = convertView;
		// A recycled view keeps whatever an earlier row set, so every slot branch below must
		// overwrite or reset each view it touches.
		if (view == null) {
			// Inflated without a parent, so layout attributes on the root of folder_item are not
			// resolved against the list.
			view = LayoutInflater.from(context).inflate(R.layout.folder_item, null);
		}
		View linear, linearFrame;
		ImageView iconImageView;
		TextView title;
		TextView total;
		folderItem = getItem(position);
		// First slot, index 0, with ids ending in 1. The four blocks below repeat these steps with
		// the index and id suffix shifted by one.
		if (folderItem[0] != null) {
			linear = view.findViewById(R.id.linear1);
			linearFrame = view.findViewById(R.id.linear_frame1);
			title = (TextView) view.findViewById(R.id.title1);
			title.setText(folderItem[0].title);
			iconImageView = (ImageView) view.findViewById(R.id.image1);
			// iconName must be a valid index into MainActivity.icon, or this throws
			// ArrayIndexOutOfBoundsException.
			iconImageView.setBackgroundResource(MainActivity.icon[folderItem[0].iconName]);
			total = (TextView) view.findViewById(R.id.total1);
			TextView todo = (TextView) view.findViewById(R.id.todo1);
			todo.setText("");
			todo.setBackgroundDrawable(null);
			if (TextUtils.isEmpty(folderItem[0].password)) {
				// Concatenation turns the int into text; passing a plain int to setText would be
				// read as a string resource id.
				total.setText(""+folderItem[0].total);
				total.setBackgroundDrawable(null);
				if (folderItem[0].todo != 0) {
					todo.setText(String.valueOf(folderItem[0].todo));
					todo.setBackgroundResource(R.drawable.todo_bg);
				}
			} else {
				total.setText("");
				total.setBackgroundResource(R.drawable.ic_lock);
			}
			// background is used as an index into MainActivity.bg, under the same range rule as
			// the icon index.
			linear.setBackgroundResource(MainActivity.bg[folderItem[0].background]);
			linearFrame.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the empty slot's space, so the remaining slots stay
			// in their columns.
			view.findViewById(R.id.linear_frame1).setVisibility(View.INVISIBLE);
		}
		if (folderItem[1] != null) {
			linear = view.findViewById(R.id.linear2);
			linearFrame = view.findViewById(R.id.linear_frame2);
			title = (TextView) view.findViewById(R.id.title2);
			title.setText(folderItem[1].title);
			iconImageView = (ImageView) view.findViewById(R.id.image2);
			iconImageView.setBackgroundResource(MainActivity.icon[folderItem[1].iconName]);
			total = (TextView) view.findViewById(R.id.total2);
			TextView todo = (TextView) view.findViewById(R.id.todo2);
			todo.setText("");
			todo.setBackgroundDrawable(null);
			if (TextUtils.isEmpty(folderItem[1].password)) {
				total.setText(""+folderItem[1].total);
				total.setBackgroundDrawable(null);
				if (folderItem[1].todo != 0) {
					todo.setText(String.valueOf(folderItem[1].todo));
					todo.setBackgroundResource(R.drawable.todo_bg);
				}
			} else {
				total.setText("");
				total.setBackgroundResource(R.drawable.ic_lock);
			}
			linear.setBackgroundResource(MainActivity.bg[folderItem[1].background]);
			linearFrame.setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.linear_frame2).setVisibility(View.INVISIBLE);
		}
		if (folderItem[2] != null) {
			linear = view.findViewById(R.id.linear3);
			linearFrame = view.findViewById(R.id.linear_frame3);
			title = (TextView) view.findViewById(R.id.title3);
			title.setText(folderItem[2].title);
			iconImageView = (ImageView) view.findViewById(R.id.image3);
			iconImageView.setBackgroundResource(MainActivity.icon[folderItem[2].iconName]);
			total = (TextView) view.findViewById(R.id.total3);
			TextView todo = (TextView) view.findViewById(R.id.todo3);
			todo.setText("");
			todo.setBackgroundDrawable(null);
			if (TextUtils.isEmpty(folderItem[2].password)) {
				total.setText(""+folderItem[2].total);
				total.setBackgroundDrawable(null);
				if (folderItem[2].todo != 0) {
					todo.setText(String.valueOf(folderItem[2].todo));
					todo.setBackgroundResource(R.drawable.todo_bg);
				}
			} else {
				total.setText("");
				total.setBackgroundResource(R.drawable.ic_lock);
			}
			linear.setBackgroundResource(MainActivity.bg[folderItem[2].background]);
			linearFrame.setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.linear_frame3).setVisibility(View.INVISIBLE);
		}
		if (folderItem[3] != null) {
			linear = view.findViewById(R.id.linear4);
			linearFrame = view.findViewById(R.id.linear_frame4);
			title = (TextView) view.findViewById(R.id.title4);
			title.setText(folderItem[3].title);
			iconImageView = (ImageView) view.findViewById(R.id.image4);
			iconImageView.setBackgroundResource(MainActivity.icon[folderItem[3].iconName]);
			total = (TextView) view.findViewById(R.id.total4);
			TextView todo = (TextView) view.findViewById(R.id.todo4);
			todo.setText("");
			todo.setBackgroundDrawable(null);
			if (TextUtils.isEmpty(folderItem[3].password)) {
				total.setText(""+folderItem[3].total);
				total.setBackgroundDrawable(null);
				if (folderItem[3].todo != 0) {
					todo.setText(String.valueOf(folderItem[3].todo));
					todo.setBackgroundResource(R.drawable.todo_bg);
				}
			} else {
				total.setText("");
				total.setBackgroundResource(R.drawable.ic_lock);
			}
			linear.setBackgroundResource(MainActivity.bg[folderItem[3].background]);
			linearFrame.setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.linear_frame4).setVisibility(View.INVISIBLE);
		}
		// Last slot, index 4, with ids ending in 5.
		if (folderItem[4] != null) {
			linear = view.findViewById(R.id.linear5);
			linearFrame = view.findViewById(R.id.linear_frame5);
			title = (TextView) view.findViewById(R.id.title5);
			title.setText(folderItem[4].title);
			iconImageView = (ImageView) view.findViewById(R.id.image5);
			iconImageView.setBackgroundResource(MainActivity.icon[folderItem[4].iconName]);
			total = (TextView) view.findViewById(R.id.total5);
			TextView todo = (TextView) view.findViewById(R.id.todo5);
			todo.setText("");
			todo.setBackgroundDrawable(null);
			if (TextUtils.isEmpty(folderItem[4].password)) {
				total.setText(""+folderItem[4].total);
				total.setBackgroundDrawable(null);
				if (folderItem[4].todo != 0) {
					todo.setText(String.valueOf(folderItem[4].todo));
					todo.setBackgroundResource(R.drawable.todo_bg);
				}
			} else {
				total.setText("");
				total.setBackgroundResource(R.drawable.ic_lock);
			}
			linear.setBackgroundResource(MainActivity.bg[folderItem[4].background]);
			linearFrame.setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.linear_frame5).setVisibility(View.INVISIBLE);
		}
		// Stores the position as an Integer, so code that reads the tag gets the row index, which
		// stays valid only until the list changes.
		view.setTag(position);
		return view;
	}
	
	/**
	 * Replaces only this adapter's field, not the list the superclass holds; notifyDataSetChanged
	 * makes the list view query getCount and getView again.
	 */
	public void setData(List<Folder[]> folder) {
		this.folderItems = folder;
		notifyDataSetChanged();
	}

}
