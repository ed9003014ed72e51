package notes.note.todo.android.easynote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.adapter.PaintListAdapter;
import notes.note.todo.android.easynote.bean.HandPaint;

/**
 * The saved drawings, each shown by its first page. A tap opens its pages, a long press deletes
 * it after a confirmation.
 */
public class ViewPaintActivity extends Activity {

	private Context context;

	private NotePadDbAdapter mDbHelper;

	private GridView mPaintView;

	private ArrayList<HandPaint> hps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_paint);
		context = this;
		mDbHelper = new NotePadDbAdapter(context);
		mPaintView = (GridView) findViewById(R.id.paint_list_view);
		fillData();

		mPaintView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, ViewGalleryPaintActiviey.class);
				intent.putExtra("id", hps.get(position).id);
				startActivity(intent);
			}
		});
		mPaintView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final HandPaint hp = hps.get(position);
				new AlertDialog.Builder(context).setTitle(R.string.delete)
						.setMessage(R.string.dialog_message)
						.setPositiveButton(R.string.dialog_sure, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mDbHelper.deletePaint(hp.id);
								fillData();
							}
						}).setNegativeButton(R.string.dialog_cancel, null).show();
				return true;
			}
		});
	}

	/**
	 * open() first: FingerPaint may have closed the shared database on its way out.
	 */
	private void fillData() {
		mDbHelper.open();
		hps = mDbHelper.fetchPartHandPaint(0);
		mPaintView.setAdapter(new PaintListAdapter(context, hps));
	}
}
