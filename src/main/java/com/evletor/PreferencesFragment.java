/*
 * Shows the settings screen built from the preferences XML and acts on changes. Turning background
 * scanning on or off starts or stops ScannerService and enables or disables the frequency setting.
 * Changing the frequency reschedules the running service's timer. The change listener is only
 * registered between onResume and onPause. The reset button asks for confirmation, then deletes
 * all stored networks on a background task and confirms with a Snackbar.
 */
package com.evletor;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.evletor.model.NetworkModel;

/**
 * This class is the list of preferences which is created from the preferences XML
 */
public class PreferencesFragment extends PreferenceFragmentCompat {
  /**
   * A single instance, so onPause unregisters the same listener that onResume registered.
   */
  PreferenceChangeListener preferenceChangeListener = new PreferenceChangeListener(this);

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.preferences);

    // The XML must define this key, or findPreference returns null here.
    Preference resetSettings = findPreference("reset_settings_button");
    resetSettings.setOnPreferenceClickListener(new ResetSettingsButtonListener(this));
  }

  @Override
  public void onPause() {
    super.onPause();
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this.preferenceChangeListener);
  }

  @Override
  public void onResume() {
    super.onResume();
    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this.preferenceChangeListener);
  }

  private static class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    final PreferencesFragment fragment;

    PreferenceChangeListener(PreferencesFragment fragment) {
      this.fragment = fragment;
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      if (key.equals("scanning_service_enabled")) {
        // Default true matches the default that ScannerService and NetworkScanner read.
        Boolean scanningEnabled = sharedPreferences.getBoolean("scanning_service_enabled", true);
        this.fragment.findPreference("scan_frequency").setEnabled(scanningEnabled);

        if(scanningEnabled) {
          ScannerService.startIfEnabled(this.fragment.getContext());
        } else {
          ScannerService.stop(this.fragment.getContext());
        }
      } else if(key.equals("scan_frequency")) {
        // Null when the service has not started in this process. The new interval is then read
        // when the service next calls scheduleScan.
        ScannerService service = ScannerService.instance;
        if(service != null) {
          service.scheduleScan();
        }
      }
    }
  }

  /**
   * Runs the delete off the main thread. onPostExecute runs back on the main thread, where the
   * Snackbar is shown.
   */
  private static class RemoveNetworksFromDB extends AsyncTask<Void, Void, Void> {

    final PreferencesFragment fragment;

    RemoveNetworksFromDB(PreferencesFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Void... params) {
      NetworkModel.deleteAll();
      return null;
    }

    @Override
    protected void onPostExecute(Void v) {
      Snackbar.make(fragment.getView(), "All network settings have been removed", Snackbar.LENGTH_LONG).show();
    }

  }

  private class ResetSettingsButtonListener implements Preference.OnPreferenceClickListener {
    final PreferencesFragment fragment;

    ResetSettingsButtonListener(PreferencesFragment fragment) {
      this.fragment = fragment;
    }

    /**
     * Nothing is deleted until the positive button is pressed. Returning true marks the click as
     * handled.
     */
    public boolean onPreferenceClick(Preference preference) {
      AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
      builder
          .setMessage("Are you sure? All you networks will be unprotected.")
          .setTitle("Reset settings");
      builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          new RemoveNetworksFromDB(fragment).execute();
        }
      });
      builder.setNegativeButton("Cancel", null);
      builder.create().show();
      return true;
    }
  }

}
