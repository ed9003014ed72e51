/*
 * Shows the hand paintings stored for one id in a horizontal Gallery, reading them once from the
 * database into PaintListAdapter.
 */
package notes.note.todo.android.easynote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Gallery;

import java.util.ArrayList;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.adapter.PaintListAdapter;
import notes.note.todo.android.easynote.bean.HandPaint;

public class ViewGalleryPaintActiviey extends Activity{
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_gallery_paint);
		context=this;
		// A missing extra falls back to 0, which is still passed to the query.
		int id=this.getIntent().getIntExtra("id", 0);
		Gallery gallery=(Gallery) findViewById(R.id.paint_gallery_view);
		gallery.setSelected(false);
		gallery.setBackgroundColor(Color.TRANSPARENT);
		NotePadDbAdapter dbHelp=new NotePadDbAdapter(context);
		// The adapter must be opened before fetchPartHandPaint can query it.
		dbHelp.open();
		ArrayList<HandPaint> handPaints=dbHelp.fetchPartHandPaint(id);
		PaintListAdapter adapter=new PaintListAdapter(context, handPaints);
		gallery.setAdapter(adapter);
		
	}
	

}
