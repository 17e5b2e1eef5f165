/*
 * Runs a four-page first-run guide, then hands off to the rest of the app. A ViewSwitcher holds
 * two views from SlideViewFactory, and each page change fills the hidden one with the target
 * page's images and animates it in, so the two alternate. Touches reach the gesture detector
 * through onTouchEvent: single taps and leftward flings go forward, rightward flings go back. On
 * the last page further taps are counted, and the third starts either a pending Nornevik.mIntent
 * or the file list with automatic login, then closes the guide.
 */
package com.nornevik.wp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.nornevik.wp.service.NornevikService;

public class FirstLoginGuide extends Activity implements View.OnTouchListener {

	private ViewSwitcher mViewSwitcher;
	private TextView currentPage;
	private TextView tvTitle;
	/**
	 * Parallel arrays indexed by position: the full guide picture and its page-indicator image for
	 * each of the four pages.
	 */
	private int[] guide_resource;
	private int[] index_resource;
	private Animation mMenuInAnimation;
	private Animation mMenuOutAnimation;
	/** 手指滑动 */
	public static final int FLING_MIN_DISTANCE = 200;
	private GestureDetector mGestureDetector;
	private MyGestureListener mGestureListener;
	/**
	 * Zero-based index of the page on screen, from 0 to guide_resource.length - 1.
	 */
	private int position;
	private int lastPageTaps;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.first_login_guide);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.file_list_title);
		tvTitle = (TextView) findViewById(R.id.app_title);
		currentPage = (TextView) findViewById(R.id.net_mode);
		guide_resource = new int[] { R.drawable.guide_1, R.drawable.guide_2,
				R.drawable.guide_3, R.drawable.guide_4 };
		index_resource = new int[] { R.drawable.p1, R.drawable.p2,
				R.drawable.p3, R.drawable.p4 };
		mMenuInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.alpha_action_in);
		mMenuOutAnimation = AnimationUtils.loadAnimation(this,
				R.anim.alpha_action_out);
		mViewSwitcher = (ViewSwitcher) findViewById(R.id.guide_view_switcher);
		mViewSwitcher.setInAnimation(mMenuInAnimation);
		mViewSwitcher.setOutAnimation(mMenuOutAnimation);
		// setFactory calls makeView twice, creating both child views before any page change fills
		// them.
		mViewSwitcher.setFactory(new SlideViewFactory(this));
		mViewSwitcher.setOnTouchListener(this);
		mGestureListener = new MyGestureListener();
		mGestureDetector = new GestureDetector(mGestureListener);
		tvTitle.setText(R.string.welcome_title);
		// Hard-coded to match the four entries in guide_resource; the first page's images come
		// from the guide_item layout, not from the arrays.
		currentPage.setText("1" + "/" + "4");
		Toast.makeText(this, getString(R.string.welcome_first_pic),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so it can propagate to onTouchEvent and
		// reach the gesture detector.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is left unhandled here, while every other key is reported as consumed and does
		// nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return true;
	}

	class SlideViewFactory implements ViewSwitcher.ViewFactory {
		LayoutInflater mInflater;
		Context mContext;

		public SlideViewFactory(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public View makeView() {
			// Inflates a fresh guide_item on each call, ignoring the stored mInflater.
			return LayoutInflater.from(
					mContext).inflate(R.layout.guide_item, null);
		}

	}

	private void showNextView() {
		// Arriving on the last page sets lastPageTaps to 1. The next advance makes it 2 and shows a hint,
		// and the one after makes it 3.
		if (position >= guide_resource.length - 1) {
			// on the last page: count further taps, leave the guide on the third
			lastPageTaps++;
			if (lastPageTaps == 2) {
				Toast.makeText(this, getString(R.string.welcome_second_click),
						Toast.LENGTH_SHORT).show();
			} else if (lastPageTaps == 3) {
				// A pending intent takes precedence and is cleared after use so it is not started
				// again; without one, the file list opens and automatic login starts.
				if(Nornevik.mIntent == null){
					startActivity(FileList.actionFileList(this));
					NornevikService.autoLogin(getApplicationContext());
				}else{
					startActivity(Nornevik.mIntent);
					Nornevik.mIntent = null;
				}
				finish();
			}
			return;
		}
		// With two children, the next view is the hidden one; it is filled with the target page
		// before showNext animates it in.
		RelativeLayout mLayout = (RelativeLayout) mViewSwitcher.getNextView();
		ImageView bitmap_guide = (ImageView) mLayout
				.findViewById(R.id.guide_item_pic);
		ImageView bitmap_index = (ImageView) mLayout
				.findViewById(R.id.guide_item_index);
		// Example: moving from position 1 loads guide_3 and p3, and the label below becomes "3/4".
		bitmap_guide.setImageResource(guide_resource[position + 1]);
		bitmap_index.setImageResource(index_resource[position + 1]);
		mViewSwitcher.showNext();
		position++;
		currentPage.setText((position + 1) + "/" + 4);
		// Reaching the last page, including after going back and returning, restarts the tap count
		// at 1.
		if (position >= guide_resource.length - 1) {
			lastPageTaps = 1;
			Toast.makeText(this, getString(R.string.welcome_last_pic),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void showPreviousView() {
		if (position <= 0) {
			return;
		}
		// The hidden view also serves as the previous one, since the switcher alternates between
		// its two children.
		RelativeLayout mLayout = (RelativeLayout) mViewSwitcher.getNextView();
		ImageView bitmap_guide = (ImageView) mLayout
				.findViewById(R.id.guide_item_pic);
		ImageView bitmap_index = (ImageView) mLayout
				.findViewById(R.id.guide_item_index);

		bitmap_guide.setImageResource(guide_resource[position - 1]);
		bitmap_index.setImageResource(index_resource[position - 1]);
		mViewSwitcher.showPrevious();
		position--;
		currentPage.setText((position + 1) + "/" + 4);
	}

	class MyGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean retValue = false;
			// Example: a fling from x=500 to x=250 moves 250 pixels left, more than 200, so the
			// next page is shown; 150 pixels either way falls through to the default handling.
			// Vertical travel and velocity are not checked.
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
				// 向左滑動
				showNextView();
				retValue = true;
			} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE) {
				showPreviousView();
				retValue = true;
			} else {
				retValue = super.onFling(e1, e2, velocityX, velocityY);
			}

			return retValue;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Any single tap advances like a left fling, including the counted taps on the last
			// page.
			showNextView();
			return super.onSingleTapUp(e);
		}

	}
}
