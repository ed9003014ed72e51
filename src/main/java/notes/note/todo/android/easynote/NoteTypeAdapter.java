/*
 * Supplies the two note types, text note and check list, as rows with an icon and a label.
 * ITEMS_TEXT and ITEMS_ICON are parallel arrays indexed by row position, and INDEX_TEXT_NOTE and
 * INDEX_CHECK_LIST name those positions.
 */
package notes.note.todo.android.easynote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class NoteTypeAdapter  extends BaseAdapter {
    /**
     * Both arrays must keep the same order and length, since getCount uses only ITEMS_TEXT.length.
     */
    public final int[] ITEMS_TEXT = {R.string.text_note, R.string.check_list};
    public final int[] ITEMS_ICON = {R.drawable.text_note, R.drawable.check_list_note};
    public final static int INDEX_TEXT_NOTE = 0;
    public final static int INDEX_CHECK_LIST = 1;
    private final LayoutInflater mInflater;
    private final Context mContext;

    public NoteTypeAdapter(Context context){
        mInflater = LayoutInflater.from(context);
        mContext = context;
        
    }

    @Override
    public int getCount() {
        return ITEMS_TEXT.length;
    }

    @Override
    public String getItem(int position) {
        // Returns the resolved label text, not the resource id.
        return mContext.getString(ITEMS_TEXT[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // All rows share one layout, so a recycled view can be reused as is.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.note_type_item, null);
        }
        ImageView itemIcon = (ImageView) convertView.findViewById(R.id.type_icon);
        TextView itemText = (TextView) convertView.findViewById(R.id.type_text);

        itemIcon.setImageResource(ITEMS_ICON[position]);
        itemText.setText(ITEMS_TEXT[position]);

        return convertView;
    }
}
