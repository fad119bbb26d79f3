/*
 * Runs a swipeable quick tour: a ViewPager shows the pageImages drawables through
 * QuickTourPagerAdapter, and five dot images mark the current page. onPageSelected gives
 * selected_dot to the dot matching the selected index and unselected_dot to the rest, so the dots
 * match the pages only while the list has five entries. dismiss closes the tour; its public void
 * (View) form is the signature Android requires for a handler named by android:onClick.
 */
package in.dorsanex.effortplus;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import in.dorsanex.siemens.R;

public class QuickTourActivity extends BaseActivity {
  androidx.viewpager.widget.PagerAdapter pagerAdapter;
  /**
   * The array order is the page order: index 0 is the first page and matches dot1, index 4 matches
   * dot5.
   */
  public static int[] pageImages = {R.drawable.quick_welcome, R.drawable.quick_home,
      R.drawable.quick_agenda, R.drawable.quick_customers, R.drawable.quick_jobs};
  ViewPager viewPager;
  ImageView dot1;
  ImageView dot2;
  ImageView dot3;
  ImageView dot4;
  ImageView dot5;

  public void dismiss(View v) {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Portrait is requested only below Android 8.0 (O); on O and later the orientation is left
    // unchanged. The request is made before super.onCreate.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.quick_tour_pager);
    dot1 = (ImageView) findViewById(R.id.dot1);
    dot2 = (ImageView) findViewById(R.id.dot2);
    dot3 = (ImageView) findViewById(R.id.dot3);
    dot4 = (ImageView) findViewById(R.id.dot4);
    dot5 = (ImageView) findViewById(R.id.dot5);
    viewPager = (ViewPager) findViewById(R.id.view_pager);
    pagerAdapter = new QuickTourPagerAdapter(this,
        pageImages);
    viewPager.setAdapter(pagerAdapter);
    // setOnPageChangeListener keeps a single listener, replacing any earlier one. Only
    // onPageSelected does any work.
    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float offset, int offsetPixels) {// This method will be invoked when the current page is scrolled
      }

      @Override
      public void onPageScrollStateChanged(int position) {
      }

      @Override
      public void onPageSelected(int position) { // Highlights the dot of the given page
        // Example: swiping to the third page gives position 2, so dot3 turns selected and dots 1,
        // 2, 4 and 5 turn unselected.
        switch (position) {
          case 0:
            dot1.setImageResource(R.drawable.selected_dot);
            dot2.setImageResource(R.drawable.unselected_dot);
            dot3.setImageResource(R.drawable.unselected_dot);
            dot4.setImageResource(R.drawable.unselected_dot);
            dot5.setImageResource(R.drawable.unselected_dot);
            break;
          case 1:
            dot1.setImageResource(R.drawable.unselected_dot);
            dot2.setImageResource(R.drawable.selected_dot);
            dot3.setImageResource(R.drawable.unselected_dot);
            dot4.setImageResource(R.drawable.unselected_dot);
            dot5.setImageResource(R.drawable.unselected_dot);
            break;
          case 2:
            dot1.setImageResource(R.drawable.unselected_dot);
            dot2.setImageResource(R.drawable.unselected_dot);
            dot3.setImageResource(R.drawable.selected_dot);
            dot4.setImageResource(R.drawable.unselected_dot);
            dot5.setImageResource(R.drawable.unselected_dot);
            break;
          case 3:
            dot1.setImageResource(R.drawable.unselected_dot);
            dot2.setImageResource(R.drawable.unselected_dot);
            dot3.setImageResource(R.drawable.unselected_dot);
            dot4.setImageResource(R.drawable.selected_dot);
            dot5.setImageResource(R.drawable.unselected_dot);
            break;
          case 4:
            dot1.setImageResource(R.drawable.unselected_dot);
            dot2.setImageResource(R.drawable.unselected_dot);
            dot3.setImageResource(R.drawable.unselected_dot);
            dot4.setImageResource(R.drawable.unselected_dot);
            dot5.setImageResource(R.drawable.selected_dot);
            break;
          case 5:
              dot1.setImageResource(R.drawable.unselected_dot);
              dot2.setImageResource(R.drawable.unselected_dot);
              dot3.setImageResource(R.drawable.unselected_dot);
              dot4.setImageResource(R.drawable.unselected_dot);
              dot5.setImageResource(R.drawable.unselected_dot);
              break;
          case 6:
              dot1.setImageResource(R.drawable.unselected_dot);
              dot2.setImageResource(R.drawable.unselected_dot);
              dot3.setImageResource(R.drawable.unselected_dot);
              dot4.setImageResource(R.drawable.unselected_dot);
              dot5.setImageResource(R.drawable.unselected_dot);
              break;
          default:
            break;
        }
      }
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // A back key-down is reported as not handled and never reaches the superclass handler; every
    // other key gets the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }
}
