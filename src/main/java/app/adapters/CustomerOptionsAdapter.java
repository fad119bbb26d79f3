/*
 * Turns the rows of a cursor into a list of customer options in sections that can collapse: forms,
 * drafts, job types, work specs and assigned works, picked by the integer in column 1. Column 0 is
 * each row's adapter id, and column 2 is its text or, for assigned works, a work spec id. Draft
 * and work rows carry their record ids plus a fixed offset. bindView sets the row body, shows a
 * section header by comparing the row with the previous cursor row, and wires the call, map and
 * expand buttons. Collapse state lives in expandedStates, which every row shares and which reaches
 * the views through notifyDataSetChanged. The call button fills detailsByKey through addEntry and
 * addPersonEntry and then builds a dial dialog from it.
 */
package app.adapters;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.BaseActivity;
import in.dorsanex.effortplus.EmployeesMapActivity;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldSummary;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.WorkActionAssignment;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.siemens.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The base class hands bindView a cursor already moved to the row. The context passed in must be a
 * BaseActivity that also implements OnExpandToggleListener, because the holder and the expand
 * button cast it to both types.
 */
public class CustomerOptionsAdapter extends CursorRecyclerAdapter<CustomerOptionsAdapter.OptionViewHolder> {
    /**
     * Used for DAO lookups, building dialogs and starting activities for the adapter's whole
     * lifetime.
     */
    private Context context;
    private SettingsStore settings;
    /**
     * Each repository is set once in the constructor from its singleton. Go by the declared type
     * rather than the field name: jobRepository loads forms, formRepository gives customer names,
     * personRepository gives work spec names, locationRepository gives works, activityRepository
     * gives form fields and itemTypeRepository gives field specs.
     */
    private FormRepository jobRepository;
    private CustomerRepository formRepository;
    private WorkSpecRepository personRepository;
    private WorksDao locationRepository;
    private FieldsDao activityRepository;
    private FieldSpecDao itemTypeRepository;
    /**
     * Singular job label from settings, used in the job section title as label plus " types".
     */
    private String label;
    /**
     * These flags are read once in the constructor, so a later settings change only takes effect
     * in a new adapter. formVisible gates forms and drafts, jobsVisible gates job types, and
     * workVisible gates work specs and assigned works.
     */
    private final boolean jobsVisible;
    private final boolean workVisible;
    private final boolean formVisible;

    /**
     * Holds the views of one list_item_customer_options row. Only the option layout sends clicks
     * to itemClickListener; the call, map and expand buttons get fresh listeners on each bind in
     * bindView.
     */
    public class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView sectionTitle;
        private final ImageView typeImage;
        private final ImageView nextImage;
        private final TextView titleText;
        private final TextView draftTimeText;
        private final LinearLayout customerOptionLayout;
        private final ImageView callButton;
        private final ImageView mapButton;
        private final ImageView expandCollapseButton;
        private LinearLayout detailsLayout;
        private final View divider;


        public OptionViewHolder(View view) {
            super(view);
            // The theme call on the next line casts the context, so the adapter's context must be
            // a BaseActivity. Only the header title and the expand icon are themed.
            sectionTitle = (TextView) view.findViewById(R.id.sectionTitle);
            ((BaseActivity)context).setCustomTheme(sectionTitle);
            typeImage = (ImageView) view.findViewById(R.id.typeImageView);
            nextImage = (ImageView) view.findViewById(R.id.nextImageView);
            titleText = (TextView) view.findViewById(R.id.titleTextView);
            LinearLayout parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
            draftTimeText = (TextView) view.findViewById(R.id.draftTimeTextView);
            customerOptionLayout = (LinearLayout) view.findViewById(R.id.customerOptionLayout);
            // The holder is its own click listener, so the row forwards to whatever listener is
            // set when the click happens, not when the holder was made.
            customerOptionLayout.setOnClickListener(this);
            callButton = (ImageView) view.findViewById(R.id.call);
            mapButton = (ImageView) view.findViewById(R.id.map);
            expandCollapseButton = (ImageView) view.findViewById(R.id.collapseExpandWorkdetailsImg);
            ((BaseActivity)context).setCustomTheme(expandCollapseButton);
            detailsLayout = (LinearLayout) view.findViewById(R.id.details);
            divider = view.findViewById(R.id.line);
        }

