/*
 * A settings screen built from an XML preference resource, with click handlers for action entries
 * and a change handler for the chooser-type list. Summaries are filled from AppSettings when the
 * screen is created and refreshed whenever a value changes. Changing the output folder is a round
 * trip: a click checks storage and starts the folder chooser with request code 1010, and
 * onActivityResult re-reads the folder from AppSettings when that request returns RESULT_OK.
 */
package com.elberio.cutter.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;

import com.elberio.cutter.PrivacyActivity;
import com.elberio.cutter.folderchooser.FolderChooser;
import com.elberio.cutter.pro.R;
import com.elberio.utils.AppSettings;
import com.elberio.utils.FileUtils;

public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    Preference outputPref;
    ListPreference chooserPref;

    /**
     * Returns an empty string if the package lookup fails, so the about dialog then shows an empty
     * version.
     */
    String getVersionName() {
        String versionName = "";
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Only mode 1 selects the first summary; any other value, e.g. 2 or 0, selects the second.
     */
    void updateChooserSummary(int mode) {
        chooserPref.setSummary((mode == 1) ?
                R.string.summary_video_list_layout1 : R.string.summary_video_list_layout2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The new folder is read back from AppSettings rather than from the result intent; a
        // cancelled chooser leaves the summary unchanged.
        if (requestCode == 1010 && resultCode == Activity.RESULT_OK) {
            outputPref.setSummary(AppSettings.getInstance(getActivity()).getOutputFolder());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_pref);
        outputPref = findPreference("key_change_output");
        outputPref.setOnPreferenceClickListener(this);
        // Each key here must exist in the XML resource, because findPreference returns null for an
        // unknown key and the call on it would throw.
        findPreference("key_rate_us").setOnPreferenceClickListener(this);
        findPreference("key_share_app").setOnPreferenceClickListener(this);
        findPreference("key_more_apps").setOnPreferenceClickListener(this);
        findPreference("key_privacy").setOnPreferenceClickListener(this);
        findPreference("key_about").setOnPreferenceClickListener(this);

        Preference upg = findPreference("key_upgrade_pro");
        // The upgrade entry is taken off the screen, so its click branch below is reached only if
        // the entry is added back.
        getPreferenceScreen().removePreference(upg);

        // update output summary text
        outputPref.setSummary(AppSettings.getInstance(getActivity()).getOutputFolder());

        // update chooser summary text
        chooserPref = (ListPreference) findPreference("key_chooser");
        chooserPref.setOnPreferenceChangeListener(this);
        updateChooserSummary(AppSettings.getInstance(getActivity()).getChooserType());
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        if (pref.getKey().equals("key_chooser")) {
            // List values arrive as strings, e.g. "2" parses to 2, which selects the second
            // summary and is saved.
            int choice = Integer.parseInt(newValue.toString());
            updateChooserSummary(choice);
            // save to preferences
            AppSettings.getInstance(getActivity()).setChooserType(choice);
            // Returning true accepts the change so the list preference stores the new value; other
            // keys return false and are rejected.
            return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        String key = pref.getKey();
        if (key.equals("key_upgrade_pro")) {
            FileUtils.openStorePage(getActivity(),
                    getActivity().getPackageName() + ".pro");
            return true;
        } else if (key.equals("key_change_output")) {
            // check media state
            if (!FileUtils.isStorageAvailable()) {
                FileUtils.showMessage(getActivity(),
                        getString(R.string.error_storage));
            } else {
                // open folder chooser
                Intent chooseFolder = new Intent(
                        getActivity(), FolderChooser.class);
                // Request code 1010 must match the check in onActivityResult for the summary to
                // refresh.
                startActivityForResult(
                        chooseFolder, 1010);
            }
            return true;
        } else if (key.equals("key_about")) {
            new AlertDialog.Builder(getActivity()).setTitle(
                    getString(R.string.pref_title_about_app))
                    .setMessage(getString(R.string.app_name) +
                            "\nVersion : " + getVersionName())
                    .setPositiveButton("OK", null)
                    .setCancelable(true)
                    .create().show();
            return true;
        } else if (key.equals("key_privacy")) {
            startActivity(new Intent(getActivity(), PrivacyActivity.class));
            return true;
        } else if (key.equals("key_rate_us")) {
            FileUtils.openStorePage(getActivity(), getActivity().getPackageName());
            return true;
        } else if (key.equals("key_share_app")) {
            FileUtils.shareApp(getActivity());
            return true;
        } else if (key.equals("key_more_apps")) {
            FileUtils.showMoreApps(getActivity());
            return true;
        }
        // Unknown keys return false so the click is treated as not handled.
        return false;
    }
}
