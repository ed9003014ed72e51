package notes.note.todo.android.easynote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import notes.note.todo.android.easynote.R;

/**
 * The picker list of CreateFolderActivity: each row shows one drawable, a folder icon or a folder
 * background.
 */
public class FolderListAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private Integer[] data;

	public FolderListAdapter(Context context, Integer[] data) {
		mInflater = LayoutInflater.from(context);
		this.data = data;
	}

	/**
	 * Swaps the drawables shown, then asks the attached view to redraw.
	 */
	public void setData(Integer[] data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public Object getItem(int position) {
		return data[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.image_item, null);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.floder_image_view);
		imageView.setBackgroundResource(data[position]);
		return convertView;
	}
}
