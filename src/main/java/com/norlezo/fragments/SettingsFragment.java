/*
 * Builds the settings screen by inflating its layout and filling one text view with three lines:
 * the current instance, the package version name with its code in brackets, and the installation
 * id.
 */
package com.norlezo.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlezo.app.Global;
import com.norlezo.app.R;
import com.norlezo.util.SettingsHelper;

/**
 * Shows what the app is set up with: the instance, the app version and the installation id.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_settings, container, false);
        // getActivity() is dereferenced directly, so this assumes the fragment is attached while
        // its view is being created.
        Context c = getActivity().getApplicationContext();

        TextView settingsText = (TextView)fragmentView.findViewById(R.id.settingsText);
        settingsText.setText("Instance: " + SettingsHelper.getCurrentNorlezoInstance(c)
                + "\nVersion: " + Global.Package.getVersionName() + " (" + Global.Package.getVersionCode() + ")"
                + "\nInstallation ID: " + SettingsHelper.getInstallationID(c));
        return fragmentView;
    }
}
