/*
 * Touch listener that passes events to a GestureDetectorCompat. The inner SwipeDetector sorts
 * flings into four directions and calls the onSwipe hooks, which subclasses override. The axis
 * with the larger absolute movement wins, and both distance and velocity on that axis must exceed
 * 100.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeGestureListener2 implements View.OnTouchListener {
	private androidx.core.view.GestureDetectorCompat gestureDetector;

	public SwipeGestureListener2(Context context) {
		gestureDetector = new androidx.core.view.GestureDetectorCompat(context, new SwipeDetector());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeRight() {
		throw null;
	};

	public void onSwipeLeft() {
		throw null;
	};

	public void onSwipeUp() {
	};

	public void onSwipeDown() {
	};

	private final class SwipeDetector extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent aE1, MotionEvent aE2,
                               float aVelocityX, float aVelocityY) {

			try {
				float diffY = aE2.getY() - aE1.getY();
				float diffX = aE2.getX() - aE1.getX();
				// Example: diffX −150, diffY 40, velocityX −800 is horizontal, clears both
				// thresholds and is negative, so onSwipeLeft runs.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD
							&& Math.abs(aVelocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffX > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
					} else {
						return false;
					}
				} else {

					if (Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD
							&& Math.abs(aVelocityY) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffY > 0) {
							onSwipeDown();
						} else {
							onSwipeUp();
						}
					} else {
						return false;
					}
				}
			} catch (Exception e) {
				return false;
			}
			return true;

		}

		@Override
		public boolean onDown(MotionEvent event) {

			// Returning true on down keeps the detector receiving the rest of the gesture, so
			// onFling can fire.
			return true;
		}

	}

	private static final int SWIPE_DISTANCE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

}
