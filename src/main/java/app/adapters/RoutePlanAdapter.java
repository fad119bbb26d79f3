/*
 * Shows route plans from a cursor as one row each, with the route name from column 1 and the row
 * id from column 0 stored as a tag on the row layout. Clicks on that layout go, with the adapter
 * position, to the listener set through setClickListener; the action button gets an icon and a new
 * click handler on every bind.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.RoutePlanDao;
import in.dorsanex.siemens.R;

public class RoutePlanAdapter extends CursorRecyclerAdapter<RoutePlanAdapter.RoutePlanViewHolder> {
    public AssignedRouteStore routePlanRepository;

    private Context context;
    public RoutePlanClickListener clickListener;

    public interface RoutePlanClickListener {
        void onItemClick(View view, int pos);
    }

    public void setClickListener(RoutePlanClickListener itemClickListener) {
        clickListener = itemClickListener;
    }

    public RoutePlanAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        AppUtils.getTimeFormat(context);
        this.context = context;
        RoutePlanDao.getInstance(context);
    }

    @Override
    public RoutePlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        View view = LayoutInflater.from(
                parent.getContext()).inflate(R.layout.activity_route_plan, parent, false);
        Log.i("TAG", "onBindViewHolder");
        return new RoutePlanViewHolder(view);
    }

    @Override
    public void bindView(RoutePlanViewHolder viewHolder, Cursor cursor) {
        // The id is read with getInt and widened to long, so values above the int range do not
        // come back intact.
        long id = cursor.getInt(0);
        if (cursor == null) {
            return;
        } else {
            // Tagged under R.id.route_plan_id so a click listener can read the route plan id back
            // from the clicked layout.
            viewHolder.layout.setTag(R.id.route_plan_id, id);
            viewHolder.alternateActionButton.setImageResource(R.drawable.ic_action_about);
            viewHolder.routeNameView.setText(cursor.getString(1));
        }
        // Each bind sets a new listener, which replaces the one left on a recycled button.
        viewHolder.alternateActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    public class RoutePlanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView routeNameView;
        private final ImageButton alternateActionButton;
        private final LinearLayout layout;

        public RoutePlanViewHolder(View view) {
            super(view);
            layout = (LinearLayout) view.findViewById(R.id.routePlanLayout);
            routeNameView = (TextView) view.findViewById(R.id.routeNameTextView);
            alternateActionButton = (ImageButton) view.findViewById(R.id.alternateActionButton);
            // Every holder assigns the adapter's routePlanRepository field again; it is the same
            // singleton from the adapter's context each time.
            routePlanRepository = AssignedRouteStore.getInstance(context);
            layout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A click is dropped while no listener is set; otherwise the position may be
            // RecyclerView.NO_POSITION for an item that was just removed.
            if (clickListener != null) {
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

}
