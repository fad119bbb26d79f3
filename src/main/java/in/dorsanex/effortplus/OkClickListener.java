/*
 * Handles OK in the instance-number dialog. It reads the typed count and checks it, together with
 * the existing instances, against the spec's maximum. It then either creates that many instances
 * and adds their cards, or shows a toast and leaves the dialog open. All the state it needs comes
 * from its NumberDialogListener parent, which showNumberDialog fills.
 */
package in.dorsanex.effortplus;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import in.dorsanex.siemens.R;

import java.util.List;

class OkClickListener implements View.OnClickListener {
    final NumberDialogListener parent;

    OkClickListener(NumberDialogListener numberDialogListener) {
        this.parent = numberDialogListener;
    }

    @Override
    public void onClick(View view) {
        String sectionNumberString = parent.text.getText().toString();
        // An empty box closes the dialog without adding anything.
        if (TextUtils.isEmpty(sectionNumberString)) {
            parent.dialog.dismiss();
        } else {
            int sectionNumber = Integer.parseInt(sectionNumberString);
            // Existing plus new instances may not exceed the maximum: max 10 with 3 existing
            // accepts up to 7, while 8 shows the toast. A null maximum accepts any number the
            // five-digit box allows.
            if (parent.spec.getMaxEntries() == null || parent.spec.getMaxEntries() >= (parent.existingCount + sectionNumber)) {
                parent.dialog.dismiss();
                // Each pass appends one instance and saves the section as expanded.
                for (int i = 0; i < sectionNumber; i++) {
                    FormItem.addSectionGroupAppended(parent.renderer.activity, parent.renderer.form.getSectionSpecId(),
                            null, null, null, null, null);
                    parent.renderer.form.setExpanded(true);
                    parent.renderer.form.saveItem(parent.renderer.activity.getDatabase());
                }
                LinearLayout instancesLayout;
                // With group-by categories the target layout comes from a group view id tag read
                // from the clicked OK button; otherwise the cards go into groups_layout.
                if (parent.renderer.form.getSectionSpec(parent.renderer.activity).hasGroupByCategories()) {
                    int sectionGroupViewId = (Integer) view.getTag(R.id.tag_section_group_view_id);
                    CardView groupLayout = parent.renderer.findView().findViewById(sectionGroupViewId);
                    instancesLayout = groupLayout.findViewWithTag("instances_layout");
                } else {
                    instancesLayout = parent.renderer.findView().findViewWithTag("groups_layout");
                }
                // All instances are passed again, and addInstanceCard only builds cards for view
                // ids it does not find, so only the new instances get new cards.
                List<FormItem> groups = FormItem.findSectionGroupItems(parent.renderer.activity.getDatabase(), parent.sectionSpecId, parent.autoCreate);
                for (FormItem group : groups) {
                    parent.renderer.addInstanceCard(instancesLayout, group);
                }
                if (parent.renderer.activity.isInEditMode()) {
                    // show the add button only while the max entries are not reached
                    Button addButton = (Button) parent.card.findViewWithTag("add_button");
                    // With no maximum the add button keeps its current visibility.
                    if (parent.renderer.form.getSectionSpec(parent.renderer.activity).getMaxEntries() != null) {
                        int maxEntries = parent.renderer.form.getSectionSpec(parent.renderer.activity).getMaxEntries();
                        if (groups.size() < maxEntries) {
                            addButton.setVisibility(View.VISIBLE);
                        } else {
                            addButton.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                Toast.makeText(parent.renderer.context, "You have entered more than the maximum section entries: "
                        + parent.spec.getMaxEntries(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
