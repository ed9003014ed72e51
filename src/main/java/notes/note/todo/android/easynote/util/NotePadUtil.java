/*
 * Helpers for notes: sharing through a send chooser, exporting to external storage or to a remote
 * folder through GoogleUtil on a background task, installing a launcher shortcut, mapping style
 * names to Typeface constants, and encoding checklist notes. A checklist body has the form
 * CL:text!s!state, with items joined by @:@. formatCheckList writes that string, parseCheckList
 * reads it back through isCheckListNote and splitCheckItem, and getOmitItemList turns the parsed
 * items into numbered lines. The remote export looks for a folder whose title equals the note's
 * local folder title, creates that folder when it is absent, then uploads the note into it.
 */
package notes.note.todo.android.easynote.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import notes.note.todo.android.easynote.MainActivity;
import notes.note.todo.android.easynote.ViewNoteActivity;
import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.CheckItem;
import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.bean.GdocFolder;
import notes.note.todo.android.easynote.bean.Note;

public class NotePadUtil {
	/**
	 * Style names that getSystemTextStyle accepts; any other string maps to -1.
	 */
	public static final String SYSTEM_DEFAULT_BOLD = "Bold";
	public static final String SYSTEM_DEFAULT_BOLD_ITALIC = "Bold Italic";
	public static final String SYSTEM_DEFAULT_ITALIC = "Italic";
	public static final String SYSTEM_DEFAULT_NORMAL = "Normal";

	/** Checklist tag: "CL:" **/
	public static final String CHECK_LIST_START_TAG = "CL:";

	/**
	 * Separator between checklist items. split treats it as a regex, and it holds no regex
	 * metacharacters.
	 */
	public static final String CHECK_LIST_SPLITOR = "@:@";

	/**
	 * Separator inside one item, between the item text and its checked state.
	 */
	public static final String CHECK_LIST_ITEM_SPLITOR = "!s!";

	public static final String UNCHECKED = "unchecked";

	public static final String ISCHECKED = "checked";

	public static final int MAX_ITEM_CHAR = 5;

	/**
	 * Width limit in Paint pixels at which getOmitItemList cuts an item's text.
	 */
	public static final int MAX_PANEL_WIDTH = 60;

