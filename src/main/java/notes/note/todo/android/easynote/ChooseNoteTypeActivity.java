/*
 * When launched, asks the user to pick a note type in a dialog. It then starts the note editor in
 * text or checklist mode for an "All Notes" folder, and closes once the editor returns.
 */
package notes.note.todo.android.easynote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import notes.note.todo.android.easynote.bean.Folder;

public class ChooseNoteTypeActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Queuing a message on the main-thread handler shows the dialog on a later loop pass,
		// after onCreate has finished.
		mHandler.sendEmptyMessage(MSG_CHOOSE_NOTE_TYPE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result, including a cancel, closes this activity.
		finish();
	}
	
	private final Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CHOOSE_NOTE_TYPE) {
				NoteTypeAdapter adapter = new NoteTypeAdapter(ChooseNoteTypeActivity.this);
				AlertDialog.Builder builder = new AlertDialog.Builder(ChooseNoteTypeActivity.this);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ChooseNoteTypeActivity.this, CreateNoteActivity.class);
						// The folder handed to the editor is built here with id 0, icon 0 and
						// background 0 rather than loaded from the database.
						Folder folder = new Folder();
						folder.id = 0;
						folder.background = 0;
						folder.iconName = 0;
						folder.title = "All Notes";
						intent.putExtra("folder", folder);
						// A text note maps to noteMode 0 and a checklist to 1. Any other index
						// leaves noteMode unset.
						if (which == NoteTypeAdapter.INDEX_TEXT_NOTE) {
							intent.putExtra("noteMode", 0);
						} else if (which == NoteTypeAdapter.INDEX_CHECK_LIST) {

							intent.putExtra("noteMode", 1);
						}
						
						startActivityForResult(intent, 0);
					}
				};
				builder.setTitle(R.string.note_type_title).setAdapter(adapter, listener).show();
			}
			
			super.handleMessage(msg);
		}
        
    };
	
	private static final int MSG_CHOOSE_NOTE_TYPE = 0;
}
