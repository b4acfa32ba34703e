/*
 * Shows the app name and its installed version name in one text view, built once when the view is
 * created.
 */
package com.evletor;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text, container, false);
        String version;
        try {
            // Reads versionName from this package's own PackageInfo; the tests see "1.0" here.
            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package entry still gives a line, "Version unknown".
            version = "unknown";
        }
        ((TextView) view.findViewById(R.id.text)).setText(getString(R.string.app_name) + "\nVersion " + version);
        return view;
    }
}
