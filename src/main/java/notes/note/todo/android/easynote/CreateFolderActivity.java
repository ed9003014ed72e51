/*
 * Creates a new folder, or edits the one passed as the "folder" extra, through a form for title,
 * icon, background, password and auto sync. A ViewFlipper switches between the form and one picker
 * list that is shared by icons and backgrounds. The type field records which of the two is being
 * chosen, and isNext records whether the list is showing. Saving validates the title, copies the
 * form into the folder, and either updates it (result 1 with the folder) or inserts it (result 0).
 */
package notes.note.todo.android.easynote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import notes.note.todo.android.easynote.adapter.FolderListAdapter;
import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.Folder;

public class CreateFolderActivity extends Activity {
	
	private ListView folderListView;
	private FolderListAdapter listAdapter;
	
	private View view;
	private ToggleButton pswButton, mAutoSyncButton;
	private AlertDialog dialog;
	private TextView pswTextView, rePswTextView;
	
	private Context context;
	private Folder folder;
	private NotePadDbAdapter dbHelper;
	private ImageView iconImageView, bgImageView;
	
	private Button saveButton, cancelButton;
	private TextView titleTextView;
	private ViewFlipper flipper;
	
	private Animation slideLeftIn, slideLeftOut;
	private Animation slideRightIn, slideRightOut;
	
	/**
	 * Mirrors the password toggle. On save, the password is written only while this is true,
	 * otherwise it is cleared.
	 */
	private boolean checked;
	/**
	 * True while the picker list is showing, so Back returns to the form instead of closing.
	 */
	private boolean isNext;
	/**
	 * Index into MainActivity.icon; bgPosition below indexes MainActivity.sBg.
	 */
	private int iconPosition = DEFAULT_FOLDER_ICON_INDEX;
	private int bgPosition = 0;
	private String password, rePassword;
	private Integer[] iconNames;
	private Integer[] bgNames;
	/**
	 * Set only when a folder arrived in the intent; it selects updateFolder over createFolder on
	 * save.
	 */
	private boolean update;
	/**
	 * Picker target: 0 for icons, anything else for backgrounds. It is read by itemClickListener.
	 */
	private int type;
	
