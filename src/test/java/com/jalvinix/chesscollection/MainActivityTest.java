/*
 * Opens the main screen from the package's launcher intent under Robolectric and types 2019 into
 * its input field. It then clicks each button in the table and checks which activity each click
 * starts and, where a row names an extra, the string that extra carries.
 */
package com.jalvinix.chesscollection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each row holds the button's id name, the activity's simple class name under the package, the
     * extra key, and the value expected for it. The 2019 rows take their value from the input
     * field, and a null key skips the extra check.
     */
    private static final String[][] BUTTONS = {
            // button, screen, extra, value
            {"btnEventsOfYear", "event_list", "EXTRA_EVENT_YEAR", "2019"},
            {"btnEventSearch", "event_list", "EXTRA_SEARCH_EVENT", "YES"},
            {"btnLegendGames", "RecordListActivity", "EXTRA_LEGEND_NAME", "2019"},
            {"btnOpeningGames", "RecordListActivity", "EXTRA_OPENNING_NAME", "2019"},
            {"btnPlayerSearch", "RecordListActivity", "EXTRA_SEARCH_PLAYER", "YES"},
            {"btnFavourites", "RecordListActivity", "EXTRA_LOAD_FAVORITE_PGN", "YES"},
            {"btnPlayWhite", "PlayWithComputer", "EXTRA_MATCH_SIDE", "WHITE"},
            {"btnPlayBlack", "PlayWithComputer", "EXTRA_MATCH_SIDE", "BLACK"},
            {"btnSavedGames", "SaveGameActivity", null, null},
    };

    @Test
    public void startsFromTheLauncherAndOpensEveryScreen() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jalvinix.chesscollection");
        // setup() runs the activity through create, start and resume, so its click listeners are
        // in place before any button is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ((EditText) main.findViewById(R.id.editMainInput)).setText("2019");

        for (String[] b : BUTTONS) {
            // Ids are resolved by name at run time, so each first column must match a view id in
            // the main layout.
            int id = main.getResources().getIdentifier(b[0], "id", main.getPackageName());
            main.findViewById(id).performClick();
            // getNextStartedActivity takes the started intent off the queue, so each click is
            // matched with its own intent rather than an earlier one.
            Intent started = shadowOf(main).getNextStartedActivity();
            // The button's id name is the failure message, which shows which row went wrong.
            assertEquals(b[0], "com.jalvinix.chesscollection." + b[1], started.getComponent().getClassName());
            if (b[2] != null) {
                assertEquals(b[0], b[3], started.getStringExtra(b[2]));
            }
        }
    }
}
