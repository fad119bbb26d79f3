/*
 * Wires the buttons of the instance-number dialog when it is shown, since AlertDialog creates its
 * buttons at show time and its default button handling would dismiss it. It carries the renderer,
 * dialog, input box and the section data captured in showNumberDialog, which OkClickListener and
 * CancelClickListener read through their parent reference.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.cardview.widget.CardView;

import in.dorsanex.effortplus.model.SectionSpec;

class NumberDialogListener implements DialogInterface.OnShowListener {
    final FormSectionRenderer renderer;
    final AlertDialog dialog;
    final EditText text;
    final SectionSpec spec;
    final int existingCount;
    final Long sectionSpecId;
    final boolean autoCreate;
    final CardView card;

    NumberDialogListener(FormSectionRenderer renderer, AlertDialog dialog, EditText text, SectionSpec spec, int existingCount, Long sectionSpecId, boolean autoCreate, CardView card) {
        this.renderer = renderer;
        this.dialog = dialog;
        this.text = text;
        this.spec = spec;
        this.existingCount = existingCount;
        this.sectionSpecId = sectionSpecId;
        this.autoCreate = autoCreate;
        this.card = card;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new OkClickListener(this));

        Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(new CancelClickListener(this));

    }
}
