package in.dorsanex.effortplus;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.model.EntityFilteringCriteria;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFilteringCriteria;
import in.dorsanex.siemens.R;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class FormFragment extends Fragment implements
        View.OnFocusChangeListener, TrackingController,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {

    private EntityDao choiceLookup;
    private FormSpecDao customerIdRepository;
    private FormRepository formStore2;

    LinearLayout.LayoutParams fieldLayoutParams, childLayoutParams;

    View rootView;
    Context context;

    FormField2 focusedItem;

    private long formSpecId, formId2, parentRowId;
    private boolean editMode, canEdit, fromCustomer, enabled;
    private Long selectedId;

    enum RefreshReason {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }

    //multi-select list field: selected items with a remove button each, plus a button to pick more
    void addMultiSelectControls(FormField2 field, LinearLayout parentView, int index, int position) {

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        final Button multiPickButton = new Button(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            multiPickButton.setAllCaps(true);
        }

        multiPickButton.setBackgroundResource(0);


        //set multi-selected data
        String localValue = field.getLocalValue();
        if (!TextUtils.isEmpty(localValue)) {
            // Stored value looks like "[3, 7]". Brackets are stripped and it is split on commas,
            // giving "3" and " 7", which are trimmed below.
            String[] selectedListId = localValue.replace("[", "").replace("]", "").trim().split(",");
            if (selectedListId != null && selectedListId.length > 0) {
                for (int i = 0; i < selectedListId.length; i++) {
                    // Literal "null" entries are skipped so that Long.parseLong below does not
                    // receive them.
                    if (selectedListId[i].equals("null"))
                        continue;
                    selectedListId[i] = selectedListId[i].trim();
                    LinearLayout childLayout = new LinearLayout(context);
                    childLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                    lp.leftMargin = 0;
                    lp.rightMargin = 0;
                    lp.topMargin = 0;
                    lp.bottomMargin = 0;
                    final TextView textView = new TextView(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    else
                        textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    textView.setPadding(0, 10, 0, 5);
                    // Each id must be numeric, or Long.parseLong throws NumberFormatException and
                    // building the field fails.
                    textView.setText(choiceLookup.getEntityName(Long.parseLong(selectedListId[i])));
                    childLayout.addView(textView, lp);
                    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = 6;
                    lp.rightMargin = 0;
                    lp.topMargin = 0;
                    lp.bottomMargin = 0;
                    TextView cross_textView = new TextView(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        cross_textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    else
                        cross_textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    cross_textView.setPadding(0, 10, 0, 5);
                    cross_textView.setText(" X ");
                    // The row's own id is kept on the remove view so the shared click listener
                    // knows which entry to drop.
                    cross_textView.setTag(R.id.delete_list_item, selectedListId[i]);
                    cross_textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String deletetag = (String) v.getTag(R.id.delete_list_item);
                            String modifyStringofId = null;
                            // The value is read again at click time because earlier removals may
                            // have changed it since the rows were built.
                            String localValue = field.getLocalValue();
                            if (!TextUtils.isEmpty(localValue) && !TextUtils.isEmpty(deletetag)) {
                                String[] IdList = localValue.split(",");
                                modifyStringofId = AppUtils.removeId(IdList, deletetag);
                                field.setLocalValue(modifyStringofId);
                            }
                            // The field is marked as focused before the refresh so the rebuilt
                            // form can return to it.
                            focusedItem=field;
                            refreshForm(RefreshReason.FromNormal);
                        }
                    });
                    childLayout.addView(cross_textView, lp);
                    layout.addView(childLayout, childLayoutParams);
                    AppUtils.updateListLayout(context, layout);
                }
                // The grey background is applied only when the field already has a selection.
                layout.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
            }
        }
        multiPickButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                focusedItem = field;
                String[] selectedListId = null;
                // A local value takes precedence. The remote value is used only when there is no
                // local one.
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    String localValue = field.getLocalValue();
                    if (!TextUtils.isEmpty(localValue))
                        selectedListId = localValue.replaceAll(" ", "").split(",");
                } else if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    String str = field.getRemoteValue();
                    if (!TextUtils.isEmpty(str)) {
                        str.replace(" ", "");
                        selectedListId = str.split(",");
                        //map remote ids to local ids where known
                        for (int i = 0; i < selectedListId.length; i++) {
                            selectedListId[i] = selectedListId[i].trim();
                            Long cId = choiceLookup.getLocalId(Long.parseLong(selectedListId[i]));
                            if (cId != null) {
                                selectedListId[i] = cId + "";
                            }
                        }
                    }
                }
                List<EntityFilteringCriteria> filteringCriterias;
                // Filtering criteria are built only when index is 1. Otherwise the picker gets an
                // empty list.
                if (index == 1)
                    filteringCriterias = resolveDisplayValues(field, 1);
                else
                    filteringCriterias = new ArrayList<>();

                Intent intent = new Intent(context, EntitiesForMultiListActivity.class);
                intent.setAction("pick");
                intent.putExtra("ids", selectedListId);
                intent.putExtra("filteringCriterias", (ArrayList)filteringCriterias);
                // The field's type extra holds the entity type id and must parse as a long.
                intent.putExtra("_id", Long.parseLong(field.getTypeExtra()));
                // Request code 9 marks this result as a multi-select pick when it comes back.
                startActivityForResult(intent, 9);
            }

        });
        // The list goes in above the pick button, and both are stored on the field so later
        // refreshes can reach them.
        parentView.addView(layout, fieldLayoutParams);
        parentView.addView(multiPickButton, fieldLayoutParams);

        field.setView(layout);
        field.setSubView(multiPickButton);
        multiPickButton.setText("Click to pick " + field.getLabel());
    }

    @Override
    public void updateActionStatus(Long SpecId, Long formid, boolean editMode, boolean enabled, boolean canEdit, boolean deleteData) {
        this.editMode = editMode;
        this.canEdit = canEdit;
        this.enabled = enabled;
        this.fromCustomer = enabled;
        if (SpecId != null) {
            formSpecId = SpecId;
            formId2 = formid;
            // parentRowId is looked up from the spec id passed in, before it is replaced below.
            parentRowId = customerIdRepository.getLatestVersionId(formSpecId);
            // When an existing form is opened outside edit mode, the form's own spec takes over,
            // unless the lookup returns 0.
            if (formId2 != 0 && !this.editMode) {

                long formSpecId = formStore2.getFormSpecIdByFormId(formId2);
                if (formSpecId != 0) {
                    this.formSpecId = formSpecId;

                }
            }

            // The spec id is then moved to its latest version, but only when one with a positive
            // id exists.
            Long id = customerIdRepository.getLatestVersionId(formSpecId);

            if (id != null && id > 0) {
                formSpecId = id;
            }

            showMessageDialog(context.getString(R.string.loading));
            DataLoadTask loadTask = new DataLoadTask(deleteData);
            try {
                // get() blocks the calling thread until the load task finishes, so the form is
                // loaded when this method returns.
                loadTask.execute().get();
            } catch (InterruptedException e) {

            } catch (ExecutionException e) {

            }
        }

    }

    public void openFormPicker(FormField2 field, Long id) {
        ArrayList<FormFilteringCriteria> criteria = resolveRelatedDisplayValues(field, 1, null);

        Intent intent = FormsActivity.createIntent(context, id, FormsActivity.FormsMode.PICK, formId2, null, null, criteria);
        // Request code 31 marks this result as a form pick.
        startActivityForResult(intent, 31);
    }
}
