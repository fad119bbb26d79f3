/*
 * Turns fling gestures into left or right swipe callbacks for a subclass; every other gesture
 * callback does nothing and returns false.
 */
package in.dorsanex.effortplus;

import android.view.GestureDetector;
import android.view.MotionEvent;

abstract class SwipeGestureListener implements GestureDetector.OnGestureListener{

    /**
     * Distance is in pixels and velocity in pixels per second, both compared as absolute values.
     */
    private static final int swipe_Min_Distance = 100;
    private static final int swipe_Min_Velocity = 100;

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }


    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // Example: diffX = -150, diffY = 40 and velocityX = -300 pass every check and call
        // onSwipeLeft, returning true; a fling where |diffY| ≥ |diffX|, or one no longer than 100
        // or no faster than 100, returns false.
        boolean result = false;
        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            if(Math.abs(diffX) > Math.abs(diffY)){
                if (Math.abs(diffX) > swipe_Min_Distance
                        && Math.abs(velocityX) > swipe_Min_Velocity) {
                    if (diffX > 0) {
                        onSwipeRight();
                    }
                    else {
                        onSwipeLeft();
                    }
                    result = true;
                }
            }

        }
        catch (Exception exception) {
        }
        return result;

    }

    public abstract void onSwipeRight();
    public abstract void onSwipeLeft();
}
