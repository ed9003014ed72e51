package notes.note.todo.android.easynote.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import notes.note.todo.android.easynote.FingerPaint;

/**
 * The page of FingerPaint. Each finger stroke is drawn with mPaint into a page bitmap as large as
 * the screen (FingerPaint.WIDTH x FingerPaint.HEIGHT, set before the layout is inflated).
 */
public class PaintView extends View {

	private static final float TOUCH_TOLERANCE = 4;

	private Bitmap mBitmap;

	private Canvas mCanvas;

	private Path mPath;

	private Paint mBitmapPaint;

	private Paint mPaint;

	private float mX, mY;

	/**
	 * Set when a stroke ends, reset by clear().
	 */
	private boolean painted;

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBitmap = Bitmap.createBitmap(FingerPaint.WIDTH, FingerPaint.HEIGHT,
				Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
		clear();
	}

	public Paint getPaint() {
		return mPaint;
	}

	/**
	 * A blank white page, nothing painted.
	 */
	public void clear() {
		mBitmap.eraseColor(Color.WHITE);
		mPath.reset();
		painted = false;
		invalidate();
	}

	public boolean hasPainted() {
		return painted;
	}

	/**
	 * A copy of the page, so the caller may keep or recycle it.
	 */
	public Bitmap getBitmap() {
		return mBitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	/**
	 * Shows a stored page. It does not count as painting.
	 */
	public void drawBitmap(Bitmap bitmap) {
		mCanvas.drawBitmap(bitmap, 0, 0, mBitmapPaint);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mPath.reset();
				mPath.moveTo(x, y);
				mX = x;
				mY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(x - mX) >= TOUCH_TOLERANCE || Math.abs(y - mY) >= TOUCH_TOLERANCE) {
					mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
					mX = x;
					mY = y;
				}
				break;
			case MotionEvent.ACTION_UP:
				mPath.lineTo(mX, mY);
				// The finished stroke goes into the page.
				mCanvas.drawPath(mPath, mPaint);
				mPath.reset();
				painted = true;
				break;
			default:
				return false;
		}
		invalidate();
		return true;
	}
}
