/*
 * Runs after a counted spinner selection. It zeroes the fragment's selection counters, focuses the
 * selected field and refreshes the form. It also prefills the form fields when the field's
 * skeleton spec id equals the provider's skeleton column id.
 */
package in.dorsanex.effortplus;

import in.dorsanex.effortplus.provider.EffortProvider;

class SelectionRefreshRunnable implements Runnable {
    final ItemSelectedListener parent;

    SelectionRefreshRunnable(ItemSelectedListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        FormFragment formFragment = parent.fragment;
        formFragment.spinnerCount = 0;
        formFragment.selectionCount = 0;

        formFragment.focusedItem = parent.field;
        formFragment.refreshForm(FormFragment.RefreshReason.FromNormal);

        if (parent.field.getSkeletonFormFieldSpecId() != null &&
                parent.field.getSkeletonFormFieldSpecId().equals(EffortProvider.ColumnIds.skeletonSpecIdColumn)) {
            formFragment.prefillFormFields();
        }
    }
}
