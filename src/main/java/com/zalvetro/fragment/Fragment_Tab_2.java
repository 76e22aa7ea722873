/*
 * Shows the recordings list for store value 1 in one tab. onCreateView inflates fragment_main and
 * hands it to a LayoutManager, which reads the SharedPreferences held by the host ActivitySupport.
 * Pause, resume and destroy are passed on to that manager, but only once it exists.
 */
package com.zalvetro.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.catrecorder.ActivitySupport;
import com.zalvetro.manager.LayoutManager;

public class Fragment_Tab_2 extends Fragment {

    LayoutManager layout;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        // The host activity must be an ActivitySupport, or this cast throws ClassCastException.
        ActivitySupport activitySupport = (ActivitySupport) getActivity();
        SharedPreferences preferences = activitySupport.preferences;
        // Store value 1 lists the records that writeDB saved with store 1 and makes the list
        // reload on ACTION_UPDATE_DATA2.
        layout = new LayoutManager(getActivity(), preferences, 1);
        layout.initLayout(v);
        return v;
    }

    @Override
    public void onPause() {
        // layout stays null until onCreateView has run, so each forwarded lifecycle call is
        // guarded.
        if (layout != null)
            layout.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (layout != null)
            layout.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (layout != null)
            layout.onDestroy();
    }


}
