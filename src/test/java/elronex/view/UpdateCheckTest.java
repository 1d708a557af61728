/*
 * Drives the app's version check by writing an app_config response that holds a latest and a
 * minimum version, launching the activity through the base class and inspecting the dialog it
 * shows. launchWith returns the last MaterialDialog still showing, or null when none is. Each test
 * reads that dialog's text and clicks its buttons, then checks the started store intent and
 * whether the activity is finishing.
 */
package elronex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class UpdateCheckTest extends AppTestBase {

    private MaterialDialog launchWith(String current, String minimum) throws Exception {
        write("app_config", "{\"android\":{\"currentVersion\":\"" + current + "\",\"minimumVersion\":\"" + minimum + "\"}}");
        launch();
        MaterialDialog found = null;
        // Later matches overwrite earlier ones, so the last showing dialog wins; dialogs already
        // dismissed stay in the shown list and are skipped by the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog && dialog.isShowing()) {
                found = (MaterialDialog) dialog;
            }
        }
        return found;
    }

    @Test
    public void belowTheMinimumForcesTheUpdate() throws Exception {
        MaterialDialog dialog = launchWith("1.12", "1.11");
        assertEquals(activity.getString(R.string.app_must_update), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=elronex.view", store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusingTheForcedUpdateClosesTheApp() throws Exception {
        // A minimum of 1.11 forces the update here as well, so the negative button closes the app
        // instead of just dismissing the dialog.
        launchWith("1.11", "1.11").getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void belowTheLatestOffersTheUpdateAndLetsTheUserContinue() throws Exception {
        MaterialDialog dialog = launchWith("1.11", "1.9");
        assertEquals(activity.getString(R.string.app_can_update), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void versionsCompareAsNumbersPartByPart() throws Exception {
        // installed 1.10 is newer than 1.9 and equal to 1.10.0
        assertNull(launchWith("1.9", "1.10.0"));
    }
}
