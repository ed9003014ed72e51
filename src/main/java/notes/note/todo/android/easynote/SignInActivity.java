/*
 * Collects an email and password, signs in through GoogleUtil on a background task, and pulls the
 * auth token out of the reply. onCreate wires the buttons and fills the fields from private
 * preferences. The sign-in button starts SignInTask: its onPreExecute shows the shared progress
 * dialog, and its onPostExecute dismisses it, may store the email and token, then hands the token
 * on. The isExport extra, read once in onCreate, decides whether the token goes back to the caller
 * or on to SyncManageActivity.
 */
package notes.note.todo.android.easynote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import notes.note.todo.android.easynote.util.GoogleUtil;

public class SignInActivity extends Activity implements View.OnClickListener {
	private EditText emailEditText;
	private EditText pwdEditText;
	private Button signInButton;
	private Button cancelButton;
	private SharedPreferences preferences;
	private CheckBox rememberBox;
	private Context context;
	/**
	 * Captured on click so onPostExecute stores and forwards the exact value that was signed in
	 * with, even if the field is edited while the task runs.
	 */
	private String emailString;
	private String pwdString;
	private Button mSignUpButton;
	private boolean isExport;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, so it only lives for one sign-in.
	 */
	private ProgressDialog dialog;
	private TextView mForgetPasswordTextView;

	private static final String MODIFY_PASSWORD_URL="http://www.google.com/support/accounts/bin/answer.py?answer=48598&hl=zh-CN&ctx=ch_ServiceLogin&p=writely&fpUrl=https%3A%2F%2Fwww.google.com%2Faccounts%2FForgotPasswd%3FfpOnly%3D1%26continue%3Dhttp%253A%252F%252Fdocs.google.com%252F%26followup%3Dhttp%253A%252F%252Fdocs.google.com%252F%26service%3Dwritely%26ltmpl%3Dhomepage";
	private static final String GOOGLE_DOC_SIGNUP_URL = "http://ww.google.com/doc";
	/**
	 * Opens the fixed password-help URL in whatever browser handles ACTION_VIEW.
	 */
	private final View.OnClickListener forgetPasswordOnClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse(MODIFY_PASSWORD_URL));
			startActivity(intent);
		}
	};
	private final View.OnClickListener mSignUpOnClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse(GOOGLE_DOC_SIGNUP_URL));
			startActivity(intent);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.signin);
		emailEditText = (EditText) findViewById(R.id.email_edit_text);
		pwdEditText = (EditText) findViewById(R.id.pwd_edit_text);
		signInButton = (Button) findViewById(R.id.singin_button);
		cancelButton = (Button) findViewById(R.id.cancle_button);
		rememberBox = (CheckBox) findViewById(R.id.remember_box);
		signInButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		mSignUpButton = (Button) findViewById(R.id.sign_up_btn);
		mSignUpButton.setOnClickListener(mSignUpOnClickListener);

		// Defaults to false when the caller passes no extra, which leads to SyncManageActivity
		// after sign-in.
		isExport = this.getIntent().getBooleanExtra("isExport", false);

		this.mForgetPasswordTextView=(TextView) findViewById(R.id.forget_password);
		mForgetPasswordTextView.setOnClickListener(forgetPasswordOnClick);

		preferences = getSharedPreferences("SignInActivity", MODE_PRIVATE);
		emailEditText.setText(preferences.getString("email", ""));
		// A remembered sign-in removes the "password" key, so this field is normally prefilled
		// empty.
		pwdEditText.setText(preferences.getString("password", ""));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.singin_button:
			emailString = emailEditText.getText().toString().trim();
			pwdString = pwdEditText.getText().toString().trim();
			// Blank input (after trimming) just returns, with no message and no task started.
			if (TextUtils.isEmpty(emailString)
					|| TextUtils.isEmpty(pwdString)) {
				return;
			}
			new SignInTask().execute(emailString, pwdString);
			break;
		case R.id.cancle_button:
			finish();
			break;
		}
	}

	private class SignInTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... account) {
			return GoogleUtil.signInGoogle(account[0], account[1]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The last argument makes the dialog cancelable, so the back key fires the listener
			// below. A cancelled AsyncTask runs onCancelled instead of onPostExecute, so nothing
			// is stored or forwarded.
			dialog = ProgressDialog.show(context, "", "Signing in...", true,
					true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					SignInTask.this.cancel(true);
				}
			});
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// A reply without "Auth=" is treated as an error and shown in full as a toast.
			int index = result.indexOf("Auth=");
			if (index == -1) {
				Toast.makeText(context, result, Toast.LENGTH_LONG).show();
			} else {
				// Skips the five characters of "Auth=" and keeps the rest, so "SID=x\nAuth=abc"
				// gives "abc".
				String token = result.substring(index + 5);
				if (rememberBox.isChecked()) {
					SharedPreferences.Editor editor = preferences.edit();
					editor
							.putString("email", emailString);
					// The password itself is never kept, and one kept before is dropped.
					editor
							.remove("password");
					editor.putString("Token", token);
					editor.commit();
				} else {
					// Unticking the box wipes every key, including an email and token stored by an
					// earlier sign-in.
					preferences.edit().clear().commit();
				}
				if (isExport) {
					Intent intent = new Intent();
					intent.putExtra("Token", token);
					// The caller gets the token in the "Token" extra together with result code 3.
					setResult(3, intent);
					finish();
				} else {
					Intent intent = new Intent(context,
							SyncManageActivity.class);
					intent.putExtra(SyncManageActivity.EXTRA_TOKEN, token);
					intent.putExtra(SyncManageActivity.EXTRA_EMAIL, emailString);
					startActivity(intent);
					// Finishing here keeps the back key from returning to the sign-in form.
					finish();
				}
			}
		}
	}

}
