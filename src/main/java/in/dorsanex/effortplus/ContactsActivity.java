/*
 * Lets the user pick phone contacts from the device contacts provider and pass them on to
 * CustomerActivity. A CursorLoader queries phone rows sorted by display name, and onLoadFinished
 * hands the cursor to ContactsAdapter, which hides rows that repeat the previous row's contact id
 * and binds one checkbox per visible row. A user tap records the state in the static
 * checkedContacts map, keyed by contact id, and adds or removes that row's KeyValueHolder in
 * selectedContacts. The tap then rebuilds the menu so the done item shows only when something is
 * selected. Pressing done checks that 1 to 10 contacts are selected before starting
 * CustomerActivity with the list.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CursorRecyclerAdapter;
import in.dorsanex.effortplus.model.KeyValueHolder;
import in.dorsanex.siemens.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ContactsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,CompoundButton.OnCheckedChangeListener, Serializable {

    /**
     * Filled only by user taps on visible rows; it is saved under "selectedContacts" and restored
     * along with checkedContacts.
     */
    public static ArrayList<KeyValueHolder> selectedContacts ;
    private ContactsAdapter adapter;
    public MenuItem doneItem;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Maps a contact id string to its checked state. It is saved under "checkedMap" and read back
     * in onCreate so ticks survive recreation; an absent key reads as unchecked.
     */
    public static HashMap<String,Boolean> checkedContacts ;
    private TextView emptyView;
    private Toolbar toolbar;
    private Menu menu;


    public ContactsActivity() {
    }

    public static ContactsActivity newInstance() {
        return new ContactsActivity();
    }

    /**
     * True only when more than 10 entries are held, so exactly 10 passes and 11 fails.
     */
    private boolean exceedsSelectionLimit(ArrayList<KeyValueHolder> array ){
        final int MAX_SELECTION_LIMIT = 10;
        if(array.size()>MAX_SELECTION_LIMIT) {
            return true;
        }else{
            return  false;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The map holds only tapped contacts and is kept across reloads, so stored ticks stay.
        // A null or empty cursor shows the empty view in place of the list.
        if((data != null) && (data.getCount() > 0)){
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        adapter.changeCursor(data);

    }

    /**
     * Ignores changes that were not made by the user's press, stores the new state under the id
     * held in the view's tag, and redraws the list.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(!compoundButton.isPressed()){
            return;
        }
        String idInString = (String) compoundButton.getTag();
        checkedContacts.put(idInString, isChecked);
        compoundButton.setChecked(isChecked);
        adapter.notifyDataSetChanged();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        AppUtils.setupActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Import from Contacts");
        actionBar.setSubtitle("Contacts");
        // On recreation the saved map is restored; otherwise an empty map is started.
        if(savedInstanceState!=null){
            checkedContacts = (HashMap<String,Boolean>) savedInstanceState.getSerializable("checkedMap");
            selectedContacts = (ArrayList<KeyValueHolder>) savedInstanceState.getSerializable("selectedContacts");
        }else{
            getIntent().getStringArrayExtra("ids");
            checkedContacts = new HashMap<>();
            selectedContacts = new ArrayList<>();
        }
        new ArrayList<KeyValueHolder>();
        emptyView = (TextView) findViewById(R.id.empty_view);
        recyclerView = (RecyclerView)findViewById(R.id.contactRecyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ContactsAdapter(context,null);
        recyclerView.setAdapter(adapter);

        // Loader id 0 with this activity as callbacks, which leads to onCreateLoader below and
        // later to onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Queries all columns of every phone row, ordered by display name and then contact id
     * ascending. A contact with several numbers yields several rows sharing its name and id, so
     * they sort next to each other for isSameContactAsPrevious.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri phoneUri = Phone.CONTENT_URI;
        return new CursorLoader(getApplication(), phoneUri, null
                , null, null, Phone.DISPLAY_NAME + " ASC, " + Phone.CONTACT_ID + " ASC "
        );

    }

    /**
     * Binds phone rows to list items, showing only the first row of each run of rows with the same
     * contact id.
     */
    public class ContactsAdapter extends CursorRecyclerAdapter<ContactsAdapter.ContactViewHolder> {


        public ContactsAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        /**
         * Compares the current row's CONTACT_ID with the previous row's, ignoring case. Position 0
         * or less, or an empty id on either row, counts as different. For example, rows 4 and 5
         * that both hold contact id "17" give true for row 5.
         */
        public boolean isSameContactAsPrevious(Cursor cursor) {
            int currentPos = cursor.getPosition();
            if (currentPos <= 0) {
                return false;
            }
            String idString = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
            cursor.moveToPrevious();
            String oldIdString = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
            // The position must be restored because onBindViewHolder reads the name and number
            // from the same cursor right after this call.
            cursor.moveToPosition(currentPos);
            if (TextUtils.isEmpty(idString) || TextUtils.isEmpty(oldIdString)) {
                return false;
            }
            return idString.equalsIgnoreCase(oldIdString);


        }

        public class ContactViewHolder extends RecyclerView.ViewHolder {

            private final TextView nameView;
            private final TextView numberView;
            public CheckBox checkBox;
            private LinearLayout itemLayout;


            public ContactViewHolder(View itemView) {
                super(itemView);

                nameView = (TextView) itemView.findViewById(R.id.contactNameTextView);
                numberView = (TextView) itemView.findViewById(R.id.contactNoTextView);
                checkBox = (CheckBox) itemView.findViewById(R.id.pickContactsCheck);
                itemLayout = (LinearLayout)itemView.findViewById(R.id.itemView);

            }
        }

        @Override
        public void bindView(ContactViewHolder contactViewHolder, Cursor cursor) {
            ContactsActivity.newInstance();
            // Duplicate rows stay in the adapter but their layout is set GONE, so only the first
            // number of a contact is shown and can be picked.
            if(isSameContactAsPrevious(cursor)){
                contactViewHolder.itemLayout.setVisibility(View.GONE);
                return;
            } else {
                contactViewHolder.itemLayout.setVisibility(View.VISIBLE);
            }
            // A fresh holder is built on every bind and captured by the listener below, so the
            // entry added or removed belongs to this binding.
            KeyValueHolder keyValue = KeyValueHolder.newInstance();
            String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
            String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
            String id = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
            keyValue.setKey(name);
            keyValue.setValue(number);
            keyValue.reset(id);

            // The tag carries the contact id, so listeners can find the map key from the view
            // alone.
            contactViewHolder.checkBox.setTag(""+id);
            Boolean checked =  checkedContacts.get(""+id);
            // A recycled view's old listener may fire on this setChecked, because it is replaced
            // only afterwards, but its isPressed guard makes it return.
            contactViewHolder.checkBox.setChecked(checked!=null && checked);
            contactViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if(!compoundButton.isPressed()){
                        return;
                    }
                    checkedContacts.put((String) compoundButton.getTag(),isChecked);
                    if(isChecked){
                        selectedContacts.add(keyValue);
                    }else{
                        selectedContacts.remove(keyValue);
                    }
                    // Rebuilding the menu reruns onCreateOptionsMenu, which shows or hides done
                    // based on the new selectedContacts size.
                    invalidateOptionsMenu();
                }
            });
            contactViewHolder.nameView.setText(name);
            contactViewHolder.numberView.setText(number);
        }

        @Override
        public ContactsAdapter.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_contacts, parent, false);
            return new ContactsAdapter.ContactViewHolder(itemView);
        }

    }


    /**
     * Keeps a reference to the menu and shows the done item only while at least one contact is
     * selected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
       getMenuInflater().inflate(R.menu.contact, menu);
       this.menu = menu;
        doneItem = menu.findItem(R.id.done);
        if(selectedContacts.size()==0){
            doneItem.setVisible(false);
        }else{
            doneItem.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The up arrow acts as back; execution still falls through to the done check and the super
        // call.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        if(menuItem.getItemId() == R.id.done){

            // The limit is checked first, then emptiness, so only selections of 1 to 10 reach the
            // intent.
            if(exceedsSelectionLimit(selectedContacts)) {
                Toast.makeText(this, "Maximum 10 contacts can be selected", Toast.LENGTH_SHORT).show();
            }else if(selectedContacts.size()==0){
                Toast.makeText(this, "No Contact selected", Toast.LENGTH_SHORT).show();

            } else {
                    // This screen is finished so back does not return to it. The list goes as a
                    // Serializable extra, together with the action "pick" and the fromContact
                    // flag.
                    finish();
                    Intent CustomerActivityIntent = new Intent(this, CustomerActivity.class);
                    CustomerActivityIntent.setAction("pick");
                    CustomerActivityIntent.putExtra("fromContact", true);
                    CustomerActivityIntent.putExtra("selectedContact", selectedContacts);
                    startActivity(CustomerActivityIntent);
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("checkedMap",checkedContacts);
        outState.putSerializable("selectedContacts",selectedContacts);
    }
}
