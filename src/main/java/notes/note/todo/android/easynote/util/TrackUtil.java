/*
 * Wraps android.os.Debug method tracing and native tracing behind one compile-time switch. Each
 * method forwards to Debug only when TRACK_ENABLE is true, and otherwise does nothing. Method
 * traces use the fixed name easy_note_tracking.
 */
package notes.note.todo.android.easynote.util;

import android.os.Debug;

public class TrackUtil {

	/**
	 * While this is false, every wrapper is a no-op. When it is true, each start call should be
	 * paired with its stop.
	 */
	private static final boolean TRACK_ENABLE = false;
	private static final String TRACK_FILE_NAME = "easy_note_tracking";

	public static final void startMethodTracing() {
		if (TRACK_ENABLE) {
			Debug.startMethodTracing(TRACK_FILE_NAME);
		}
	}

	public static final void stopMethodTracing() {
		if (TRACK_ENABLE) {
			Debug.stopMethodTracing();
		}
	}

	public static final void startMethodTracing(int bufferSize) {
		if (TRACK_ENABLE) {
			Debug.startMethodTracing(TRACK_FILE_NAME, bufferSize);
		}
	}

	public static final void startMethodTracing(int bufferSize, int flags) {
		if (TRACK_ENABLE) {
			Debug.startMethodTracing(TRACK_FILE_NAME, bufferSize, flags);
		}
	}

	public static final void startNativeTracing() {
		if (TRACK_ENABLE) {
			Debug.startNativeTracing();
		}
	}

	public static final void stopNativeTracing() {
		if (TRACK_ENABLE) {
			Debug.stopNativeTracing();
		}
	}
}
