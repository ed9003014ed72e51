/*
 * Shows Google Docs folders as a flat list in which each row displays only the folder's name.
 */
package notes.note.todo.android.easynote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import notes.note.todo.android.easynote.bean.GdocFolder;

/**
 *
 * the list adapter which is used to display google document's folders
 */
public class GdocFolderAdapter  extends ArrayAdapter<GdocFolder> {
	
	private final LayoutInflater mInflater;
	
	public GdocFolderAdapter(Context context, List<GdocFolder> objects) {
		super(context, 0, objects);
		mInflater = LayoutInflater.from(context);
	}
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	GdocFolder folder = getItem(position);
    	if (convertView == null) {
    		convertView = mInflater.inflate(R.layout.gdoc_folder, null);
    	}
    	TextView folderTitle = (TextView) convertView.findViewById(R.id.folder_title);
    	folderTitle.setText(folder.folderName);
    	return convertView;
    }
}
