/*
 * Drives the target-intake screen the way a user would: it switches the main activity to the
 * calendar tab, opens the screen from its goal menu item, and edits values through the number
 * dialog each row opens. Cancelling must leave the advised proteins unchanged. Validating must
 * update both the application's advised intake and the stored record for the signed-in user.
 */
package com.elvivex.veganizeit.calendar;

import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;
import com.elvivex.veganizeit.application.ThisApp;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TargetIntakeTest {

    /** The calendar tab's menu "goal", as a user opens it. */
    private static TargetIntakeActivity open(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.fragment_planning_monitoring_action_goal);
        return Robolectric.buildActivity(TargetIntakeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Clicks a row, then fills and confirms the dialog that click opened. It takes that dialog to
     * be the latest one shown, so rows are edited one after another.
     */
    private static void edit(TargetIntakeActivity screen, int row, String value) {
        screen.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.<EditText>findViewById(R.id.enter_number_dialog_text).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void cancelDiscardsAndValidateSaves() {
        MainActivity main = Launch.main();
        main.<BottomNavigationView>findViewById(R.id.main_navigation).setSelectedItemId(R.id.navigation_calendar);
        // Idles the main looper so the tab switch and anything it posts have run before the menu
        // item is clicked.
        ShadowLooper.idleMainLooper();
        ThisApp app = (ThisApp) main.getApplication();
        // Kept as the baseline. After cancel, the advised value must still equal it exactly, with
        // delta 0.
        double proteins = app.getAdvised().getMacronutrients().getProteins();

        TargetIntakeActivity screen = open(main);
        edit(screen, R.id.intake_target_activity_proteins, "123");
        screen.findViewById(R.id.intake_target_activity_button_cancel).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(proteins, app.getAdvised().getMacronutrients().getProteins(), 0);

        screen = open(main);
        edit(screen, R.id.intake_target_activity_proteins, "123");
        // The comma in 18,5 is read as a decimal separator, giving the 18.5 asserted below.
        edit(screen, R.id.intake_target_activity_iron, "18,5");
        screen.findViewById(R.id.intake_target_activity_button_validate).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(123.0, app.getAdvised().getMacronutrients().getProteins(), 0);
        // Values are read through Number, so the check holds whether the stored value comes back
        // as an integral or a decimal type.
        Map<?, ?> saved = (Map<?, ?>) Launch.value("userrecommendedintakeadvanced/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(123.0, ((Number) ((Map<?, ?>) saved.get("macronutrients")).get("proteins")).doubleValue(), 0);
        assertEquals(18.5, ((Number) ((Map<?, ?>) saved.get("minerals")).get("iron")).doubleValue(), 0);
    }
}
