package notes.note.todo.android.easynote.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import notes.note.todo.android.easynote.R;

/**
 * The waiting image of the sync screen: shows the loading frames and runs them from startAnim to
 * stopAnim.
 */
public class AnimatedImageView extends ImageView {
	private final AnimationDrawable mAnimation;

	public AnimatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.loading_animation);
		mAnimation = (AnimationDrawable) getDrawable();
	}

	public void startAnim() {
		mAnimation.start();
	}

	public void stopAnim() {
		mAnimation.stop();
	}
}
