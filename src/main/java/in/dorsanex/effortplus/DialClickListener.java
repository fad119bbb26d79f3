/*
 * Opens the system dialer with the number taken from a groupHeaders entry's key, prefixed with
 * "tel:". ACTION_DIAL only fills in the number and leaves it to the user to place the call.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Map;

class DialClickListener implements View.OnClickListener {
    final ContactOptionsClickListener contactOptions;
    final Map.Entry entry;

    DialClickListener(ContactOptionsClickListener contactOptions, Map.Entry entry) {
        this.contactOptions = contactOptions;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        String number = "tel:" + (String) entry.getKey();
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
        contactOptions.adapter.fragment.startActivity(callIntent);
    }
}
