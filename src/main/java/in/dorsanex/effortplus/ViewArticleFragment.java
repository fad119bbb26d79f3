/*
 * Inflates the article view layout, unattached to the container, and returns it as the fragment's
 * view without binding any data.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import in.dorsanex.siemens.R;

public class ViewArticleFragment extends Fragment{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_article_view, container, false);
    }

}
