/*
 * Holds a drawing as raw image bytes together with its id and rootId.
 */
package notes.note.todo.android.easynote.bean;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

public class HandPaint {
	private BitmapDrawable bitmapDrawable;
	public int id;
	public int rootId;
	public byte[] bitmapByte;

	public HandPaint() {
	}

	public HandPaint(byte[] bitmapByte) {
		this.bitmapByte = bitmapByte;
	}

	/**
	 * Decodes bitmapByte on the first call and caches the result, so later changes to the bytes
	 * are not reflected; returns null while no bytes are set.
	 */
	public BitmapDrawable getBitmapDrawable() {
		if (bitmapDrawable == null && bitmapByte != null) {
			bitmapDrawable = new BitmapDrawable(BitmapFactory.decodeByteArray(
					bitmapByte, 0, bitmapByte.length));
		}
		return bitmapDrawable;
	}
}
