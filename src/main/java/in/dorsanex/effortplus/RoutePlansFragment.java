/*
 * Lists a user's assigned routes and the route plan templates they can assign, from a cursor that
 * the hosting RoutePlansActivity supplies through setCursor, with a heading row wherever the row
 * type changes. Tapping an assigned route opens its detail screen; tapping a template opens a
 * confirmation dialog that copies the template into a new assigned route starting today or on a
 * date picked later in onDateSet. The load-more button runs RouteFetchTask off the UI thread to
 * download older assigned routes, store them locally and restart the activity's loader so the list
 * is rebuilt. The fields awaitingDatePick, pendingRouteId and confirmDialog carry state from the
 * dialog to the date callback, and a null activity field marks the fragment as detached.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.TaggedDatePickerDialog;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CustomerStatusDao;
import in.dorsanex.effortplus.dao.RoutePlanDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.RoutePlan;
import in.dorsanex.effortplus.model.RoutePlan2;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RoutePlansFragment extends Fragment implements DatePickerDialog.OnDateSetListener {
    RecyclerView recyclerView;
    private Button loadMoreButton;
    /**
     * Set in onAttach and onCreateView and cleared in onDetach; background callbacks and setCursor
     * check it for null before touching the UI.
     */
    private RoutePlansActivity activity;
    private String emptyMessage;
    private RouteAdapter adapter;
    /**
     * Holds the id of the last route returned by the most recent fetch that returned any routes;
     * it is only written here, in onPostExecute.
     */
    private Long nextCursorId;
    private Context context;
    /**
     * Both flags are read from settings once in onCreateView, so a change to them only takes
     * effect when the view is created again.
     */
    boolean startWorkMandatory;
    boolean working;
    /**
     * Kept so the date picker button can close the confirmation dialog it sits in.
     */
    AlertDialog confirmDialog = null;

    private AssignedRouteStore routeStore;
    private RoutePlanDao routeRepository;
    private CustomerStatusDao activityCounter;
    private SettingsStore prefs;
    private TextView emptyView;
    private SimpleDateFormat dateFormat;
    private TaggedDatePickerDialog datePickerDialog;
    /**
     * Set when the date picker is opened from the confirmation dialog and cleared by onDateSet, so
     * date callbacks from any other source are ignored; pendingRouteId holds the template the
     * picked date belongs to.
     */
    boolean awaitingDatePick;
    private Long pendingRouteId;

    private void updateLoadMoreLabel() {
        loadMoreButton.setText("Fetch more routes from cloud");
    }

    /**
     * Copies the template with the given id into a new assigned route and stores it. Passing a
     * null date starts the route today; otherwise it starts on the given day.
     */
    private void createRoutePlan(Long id, Calendar selectedDate) {
        RoutePlan routePlan = routeRepository.getPlan(id);
        RoutePlan2 plan = new RoutePlan2();
        plan.setPlanId(id);
        plan.setCached(true);
        plan.setMinCustomers(routePlan.getMinCustomersToComplete());
        plan.setDirty(false);
        plan.setDeleted(false);
        long duration = routePlan.getDuration();
        plan.setDuration(duration);
        plan.setRouteName(routePlan.getRouteName());
        plan.setParentRouteId(0L);
        String startDate;
        String endDate;
        // The end date is inclusive: a duration of 3 days starting on the 10th gives an end date
        // of the 12th, because only duration - 1 days are added.
        if (selectedDate == null) {
            startDate = DateUtils2.today();
            endDate = DateUtils2.futureDate((int) duration - 1);
        } else {
            startDate = DateUtils2.formatDate(selectedDate);
            endDate = DateUtils2.futureDate(selectedDate, (int) duration - 1);
        }
        plan.setEndDate(DateUtils2.parseDate(endDate));
        plan.setStartDate(DateUtils2.parseDate(startDate));
        plan.setCustomers(routePlan.getCustomers());
        // A parent id of 0 and a false dirty flag mark the new route as non-recurring and not
        // waiting to sync.
        routeStore.saveRoute(plan, null);
        Toast.makeText(getActivity(), "Successfully created.", Toast.LENGTH_LONG).show();
    }

    /**
     * Binds both row kinds from one cursor. Columns are read by index: 0 is the offset row id, 1
     * the row type, 2 the title, 3 and 4 the start and end dates, 5 the completion value and 6 the
     * dirty flag.
     */
    private class RouteAdapter extends app.adapters.CursorRecyclerAdapter<RouteAdapter.RouteViewHolder> {
        public AdapterView.OnItemClickListener itemClickListener;
        private Context context;

        public RouteAdapter(Context context, Cursor cursor) {
            super(context, cursor);
            AppUtils.initDatabase(context);
            this.context = context;
        }

        @Override
        public RouteAdapter.RouteViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_route_plan, parent, false);
            return new RouteViewHolder(view);
        }

        /**
         * Reads the row's type and local id, decides whether a section heading is shown, and fills
         * counts, dates and icons from the local stores. It also installs a click listener that
         * captures that type and id.
         */
        @Override
        public void bindView(RouteViewHolder holder, Cursor cursor) {
            // Row ids carry the row type as an offset: assigned routes (type 1) or route plans (type 2)
            long routeId;
            // For example, a type 1 row with id 1000000000000042 gives route id 42, and a type 2
            // row with id 2000000000000007 gives template id 7.
            Integer type = cursor.getInt(1);
            if(type == 1) {
                routeId = cursor.getLong(0) - 1000000000000000L;
            } else {
                routeId = cursor.getLong(0) - 2000000000000000L;
            }
            if (cursor == null) return;
            // On the first row, the heading is shown only when the list starts with templates. On
            // later rows, it is shown when the type differs from the previous row.
            final int position = cursor.getPosition();
            if(position == 0){
                if(type == 2) {
                   holder.heading.setVisibility(View.VISIBLE);
                } else {
                  holder.heading.setVisibility(View.GONE);
                }
            } else if(cursor.moveToPosition(position - 1)){
                Integer previousType = cursor.getInt(1);
               if(previousType != type){
                   holder.heading.setVisibility(View.VISIBLE);
               }else {
                   holder.heading.setVisibility(View.GONE);
               }
                // The cursor is moved back to this row after peeking at the previous one, because
                // every later read in this method uses the current position.
                cursor.moveToPosition(position);
            }
            // The local id is stored on the row view under its own tag key, separate from the
            // cursor position.
            holder.itemLayout.setTag(R.id.route_item_id, routeId);
            final RoutePlan2 plan;
            Date now = new Date();
                holder.title.setText(cursor.getString(2));
                String complete = cursor.getString(5);
                holder.title.setTextColor(getResources().getColor(R.color.black));
            if (type == 1) {
                // Assigned route: the completed count comes from customer status records, and the
                // total is the number of comma-separated ids in the route's customer list plus its
                // added customer list.
                int counter = activityCounter.countCompleted(routeId);
                String ids, addedIds;
                plan = routeStore.findRouteByLocalId(routeId);
                if (plan != null) {
                    ids = plan.getCustomerIds();
                    addedIds = plan.getAddedCustomerIds();
                } else {
                    ids = "";
                    addedIds = "";
                }
                int totalCustomers = 0;
                if (!TextUtils.isEmpty(ids)) {
                    String[] customerIds = ids.split(",");
                    if (customerIds != null) {
                        totalCustomers = customerIds.length;
                    }
                }
                if (!TextUtils.isEmpty(addedIds)) {
                    String[] adddCustomerIds = addedIds.split(",");
                    if (adddCustomerIds != null) {
                        totalCustomers += adddCustomerIds.length;
                    }
                }
                // For example, ids "3,7,9", added ids "12" and 2 completed customers give the
                // label "(2/4)". A route missing from the store counts as 0 customers.
                String label = "(" + counter + "/" + totalCustomers + ")";
                holder.customerCount.setText(label);


                // Title colour priority: a non-empty completion value gives the completed colour.
                // Otherwise a past end date gives red, and any completed customer switches it to
                // blue, overriding red.
                if (!TextUtils.isEmpty(complete)) {
                    holder.title.setTextColor(getResources().getColor(R.color.completed_color));
                } else {
                    if (now.after(DateUtils2.parseDate(cursor.getString(4)))) {
                        holder.title.setTextColor(Color.RED);
                    }
                    if (counter > 0) {
                        holder.title.setTextColor(getResources().getColor(R.color.blue));
                    }
                }

                String isComplete = cursor.getString(5);
                if (plan != null) {
                    // A route counts as recurring when it has a parent route id other than 0. That
                    // choice selects the recurring variant of every icon below.
                    boolean isRecurring = plan.getParentRouteId() != null && !AppUtils.equalsLong(plan.getParentRouteId(), 0L);
                    // Icon priority is rejected first, then complete (any non-null completion
                    // value), then overdue when now is past the end date, and otherwise the normal
                    // icon. No icon is set when the route is missing from the store.
                    if (plan != null && plan.isRejected()) {
                        if (isRecurring) {
                            holder.typeIcon.setImageResource(R.drawable.item_recurring_route_plan_rejected);
                        } else {
                            holder.typeIcon.setImageResource(R.drawable.item_route_plan_rejected);
                        }
                    } else {
                        if (isComplete != null) {
                            if (isRecurring) {
                                holder.typeIcon.setImageResource(R.drawable.item_recurring_route_plan_completed);
                            } else {
                                holder.typeIcon.setImageResource(R.drawable.item_route_plan_completed);
                            }
                        } else {
                            Date now2 = new Date();
                            if (now2.after(DateUtils2.parseDate(cursor.getString(4)))) {
                                if (isRecurring) {
                                    holder.typeIcon.setImageResource(R.drawable.item_recurring_route_plan_overdue);
                                } else {
                                    holder.typeIcon.setImageResource(R.drawable.item_route_plan_overdue);
                                }
                            } else {
                                if (isRecurring) {
                                    holder.typeIcon.setImageResource(R.drawable.item_route_plan_recurring);
                                } else {
                                    holder.typeIcon.setImageResource(R.drawable.route_plans_home);
                                }
                            }
                        }
                    }
                }
                    Date startDate = DateUtils2.parseDate(cursor.getString(3));
                    Date endDate = DateUtils2.parseDate(cursor.getString(4));

                holder.time.setVisibility(View.VISIBLE);
                holder.time.setText(dateFormat.format(startDate) + " - " + dateFormat.format(endDate));
                holder.typeIcon.setVisibility(View.VISIBLE);

                // The dirty column is compared with the text "true"; any other value hides the
                // sync-pending icon.
                final String isDirty = cursor.getString(6);
                if ("true".equals(isDirty)) {
                    holder.syncIcon.setImageResource(R.drawable.ic_sync_pending);
                    holder.syncIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.syncIcon.setVisibility(View.GONE);

                }

                holder.typeIcon.setVisibility(View.VISIBLE);
            }else {
                // Template row: the count and duration labels come from the template store. The
                // type and sync icons are hidden because neither applies to templates.
                Long detailID = cursor.getLong(0) - 2000000000000000L;
                String label = routeRepository.getCustomerCount(detailID);
                holder.customerCount.setText(label);

                String duration = routeRepository.getDurationLabel(detailID);
                holder.time.setVisibility(View.VISIBLE);
                holder.time.setText("Duration: " + duration);
                holder.typeIcon.setVisibility(View.GONE);
                holder.syncIcon.setVisibility(View.GONE);
            }

            // Assigned routes open the detail screen. Templates open the assignment dialog. Both
            // are blocked with a message when settings require work to be started and it has not
            // been.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.logEvent("actionClick", "routeplan", "From routeplans", this.getClass().getSimpleName());
                    if (type == 1) {
                        RoutePlan2 clickedPlan = routeStore.findRouteByLocalId(routeId);
                        if (clickedPlan == null) return;
                        // Opening a route clears its dirty flag and saves it before the detail
                        // screen starts.
                        if (clickedPlan.getDirty() != null && clickedPlan.getDirty()) {
                            clickedPlan.setDirty(false);
                            routeStore.saveRoute(clickedPlan, null);
                        }
                        // This condition reduces to "working or not mandatory", so the else branch
                        // only runs when work is mandatory and not started.
                        if (startWorkMandatory && working || !startWorkMandatory) {
                            Intent intent = new Intent(context, RoutePlanDetailActivity.class);
                            intent.putExtra("_id", routeId);
                            startActivity(intent);
                        } else if (startWorkMandatory && !working) {
                            Toast.makeText(getActivity(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (startWorkMandatory && !working) {
                            Toast.makeText(getActivity(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        } else {
                            addAssignButton(routeId);
                        }
                    }
                }
            });
        }
        /**
         * Looks up the row's views once per holder. The holder's own click handler takes no
         * action, because the adapter sets the row's click listener on every bind.
         */
        public class RouteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final LinearLayout itemLayout;
            public TextView title;
            public TextView customerCount;
            public TextView time;
            public ImageView typeIcon;
            public ImageView syncIcon;
            public TextView heading;

            public RouteViewHolder(View view) {
                super(view);

                itemLayout = (LinearLayout) view.findViewById(R.id.list_item_route_plan);
                title = (TextView) view.findViewById(R.id.titleTextView);
                TextView extraInfo = (TextView) view.findViewById(R.id.extraInfoTextView);
                time = (TextView) view.findViewById(R.id.timeTextView);
                syncIcon = (ImageView) view.findViewById(R.id.syncImageView);
                ImageView next = (ImageView) view.findViewById(R.id.nextImageView);
                typeIcon = (ImageView) view.findViewById(R.id.typeImageView);
                customerCount = (TextView) view.findViewById(R.id.customerCountTextView);
                heading = view.findViewById(R.id.heading_text_view);
                itemLayout.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                }
            }
        };

    }

    /**
     * Swaps in the activity's cursor and switches between the list and the empty message. It does
     * nothing while detached or before onCreateView has created the adapter, although the
     * load-more button is made visible before the adapter check.
     */
    public void setCursor(Cursor cursor, int type) {
        if (activity != null) {
            loadMoreButton.setVisibility(View.VISIBLE);
            if(adapter == null){ return;}
            adapter.swapCursor(cursor);
            boolean isEmpty = cursor == null || cursor.getCount() == 0;
            updateEmptyState(isEmpty, type);
        }

    }

    /**
     * Exactly one of the empty text and the list is visible at a time. The text is reset to the
     * message given to newInstance on each call.
     */
    private void updateEmptyState(boolean isEmpty, int type) {
        emptyView.setText(emptyMessage);
        if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The host must be a RoutePlansActivity, or the cast throws. Only the application context is
     * kept, so it can outlive the activity in background work.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (RoutePlansActivity) activity;
        context = activity.getApplicationContext();
    }

    /**
     * Builds the older-routes request for the current employee, passing the given date as "before"
     * along with auth parameters.
     */
    private String buildFetchUrl(String before) {
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        int number = 10;
        // The page size grows by 10 on every call, so successive fetches in one view lifetime ask
        // for 10, 20, 30 routes, and onCreateView resets it to 0.
        pageSize += number;
        builder.appendEncodedPath("service/assignedRoute/before/" + prefs.getString("employeeId"));
        AppUtils.addAuthParams(context, builder, true);
        builder.appendQueryParameter("before", before);
        builder.appendQueryParameter("pageSize", pageSize + "");
        return builder.build().toString();
    }

    private int pageSize;

    /**
     * Looks up the singleton stores, reads the work flags and wires the list. The adapter starts
     * with no cursor; rows appear only after the activity calls setCursor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (RoutePlansActivity) getActivity();
        context = activity.getApplicationContext();
        routeStore = AssignedRouteStore.getInstance(context);
        routeRepository = RoutePlanDao.getInstance(context);
        prefs = SettingsStore.getInstance(context);
        activityCounter = CustomerStatusDao.getInstance(context);
        pageSize = 0;
        startWorkMandatory = prefs.getBoolean("startWorkMandatoryForActivities",
                false);
        working = prefs.getBoolean("working", false);
        dateFormat = AppUtils.createDateFormat(context);
        View view = inflater.inflate(R.layout.fragment_route_plans, container, false);
        loadMoreButton = (Button) view.findViewById(R.id.loadMoreButton);
        ((BaseActivity) getActivity()).setButtonTextColor(loadMoreButton);
        // In offline mode the load-more button starts disabled. onPostExecute re-enables it after
        // any fetch.
        if (AppUtils.isOfflineMode(context)) {
            loadMoreButton.setEnabled(false);
        }
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        recyclerView = (RecyclerView) view.findViewById(R.id.routeplansRecyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RouteAdapter(getActivity(), null);
        recyclerView.setAdapter(adapter);
        updateLoadMoreLabel();
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoadMoreButtonClick(v);
            }
        });

        return view;
    }

    /**
     * Clearing these fields makes pending background callbacks and setCursor skip their UI work
     * once the fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        context = null;
    }

    /**
     * Creates the pending template's route starting on the picked day if that day is today or
     * later. For example, if today is the 10th, picking the 9th shows a warning and picking the
     * 10th creates the route.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (awaitingDatePick) {
            Calendar selectedDate = Calendar.getInstance();
            // Clearing before setting leaves the picked date at midnight, matching today's
            // truncated time. Picking today therefore compares equal and is accepted.
            selectedDate.clear();
            selectedDate.set(year, monthOfYear, dayOfMonth);
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            if (today.after(selectedDate)) {
                Toast.makeText(activity, "Please select future date only", Toast.LENGTH_LONG).show();
            } else {
                createRoutePlan(pendingRouteId, selectedDate);
            }
        }
        // The pending flag is cleared whether or not a route was created, so a later callback
        // needs a new pick from the dialog.
        awaitingDatePick = false;
    }

    /**
     * Downloads older assigned routes and completed routes, stores them, and returns the id of the
     * last parsed assigned route, or null when nothing was stored or the request failed.
     */
    private class RouteFetchTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... args) {
            List<RoutePlan2> plans = new ArrayList<>();
            List<RoutePlan2> completeAssignedRoutes = new ArrayList<>();
            prefs = SettingsStore.getInstance(context);
            try {

                // The single argument is the date sent as the "before" parameter, not a URL.
                String url = args[0];
                String fetchUrl = buildFetchUrl(url);
                String resolveUrl = AppUtils.resolveUrl(fetchUrl, "");
                ApiResponseDao responseDao = ApiResponseDao.getInstance(context);
                // The resolved URL and the raw response are both saved through the response store
                // before they are checked or parsed.
                responseDao.saveResponse("fetch_previous_routes_url", resolveUrl);
                if (resolveUrl == null) {
                    return null;
                }
                okhttp3.OkHttpClient httpClient = AppUtils.newHttpClient(context);
                okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
                requestBuilder.url(resolveUrl);
                String json = httpClient.newCall(requestBuilder.build()).execute().body().string();
                responseDao.saveResponse("fetch_previousroutes_response_json", json);
                Object jsonValue = new JSONTokener(json).nextValue();
                // Any top-level JSON value other than an object is reported to the user and ends
                // the fetch with no result.
                if (!(jsonValue instanceof JSONObject)) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return null;
                }
                JSONObject jsonObject = (JSONObject) jsonValue;
                // A missing array counts as zero entries. Entries that parse to null are skipped.
                JSONArray assignedRouteArray = AppUtils.getArray(jsonObject, "assignedRoutes");
                JSONArray completeAssignedRoutesArray = AppUtils.getArray(jsonObject, "completedAssignedActivities");
                routeStore = AssignedRouteStore.getInstance(context);
                int assignedRouteCount = assignedRouteArray != null ? assignedRouteArray.length() : 0;
                int completeAssignedRouteCount = completeAssignedRoutesArray != null ? completeAssignedRoutesArray.length() : 0;

                // The "no more routes" message depends only on the assigned list; completed routes
                // in the same response are still stored.
                if (assignedRouteCount <= 0 && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "There are no more old assigned routes on the cloud.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                for (int i = 0; i < assignedRouteCount; i++) {
                    JSONObject routePlanJson = assignedRouteArray.getJSONObject(i);
                    RoutePlan2 plan = RoutePlan2.parseRoute(routePlanJson, context, false);
                    if (plan != null) {
                        plans.add(plan);
                    }
                }

                for (int i = 0; i < completeAssignedRouteCount; i++) {
                    JSONObject completeAssignedRoutePlanJson = completeAssignedRoutesArray.getJSONObject(i);
                    RoutePlan2 completePlan = RoutePlan2.parseRoute(completeAssignedRoutePlanJson, context, true);
                    if (completePlan != null) {
                        completeAssignedRoutes.add(completePlan);
                    }
                }
                // Routes without a dirty flag are marked dirty before saving. Assigned routes are
                // saved with saveRoute, and completed ones go through mergeRoute.
                for (RoutePlan2 plan : plans) {
                    if (plan.getDirty() == null) {
                        plan.setDirty(true);
                    }
                    routeStore.saveRoute(plan, null);
                }
                for (RoutePlan2 plan : completeAssignedRoutes) {
                    if (plan.getDirty() == null) {
                        plan.setDirty(true);
                    }
                    routeStore.mergeRoute(plan, null);
                }
                if (plans.size() > 0) {
                    return plans.get(plans.size() - 1).getId();
                }
            } catch (MalformedURLException e) {

            } catch (IOException e) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (JSONException | ParseException e) {

            }
            // Reached when no assigned route was parsed or an exception was caught. Only network
            // errors produce a message; URL, JSON and date parse errors end silently.
            return null;
        }

        /**
         * Runs on the UI thread. A non-null id restarts loader 0 in the activity so the list is
         * requeried with the stored routes.
         */
        @Override
        protected void onPostExecute(Long nextCursorId) {
            super.onPostExecute(nextCursorId);
            if (activity == null) {
                return;
            }
            if (nextCursorId != null) {
                activity.getSupportLoaderManager().restartLoader(0, null, activity);
                RoutePlansFragment.this.nextCursorId = nextCursorId;
            }
            activity.hideProgress();
            // Progress is hidden and the button re-enabled on every outcome, so a failed fetch can
            // be retried.
            loadMoreButton.setEnabled(true);
        }
    }

    /**
     * Starts a fetch of routes older than today. The button stays disabled until onPostExecute,
     * which keeps a second fetch from starting while one is running.
     */
    public void onLoadMoreButtonClick(View v) {
        activity.showProgress();
        String todaysDate = DateParser.format(AppUtils.currentDate());
        loadMoreButton.setEnabled(false);
        new RouteFetchTask().execute(todaysDate);
    }

    /**
     * Shows the confirmation dialog for assigning a template. The assign button always creates a
     * route starting today; only the date picker button shown on tab 2 leads to a chosen start
     * date through onDateSet.
     */
    public void addAssignButton(final Long routeId) {
        final RoutePlan plan = routeRepository.getPlan(routeId);
        Button addButton = new Button(activity);
        addButton.setText("Select Future Date");
        LinearLayout.LayoutParams layoutParams = createButtonLayoutParams();
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(addButton, layoutParams);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pending flag and template id must be set before the picker opens, because
                // onDateSet ignores callbacks without them.
                awaitingDatePick = true;
                pendingRouteId = routeId;
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog.OnDateSetListener listener = RoutePlansFragment.this;
                datePickerDialog = new TaggedDatePickerDialog(0, activity, listener, calendar);
                datePickerDialog.show();
                adapter.notifyDataSetChanged();
                if (confirmDialog != null && confirmDialog.isShowing()) {
                    confirmDialog.dismiss();
                }
            }
        });

        // Tab 1 offers assignment for today, and tab 2 adds the date picker button. On any other
        // tab the message stays empty and the button is hidden.
        String message = "";
        if (activity.getSelectedTabPosition() == 1) {
            addButton.setVisibility(View.GONE);
            linearLayout.setVisibility(View.GONE);
            message = "Assign " + plan.getRouteName() + " route plan for today with duration: " + routeRepository.getDurationLabel(routeId);
        } else if (activity.getSelectedTabPosition() == 2) {
            linearLayout.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            message = "Assign " + plan.getRouteName() + " route plan for future with duration: " + routeRepository.getDurationLabel(routeId);
        } else {
            linearLayout.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
        }
        // Without the "addRoute" setting only a permission message is shown and no dialog opens.
        final boolean addRoute = prefs.getBoolean("addRoute", false);
        if (!addRoute) {
            Toast.makeText(getActivity(), "You don't have Route Plan add permission", Toast.LENGTH_SHORT).show();

        } else {
            confirmDialog = new AlertDialog.Builder(activity)
                    .setTitle("Confirmation")
                    .setMessage(message + "")
                    .setView(linearLayout)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(getActivity().getString(R.string.assign), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (routeId != null) {
                                createRoutePlan(routeId, null);
                                adapter.notifyDataSetChanged();
                                dialogInterface.dismiss();
                            }
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
        }
    }

    /**
     * Full-width, content-height layout with margins taken from dimension resources.
     */
    private LinearLayout.LayoutParams createButtonLayoutParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_bottom);
        return layoutParams;
    }

    /**
     * The empty message is stored directly on the new fragment and shown by updateEmptyState when
     * the list has no rows.
     */
    public static RoutePlansFragment newInstance(String emptyMessage) {
        RoutePlansFragment routePlansFragment = new RoutePlansFragment();
        routePlansFragment.emptyMessage = emptyMessage;
        return routePlansFragment;
    }
}
