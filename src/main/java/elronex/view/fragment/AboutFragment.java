/*
 * Shows the fixed about layout, inflated without attaching it to the container. It loads nothing,
 * so unlike the BaseFragment screens it shows no loading dialog.
 */
package elronex.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import elronex.view.R;

/**
 * The about screen.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }
}
