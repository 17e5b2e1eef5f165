package com.nornevik.wp.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * The picture of ViewImage, fitted to the view. A horizontal swipe asks MovePic for the next (to
 * the left) or previous (to the right) image; a tap is passed to ImageViewClickListener.
 */
public class ImageViewTouchBase extends ImageView {

	private MovePic mMovePic;
	private ImageViewClickListener mClickListener;
	private GestureDetector mGestureDetector;
	private int mSwipeMin;

	public ImageViewTouchBase(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
		mSwipeMin = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mClickListener != null) {
					mClickListener.imageViewClick();
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || mMovePic == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				if (Math.abs(dx) < mSwipeMin || Math.abs(dx) < Math.abs(e2.getY() - e1.getY())) {
					return false;
				}
				mMovePic.moveNextOrPrevious(dx < 0 ? 1 : -1);
				return true;
			}
		});
	}

	public void setMovePic(MovePic movePic) {
		mMovePic = movePic;
	}

	public void setViewClickListener(ImageViewClickListener listener) {
		mClickListener = listener;
	}

	/**
	 * Shows the bitmap (null clears the view). The view does not zoom, so there is no zoom to
	 * reset and resetSupp changes nothing.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		setImageBitmap(bitmap);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
