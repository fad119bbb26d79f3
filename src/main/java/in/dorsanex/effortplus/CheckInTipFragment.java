/*
 * Shows a banner for the customer the user is checked into, with a popup menu to add an activity,
 * check out or hide the banner. onCreateView takes the customer id from settings, and the label
 * and checked-in flag from the fragment arguments. Menu clicks then route to
 * CustomerOptionsActivity, to the check-out flow or to the Refreshable2 listener. The fragment
 * passes itself as the WorkSyncListener for check-out, and when a sync reports a check-out it
 * hides itself through a fragment transaction. showWorkDialog builds a list of buttons from the
 * visible work specs for starting a work entry.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import in.dorsanex.common.TipManager;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.siemens.R;

import java.util.List;

public class CheckInTipFragment extends Fragment implements WorkSyncListener {
    private Context context;
    SettingsStore settings;
    private Long customerId;
    String tipLabel = "";
    boolean checkedIn;
    private String customerLabel;

    private CheckInTipFragment fragment;
    private ImageView menuIcon;
    private androidx.appcompat.widget.PopupMenu popupMenu;
    public Refreshable2 listener;
    private WorkSyncListener callback;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_tip, container, false);
        menuIcon = (ImageView) view.findViewById(R.id.customerMenuItem);
        // This local TextView shadows the tipLabel field; the field, holding the customer name
        // text, is reached as this.tipLabel below.
        TextView tipLabel = (TextView) view.findViewById(R.id.checkInCustomerName);
        Bundle args = getArguments();
        fragment = this;
        context = getActivity();

        settings = SettingsStore.getInstance(getActivity());
        // The customer id comes from the shared "checkInCustomer" setting, not from the fragment
        // arguments.
        customerId = settings.getLong("checkInCustomer");
        settings.getHtmlString("label_form_singular", "Form");
        settings.getHtmlString("label_job_singular", "Job");
        customerLabel = settings.getHtmlString("label_customer_singular", "Customer");
        callback = this;

        if (args != null) {
            if (args.containsKey("tiplabeltext"))
                this.tipLabel = args.getString("tiplabeltext");
            if (args.containsKey("tipId"))
                args.getString("tipId");
            // The flag read under TipManager.canShowAdsKey becomes checkedIn, which decides
            // whether "Add activity" and "Hide" are offered in the menu.
            if (args.containsKey(TipManager.canShowAdsKey))
                checkedIn = args.getBoolean(TipManager.canShowAdsKey);
        }
        // The customer label is lowercased, so with the default label the text reads "You've
        // checked into customer: " followed by the name in bold.
        tipLabel.setText(Html.fromHtml("You've checked into " + customerLabel.toLowerCase() + ": " + "<b>" + this.tipLabel + "</b>"));
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When settings require starting work before activities and the user is not
                // working, a toast is shown and the menu does not open.
                boolean isStartWorkMandatory = settings.getBoolean("startWorkMandatoryForActivities", false);
                boolean working = settings.getBoolean("working", false);
                if (isStartWorkMandatory && !working) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.start_work_msg), Toast.LENGTH_SHORT).show();
                } else {
                    showPopupMenu(v);
                }
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        // Dismissing the popup here keeps it from staying on screen after the fragment leaves its
        // activity.
        super.onDetach();
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    private void startCheckOut() {
        // Proceeds only when GPS is available and AppUtils.canCheckOut allows this customer;
        // otherwise nothing happens here. This fragment is passed as the callback, so the flow's
        // result arrives in onSyncRequested.
        if (AppUtils.isGpsAvailable(context)) {
            if (AppUtils.canCheckOut(customerId, context, null, null)) {
                String title = getString(R.string.check_out_dialog) + " " + tipLabel;
                AppUtils.startCheckOutFlow((Activity) context, callback, title, customerId, null, 4200);
            }
        }
    }

    @Override
    public void onSyncRequested(String pendingTitle, CheckInOutContinueOptionsDto checkInOutContinueOptions,
                                boolean isCheckIn, boolean requireRecaptcha, CurrentLocationCallback currentLocationCallback) {
        // Only a check-out hides the banner, and isAdded guards against using getActivity() once
        // the fragment is detached.
        if (!isCheckIn) {
            if (isAdded()) {
                androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(fragment);
                fragmentTransaction.commit();
            }
        }

    }

    @SuppressLint("InflateParams")
    public void showWorkDialog(final Long customerId) {
        WorkSpecRepository workSpecRepository = WorkSpecRepository.getInstance(getActivity());
        final AlertDialog dialog = new AlertDialog
                .Builder(getActivity()).create();
        ScrollView scrollView = (ScrollView) LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog_for_actions, null);
        LinearLayout parent = (LinearLayout) scrollView.findViewById(R.id.parent);
        List<WorkSpec> visibleWorkSpecs = workSpecRepository.getVisibleWorkSpecs();
        // With no visible work specs the dialog is never shown; specs without a form spec unique
        // id get no button.
        if (visibleWorkSpecs != null && visibleWorkSpecs.size() > 0) {
            TextView textView = new TextView(getActivity());
            textView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setText("Please select your next work:");
            parent.addView(textView);
            for (final WorkSpec workSpec : visibleWorkSpecs) {
                if (workSpec.getFormSpecUniqueId() != null) {
                    Button eachBtn = new Button(getActivity());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        eachBtn.setAllCaps(true);
                    eachBtn.setText(workSpec.getName());
                    eachBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Visibility is checked again when the button is clicked; a spec that
                            // is not visible gets a toast instead of opening WorkActivity.
                            if (workSpec.getVisible()) {
                                dialog.dismiss();
                                Intent intent = new Intent(getActivity(),
                                        WorkActivity.class);
                                intent.setAction("fillforcustomers");
                                intent.putExtra("_id", 0L);
                                intent.putExtra("localCustomerIdForJob", customerId);
                                intent.putExtra("workSpecId", workSpec.getId());
                                intent.putExtra("editMode", true);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getActivity(),
                                        "You don't have permission to access this work.",
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    });
                    parent.addView(eachBtn);
                }
            }
            dialog.setView(scrollView);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    protected void showPopupMenu(View view) {
        popupMenu = new androidx.appcompat.widget.PopupMenu(getActivity(), view, Gravity.RIGHT);
        settings.getInt("productCode", 0);

        boolean addJob = settings.getBoolean("addJob", true);
        boolean addForm = settings.getBoolean("addForm", true);

        // In offline mode neither "Add activity" nor "Check out" is added, so at most "Hide"
        // appears, and only when checked in.
        if (!AppUtils.isOfflineMode(getActivity())) {
            // "Add activity" needs checkedIn plus either addJob or addForm, both of which default
            // to true when unset.
            if (addJob || addForm) {
                if (checkedIn) {
                    popupMenu.getMenu().add(65536, R.id.add_form, 0, "Add activity");
                }
            }
            popupMenu.getMenu().add(65536, R.id.checkout, 0, getResources().getString(R.string.check_out));
        }
        if (checkedIn) {
            popupMenu.getMenu().add(65536, R.id.hide, 0, "Hide");
        }

        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Clicks are ignored once the fragment is detached, since getActivity() would give no
                // context.
                if (!isAdded())
                    return false;
                if (menuItem.getItemId() == R.id.add_job) {
                    Intent intent = new Intent(getActivity(), JobActivity.class);
                    intent.putExtra("localCustomerId", customerId);
                    startActivity(intent);
                } else if (menuItem.getItemId() == R.id.add_work) {
                    showWorkDialog(customerId);
                } else if (menuItem.getItemId() == R.id.add_form) {
                    Intent intent = new Intent(getActivity(), CustomerOptionsActivity.class);
                    intent.setAction("fillforcustomers");
                    intent.putExtra("localCustomerIdForJob", customerId);
                    startActivity(intent);
                } else if (menuItem.getItemId() == R.id.checkout) {
                    // Check-out is tested again against AppUtils.isCheckoutAllowed at click time,
                    // before startCheckOut runs.
                    if (!AppUtils.isCheckoutAllowed(getActivity())) {
                        return false;
                    }
                    startCheckOut();
                } else if (menuItem.getItemId() == R.id.hide) {
                    if (listener != null)
                        listener.refresh();
                }
                // Every branch returns false, reporting the click as not consumed.
                return false;
            }
        });
    }
}
