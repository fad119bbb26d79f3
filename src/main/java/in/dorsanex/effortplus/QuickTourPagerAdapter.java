/*
 * Pager adapter for the quick tour. Each page is inflated from the quick_tour_item layout with one
 * image from the given resource ids, added to the container, and used as its own key.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import in.dorsanex.siemens.R;

public class QuickTourPagerAdapter extends PagerAdapter {

    Context context;
    int[] imageResIds;
    LayoutInflater inflater;

    public QuickTourPagerAdapter(Context context, int[] imageResIds){
        this.context = context;
        this.imageResIds = imageResIds;
    }

    @Override
    public int getCount() {
        // The count comes from QuickTourActivity.pageImages, not from imageResIds, so the array
        // passed in must be at least that long.
        return QuickTourActivity.pageImages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.quick_tour_item, container, false);
        ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
        imageView.setImageResource(imageResIds[position]);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the layout's root view to be a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }
}
