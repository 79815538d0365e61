package com.lornenix.nemoview.GUI;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * The settings page; the pager never shows it (getCount is 2).
 */
public class SettingsFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor, because the system recreates them through
     * it after a configuration change.
     */
    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
