package notes.note.todo.android.easynote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks for the password of a locked folder before one of its notes shows (ViewNoteActivity starts
 * it with the extra "password"). The right password closes this screen and leaves the note; cancel
 * or back broadcasts ViewNoteActivity.CANCEL_ACTION, so the note closes too.
 */
public class PasswordActivity extends Activity {

	private String mPassword;
	private EditText mPasswordEditText;
	private AlertDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPassword = getIntent().getStringExtra("password");
		View layout = LayoutInflater.from(this).inflate(R.layout.confirm_psw_dialog, null);
		mPasswordEditText = (EditText) layout.findViewById(R.id.passwrod);
		layout.findViewById(R.id.confirm).setOnClickListener(mClickListener);
		layout.findViewById(R.id.cancel).setOnClickListener(mClickListener);
		mDialog = new AlertDialog.Builder(this).setTitle(R.string.password).setView(layout).create();
		// Back cancels the dialog.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});
		mDialog.show();
	}

	private final OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.cancel) {
				cancel();
			} else if (mPasswordEditText.getText().toString().equals(mPassword)) {
				mDialog.dismiss();
				finish();
			} else {
				mPasswordEditText.setText("");
				Toast.makeText(PasswordActivity.this, R.string.wrong_password_tip, Toast.LENGTH_LONG).show();
			}
		}
	};

	private void cancel() {
		mDialog.dismiss();
		Intent intent = new Intent(ViewNoteActivity.CANCEL_ACTION);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		finish();
	}
}
