/*
 * Checks MenuActivity's home grid and its rating prompt by launching new activities under
 * Robolectric. The launch count that triggers the prompt survives from one launch to the next
 * within a test. launchUntilPrompt therefore launches up to a limit and returns the first dialog
 * that is showing, or null. click presses a dialog button and idles the main looper.
 */
package com.elberio.cutter.menuactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elberio.cutter.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    private MenuActivity launch() {
        // Reset first, so getLatestDialog can only return a dialog from this launch.
        ShadowDialog.reset();
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches until the rating prompt shows, and returns it; fails after the given launches. */
    private AlertDialog launchUntilPrompt(int maxLaunches) {
        for (int i = 0; i < maxLaunches; i++) {
            launch();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void homeGridShowsTwelveToolsInTitleOrder() {
        MenuActivity activity = launch();
        GridView grid = activity.findViewById(R.id.grid_main);
        String[] titles = activity.getResources().getStringArray(R.array.menu_titles);
        assertEquals(12, grid.getAdapter().getCount());
        for (int i = 0; i < 12; i++) {
            android.view.View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(titles[i], ((TextView) cell.findViewById(R.id.txtTool)).getText().toString());
            assertNotNull(((ImageView) cell.findViewById(R.id.imgIcon)).getDrawable());
        }
    }

    @Test
    public void ratingPromptComesOnceElevenLaunchesAreCountedAndRateNowOpensStore() {
        // Eleven launches show nothing, and the twelfth shows the prompt.
        assertNull(launchUntilPrompt(11));
        AlertDialog prompt = launchUntilPrompt(1);
        assertNotNull(prompt);
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button opens the store page for the app's own package.
        assertEquals("market://details?id=com.elberio.cutter.pro", store.getDataString());
        // After the user rates, fifteen more launches show no prompt.
        assertNull(launchUntilPrompt(15));
    }

    @Test
    public void neverStopsPromptsAndLaterPromptsAgainAfterMoreLaunches() {
        AlertDialog prompt = launchUntilPrompt(12);
        click(prompt, AlertDialog.BUTTON_NEGATIVE);
        // After the negative button, ten more launches stay quiet and the eleventh prompts again;
        // after the neutral button, fifteen more stay quiet.
        assertNull(launchUntilPrompt(10));
        prompt = launchUntilPrompt(1);
        assertNotNull(prompt);
        click(prompt, AlertDialog.BUTTON_NEUTRAL);
        assertNull(launchUntilPrompt(15));
    }
}
