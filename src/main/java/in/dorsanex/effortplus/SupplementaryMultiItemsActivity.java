/*
 * Shows a checkable list of the supplementary items that qualify for the discount lines passed in,
 * and returns the checked entity ids to the caller. onCreate chooses one of two loaders, depending
 * on whether the form has an enabled configuration. Each loader narrows candidate entity ids
 * through the DAOs, collects discount ids for each discount line, and groups the field records of
 * the resulting entities by entity id. recordPresetItems then seeds checkedMap before the adapter
 * binds any row, and every bind reads and writes that same map. checkedMap survives recreation
 * through the saved instance state, and onOKButtonClick turns its true entries into a list of
 * longs.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.PromotionDiscountStore;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.StringFieldsHolder;
import in.dorsanex.siemens.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SupplementaryMultiItemsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private RecyclerView.Adapter adapter;
    /**
     * Keyed by the entity id as a string, matching the checkbox tags; a false value records an
     * uncheck and is left out of the result.
     */
    private HashMap<String, Boolean> checkedMap;
    private Toolbar toolbar;
    private ProgressBar progressSpinner;


    private EntityDao settingsStore;
    EntityFieldDao calculator;
    PromotionDiscountStore formSpecRepo;
    List<StringFieldsHolder> discountItems;
    private TextView emptyView;
    /**
     * Built up across discount lines by the loaders as a comma-joined string; it starts empty and
     * is only ever appended to, never reset.
     */
    String selectedIds="";
    /**
     * Set by the loaders to the linked entity ids, which are then comma-joined to fetch their
     * field records.
     */
    List<String> selectedItems;
    RecyclerView recyclerView;

    /**
     * Comma-joined ids that were already picked. The checks compare whole ids between the commas.
     */
    String pickedSupplementaryItems;

    /**
     * Flattens the list of per-entity maps into two lists so that each row position maps to
     * exactly one entity id and its field records.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

        private List<Map<Long, List<AssignmentRecord>>> items;

        /**
         * itemIds and itemValues share indexes: position n holds the nth entry's key and value, in
         * each map's iteration order.
         */
        private List<Long> itemIds;
        private List<List<AssignmentRecord>> itemValues;

        public ItemAdapter(List<Map<Long, List<AssignmentRecord>>> items) {
            this.items = items;
            itemIds = new ArrayList<Long>();
            itemValues = new ArrayList<List<AssignmentRecord>>();
            if(this.items.size()>0) {
                for (int i = 0; i < this.items.size(); i++) {

                    for (Map.Entry<Long, List<AssignmentRecord>> entry : this.items.get(i).entrySet()) {

                        itemValues.add(entry.getValue());
                        itemIds.add(entry.getKey());


                    }
                }
            }
        }

        /**
         * If entitySpecIds lacks key 10 or 19, get returns null and equals(null) is false, so no
         * record matches and the row keeps only its title. A stored "true" (any case) checks the
         * box and disables it, so the user cannot uncheck it; for example, value "TRUE" on id 42
         * locks the row checked and stores "42" -> true.
         */
        private void bindItemState(HashMap<Integer, Long> entitySpecIds,ItemViewHolder holder,Long id,List<AssignmentRecord> assignments) {
            // Field spec 10 drives the checkbox, field spec 19 the quantity text
            for (AssignmentRecord message : assignments) {
                if (message.getFieldSpecId().equals(entitySpecIds.get(10))) {
                    Boolean value = message.getValue().equalsIgnoreCase("true");
                    // The checkbox is checked if the stored value is "true", if the item is
                    // already checked in checkedMap, or if it was picked earlier. checkedMap keys
                    // are strings, so the id is looked up as a string.
                    holder.checkBox.setChecked(value || Boolean.TRUE.equals(checkedMap.get("" + id)) || isPicked(id));
                    holder.checkBox.setEnabled(!value);
                    if( value || isPicked(id))
                        checkedMap.put("" + id, true);
                }
              else if (message.getFieldSpecId().equals(entitySpecIds.get(19))) {
                    holder.quantityView.setText(message.getValue());
                }
            }
        }

        @Override
        public int getItemCount() {
            return itemIds.size();
        }

        /**
         * Reads the form's unique id from the launching intent on every bind, then chooses which
         * field spec ids mark the checkbox state and the quantity.
         */
        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            List<AssignmentRecord> assignments = new ArrayList<AssignmentRecord>();
            String formSpecUniqueId = getIntent().getStringExtra("formSpecUniqueId");
            Long itemId = null;
            itemId = itemIds.get(position);
            assignments = itemValues.get(position);

            // The layout tag holds the Long id under a resource key, while the checkbox tag holds
            // the id as the string the listeners read back.
            holder.itemLayout.setTag(R.id.entiy_item_id, itemId);
            holder.viewButton.setVisibility(View.GONE);
            // The tag is set before binding because a recycled holder still carries its previous
            // listener. That listener reads the tag, so any change fired by setChecked during
            // binding is stored under the current row's id.
            holder.checkBox.setTag("" + itemId);

            // The title comes from the first record's name, so every entity is expected to carry
            // at least one record; an empty list would throw here.
            holder.titleView.setText(assignments.get(0).getName());
            if(formSpecRepo.hasEnabledConfiguration(formSpecUniqueId)){
                String supplementary=formSpecRepo.getSupplementaryMaster(formSpecUniqueId);
                Long masterTypeId=formSpecRepo.getTypeExtra(getIntent().getLongExtra("formSpecId",0),supplementary);
                HashMap<Integer, Long> entitySpecIds = new HashMap<Integer, Long>();

                // With no master type the map stays empty, and bindItemState then leaves the
                // checkbox and the quantity as they were.
                if(masterTypeId!=null) {
                    entitySpecIds = formSpecRepo.getEntityFieldSpecs(masterTypeId, 6);
                }
                bindItemState(entitySpecIds,holder,itemId,assignments);
            }else {
                // Forms with fixed field spec ids
                if (formSpecUniqueId.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")) {
                    // A form id that matches none of the three branches leaves the row with only
                    // its title bound.
                    bindSecondStateRecords(holder, itemId, assignments);
                } else if (formSpecUniqueId.equalsIgnoreCase("306df11d-967e-46c3-ae98-cb48a42bd307")) {
                    bindFirstStateRecords(holder, itemId, assignments);
                } else if (formSpecUniqueId.equalsIgnoreCase("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")) {
                    bindThirdStateRecords(holder, itemId, assignments);
                }
            }

            // A fresh listener replaces the one from the holder's previous row; it only records
            // the new state under the tag.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String clickedId = (String) buttonView.getTag();
                    checkedMap.put(clickedId, isChecked);
                }
            });
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_supplementary_items, parent, false);
            return new ItemViewHolder(v);
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView titleView,quantityView;
            public ImageButton viewButton;
            public CheckBox checkBox;

            private final LinearLayout itemLayout;

            public ItemViewHolder(View itemView) {
                super(itemView);

                itemLayout = (LinearLayout) itemView.findViewById(R.id.multiListItem);
                titleView = (TextView) itemView.findViewById(R.id.titleTextView);
                quantityView = (TextView) itemView.findViewById(R.id.quantity);
                viewButton = (ImageButton) itemView.findViewById(R.id.viewButton);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);

                itemLayout.setOnClickListener(this);

            }

            @Override
            public void onClick(View v) {

            }
        }
    }
    /**
     * Follows the same checkbox rules as bindItemState, but with fixed field spec ids compared as
     * strings: 80903 drives the checkbox and 80902 the quantity.
     */
    private void bindFirstStateRecords(SupplementaryMultiItemsActivity.ItemAdapter.ItemViewHolder holder, Long id, List<AssignmentRecord> assignments) {
        for (AssignmentRecord message : assignments) {
            switch (message.getFieldSpecId().toString()) {
                case "80903":
                    Boolean value=message.getValue().equalsIgnoreCase("true");
                    holder.checkBox.setChecked(value || Boolean.TRUE.equals(checkedMap.get("" + id)) || isPicked(id));
                    holder.checkBox.setEnabled(!value);
                    if(value || isPicked(id))
                        checkedMap.put("" + id, true);
                    break;
                case "80902":
                    holder.quantityView.setText(message.getValue());
                    break;

            }

        }
    }
    /**
     * Here 89460 drives the checkbox and 89459 the quantity, in the same way as
     * bindFirstStateRecords.
     */
    private void bindSecondStateRecords(SupplementaryMultiItemsActivity.ItemAdapter.ItemViewHolder holder, Long id, List<AssignmentRecord> assignments) {
        for (AssignmentRecord message : assignments) {
            switch (message.getFieldSpecId().toString()) {
                case "89459":
                    holder.quantityView.setText(message.getValue());
                    break;

                case "89460":
                    Boolean value=message.getValue().equalsIgnoreCase("true");
                    holder.checkBox.setChecked(value || Boolean.TRUE.equals(checkedMap.get("" + id)) || isPicked(id));
                    holder.checkBox.setEnabled(!value);
                    if(value || isPicked(id))
                        checkedMap.put("" + id, true);
                    break;
            }

        }
    }
    /**
     * Uses the same two ids and the same cases as bindSecondStateRecords.
     */
    private void bindThirdStateRecords(SupplementaryMultiItemsActivity.ItemAdapter.ItemViewHolder holder, Long id, List<AssignmentRecord> assignments) {
        for (AssignmentRecord message : assignments) {
            switch (message.getFieldSpecId().toString()) {
                case "89459":
                    holder.quantityView.setText(message.getValue());
                    break;

                case "89460":
                    Boolean value=message.getValue().equalsIgnoreCase("true");
                    holder.checkBox.setChecked(value || Boolean.TRUE.equals(checkedMap.get("" + id)) || isPicked(id));
                    holder.checkBox.setEnabled(!value);
                    if(value || isPicked(id))
                        checkedMap.put("" + id, true);
                    break;
            }

        }
    }

    /**
     * Matches whole trimmed ids: with "12, 7", id 7 matches " 7" after trimming, while id 1
     * matches neither entry. The field must be set, because split on null throws; the bind methods
     * only reach this call when the stored value is not "true".
     */
    private boolean isPicked(Long id) {
        for (String picked : pickedSupplementaryItems.split(",")) {
            if (picked.trim().equals(String.valueOf(id)))
                return true;
        }
        return false;
    }

    /**
     * Records forced and earlier picked items as checked, including rows that are never bound,
     * using the same field spec ids as the binding methods. Entries already in checkedMap are kept.
     */
    private void recordPresetItems(List<Map<Long, List<AssignmentRecord>>> items) {
        String formSpecUniqueId = getIntent().getStringExtra("formSpecUniqueId");
        String stateSpecId = null;
        if (formSpecRepo.hasEnabledConfiguration(formSpecUniqueId)) {
            Long masterTypeId = formSpecRepo.getTypeExtra(getIntent().getLongExtra("formSpecId", 0), formSpecRepo.getSupplementaryMaster(formSpecUniqueId));
            // Key 10 of the item field spec map is the state field; specId is null when the type
            // or the key is missing, and then nothing is seeded.
            Long specId = masterTypeId != null ? formSpecRepo.getEntityFieldSpecs(masterTypeId, 6).get(10) : null;
            if (specId != null)
                stateSpecId = specId.toString();
        } else if ("306df11d-967e-46c3-ae98-cb48a42bd307".equalsIgnoreCase(formSpecUniqueId)) {
            stateSpecId = "80903";
        } else if ("a3334edd-1884-4601-be10-43c232e3ceff".equalsIgnoreCase(formSpecUniqueId) || "5e9a4b8d-4e9b-4d4a-9350-e879e482c056".equalsIgnoreCase(formSpecUniqueId)) {
            stateSpecId = "89460";
        }
        // An unknown form id seeds nothing, so only bound rows can add entries.
        if (stateSpecId == null)
            return;
        for (Map<Long, List<AssignmentRecord>> itemMap : items) {
            for (Map.Entry<Long, List<AssignmentRecord>> entry : itemMap.entrySet()) {
                for (AssignmentRecord message : entry.getValue()) {
                    // The containsKey check keeps any entry restored from saved state, including a
                    // user's false. Otherwise an entity is marked when its state record is "true"
                    // or when its id was picked earlier.
                    if (stateSpecId.equals(message.getFieldSpecId().toString()) && !checkedMap.containsKey("" + entry.getKey())
                            && (message.getValue().equalsIgnoreCase("true") || isPicked(entry.getKey())))
                        checkedMap.put("" + entry.getKey(), true);
                }
            }
        }
    }

    /**
     * Chains the lookups in this order: entities of the promotion master valid on the date, then
     * items of the supplementary type among them, then discount ids for each usable discount line,
     * then linked ids, then their field records. It returns an empty list when there is no item
     * type, no candidates, no discount lines or no discount ids; otherwise it returns a list
     * holding a single map.
     */
    public List<Map<Long, List<AssignmentRecord>>> loadItemsByFormSpec(PromotionDiscountStore formSpecRepo, String customer, Long itemSpecId,String userIds,String date) {
        String promotionMaster=formSpecRepo.getPromotionMaster(customer);
       String entityIds ="";
        if(promotionMaster!=null) {
            HashMap<Integer, Long> MasterEntitySpecIds = formSpecRepo.getEntityFieldSpecs(Long.parseLong(promotionMaster), 4);
            // entityIds stays "" when the customer has no promotion master, and it is still passed
            // on to the candidate query.
            entityIds=calculator.findEntityIdsInRange(MasterEntitySpecIds, Long.parseLong(promotionMaster), customer, date);

        }
        String supplementaryItemMaster=formSpecRepo.getSupplementaryMaster(customer);
    Long itemTypeId=formSpecRepo.getTypeExtra(itemSpecId, supplementaryItemMaster);
        HashMap<Integer, Long> itemEntitySpecIds=new HashMap<Integer, Long>();

        String itemsAssignedToCurrentUser = "";
        List<Map<Long, List<AssignmentRecord>>> items = new ArrayList<Map<Long, List<AssignmentRecord>>>();
        if (itemTypeId != null) {
            itemEntitySpecIds = formSpecRepo.getEntityFieldSpecs(itemTypeId, 6);
            itemsAssignedToCurrentUser = calculator.findEntityIdsBySpecAndValues(itemEntitySpecIds, customer, entityIds, itemTypeId);
if(!TextUtils.isEmpty(itemsAssignedToCurrentUser) && discountItems != null && discountItems.size()>0){
    Map<Integer,Long> entitySpecIds=new HashMap<Integer,Long>();
    for(int i=0;i<discountItems.size();i++) {
        // Lines missing a quantity or a product are skipped. A quantity that is not numeric makes
        // parseDouble throw, and the exception leaves onCreate.
        if(discountItems.get(i).getQuantity() != null && discountItems.get(i).getProduct() != null) {
            double productQuantity = Double.parseDouble(discountItems.get(i).getQuantity());
            String selectedIdsStr=calculator.findDiscountIds(itemEntitySpecIds, customer, itemsAssignedToCurrentUser,discountItems.get(i).getProduct(),productQuantity,discountItems.get(i).getType());
            // Joins the results with commas only when both sides are non-empty: "" plus "5,6"
            // gives "5,6", then adding "9" gives "5,6,9", and an empty result leaves selectedIds
            // unchanged.
            if(!TextUtils.isEmpty(selectedIds) && !TextUtils.isEmpty(selectedIdsStr))
                selectedIds=selectedIds+","+selectedIdsStr;
            else
                selectedIds=selectedIds+selectedIdsStr;

        }
    }
    if(!TextUtils.isEmpty(selectedIds)) {
        selectedIds=settingsStore.normalizeIds(selectedIds);
        selectedItems=calculator.findLinkedEntityIds(itemEntitySpecIds, customer, selectedIds,userIds);

        // All selected entities go into one map, which the adapter later splits into rows.
        Map<Long, List<AssignmentRecord>> itemFieldsMap = calculator.groupEntityFieldsByEntity(itemEntitySpecIds, customer, TextUtils.join(",",selectedItems));
        if (itemFieldsMap != null)
            items.add(itemFieldsMap);
    }
}
        }
        return items;
    }

    /**
     * Follows the same flow as loadItemsByFormSpec, but runs the type-based queries with masterId
     * directly; customer is used only in the linked-id lookup. onCreate passes the form's unique
     * id as masterId.
     */
    public List<Map<Long, List<AssignmentRecord>>> loadItemsForCustomer(String masterId, String customer, String date) {
        String entityIds ="";

        entityIds=calculator.findEntityIdsInRangeByType(masterId,date);
                List<Map<Long, List<AssignmentRecord>>> items = new ArrayList<Map<Long, List<AssignmentRecord>>>();
        String itemsAssignedToCurrentUser = calculator.findEntityIdsBySpecLegacy(masterId, entityIds);
            if(!TextUtils.isEmpty(itemsAssignedToCurrentUser) && discountItems != null && discountItems.size()>0){
                Map<Integer,Long> entitySpecIds=new HashMap<Integer,Long>();
                for(int i=0;i<discountItems.size();i++) {
                    if(discountItems.get(i).getQuantity() != null && discountItems.get(i).getProduct() != null) {
                        double productQuantity = Double.parseDouble(discountItems.get(i).getQuantity());
                        String selectedIdsStr=calculator.findDiscountIdsForSpec(masterId, itemsAssignedToCurrentUser,discountItems.get(i).getProduct(),productQuantity,discountItems.get(i).getType());
                        if(!TextUtils.isEmpty(selectedIds) && !TextUtils.isEmpty(selectedIdsStr))
                            selectedIds=selectedIds+","+selectedIdsStr;
                        else
                            selectedIds=selectedIds+selectedIdsStr;

                    }
                }
                // With no discount ids, items stays empty and the empty view is shown.
                if(!TextUtils.isEmpty(selectedIds)) {
                    selectedIds=settingsStore.normalizeIds(selectedIds);
                    selectedItems=calculator.findLinkedEntityIdsByType(masterId, selectedIds,customer);

                    Map<Long, List<AssignmentRecord>> itemFieldsMap = calculator.groupEntityFieldsByList(masterId, TextUtils.join(",",selectedItems));
                    if (itemFieldsMap != null)
                        items.add(itemFieldsMap);
                }
            }

        return items;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores the toggle under the button's string tag, in the same way the per-row listener
        // does.
        String clickedId = (String) buttonView.getTag();
        checkedMap.put(clickedId, isChecked);
        new Handler().post(new Runnable() {
            public void run() {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entities_multiselect);
        EffortApplication.setSharedState(null);

        toolbar = findViewById(R.id.toolbar);

        progressSpinner = findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);


        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        EntitySpecDao.getInstance(getApplicationContext());
        settingsStore = EntityDao.getInstance(getApplicationContext());
        calculator = EntityFieldDao.getInstance(getApplicationContext());
        calculator = EntityFieldDao.getInstance(getApplicationContext());
        formSpecRepo = PromotionDiscountStore.getInstance(getApplicationContext());
        // Restores the checks after recreation; on a fresh start the map begins empty and is
        // seeded later by recordPresetItems.
        if (savedInstanceState != null) {
            checkedMap = (HashMap<String, Boolean>) savedInstanceState.getSerializable("checkedMap");
        } else {
            String[] ids = getIntent().getStringArrayExtra("ids");
            checkedMap = new HashMap<String, Boolean>();
        }

        ActionBar supportActionBar = getSupportActionBar();
        AppUtils.styleActionBar(supportActionBar);
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        supportActionBar.setTitle("Supplementary Items");

        emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setText("No Supplementary Items.");
        recyclerView = (RecyclerView) findViewById(R.id.entitiesRecyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);

        // A null or empty discountItems makes both loaders return an empty list.
        discountItems =(List<StringFieldsHolder>) getIntent().getSerializableExtra("discountItems");
        pickedSupplementaryItems=getIntent().getStringExtra("pickedSupplementaryItems");


        List<Map<Long, List<AssignmentRecord>>> itemEntityFields = new ArrayList<Map<Long, List<AssignmentRecord>>>();
        // The form's unique id is passed in the customer slot, formSpecId as itemSpecId, and the
        // customer extra as userIds.
        if(formSpecRepo.hasEnabledConfiguration(getIntent().getStringExtra("formSpecUniqueId"))) {
            itemEntityFields = loadItemsByFormSpec(formSpecRepo,getIntent().getStringExtra("formSpecUniqueId"),getIntent().getLongExtra("formSpecId",0),getIntent().getStringExtra("customer"), getIntent().getStringExtra("date"));
        }else{
            itemEntityFields = loadItemsForCustomer(getIntent().getStringExtra("formSpecUniqueId"),getIntent().getStringExtra("customer"), getIntent().getStringExtra("date"));
        }

        if (itemEntityFields != null && itemEntityFields.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // Must run before the adapter is set so that forced and earlier-picked rows that are never
        // scrolled into view are still returned by onOKButtonClick.
        recordPresetItems(itemEntityFields);
        adapter = new SupplementaryMultiItemsActivity.ItemAdapter(itemEntityFields);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate our menu from the resources by using the menu inflater.
        getMenuInflater().inflate(R.menu.entities, menu);

        // Hides the entries of the shared menu that this screen does not support.
        menu.findItem(R.id.pickNone).setVisible(false);
        menu.findItem(R.id.action_advanced_search).setVisible(false);
        menu.findItem(R.id.filterByEmployee).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);

        return true;

    }

    /**
     * Returns only the true entries, parsed back to Long, in HashMap order; {"42"=true, "7"=false}
     * yields [42]. Every key comes from a Long id, so parsing succeeds.
     */
    public void onOKButtonClick(View view) {
        ArrayList<Long> checkedIds = new ArrayList<Long>();
        for (String key : checkedMap.keySet()) {
            if (checkedMap.get(key)) {
                checkedIds.add(Long.parseLong(key));
            }
        }
        Intent intent = new Intent();
        intent.putExtra("localEntityIds", checkedIds);
        setResult(RESULT_OK, intent);
        finish();
        return;
    }

    @Override
    public void onClick(View v){

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving through the home button sets no result, so the caller receives the default
        // canceled result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);

    }
    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResume(this);
        EffortApplication.activityResumed();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saving the map lets the user's checks survive recreation, for example on rotation.
        savedInstanceState.putSerializable("checkedMap", checkedMap);
    }

}
