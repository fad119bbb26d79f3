/*
 * The page grid of PreviewActivity: the scanned pages it is given, each with a check box to pick
 * it. The pages come with the activity's intent as the content URIs in Intent.EXTRA_STREAM.
 */
package com.scanlibrary;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.scanlibrary.adapter.SelectableImageAdapter;

import java.util.ArrayList;

public class PreviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<Uri> pages = getActivity().getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        SelectableImageAdapter adapter = new SelectableImageAdapter(getActivity(), pages != null ? pages : new ArrayList<Uri>(), false);
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(2);
        grid.setAdapter(adapter);
        return grid;
    }
}
