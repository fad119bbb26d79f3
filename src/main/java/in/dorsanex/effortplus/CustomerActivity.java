/*
 * All details of one customer ("_id"): the fixed fields in ViewCustomerFragment and the customer's
 * form, read-only, in FormFragment. A new customer ("_id" or "localCustomerId" 0) is entered in
 * CustomerSummaryActivity, the customer screen that edits, and so is an edit of this one. The menu
 * also opens the customer's history and, when it has a location, its map.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.siemens.R;

public class CustomerActivity extends BaseActivity {

    private static final int MENU_EDIT = 1;
    private static final int MENU_HISTORY = 2;
    private static final int MENU_MAP = 3;

    /**
     * This is set only when onCreate does not finish early; the menu code relies on it being
     * non-null.
     */
    private Customer customer;

    public Customer getCustomer() {
        return customer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "_id" is read first, and "localCustomerId" is used only when "_id" is absent. With
        // neither, the id is 0 and the editor opens for a new customer.
        long customerId = getIntent().getLongExtra("_id", getIntent().getLongExtra("localCustomerId", 0L));
        if (customerId == 0L) {
            // The launching action passes through to the editor. finish() keeps this empty screen
            // out of the back stack.
            startActivity(new Intent(this, CustomerSummaryActivity.class).setAction(getIntent().getAction()).putExtra("_id", 0L));
            finish();
            return;
        }
        customer = CustomerRepository.getInstance(getApplicationContext()).getCustomer(customerId);
        // The configurable singular label is used lowercased in the message below and as the
        // prefix of the number row.
        String customerLabel = SettingsStore.getInstance(getApplicationContext()).getHtmlString("label_customer_singular", "Customer");
        // The id can point at a customer no longer stored; the screen then closes after a toast.
        if (customer == null) {
            Toast.makeText(this, "The selected " + customerLabel.toLowerCase() + " no longer exists on the device.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_customer);
        showToolbar(customer.getName());
        // The detail rows are added to the root view of the fragment placed in this layout.
        ViewGroup details = (ViewGroup) getSupportFragmentManager().findFragmentById(R.id.viewCustomerFragment).getView();
        addDetailRow(details, "Name", customer.getName());
        addDetailRow(details, "Type", customer.getCustomerTypeName());
        addDetailRow(details, customerLabel + " no", customer.getCustomerNo());
        addDetailRow(details, "Phone", customer.getPhone());
        addDetailRow(details, "Mobile", customer.getMobile());
        addDetailRow(details, "Email", customer.getEmail());
        addDetailRow(details, "Website", customer.getWebsite());
        addDetailRow(details, "Fax", customer.getFax());
        addDetailRow(details, "Address", customer.getAddress());
        addDetailRow(details, "Territory", customer.getTerritoryName());
        // Name, phone and email are merged into one multi-line value.
        addDetailRow(details, "Primary contact", contact(customer.getPrimaryContactName(),
                customer.getPrimaryContactPhone(), customer.getPrimaryContactEmail()));
        addDetailRow(details, "Secondary contact", contact(customer.getSecondaryContactName(),
                customer.getSecondaryContactPhone(), customer.getSecondaryContactEmail()));
        addDetailRow(details, "Remarks", customer.getRemarks());
        showSavedForm(customer.getLocalFormId());
    }

    /**
     * Joins the non-blank parts, trimmed, one per line. (" A ", null, "", "b") gives "A\nb"; all
     * blank gives "".
     */
    private static String contact(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.trim().isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(part.trim());
            }
        }
        return text.toString();
    }

    /** Shows the customer's form read-only; after the form is saved it shows the saved one. */
    public void showSavedForm(Long localFormId) {
        TrackingController form = (TrackingController) getSupportFragmentManager().findFragmentById(R.id.customerFormFragment);
        // A null or 0 form id means the customer has no form, so its fragment is hidden instead of
        // loaded.
        if (localFormId == null || localFormId == 0L) {
            getSupportFragmentManager().beginTransaction().hide((androidx.fragment.app.Fragment) form).commit();
            return;
        }
        // loadForm needs the spec id, which is looked up from the saved form.
        long formSpecId = FormRepository.getInstance(getApplicationContext()).getFormSpecIdByFormId(localFormId);
        form.loadForm(formSpecId, localFormId, false, 0L);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, "Edit");
        menu.add(Menu.NONE, MENU_HISTORY, Menu.NONE, "History");
        // The map entry appears only when both coordinates are set; MENU_MAP is then the only way
        // to reach the map.
        if (customer.getLatitude() != null && customer.getLongitude() != null) {
            menu.add(Menu.NONE, MENU_MAP, Menu.NONE, "Show on map");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_EDIT:
                // Edits go to the same editor as new customers, by local id with editMode on.
                startActivity(new Intent(this, CustomerSummaryActivity.class)
                        .putExtra("_id", customer.getLocalId()).putExtra("editMode", true));
                return true;
            case MENU_HISTORY:
                startActivity(new Intent(this, CustomerHistoriesActivity.class).putExtra("localCustomerId", customer.getLocalId()));
                return true;
            case MENU_MAP:
                startActivity(new Intent(this, MapActivity.class)
                        .putExtra("name", customer.getName())
                        .putExtra("latitude", customer.getLatitude())
                        .putExtra("longitude", customer.getLongitude())
                        .putExtra("address", customer.getAddress()));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
