package notes.note.todo.android.easynote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import notes.note.todo.android.easynote.R;

/**
 * A list whose rows the finger moves: a row dragged up or down is dropped at the row under the
 * finger when it lifts, and in RemoveMode.FLING a sideways fling removes the row. The listeners
 * change the data; the list only reports positions.
 */
public class DraggableListView extends ListView {
	public enum RemoveMode { FLING }

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private RemoveMode mRemoveMode;
	private final GestureDetector mGestureDetector;
	/** The row the finger went down on, INVALID_POSITION when no drag is on. */
	private int mDragPos = INVALID_POSITION;
	private View mDragView;

	public DraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only a fling more sideways than up or down removes the row.
				if (mRemoveMode == RemoveMode.FLING && mRemoveListener != null
						&& Math.abs(velocityX) > Math.abs(velocityY)) {
					int which = mDragPos;
					stopDrag();
					mRemoveListener.remove(which);
					return true;
				}
				return false;
			}
		});
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	public void setRemoveMode(RemoveMode m) {
		mRemoveMode = m;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A finger going down on a row starts a drag, so the rows' own views never take it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null
				&& pointToPosition((int) ev.getX(), (int) ev.getY()) != INVALID_POSITION) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int y = (int) ev.getY();
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null) {
			mDragPos = pointToPosition((int) ev.getX(), y);
			if (mDragPos != INVALID_POSITION) {
				mDragView = getChildAt(mDragPos - getFirstVisiblePosition());
				mDragView.setBackgroundResource(R.color.dragndrop_background);
			}
		}
		if (mDragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		if (mGestureDetector.onTouchEvent(ev)) {
			return true;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Near the top or bottom edge the list scrolls, so rows out of sight can be reached.
			if (y < getHeight() / 8) {
				smoothScrollBy(-getHeight() / 8, 0);
			} else if (y > getHeight() * 7 / 8) {
				smoothScrollBy(getHeight() / 8, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			int from = mDragPos;
			// Only the height counts; above the first row or below the last drops at that end.
			int to = pointToPosition(getWidth() / 2, y);
			if (to == INVALID_POSITION) {
				to = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
			}
			stopDrag();
			if (to != from) {
				mDropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		default:
			break;
		}
		return true;
	}

	private void stopDrag() {
		if (mDragView != null) {
			mDragView.setBackgroundDrawable(null);
		}
		mDragView = null;
		mDragPos = INVALID_POSITION;
	}
}
