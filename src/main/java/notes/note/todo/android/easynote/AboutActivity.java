/*
 * Shows an about screen with help text and three buttons. One click handler routes each button by
 * its view id, either to a view intent for a web address or to a plain-text share chooser.
 */
package notes.note.todo.android.easynote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends Activity implements View.OnClickListener {
	
	@Override
	protected final void onCreate(Bundle instance) {
		super.onCreate(instance);
		setContentView(R.layout.about);
		findViewById(R.id.feedback).setOnClickListener(this);
		findViewById(R.id.share_friends).setOnClickListener(this);
		findViewById(R.id.help).setOnClickListener(this);
		
		TextView textView = (TextView) findViewById(R.id.help_text_view);
		textView.setText(R.string.help_info);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onClick(View view) {
		Intent intent = null;
		// Each known id builds and starts its own intent. Any other id falls to the default case
		// and does nothing.
		switch (view.getId()) {
		case R.id.feedback:
			Uri uriFeedback = Uri.parse("http://notes.example/feedback");
			intent = new Intent(Intent.ACTION_VIEW, uriFeedback);
			startActivity(intent);
			
			break;
		case R.id.share_friends:
			// The send intent is typed text/plain so the chooser lists apps that accept text. The
			// same share_title string fills both the title and subject extras.
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_title));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
			intent.setType("text/plain");
			startActivity(Intent.createChooser(intent, "Choose a client to share:"));
			
			break;
		case R.id.help:
			Uri uriHelp = Uri.parse("http://notes.example");
            intent = new Intent(Intent.ACTION_VIEW, uriHelp);
            startActivity(intent);
			
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// A menu-key down event is dispatched to this activity before the superclass teardown
		// runs.
		KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);

	    dispatchKeyEvent(keyEvent);
		super.onDestroy();
	}
}
