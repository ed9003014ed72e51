/*
 * Plain holder for one checklist line: its text, checked state, and text style, color and size.
 */
package notes.note.todo.android.easynote.bean;

public class CheckItem {
	public boolean isChecked;

	public String textStyle;

	public int textColor;

	public String itemContent;

	public int textSize;
}