	public static final int DEFAULT_FOLDER_ICON_INDEX = 6;
	public static final int DEFAULT_FOLDER_BG_POSITION = 9;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_folder);
		
		context = this;
		dbHelper = new NotePadDbAdapter(this);
		// The database is opened here because every save goes through dbHelper.
		dbHelper.open();
		
		flipper = (ViewFlipper)findViewById(R.id.folder_flipper);
		titleTextView = (TextView)findViewById(R.id.folder_title);
		iconImageView = (ImageView)findViewById(R.id.icon_image);
		bgImageView = (ImageView)findViewById(R.id.bg_image);
		cancelButton = (Button)findViewById(R.id.folder_cancel);
		saveButton = (Button)findViewById(R.id.folder_save);
		pswButton = (ToggleButton) findViewById(R.id.psw_button);
		mAutoSyncButton = (ToggleButton) findViewById(R.id.autosync_button);
		View iconImageLayoutView = findViewById(R.id.icon_image_layout);
		folderListView = (ListView) findViewById(R.id.folder_list_view);
		folderListView.setOnItemClickListener(itemClickListener);
		
		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
		
		iconImageLayoutView.setOnClickListener(clickListener);
		bgImageView.setOnClickListener(clickListener);
		pswButton.setOnClickListener(clickListener);
		mAutoSyncButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		
		// The presence of this extra switches the form into edit mode and prefills it.
		folder = (Folder) getIntent().getSerializableExtra("folder");
		if(folder != null){
			update = true;
			iconPosition = folder.iconName;
			bgPosition = folder.background;
			titleTextView.setText(folder.title);
			
			// The stored positions index straight into the image arrays, so they must lie within
			// those arrays' bounds.
			iconImageView.setBackgroundResource(MainActivity.icon[iconPosition]);
			bgImageView.setBackgroundResource(MainActivity.sBg[bgPosition]);
			password = folder.password;
			// A stored non-null password turns the toggle on, so saving without touching it keeps
			// the password.
			if(password != null){
				pswButton.setChecked(true);
				checked = true;
			}
			mAutoSyncButton.setChecked(folder.syncEnable);
		} else {
			// New folders default to auto sync on.
			mAutoSyncButton.setChecked(true);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// On the picker page, Back slides back to the form; on the form page it closes the
		// activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(isNext){
				flipper.setInAnimation(slideRightIn);
				flipper.setOutAnimation(slideRightOut);
				flipper.showPrevious();
				isNext = false;
				handled = false;
			} else {
				finish();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.icon_image_layout:
				if(iconNames == null) {
					iconNames = MainActivity.icon;
				}
				
				// One adapter is created on first use and then shared. setData swaps its contents
				// between icons and backgrounds.
				if(listAdapter == null){
					listAdapter = new FolderListAdapter(context, iconNames);
					folderListView.setAdapter(listAdapter);
				}
				
				type = 0;
				listAdapter.setData(iconNames);
				flipper.setInAnimation(slideLeftIn);
				flipper.setOutAnimation(slideLeftOut);
				flipper.showNext();
				isNext = true;
				folderListView.requestFocus();
				
				break;
				
			case R.id.bg_image:
				if(bgNames == null){
					bgNames = MainActivity.sBg;
				}
				
				if(listAdapter == null){
					listAdapter = new FolderListAdapter(context, bgNames);
					folderListView.setAdapter(listAdapter);
				}
				
				type = 1;
				listAdapter.setData(bgNames);
				flipper.setInAnimation(slideLeftIn);
				flipper.setOutAnimation(slideLeftOut);
				flipper.showNext();
				isNext = true;
				folderListView.requestFocus();
				
				break;
				
			case R.id.folder_save:
				String title = titleTextView.getText().toString().trim();
				if(title.equals(""))
				{
					Toast.makeText(context, "Please input title.", Toast.LENGTH_SHORT).show();
					break;
				}
				
				// Accepts letters, digits, underscore, spaces and hyphens. For example, "My
				// list_2" passes but "Notes!" fails.
				if(!title.matches("[\\w -]+")){
					Toast.makeText(context, "Sorry, only letters (a-z), numbers (0-9), and (_) are allowed.", Toast.LENGTH_SHORT).show();
					break;
				}
				
				if(folder == null){
					folder = new Folder();
				}
				
				folder.title = title;
				folder.iconName = iconPosition;
				folder.syncEnable = mAutoSyncButton.isChecked();
				folder.background = bgPosition;
				
				if(checked){
					folder.password = password;
				} else {
					folder.password = null;
				}
				
				// Edits return the updated folder with result 1 so the caller can refresh; new
				// folders return result 0 with no data.
				if(update) {
					dbHelper.updateFolder(folder);
					Intent intent = new Intent();
					intent.putExtra("folder", folder);
					setResult(1, intent);
				} else {
					dbHelper.createFolder(folder);
					setResult(0);
				}
				
				finish();
				
				break;
				
			case R.id.folder_cancel:
				finish();
				
				break;
				
			case R.id.psw_button:
				// Turning the toggle on opens the password dialog; turning it off only records the
				// state.
				checked = pswButton.isChecked();
				Log.d(LOG_TAG, checked + "");
				if(checked) {
					view = LayoutInflater.from(context).inflate(R.layout.psw_dialog, null);
					pswTextView = (TextView) view.findViewById(R.id.passwrod);
					rePswTextView = (TextView) view.findViewById(R.id.rePassword);
					view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Cancelling resets the toggle so no password is saved.
							pswButton.setChecked(false);
							checked = false;
							dialog.dismiss();
						}
					});
					view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							password = pswTextView.getText().toString().trim();
							rePassword = rePswTextView.getText().toString().trim();
							
							// If either field is empty, nothing happens and the dialog stays open.
							// A mismatch clears both fields and shows a message, and only matching
							// entries close the dialog with the password kept.
							if(!password.equals("") && !rePassword.equals("")) {
								if(!password.equals(rePassword)){
									password = null;
									rePassword = null;
									pswTextView.setText("");
									rePswTextView.setText("");
									new AlertDialog.Builder(context).setMessage(R.string.password_not_match).
									setPositiveButton(R.string.confirm, null).create().show();
								} else {
									dialog.dismiss();
								}
							}
						}
					});
					// The dialog is assigned before it is shown, so the button handlers that
					// dismiss it see a non-null value.
					dialog = new AlertDialog.Builder(context).setTitle(R.string.set_password).setView(view).create();
					dialog.show();
				} else {
					Log.d(LOG_TAG, checked + "");
				}
				
				break;

			default:
				break;
			}
		}
	};
	
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			flipper.setInAnimation(slideRightIn);
			flipper.setOutAnimation(slideRightOut);
			
			// The clicked position indexes whichever array the picker was opened with, chosen by
			// type.
			if(type == 0){
				iconPosition = position;
				iconImageView.setBackgroundResource(iconNames[iconPosition]);
			} else {
				bgPosition = position;
				bgImageView.setBackgroundResource(bgNames[bgPosition]);
			}
			
			// Sliding back to the form resets isNext, so the next Back press closes the activity.
			flipper.showPrevious();
			isNext = false;
		}
	};
	
	private static final String LOG_TAG = "CreateFolderActivity";
}
