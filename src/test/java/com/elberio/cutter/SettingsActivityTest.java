/*
 * Robolectric tests of the settings screen, opened from home grid cell 11, reusing
 * OutputActivityTest's setup and view helpers. The first test clicks preferences by key and checks
 * the value stored, the intent started or the dialog shown. The second test goes from the settings
 * entry into the folder chooser, browses, makes a folder and applies it. It then feeds the
 * chooser's result back to settings and checks the summary.
 */
package com.elberio.cutter;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.elberio.cutter.folderchooser.FolderChooser;
import com.elberio.cutter.pro.R;
import com.elberio.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Settings, the folder chooser and the privacy screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        app = OutputActivityTest.install();
        // A new settings activity is built before each test, through the same menu intent the app
        // uses.
        settings = buildActivity(SettingsActivity.class, OutputActivityTest.fromMenu(11)).setup().get();
    }

    private Preference click(String key) {
        // The preferences sit in a platform PreferenceFragment in the content view. performClick
        // takes the preference screen, and idle then runs whatever the click posted.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference(key);
        preference.performClick(fragment.getPreferenceScreen());
        OutputActivityTest.idle();
        return preference;
    }

    private Intent next() {
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void settingsSaveLayoutOpenLinksAboutAndPrivacy() {
        Preference chooser = click("key_chooser");
        // Picking the second entry stores chooser type 2 in AppSettings' own file and switches the
        // summary to the second layout text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        OutputActivityTest.idle();
        assertEquals(2, AppSettings.getInstance(app).getChooserType());
        assertEquals(app.getString(R.string.summary_video_list_layout2), chooser.getSummary());

        click("key_rate_us");
        // The rate entry opens this package's store page.
        assertEquals("market://details?id=" + app.getPackageName(), next().getDataString());
        click("key_share_app");
        assertEquals(Intent.ACTION_SEND, ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        click("key_more_apps");
        assertEquals(Intent.ACTION_VIEW, next().getAction());
        click("key_about");
        TextView about = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The about dialog shows the app name, a newline and a fixed version line.
        assertEquals(app.getString(R.string.app_name) + "\nVersion : 1.0", about.getText().toString());

        click("key_privacy");
        PrivacyActivity privacy = buildActivity(PrivacyActivity.class, next()).setup().get();
        assertEquals(app.getString(R.string.privacy_text), OutputActivityTest.text(privacy.getWindow().getDecorView(), R.id.txtPrivacy));
    }

    @Test
    public void folderChooserBrowsesMakesFolderAndAppliesOutputFolder() {
        // A Movies folder under the storage root gives the chooser exactly one folder to list at
        // the top.
        new File(AppSettings.DEFAULT_DIR, "Movies").mkdirs();
        Preference output = click("key_change_output");
        // The summary shows the current output folder. The click also starts the folder chooser,
        // and its intent is kept so the result can be delivered later.
        assertEquals(AppSettings.getInstance(app).getOutputFolder(), output.getSummary());
        Intent pick = next();
        FolderChooser chooser = buildActivity(FolderChooser.class, pick).setup().get();
        RecyclerView list = chooser.findViewById(R.id.rvFolderList);
        assertEquals(Arrays.asList("Movies"), OutputActivityTest.rows(list, R.id.home_text));
        // Opening the empty Movies folder leaves only the up row, and tapping that row returns to
        // the root.
        list.getChildAt(0).performClick();
        String up = app.getString(R.string.title_up_folder);
        assertEquals(Arrays.asList(up), OutputActivityTest.rows(list, R.id.home_text));
        list.getChildAt(0).performClick();
        assertEquals(Arrays.asList("Movies"), OutputActivityTest.rows(list, R.id.home_text));

        // An empty name or an existing name each show a toast and keep the dialog open. A new name
        // creates the folder and moves into it, so only the up row remains.
        shadowOf(chooser).clickMenuItem(R.id.action_add_folder);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.error_empty_folder_name), ShadowToast.getTextOfLatestToast());
        name.setText("Movies");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.error_exist_folder), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        name.setText("Clips");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList(up), OutputActivityTest.rows(list, R.id.home_text));

        // Apply stores the current folder, Clips under the storage root, as the output folder in
        // AppSettings.
        shadowOf(chooser).clickMenuItem(R.id.action_apply);
        String clips = new File(AppSettings.DEFAULT_DIR, "Clips").getAbsolutePath();
        assertEquals(clips, AppSettings.getInstance(app).getOutputFolder());
        // The two activities are built separately, so the chooser's result code and intent are
        // handed to settings by hand, and settings then updates the summary.
        shadowOf(settings).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals(clips, output.getSummary());
    }
}
