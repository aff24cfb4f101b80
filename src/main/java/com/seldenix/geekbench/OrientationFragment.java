/*
 * Lays out the LinearLayout with id cardContainer side by side in landscape and stacked otherwise.
 * The layout is reapplied on every resume and on each configuration change the fragment receives,
 * so subclasses whose layouts include that container get this behaviour.
 */
package com.seldenix.geekbench;

import android.content.res.Configuration;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class OrientationFragment extends Fragment {
    public static final String TAG = "gb::fOrientation";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkOrientation(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration config = getActivity().getResources().getConfiguration();
        checkOrientation(config);
    }

    /**
     * Does nothing until the view exists or when it lacks the container. Any orientation other
     * than landscape, including undefined, gets vertical stacking.
     */
    protected void checkOrientation(Configuration config) {
        if (getView() == null) {
            return;
        }
        LinearLayout cardContainer = getView().findViewById(R.id.cardContainer);
        if (cardContainer == null) {
            return;
        }

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            cardContainer.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            cardContainer.setOrientation(LinearLayout.VERTICAL);
        }
    }
}