        @Override
        public void onClick(View v) {
            // Read at click time, so a listener set after the holders exist still gets clicks.
            // With no listener set, the click does nothing.
            OnItemClickListener itemClickListener = CustomerOptionsAdapter.this.itemClickListener;
            if (itemClickListener != null) {
                // The position comes straight from RecyclerView and is handed to the listener
                // unchanged.
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }

    }


    /**
     * Gets every repository singleton and reads the settings up front. The cursor goes to the base
     * class, which serves the rows from it.
     */
    public CustomerOptionsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        settings = SettingsStore.getInstance(context);
        jobRepository = FormRepository.getInstance(context);
        formRepository = CustomerRepository.getInstance(context);
        personRepository = WorkSpecRepository.getInstance(context);
        locationRepository = WorksDao.getInstance(context);
        activityRepository = FieldsDao.getInstance(context);
        itemTypeRepository = FieldSpecDao.getInstance(context);
        // Falls back to "Job" when no label is stored. The three flags below default to visible.
        label = settings.getHtmlString("label_job_singular", "Job");
        jobsVisible = settings.getBoolean("jobActivitiyVisibility", true);
        workVisible = settings.getBoolean("workActivityVisibility", true);
        formVisible = settings.getBoolean("formActivityVisibility", true);
    }

    /**
     * Set as the view id of every dialog row's right-hand layout, so all those rows share one id.
     * Being static, it is shared by every adapter instance.
     */
    static int defaultId = 0;
    /**
     * Key is a phone number, with the country code prefixed for employees who have one. Insertion
     * order is kept, so the dial dialog lists numbers in the order they were found. The map is
     * cleared and refilled on each call-button click.
     */
    LinkedHashMap<String, FieldSummary> detailsByKey = new LinkedHashMap<>();

    /**
     * Adds a role line for an employee, but only when that employee is in the visible employee set
     * and has a phone number. A null id is ignored. An existing entry is looked up by the key it
     * is stored under. A new entry is stored under country code plus number when a country code
     * exists.
     */
    private void addPersonEntry(Long personId, String action) {
        if (personId == null) return;
        // Membership is checked before the employee is loaded. Employees outside the visible set
        // add nothing, even when they own or created the work.
        if (EmployeeDao.getInstance(context).getVisibleEmpIds().contains(personId)) {
            EmployeeDao employeeDao = EmployeeDao.getInstance(context);
            Employee employee = employeeDao.getEmployeeByEmpId(personId);
            if (employee != null && employee.getPhoneNumber() != null) {
                // The lookup key matches the put below. With country code "44" and phone "123" the
                // key is "44123", so an earlier customer entry stored as "44123" merges with this
                // employee.
                FieldSummary summary = detailsByKey.get(employee.getCountryCode() != null ? employee.getCountryCode() + employee.getPhoneNumber() : employee.getPhoneNumber());
                if (summary == null) {
                    summary = new FieldSummary();
                    summary.setHeader(employee);
                    if (employee.getCountryCode() != null)
                        detailsByKey.put(employee.getCountryCode() + employee.getPhoneNumber(), summary);
                    else
                        detailsByKey.put(employee.getPhoneNumber(), summary);
                }
                // Appending instead of replacing lets one person collect several roles, such as
                // Owner and Creator, under one key.
                summary.getItems().add(action);
            }
        }
    }

    /**
     * Stores value under key and creates the group the first time the key is seen. A null or empty
     * key, such as a missing phone, is skipped. A repeated key appends, so one dialog row shows
     * every label for that number.
     */
    private void addEntry(String key, String value) {

        if (TextUtils.isEmpty(key)) return;
        FieldSummary summary = detailsByKey.get(key);

        if (summary == null) {
            summary = new FieldSummary();
            detailsByKey.put(key, summary);
        }
        summary.getItems().add(value);
    }


    /**
     * Implemented by the host context. The expand button casts the context to this type and passes
     * the cursor position stored in the button's tag.
     */
    public interface OnExpandToggleListener {
        void onExpandToggle(int position);
    }

    /**
     * Compares the section type in column 1 with the row before it. The cursor is moved back
     * before returning because bindView reads more columns and the position after this call. Row 0
     * returns false, so the first row always starts a section.
     */
    private boolean hasSameTypeAsPrevious(Cursor cursor) {
        int position = cursor.getPosition();
        if (position > 0) {
            int currentType = cursor.getInt(1);
            cursor.moveToPrevious();
            int prevType = cursor.getInt(1);
            cursor.moveToPosition(position); // reset to original
            return currentType == prevType;
        }
        return false;
    }

    /**
     * Works like hasSameTypeAsPrevious but compares column 2 as an int. For assigned works that
     * column holds the work spec id, so each run of rows with one spec gets a single header. Row 0
     * returns false.
     */
    private boolean hasSameStatusAsPrevious(Cursor cursor) {
        int position = cursor.getPosition();
        if (position > 0) {
            int currentId = cursor.getInt(2);
            cursor.moveToPrevious();
            int prevId = cursor.getInt(2);
            cursor.moveToPosition(position); // reset to original
            return currentId == prevId;
        }
        return false;
    }
    /**
     * Collapse state is stored as "true" or "false". Keys 1 to 5 are section types. For type 5,
     * keys are negated work spec ids taken from column 2. A type 5 spec with no entry counts as expanded.
     */
    LinkedHashMap<Long, String> expandedStates = new LinkedHashMap<>();
    /**
     * Notes of the current row's work spec. Each assigned-work bind overwrites them, so they only
     * hold for that bind.
     */
    private String customerNotes;

    /**
     * Runs for every row as it becomes visible, so the database lookups in the assigned-work body
     * and header run on each bind. Order: the body by type and collapse state, then the header
     * when the type (or, for type 5, the spec) changes, then new click listeners that capture this
     * row's type, id and text.
     */
    @Override
    public void bindView(final CustomerOptionsAdapter.OptionViewHolder holder, final Cursor cursor) {
        // Column 1 picks the section: 1 forms, 2 drafts, 3 jobs, 4 work, 5 assigned, as the case
        // comments mark.
        final int type = cursor.getInt(1);
        final String contentDesc = cursor.getString(2);

        final long adapterId = cursor.getLong(0);
        // Tags the option layout with the row id, so a click handler can read which item was
        // tapped from the view alone.
        holder.customerOptionLayout.setTag(R.id.customer_option_item_id, adapterId);

        holder.titleText.setText(contentDesc);
        // Marks all five section keys expanded on the first bind. Toggled values survive later
        // binds because seeding only happens while the map is empty. Keys for type-5 specs are
        // only added by the toggle.
        if (expandedStates.size() == 0) {
            expandedStates.put(1L, "true");
            expandedStates.put(2L, "true");
            expandedStates.put(3L, "true");
            expandedStates.put(4L, "true");
            expandedStates.put(5L, "true");
        }
        switch (type) {
            case 1: //Forms

                // A collapsed section hides only the details and the divider. The header logic
                // below still runs, so the first row of a collapsed section keeps its title and
                // expand icon.
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get(Long.valueOf(type)).equals("true")) {
                    holder.divider.setVisibility(GONE);
                    holder.detailsLayout.setVisibility(VISIBLE);
                    holder.typeImage.setVisibility(VISIBLE);
                    holder.nextImage.setVisibility(VISIBLE);
                    holder.callButton.setVisibility(GONE);
                    holder.mapButton.setVisibility(GONE);
                    holder.typeImage.setImageResource(R.drawable.ic_drawer_form_icon);
                    // Even in an expanded section, the option row is hidden when forms are turned
                    // off in settings.
                    holder.customerOptionLayout.setVisibility(formVisible ? VISIBLE : GONE);
                    holder.draftTimeText.setVisibility(GONE);
                    holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    holder.divider.setVisibility(GONE);
                    holder.detailsLayout.setVisibility(GONE);
                }
                break;
            case 2: //Drafts
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get(Long.valueOf(type)).equals("true")) {
                    holder.divider.setVisibility(GONE);
                    holder.detailsLayout.setVisibility(VISIBLE);
                    holder.draftTimeText.setVisibility(VISIBLE);
                    holder.typeImage.setVisibility(VISIBLE);
                    holder.nextImage.setVisibility(VISIBLE);
                    holder.callButton.setVisibility(GONE);
                    holder.mapButton.setVisibility(GONE);
                    SimpleDateFormat sdf = AppUtils.getDateTimeFormat(context);

                    // Draft rows carry the form id plus an offset: adapterId 2000000000000007
                    // gives form 7. That form's last saved time becomes the caption, in the app's
                    // date-time format.
                    Date lastSavedOn = jobRepository.getForm(adapterId - 2000000000000000L).getLastSavedOn();
                    holder.draftTimeText.setText("Draft on " + sdf.format(lastSavedOn));
                    holder.typeImage.setImageResource(R.drawable.ic_draft);
                    holder.customerOptionLayout.setVisibility(formVisible ? VISIBLE : GONE);
                    holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    holder.divider.setVisibility(GONE);
                    holder.detailsLayout.setVisibility(GONE);
                }
                break;
            case 3://jobs
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get(Long.valueOf(type)).equals("true")) {
                    holder.divider.setVisibility(GONE);
                    holder.detailsLayout.setVisibility(VISIBLE);
                    holder.typeImage.setVisibility(VISIBLE);
                    holder.nextImage.setVisibility(VISIBLE);
                    holder.callButton.setVisibility(GONE);
                    holder.mapButton.setVisibility(GONE);
                    holder.typeImage.setImageResource(R.drawable.ic_drawer_jobs);
                    // Same layout as forms, but gated by the jobs flag and shown with the jobs
                    // icon.
                    holder.customerOptionLayout.setVisibility(jobsVisible ? VISIBLE : GONE);
                    holder.draftTimeText.setVisibility(GONE);
                    holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    holder.divider.setVisibility(GONE);
                    holder.detailsLayout.setVisibility(GONE);
                }
                break;
            case 4://Work
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get(Long.valueOf(type)).equals("true")) {
                    holder.divider.setVisibility(GONE);
                    holder.detailsLayout.setVisibility(VISIBLE);
                    holder.typeImage.setVisibility(VISIBLE);
                    holder.nextImage.setVisibility(VISIBLE);
                    holder.callButton.setVisibility(GONE);
                    holder.mapButton.setVisibility(GONE);
                    holder.typeImage.setImageResource(R.drawable.ic_work);
                    // Work specs follow the same pattern, gated by the work flag.
                    holder.customerOptionLayout.setVisibility(workVisible ? VISIBLE : GONE);

                    holder.draftTimeText.setVisibility(GONE);
                    holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    holder.divider.setVisibility(GONE);
                    holder.detailsLayout.setVisibility(GONE);
                }
                break;
            case 5://Assigned
                // An assigned work's body shows only when the whole section (key 5) and its spec
                // group are both expanded. The spec key is minus the spec id, so contentDesc "12"
                // looks up key -12. A spec with no key yet counts as expanded; only an explicit
                // "false" collapses it.
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get(Long.valueOf(type)).equals("true")) {
                    if (expandedStates.get(-Long.parseLong(contentDesc)) != null && !expandedStates.get(-Long.parseLong(contentDesc)).equals("true")) {
                        holder.divider.setVisibility(GONE);
                        holder.detailsLayout.setVisibility(GONE);
                    } else {
                        // Unlike the other types, these rows show the divider and swap the type
                        // and arrow images for the call and map buttons.
                        holder.divider.setVisibility(VISIBLE);
                        holder.detailsLayout.setVisibility(VISIBLE);
                        holder.draftTimeText.setVisibility(GONE);
                        holder.typeImage.setVisibility(GONE);
                        holder.nextImage.setVisibility(GONE);
                        holder.callButton.setVisibility(VISIBLE);
                        holder.mapButton.setVisibility(VISIBLE);
                        SimpleDateFormat sdf = AppUtils.getDateFormat(context);
                        SimpleDateFormat stf = AppUtils.getTimeFormat(context);

                        // Work rows carry the work id plus an offset: adapterId 5000000000000042
                        // is work 42. That work's form, and the form's skeleton spec id, drive the
                        // lookups below.
                        Long formId = locationRepository.getFormIdForWork(adapterId - 5000000000000000L);
                        Long skelFormSpecId = jobRepository.getFormSpecIdByFormId(formId);
                        // contentDesc must parse as a long here, because for type-5 rows it is the
                        // work spec id.
                        customerNotes = WorkSpecRepository.getInstance(context).getWorkSpec(Long.valueOf(contentDesc)).getNotes();
                        // Notes that are empty, exactly two double quotes, or a bare CRLF count as
                        // no notes and become "".
                        if (!TextUtils.isEmpty(customerNotes) && !customerNotes.equalsIgnoreCase("\"\"") && !customerNotes.equalsIgnoreCase("\r\n")) {

                        } else {
                            customerNotes = "";
                        }
                        String readLine;

                        String formSummary = "";
                        // Literal backslash-r-backslash-n sequences in the stored text become real
                        // newlines, so the reader below splits the notes on them.
                        customerNotes = customerNotes.replace("\\r\\n", "\n");
                        BufferedReader br = new BufferedReader(new StringReader(customerNotes));
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        ArrayList<String> wspecNotesList = new ArrayList<>();
                        try {
                            // Each note line is trimmed before it is resolved. The reader wraps a
                            // StringReader, so the empty catch is not expected to run.
                            while ((readLine = br.readLine()) != null) {
                                wspecNotesList.add(readLine.trim());
                            }
                        } catch (IOException ignored) {
                        }
                        wspecNotesList.size();
                        if (wspecNotesList.size() > 0) {
                            for (String word : wspecNotesList) {
                                // Each note line is resolved against the work's form. Lines that
                                // resolve to empty text are dropped, and the rest are kept one per
                                // line.
                                String information = AppUtils.resolveNoteLine(context, word, null, formId, skelFormSpecId);
                                if (!information.isEmpty()) {
                                    formSummary += information + "\n";
                                }
                            }
                        }
                        LinkedHashMap<String, String> fieldSpecLabels;
                        // The form's field labels, in map order, become "label: value" lines
                        // placed before the notes.
                        fieldSpecLabels = activityRepository.getFieldLabels(formId);

                        String label_field;
                        FormField scheduledTimeFormField;
                        FormField completedTimeFormField;
                        // Finds this skeleton's spec ids for the scheduled and completed time
                        // fields. Their labels, and this form's fields for those specs, are looked
                        // up next.
                        Long scheduledTimeSpecId = itemTypeRepository.findIdBySkeletonAndForm(skelFormSpecId, ((EffortProvider.ColumnIds) null).SCHEDULED_TIME_FIELD_SPEC_ID);
                        label_field = itemTypeRepository.getLabelByIdAndForm(scheduledTimeSpecId, skelFormSpecId);
                        Long completedTimeSpecId = itemTypeRepository.findIdBySkeletonAndForm(skelFormSpecId, ((EffortProvider.ColumnIds) null).COMPLETED_TIME_FIELD_SPEC_ID);
                        String completedTimeLabelField = itemTypeRepository.getLabelByIdAndForm(completedTimeSpecId, skelFormSpecId);
                        scheduledTimeFormField = activityRepository.findFieldBySpecId(formId, scheduledTimeSpecId);
                        completedTimeFormField = activityRepository.findFieldBySpecId(formId, completedTimeSpecId);
                        String fieldValue = "";
                        for (Map.Entry<String, String> customerActivity_entry : fieldSpecLabels.entrySet()) {
                            fieldValue += customerActivity_entry.getKey() + ": " + customerActivity_entry.getValue() + "\n";
                        }
                        String scheduledTime = "";
                        // A time line is added only when the field exists and has a remote value.
                        // The value is parsed and printed as date, a space, then time, after the
                        // label and a colon with no space.
                        if (scheduledTimeFormField != null && scheduledTimeFormField.getRemoteValue() != null) {
                            Date scheduledTimDate = DateUtils2.parseDate(scheduledTimeFormField.getRemoteValue());
                            scheduledTime = label_field + ":" + sdf.format(scheduledTimDate) + " " + stf.format(scheduledTimDate) + "\n";
                        }

                        String completedTime = "";
                        if (completedTimeFormField != null && completedTimeFormField.getRemoteValue() != null) {
                            Date completedTimeDate = DateUtils2.parseDate(completedTimeFormField.getRemoteValue());
                            completedTime = completedTimeLabelField + ":" + sdf.format(completedTimeDate) + " " + stf.format(completedTimeDate) + "\n";
                        }
                        // Replaces the column-2 text set earlier with, in order: the field lines,
                        // resolved notes, scheduled time and completed time.
                        holder.titleText.setText(fieldValue + formSummary + scheduledTime + completedTime);
                        holder.customerOptionLayout.setVisibility(workVisible ? VISIBLE : GONE);
                        holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    }
                } else {
                    holder.divider.setVisibility(GONE);
                    holder.detailsLayout.setVisibility(GONE);
                }
                break;
            default:
                break;
        }
        // Rows of types 1 to 4 show a header only when their type differs from the previous row.
        // Type-5 rows always go to the switch, where the spec id decides.
        if (hasSameTypeAsPrevious(cursor) && type != 5) {
            holder.sectionTitle.setVisibility(View.GONE);
            holder.expandCollapseButton.setVisibility(GONE);
        } else {

            switch (type) {
                case 1:
                    if (formVisible) {
                        holder.sectionTitle.setVisibility(VISIBLE);
                        holder.expandCollapseButton.setVisibility(VISIBLE);
                        holder.sectionTitle.setText("Activities");
                        // The expand button's tag holds the header row's cursor position, which
                        // the toggle later passes to the host.
                        holder.expandCollapseButton.setTag(cursor.getPosition());
                        // The icon shows the section state: expand_inverse when expanded,
                        // collapse_inverse when collapsed.
                        if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get(Long.valueOf(type)).equals("true")) {
                            holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                        } else {
                            holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                        }
                    }
                    break;
                case 2:
                    // Drafts get their header whatever the settings say.
                    holder.sectionTitle.setVisibility(VISIBLE);
                    holder.expandCollapseButton.setVisibility(VISIBLE);
                    holder.sectionTitle.setText("Draft items");
                    holder.expandCollapseButton.setTag(cursor.getPosition());
                    if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get(Long.valueOf(type)).equals("true")) {
                        holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    } else {
                        holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                    }
                    break;
                case 3:
                    if (jobsVisible) {
                        holder.sectionTitle.setVisibility(VISIBLE);
                        holder.expandCollapseButton.setVisibility(VISIBLE);

                        // With the label "Job" the title reads "Job types".
                        holder.sectionTitle.setText(label + " types");
                        holder.expandCollapseButton.setTag(cursor.getPosition());
                        if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get(Long.valueOf(type)).equals("true")) {
                            holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                        } else {
                            holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                        }
                    }
                    break;
                case 4:
                    if (workVisible) {
                        holder.sectionTitle.setVisibility(VISIBLE);
                        holder.expandCollapseButton.setVisibility(VISIBLE);
                        holder.expandCollapseButton.setTag(cursor.getPosition());
                        holder.sectionTitle.setText("Work specs");
                        if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get(Long.valueOf(type)).equals("true")) {
                            holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                        } else {
                            holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                        }
                    }
                    break;
                case 5:
                    // Among assigned works, a new header starts whenever column 2, the spec id,
                    // differs from the previous row.
                    if (hasSameStatusAsPrevious(cursor)) {
                        holder.sectionTitle.setVisibility(View.GONE);
                        holder.expandCollapseButton.setVisibility(GONE);
                    } else {
                        holder.sectionTitle.setVisibility(VISIBLE);
                        holder.expandCollapseButton.setVisibility(VISIBLE);
                        // Uses the same spec-key rule as the body: only an explicit "false" for
                        // minus the spec id shows the collapsed icon. Apart from the map being
                        // non-empty, key 5 is not checked here.
                        if (expandedStates != null && expandedStates.size() > 0 && (expandedStates.get(-Long.parseLong(contentDesc)) == null || expandedStates.get(-Long.parseLong(contentDesc)).equals("true"))) {
                            holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_expand_inverse);

                        } else {
                            holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);

                        }
                        // The header's customer is read from the skeleton field value of the
                        // work's form, parsed as a long id. Its name joins the spec name, giving
                        // "Assigned <spec> works with <customer>".
                        Long formId = locationRepository.getFormIdForWork(adapterId - 5000000000000000L);
                        FieldsDao activityRepository = FieldsDao.getInstance(context);
                        Long customerId = Long.valueOf(activityRepository.getSkeletonFieldValue(formId));
                        String customerName = formRepository.getCustomerNameById(customerId);

                        holder.expandCollapseButton.setTag(cursor.getPosition());
                        holder.sectionTitle.setText("Assigned " + personRepository.getWorkSpecName(Long.valueOf(contentDesc)) + " works with " + customerName);
                    }
                    break;
                default:
                    break;
            }
        }

        // The listener is set on every bind, but the button is only visible on expanded
        // assigned-work rows. It captures adapterId and takes the work id from it by subtracting
        // the work offset.
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Work work = locationRepository.getWork(adapterId - 5000000000000000L);
                // If the work is not found, the click ends without showing a dialog.
                if (work == null) return;
                // detailsByKey is an adapter field, so it is cleared first to keep the previous
                // dialog's numbers out of this one.
                detailsByKey.clear();
                FieldsDao fieldsDao = FieldsDao.getInstance(context);
                FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
                CustomerRepository customerRepository = CustomerRepository.getInstance(context);
                // Scans the work's form fields. Field type 7 adds the customer's own, primary and
                // secondary phones; the customer id is parsed from the field's local value. Type 9
                // adds the field's remote value under the field's label.
                for (FormField field : fieldsDao.getFieldsForForm(work.getLocalFormId())) {
                    FieldSpec fieldSpec = fieldSpecDao.getCachedFieldSpec(field.getFieldSpecId());

                    // type 7: customer field
                    if (fieldSpec.getFieldType() == 7 && !TextUtils.isEmpty(field.getLocalValue())) {
                        long custId = Long.parseLong(field.getLocalValue());
                        Customer customer = customerRepository.getCustomerById(custId);
                        String custLabel = settings.getHtmlString("label_customer_singular", "Customer");
                        addEntry(customer.getPhone(), custLabel + " - " + customer.getName());
                        addEntry(customer.getPrimaryContactPhone(), "Primary - " + customer.getPrimaryContactName());
                        addEntry(customer.getSecondaryContactPhone(), "Secondary - " + customer.getSecondaryContactName());
                    }

                    // type 9: phone number field
                    if (fieldSpec.getFieldType() == 9)
                        addEntry(field.getRemoteValue(), fieldSpec.getFieldLabel());

                }
                // Owner and creator are added after the form fields. They merge into a customer
                // entry with the same number, or otherwise appear later in the dialog.
                addPersonEntry(work.getAssignedTo(), "Owner");
                addPersonEntry(work.getCreatedBy(), "Creator");
                WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(context);
                WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(context);
                // Next come everyone who performed an action in the work's history, then every
                // active action assignee. Each gets the action spec name as their role.
                for (WorkStatusHistoryDto dto : workStatusHistoryDao.getHistoriesByWorkId(adapterId - 5000000000000000L)) {
                    WorkActionSpec spec = workActionSpecDao.getActionSpec(dto.getActionSpecId());
                    addPersonEntry(dto.getModifiedBy(), "Performed " + spec.getName());
                }
                WorkActionAssignmentDao workActionAssignmentDao = WorkActionAssignmentDao.getInstance(context);
                for (WorkActionAssignment assignment : workActionAssignmentDao.getActiveAssignmentsForWork(adapterId - 5000000000000000L)) {
                    WorkActionSpec spec = workActionSpecDao.getActionSpec(assignment.getWorkActionSpecId());
                    addPersonEntry(assignment.getEmpId(), "Assignee of " + spec.getName());
                }
                // The dialog body is a scroll view with one horizontal row per phone, in map
                // order. If no numbers were found, the dialog shows only its title and Cancel.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                ScrollView scrollingContent = new ScrollView(context);
                LinearLayout contentLayout = new LinearLayout(context);
                // Padding values here are raw pixels, which is the unit setPadding takes.
                int contentPaddingPx = 40;
                contentLayout.setPadding(contentPaddingPx, contentPaddingPx, contentPaddingPx, contentPaddingPx);

                contentLayout.setOrientation(LinearLayout.VERTICAL);

                for (Map.Entry<String, FieldSummary> detail : detailsByKey.entrySet()) {

                    LinearLayout row = new LinearLayout(context);
                    LinearLayout rowLeft = new LinearLayout(context);
                    LinearLayout rowRight = new LinearLayout(context);
                    rowLeft.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));

                    TextView tvTitle = new TextView(context);
                    TextView tvValue = new TextView(context);
                    ImageView imgCall = new ImageView(context);
                    int padding = 20;
                    tvTitle.setPadding(padding, 0, padding, 0);
                    tvValue.setPadding(padding, 0, padding, 0);
                    row.setPadding(0, 10, 0, 40);
                    imgCall.setImageResource(R.drawable.ic_work_dialog_phone);
                    rowLeft.addView(imgCall);
                    rowLeft.setGravity(Gravity.CENTER);
                    rowLeft.setGravity(Gravity.CENTER_VERTICAL);
                    // The top line shows the group's display text from FieldSummary; the number
                    // below it is underlined.
                    tvTitle.setText((detail.getValue()).getDisplayText());
                    tvValue.setText(Html.fromHtml("<u>" + detail.getKey() + "</u>"));
                    tvValue.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.dark_primary_indigo));
                    tvValue.setSingleLine();
                    rowRight.setOrientation(LinearLayout.VERTICAL);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    rowRight.addView(tvTitle);
                    rowRight.addView(tvValue);
                    row.addView(rowLeft);
                    row.addView(rowRight);
                    rowRight.setId(defaultId);
                    // Tapping the text side opens the dialer with the number filled in;
                    // ACTION_DIAL does not place the call itself. The number is the map key,
                    // including any country-code prefix.
                    rowRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {

                            String dial = "tel:" + detail.getKey();
                            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(dial));
                            context.startActivity(callIntent);

                        }
                    });
                    contentLayout.addView(row);
                }


                scrollingContent.addView(contentLayout);
                alertDialog.setTitle("Dial");
                alertDialog.setView(scrollingContent);
                // Cancel closes the dialog without any further action.
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            }
        });
        // Opens the work-location map straight away when the stored location splits into exactly
        // two comma-separated parts; otherwise it asks for confirmation first.
        holder.mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String location = WorksDao.getInstance(context).getLocation(adapterId - 5000000000000000L);
                // A null location, or one with no comma, counts as unresolved. "yes" still opens
                // the map for this work, and "no" closes the prompt.
                if (location == null || location.indexOf(",") == -1) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(context);
                    adb.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = EmployeesMapActivity.createWorkLocationIntent(context, adapterId - 5000000000000000L);
                            context.startActivity(intent);
                        }
                    });
                    adb.setNegativeButton("no", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    adb.setMessage("Work location is not resolved, do you still want to launch Map").setTitle("Alert !");
                    AlertDialog alertDialog = adb.create();
                    alertDialog.show();
                    // Touching outside the prompt does not close it; this is set right after it is
                    // shown.
                    alertDialog.setCanceledOnTouchOutside(false);
                } else {
                    // For example, "1.5,2.5" splits into two parts and opens the map, while
                    // "1,2,3" has three parts and nothing happens.
                    String[] ss = location.split(",");
                    if (ss != null && ss.length == 2 && (ss[0] != null && ss[1] != null)) {
                        Intent intent = EmployeesMapActivity.createWorkLocationIntent(context, adapterId - 5000000000000000L);
                        context.startActivity(intent);
                    }
                }


            }
        });
        // Captured for the toggle listener, so a type-5 toggle uses the spec id from this bind.
        String keyText = contentDesc;

        // The context is cast to OnExpandToggleListener and told the header position first. State
        // then flips based on whether the details are currently shown, and every row is rebound.
        holder.expandCollapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnExpandToggleListener) context).onExpandToggle((Integer) holder.expandCollapseButton.getTag());

                // isShown also requires every ancestor to be visible. A header row of a collapsed
                // section has its details hidden, so clicking it expands.
                if (holder.detailsLayout.isShown()) {
                    holder.detailsLayout.setVisibility(View.GONE);
                    holder.sectionTitle.setVisibility(VISIBLE);
                    holder.detailsLayout.setTag(type);
                    holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                    // Types 1 to 4 flip their section key. An assigned work flips only its own
                    // spec key, for example spec 12 flips key -12, and leaves key 5 alone.
                    if (type != 5)
                        expandedStates.put(Long.valueOf(type), "false");
                    else
                        expandedStates.put(-Long.parseLong(keyText), "false");
                } else {
                    holder.expandCollapseButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    if (type != 5)
                        expandedStates.put(Long.valueOf(type), "true");
                    else
                        expandedStates.put(-Long.parseLong(keyText), "true");
                }
                // Rebinding every row applies the new state to the whole section, not just the row
                // that was clicked.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public OptionViewHolder onCreateViewHolder(final ViewGroup v, final int viewType) {
        // Create a new view.
        View cardView = LayoutInflater.from(v.getContext()).inflate(R.layout.list_item_customer_options, v, false);
        Log.i("TAG", "onBindViewHolder");
        return new OptionViewHolder(cardView);
    }

    /**
     * Receives the clicked view and the adapter position of an option row.
     */
    public interface OnItemClickListener {
        void onItemClick(final View view, final int position);
    }

    /**
     * Public and mutable; each holder reads it when a click happens.
     */
    public CustomerOptionsAdapter.OnItemClickListener itemClickListener;

    public void setItemClickListener(CustomerOptionsAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
