/*
 * Binds checklist items to list rows. Each row is numbered from 1 and takes the item's colour,
 * size and font, with a check icon shown only for checked items. Typefaces are cached by style
 * name, so each asset font is loaded at most once per adapter.
 */
package notes.note.todo.android.easynote;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.List;

import notes.note.todo.android.easynote.bean.CheckItem;
import notes.note.todo.android.easynote.util.NotePadUtil;
import notes.note.todo.android.easynote.view.CheckableTextView;

public class CheckListAdapter extends ArrayAdapter<CheckItem> {

    private final LayoutInflater mInflater;
    private final AssetManager mAssetManager;
    /**
     * Typeface cache keyed by item.textStyle. It grows by one entry per distinct style name and
     * lives as long as the adapter.
     */
    private final HashMap<String, Typeface> typefaceHashMap;
    
    public CheckListAdapter(Context context, List<CheckItem> checkList) {
        // Resource id 0 is passed because getView inflates its own row layout and never uses
        // ArrayAdapter's default view.
        super(context, 0, checkList);
        mInflater = LayoutInflater.from(context);
        mAssetManager = context.getAssets();
        typefaceHashMap = new HashMap<String, Typeface>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckItem item = getItem(position);
        View view;
        // Recycled rows are reused; only a null convertView triggers inflation.
        if (convertView == null) {
        	view = mInflater.inflate(R.layout.check_list_item, null);
        } else {
            view = convertView;
        }
        CheckableTextView checkItemView = (CheckableTextView)view.findViewById(R.id.check_item);
        ImageView checkIconView = (ImageView)view.findViewById(R.id.check_icon);
        // For example, position 0 with content "milk" shows "1.milk".
        checkItemView.setText((position + 1) + "." + item.itemContent);
        checkItemView.setTextColor(item.textColor);
        checkItemView.setTextSize(item.textSize);
        
        // A result of -1 means the style name is not a system style. Such names load
        // fonts/<name>.ttf from assets, while the others use the default typeface with the
        // returned style.
        int textStyle = NotePadUtil.getSystemTextStyle(item.textStyle);
        Typeface tf = typefaceHashMap.get(item.textStyle);
        if (tf == null) {
        	if(textStyle == -1){
        		tf = Typeface.createFromAsset(mAssetManager, "fonts/" + item.textStyle + ".ttf");
        	} else {
        		tf = Typeface.DEFAULT;
        	}
        	typefaceHashMap.put(item.textStyle, tf);
        }
        
        checkItemView.setTypeface(tf, textStyle);
        
        
        // Both branches set the icon and the checked state, because a recycled row otherwise keeps
        // the previous item's values.
        if (item.isChecked) {
        	checkIconView.setVisibility(View.VISIBLE);
        	checkItemView.setChecked(true);
        } else {
        	checkIconView.setVisibility(View.INVISIBLE);
        	checkItemView.setChecked(false);
        }
        return view;
    }


}
