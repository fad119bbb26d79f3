/*
 * Shows customer activity rows from a cursor in one of two layouts, picked per row by the type in
 * column 2. Type 1 rows show only the title. Other rows show the title plus the creation time and
 * description of the form linked to a completed activity. The cursor id in column 0 is shifted
 * down by a fixed offset per type to recover the activity id, which is then stored as a tag on the
 * item views for click handling. The view holder casts the context to BaseActivity to apply theme
 * colors, so the adapter must be created with a BaseActivity context.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.BaseActivity;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CompletedActivityDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.model.CompletedActivityDto;
import in.dorsanex.siemens.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomerActivityAdapter extends CursorRecyclerAdapter<CustomerActivityAdapter.CustomerActivityViewHolder> {
    /**
     * Public so the owning screen can assign it; taps on the route item layout are forwarded to
     * it.
     */
    public CustomerActivityItemClickListener itemClickListener;
    private Context context;
    /**
     * Fetched once in the constructor and used during binding to load the completed activity
     * behind a non-type-1 row.
     */
    private CompletedActivityDao activityRepository;
    /**
     * Supplies the form's creation time and description for rows that link to a form.
     */
    private FormRepository customerService;
    private final SimpleDateFormat dateFormat;

    public CustomerActivityAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        AssignedRouteStore.getInstance(context);
        activityRepository = CompletedActivityDao.getInstance(context);
        ActivitySpecDao.getInstance(context);
        customerService = FormRepository.getInstance(context);
        dateFormat = AppUtils.getDisplayDateFormat(context);
        this.context=context;

    }

    @Override
    public void bindView(CustomerActivityViewHolder viewHolder, Cursor cursor) {
        Log.i("TAG", "onBindViewHolder");
        // Column layout used here: 0 is an encoded id, 1 is the title and 2 is the row type.
        int type = cursor.getInt(2);
        Long activityId = cursor.getLong(0);
        String title = cursor.getString(1);

        // ids are offset by range depending on the row type
        if (type == 1) {
            // Example: a type 1 row with id 1000000007 becomes activity id 7. It shows the first
            // layout and hides the second.
            activityId = activityId - 1000000000L;
            viewHolder.titleView.setText(title);
            viewHolder.activityItemOne.setVisibility(View.VISIBLE);
            viewHolder.activityItemTwo.setVisibility(View.GONE);

        } else {
            // Example: id 2000000042 becomes 42, which is then looked up as a completed activity.
            activityId = activityId - 2000000000L;
            CompletedActivityDto activity = activityRepository.findById(activityId);
            viewHolder.secondaryTitleView.setText(title);
            viewHolder.secondaryTimeView.setText("");
            viewHolder.countView.setText("");

            // Form details are looked up only when the completed activity exists and links to a
            // form.
            if (activity != null && activity.getFormId() != null) {
                Long formId = activity.getFormId();

                String creationTime = customerService.getRemoteCreationTime(formId);
                // A null or empty creation time is not parsed, and the time view is left empty.
                if (!TextUtils.isEmpty(creationTime)) {
                    Date creationDate = DateUtils2.parseDate(creationTime);
                    StringBuffer stringBuffer = new StringBuffer(dateFormat.format(creationDate));
                    viewHolder.secondaryTimeView.setText(stringBuffer);
                }
                String count = customerService.getFormDescription(formId);
                // Shows an empty string instead of null when the form has no description.
                viewHolder.countView.setText(TextUtils.isEmpty(count) ? "" : count);

            }

            viewHolder.activityItemOne.setVisibility(View.GONE);
            viewHolder.activityItemTwo.setVisibility(View.VISIBLE);
        }
        // The decoded id is tagged on all three containers under the same key, so a handler can
        // read it from whichever view was tapped without going back to the cursor.
        viewHolder.activityItemTwo.setTag(R.id.activity_item_id, activityId);
        viewHolder.activityItemOne.setTag(R.id.activity_item_id, activityId);
        viewHolder.routeItemLayout.setTag(R.id.activity_item_id, activityId);

    }

    @Override
    public CustomerActivityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_customer_activity, parent, false);
        Log.i("TAG", "onBindViewHolder");
        return new CustomerActivityViewHolder(view);
    }

    public interface CustomerActivityItemClickListener {
        void onItemClick(View v, int position);
    }

    public class CustomerActivityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public TextView timeSubView;
        public LinearLayout activityItemOne;
        public LinearLayout activityItemTwo;
        public ImageView imageView;
        public TextView secondaryTitleView;
        public TextView secondaryTimeView;
        public TextView countView;
        public LinearLayout routeItemLayout;

        public CustomerActivityViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.customerActivityTitle);
            timeSubView = (TextView) itemView.findViewById(R.id.timeSubTextView);
            activityItemOne = (LinearLayout) itemView.findViewById(R.id.activityItem1);
            activityItemTwo = (LinearLayout) itemView.findViewById(R.id.activityItem2);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            activityItemOne = (LinearLayout) itemView.findViewById(R.id.activityItem1);
            activityItemTwo = (LinearLayout) itemView.findViewById(R.id.activityItem2);

            ((BaseActivity)context).applyThemeTextColor(titleView);
            ((BaseActivity)context).applyThemeTextColor(timeSubView);

            // The background of the second layout must be a LayerDrawable that contains a
            // GradientDrawable layer with this id. Its stroke is themed with the flag true, while
            // the first layout's border below uses false.
            LayerDrawable layeredDrawable = (LayerDrawable) activityItemTwo.getBackground();
            GradientDrawable genericItemShape = (GradientDrawable)
                    layeredDrawable.findDrawableByLayerId(R.id.rout_plan_completed_activity_button_border);
            ((BaseActivity)context).applyStrokeColor(genericItemShape, true);

            layeredDrawable = (LayerDrawable) activityItemOne.getBackground();
            genericItemShape = (GradientDrawable)
                    layeredDrawable.findDrawableByLayerId(R.id.customer_activity_button_border);
            ((BaseActivity)context).applyStrokeColor(genericItemShape, false);

            ((BaseActivity)context).applyImageTint(imageView);

            secondaryTitleView = (TextView) itemView.findViewById(R.id.customerActivityTitle1);
            secondaryTimeView = (TextView) itemView.findViewById(R.id.timeSubTextView1);
            countView = (TextView) itemView.findViewById(R.id.countActivities);
            routeItemLayout = (LinearLayout) itemView.findViewById(R.id.routeActivityItem);
            // Only the route item layout gets this listener; the two activity layouts do not
            // forward taps through it.
            routeItemLayout.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // When a listener is set, forwards the tapped view and the value of B() as the
                // position.
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
