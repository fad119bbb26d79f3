/*
 * Fragment that only inflates the tools attachments layout into its container, without attaching
 * it, and adds no behaviour of its own.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class ToolsAttachmentsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(in.dorsanex.siemens.R.layout.fragment_tools_attachments, container, false);
    }

}
