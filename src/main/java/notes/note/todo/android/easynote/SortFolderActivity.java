/*
 * Lets the user reorder folders by dragging and drop them by flinging, then saves the result on
 * back. onCreate loads every list folder once into mFolderList, which the adapter displays
 * directly. Drops and removals from DraggableListView edit that list in memory and refresh the
 * adapter. The back key is the only place in this class that passes the edited list to
 * reSortFileList.
 */
package notes.note.todo.android.easynote;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.view.DraggableListView;

public class SortFolderActivity extends Activity{
	private NotePadDbAdapter dbHelper;
	private List<Folder> mFolderList;
	private SortListAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sort_folder);
		dbHelper=new NotePadDbAdapter(this);
		// The adapter must be opened before the fetch below can read folders.
		dbHelper.open();
		mFolderList=dbHelper.fetchAllListFolders();
		mAdapter=new SortListAdapter(this, mFolderList);
		DraggableListView folderListView=(DraggableListView) findViewById(R.id.folder_list);
		folderListView.setDropListener(mListDropListener);
		folderListView.setRemoveListener(mListRemoveListener);
		folderListView.setRemoveMode(DraggableListView.RemoveMode.FLING);
		folderListView.setAdapter(mAdapter);
	}

	private final DraggableListView.RemoveListener mListRemoveListener=new DraggableListView.RemoveListener() {
		
		@Override
		public void remove(int which) {
			removeItem(which);
		}
	};
	private final DraggableListView.DropListener mListDropListener=new DraggableListView.DropListener() {
		
		@Override
		public void drop(int from, int to) {
			dropItem(from, to);
		}
	};
	/**
	 * Indices refer to the list after removal, e.g. [A,B,C] with from 0, to 2 becomes [B,C] and
	 * then [B,C,A].
	 */
	void dropItem(int from,int to){
		Folder tmp=this.mFolderList.remove(from);
		mFolderList.add(to, tmp);
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * The folder only leaves the in-memory list; the database sees the change when back is
	 * pressed.
	 */
	void removeItem(int which){
		mFolderList.remove(which);
		mAdapter.notifyDataSetChanged();
	}
	// Saves the new folder order when leaving with the back key
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Returning true for back skips the default handling, so finish() is the only way out
		// here. Leaving any other way saves nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dbHelper.reSortFileList(mFolderList);
			finish();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	class SortListAdapter extends ArrayAdapter<Folder>{

		private final LayoutInflater mInflater;
		public SortListAdapter(Context context,
				List<Folder> folderList) {
			// The resource ids are 0 because getView inflates its own layout. ArrayAdapter keeps
			// this same list, so edits to mFolderList show after notifyDataSetChanged.
			super(context, 0, 0, folderList);
			mInflater=LayoutInflater.from(context);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Folder currentFolder=this.getItem(position);
			if(convertView==null){
				// Views are recycled, so each field below is set or reset on every call.
				convertView=mInflater.inflate(R.layout.folder_sort_item, null);
			}
			final TextView folderName=(TextView) convertView.findViewById(R.id.folder_name);
			final ImageView image=(ImageView) convertView.findViewById(R.id.image);
			final TextView todo=(TextView) convertView.findViewById(R.id.todo);
			final TextView total=(TextView) convertView.findViewById(R.id.total);
			final View linear=convertView.findViewById(R.id.linear);

			folderName.setText(currentFolder.title);
			// Cleared first so a recycled row does not keep an earlier folder's badge.
			todo.setText("");
			todo.setBackgroundDrawable(null);
			if (TextUtils.isEmpty(currentFolder.password)) {
				total.setText(currentFolder.total + "");
				if (currentFolder.todo != 0) {
					todo.setText(String.valueOf(currentFolder.todo));
					todo.setBackgroundResource(R.drawable.todo_bg);
				}
				total.setBackgroundDrawable(null);
			}else {
				total.setText("");
				total.setBackgroundResource(R.drawable.ic_lock);
			}
			// iconName and background are indexes into MainActivity's resource arrays.
			image.setBackgroundResource(MainActivity.icon[currentFolder.iconName]);
			linear.setBackgroundResource(MainActivity.bg[currentFolder.background]);
			return convertView;
		}
		
		
	}

}