	public static void startSendChooser(Context context, Note shareNote) {
		// A null note does nothing and opens no chooser.
		if (shareNote != null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TITLE, shareNote.title);
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareNote.body);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareNote.title);
			shareIntent.setType("text/plain");
			context.startActivity(Intent.createChooser(shareIntent, "Choose a client to send:"));
		}
	}

	public static void exportNoteToSdcard(Context context, String folderName, Note expNote) {
		if (SDCard.checkSDCard()) {
			// Spaces are removed from the folder name, so "My Notes" is exported under "MyNotes".
			boolean exported = Export.exportToSDCard(folderName.replaceAll(" ", ""), expNote);
			if (exported) {
				Toast.makeText(context, "Export success!", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "Export failed!", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(context, "SD Card is unavailable", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the first folder whose name equals folderTitle exactly, or null. When the given list
	 * is null or empty, the folders are queried remotely and parsed. Only the local parameter is
	 * reassigned, so the caller's list is not filled in.
	 */
	static GdocFolder findFolderByTitle(Context context, List<GdocFolder> onlyGdocFolderList, String folderTitle, String token) {
		GdocFolder gdocFolder = null;
		if (onlyGdocFolderList == null || onlyGdocFolderList.size() == 0) {
			String foldersXML = GoogleUtil.queryGdocFoldersAndDocs(token);
			onlyGdocFolderList = GDocParser.parseGdocFolderAndDocs(context, foldersXML);
		}

		if (onlyGdocFolderList != null) {
			for (int i = 0; i < onlyGdocFolderList.size(); i++) {
				GdocFolder current = onlyGdocFolderList.get(i);

				if (current.folderName.equals(folderTitle)) {
					gdocFolder = current;
					break;
				}
			}
		}
		return gdocFolder;
	}

	public static void exportNoteToGoogleDoc(final Context context, final String tokenString, Note expNote) {
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setMessage("Waiting...");

		// Runs the lookup, create and upload off the UI thread. A null or empty result counts as
		// failure.
		class ExportNoteTask extends AsyncTask<Note, Void, String> {
			private Note mNote;
			/**
			 * Starts empty, so the first findFolderByTitle call always queries the remote folders.
			 */
			private List<GdocFolder> onlyGdocFolderList = new ArrayList<GdocFolder>();

			@Override
			protected String doInBackground(Note... params) {
				mNote = params[0];
				String result = "";
				NotePadDbAdapter dbAdapter = new NotePadDbAdapter(context);
				dbAdapter.open();

				Folder folder = dbAdapter.fetchFolderById(mNote.folderId);
				if (folder == null) {
					// No local folder was found, so there is no title to match and nothing is
					// uploaded.
					result = null;
				} else {
					GdocFolder gdocFolder = findFolderByTitle(context, onlyGdocFolderList, folder.title, tokenString);

					if (gdocFolder == null) {
						// The folder is missing remotely. If creation returns text, the list is
						// fetched again and kept only when it is non-empty. Otherwise the second
						// lookup queries again by itself.
						String createFolderResult = GoogleUtil.createFolder(folder.title, tokenString);
						if (!TextUtils.isEmpty(createFolderResult)) {
							List<GdocFolder> newGdocFolder = GDocParser.parseGdocFolderAndDocs(context,
									GoogleUtil.queryGdocFoldersAndDocs(tokenString));
							if (newGdocFolder != null && newGdocFolder.size() != 0) {
								onlyGdocFolderList = newGdocFolder;
							}
						}
						gdocFolder = findFolderByTitle(context, onlyGdocFolderList, folder.title, tokenString);
					}

					if (gdocFolder != null) {

						// The result stays "" when no folder could be found or created, and
						// onPostExecute reports that as failure.
						result = GoogleUtil.uploadToFolder(context, mNote, gdocFolder.folderId, tokenString);
					}
				}
				return result;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog.show();
				// Cancelling the dialog cancels the task. AsyncTask then skips onPostExecute, so
				// no toast is shown.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						ExportNoteTask.this.cancel(true);
					}
				});
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(context, "Fail to export notes!", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, "Export successfully", Toast.LENGTH_LONG).show();
				}
			}
		}
		new ExportNoteTask().execute(expNote);
	}

	public static void addNoteShortCut(Context context, Note note) {
		Intent noteIntent = new Intent();
		noteIntent.putExtra("noteId", note.id);
		noteIntent.putExtra("isNeedVerify", true);
		noteIntent.setClassName(context, ViewNoteActivity.class.getName());
		Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, note.title);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, noteIntent);

		// The background index is clamped to 0..7 before it indexes s_note_bg. Any other value
		// becomes 1, and that change is written back to the caller's note.
		if (note.textBackground >= 8 || note.textBackground < 0) {
			note.textBackground = 1;
		}
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, MainActivity.s_note_bg[note.textBackground]));
		context.sendBroadcast(shortcutIntent);
	}

	public final static int getSystemTextStyle(String styleValue) {
		// -1 is returned for null or unknown names, because the constant is the receiver of
		// equals.
		int systemStyle = -1;
		if (SYSTEM_DEFAULT_NORMAL.equals(styleValue)) {
			systemStyle = Typeface.NORMAL;
		} else if (SYSTEM_DEFAULT_BOLD.equals(styleValue)) {
			systemStyle = Typeface.BOLD;
		} else if (SYSTEM_DEFAULT_BOLD_ITALIC.equals(styleValue)) {
			systemStyle = Typeface.BOLD_ITALIC;
		} else if (SYSTEM_DEFAULT_ITALIC.equals(styleValue)) {
			systemStyle = Typeface.ITALIC;
		}
		return systemStyle;
	}

	/**
	 * Parse the checklist items of a note to a list
	 *
	 * @param note
	 *            the note whose body holds the checklist string
	 * @return the List<CheckItem> object
	 */
	public final static List<CheckItem> parseCheckList(Note note) {
		List<CheckItem> checkList = new ArrayList<CheckItem>();
		if (note == null || TextUtils.isEmpty(note.body)) {
			return checkList;
		}
		if (isCheckListNote(note.body)) {
			// isCheckListNote checked startsWith, so this index is always 0.
			int startTagIndex = note.body.indexOf(CHECK_LIST_START_TAG);

			String itemContent = note.body.substring(startTagIndex + CHECK_LIST_START_TAG.length(), note.body.length());
			if (itemContent.contains(CHECK_LIST_SPLITOR)) {
				// String.split drops trailing empty strings. For example,
				// "CL:Milk!s!checked@:@Eggs!s!unchecked" yields the two items "Milk!s!checked" and
				// "Eggs!s!unchecked".
				String[] itemList = itemContent.split(CHECK_LIST_SPLITOR);
				for (int i = 0; i < itemList.length; i++) {
					CheckItem checkItem = splitCheckItem(note.textColor, note.textSize, note.textStyle, itemList[i]);
					checkList.add(checkItem);
				}
			} else if (!TextUtils.isEmpty(itemContent)) {
				CheckItem checkItem = splitCheckItem(note.textColor, note.textSize, note.textStyle, itemContent);
				checkList.add(checkItem);
			}
		}
		return checkList;
	}

	/**
	 * Parse the checklist item string to an object
	 *
	 * @param textColor
	 *            the text color
	 * @param textSize
	 *            the text size
	 * @param textStyle
	 *            the text style
	 * @param oneItemText
	 *            the checklist item string
	 * @return the CheckItem object
	 */
	private static CheckItem splitCheckItem(int textColor, int textSize, String textStyle, String oneItemText) {
		CheckItem checkItem = new CheckItem();
		String[] oneItem = oneItemText.split(CHECK_LIST_ITEM_SPLITOR);
		// Any text that does not split into exactly two parts returns a CheckItem with default
		// fields, and it is still added to the list.
		if (oneItem.length == 2) {
			checkItem.itemContent = oneItem[0];

			boolean isChecked = false;
			// Any state other than "checked" is read as unchecked.
			if (oneItem[1].equals(ISCHECKED)) {
				isChecked = true;
			} else if (oneItem[1].equals(UNCHECKED)) {
				isChecked = false;
			}
			checkItem.isChecked = isChecked;
			checkItem.textColor = textColor;
			checkItem.textSize = textSize;
			checkItem.textStyle = textStyle;
		}
		return checkItem;

	}

	/**
	 * Format the checklist item strings using splittors
	 *
	 * @param checkItemList
	 *            the checkItemList
	 * @return the formated checklist string
	 */
	public final static String formatCheckList(List<CheckItem> checkItemList) {
		StringBuilder checkListContent = new StringBuilder();
		// An empty list gives just "CL:", which parseCheckList reads back as no items. Item text
		// must not contain either separator, or reading it back splits the item differently.
		checkListContent.append(CHECK_LIST_START_TAG);
		int listSize = checkItemList.size();

		for (int i = 0; i < listSize; i++) {
			CheckItem item = checkItemList.get(i);
			checkListContent.append(item.itemContent);
			String checkedState = item.isChecked ? ISCHECKED : UNCHECKED;
			checkListContent.append(CHECK_LIST_ITEM_SPLITOR).append(checkedState);

			// The item separator goes only between items, never after the last one.
			if (i != (listSize - 1)) {
				checkListContent.append(CHECK_LIST_SPLITOR);
			}

		}
		return checkListContent.toString();
	}

	/**
	 * Judge whether the note is a checklist note or not.
	 *
	 * @param body
	 *            the note body
	 * @return true is the note is a checklist note, false if not.
	 */
	public static boolean isCheckListNote(String body) {
		boolean isCheckList;
		if (TextUtils.isEmpty(body)) {
			isCheckList = false;
		} else {
			isCheckList = body.startsWith(CHECK_LIST_START_TAG);
		}

		return isCheckList;
	}

	/**
	 * Builds one numbered line per item, for example "1.Milk\n2.Eggs\n". When isOmitText is set,
	 * text wider than MAX_PANEL_WIDTH is cut and gets "...".
	 */
	public static String getOmitItemList(Note note, boolean isOmitText) {
		StringBuilder buffer = new StringBuilder();
		List<CheckItem> checkList = parseCheckList(note);
		// A default Paint measures the text, so widths use its default text size, not the note's
		// own size.
		Paint paint = new Paint();
		for (int i = 0; i < checkList.size(); i++) {
			buffer.append(i + 1).append(".");
			CheckItem oneItem = checkList.get(i);

			String content = oneItem.itemContent;
			if (isOmitText) {
				if (paint.measureText(content) > MAX_PANEL_WIDTH) {
					// Finds the shortest prefix whose width reaches the limit. That prefix
					// includes the character that crosses the limit. The loop only runs when the
					// full text is wider than the limit, so some j always breaks out.
					for (int j = 0; j <= content.length(); j++) {
						float width = paint.measureText(content, 0, j);
						if (width >= MAX_PANEL_WIDTH) {
							buffer.append(content.substring(0, j));
							buffer.append("...");
							break;
						}
					}
				} else {
					buffer.append(content);
				}
			} else {
				buffer.append(content);
			}

			buffer.append("\n");
		}

		return buffer.toString();
	}

}
