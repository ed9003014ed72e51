/*
 * Shows each HandPaint as a bare ImageView whose background is the paint's bitmap drawable,
 * reusing a view when the list passes one back. getCount and getItem read the hps list.
 */
package notes.note.todo.android.easynote.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import notes.note.todo.android.easynote.bean.HandPaint;

public class PaintListAdapter extends ArrayAdapter<HandPaint>{

	private List<HandPaint> hps;
	
	public PaintListAdapter(Context context, List<HandPaint> hps) {
		super(context, 0, hps);
		this.hps = hps;
	}
	
	@Override
	public int getCount() {
		return hps.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public HandPaint getItem(int position) {
		return hps.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
        if (view == null) {
           view = new ImageView(getContext());
        }
        // Set as the background rather than the image, so the bitmap is stretched to the view's
        // bounds.
        view.setBackgroundDrawable(hps.get(position).getBitmapDrawable());
        return view;
	}

}
