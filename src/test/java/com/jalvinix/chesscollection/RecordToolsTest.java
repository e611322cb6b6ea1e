/*
 * Exercises the record list's quick filter and its two filter predicates, the sort menu, analysis,
 * loading a game into MainActivity, favourites and PGN export, mostly on the sample event Tata
 * Steel Masters 2018. Each test opens RecordListActivity through open, which builds it with one
 * extra and idles the main looper three seconds before acting through clicks, menu items and
 * dialog buttons. Results are read from the CustomRecordListItem adapter's comment ids, spinner
 * entries, the latest toast or dialog and the favourites database. Real spinner selection is
 * switched on for every test and cleared after it, and the favourites tests empty the store first
 * so the counts start from zero.
 */
package com.jalvinix.chesscollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The record list's tools (jobs 10-12, 14-17) on the sample data, and the filter rules. */
@RunWith(RobolectricTestRunner.class)
public class RecordToolsTest {

    // G1 Carlsen-Kramnik 1/2 r1 01.13, G2 Jones-Caruana 0-1 r2 01.14,
    // G3 So-Karjakin 1-0 r3 01.16, G4 Adhiban-Carlsen 0-1 r4 01.17
    private static final String EVENT = "Tata Steel Masters 2018";

    // Robolectric's spinner calls onItemSelected at once on setSelection(int); a real one calls
    // it once, at the next layout, and the filter's first-refresh flags count on that.
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        // Cleared so the setting does not carry into other test classes run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs everything that falls due,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static RecordListActivity open(String extra, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordListActivity.class)
                .putExtra(extra, value);
        // setup() takes the activity through create, start and resume, so the list starts loading
        // at once.
        RecordListActivity a = Robolectric.buildActivity(RecordListActivity.class, intent).setup().get();
        // Three seconds gives the load time to finish before any caller acts.
        idle(3000);
        return a;
    }

    private static MyDatabaseHelper favourites() {
        return MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Record record(String id) {
        // A dummy game whose white name, moves and last argument (the comment id) vary with id.
        // Two records built from different ids therefore differ, and F1 and F2 can be told apart
        // in the list.
        return new Record(null, "Event", "2020.01.01", "2020.01.02", "1", "1-0", "White " + id, "2500",
                "Black", "2400", "30", "C65", "1. e4 e5 " + id, id);
    }

    private static CustomRecordListItem rows(RecordListActivity a) {
        return (CustomRecordListItem) ((ListView) a.findViewById(R.id.recordList)).getAdapter();
    }

    /** The comment ids of the shown rows, "TS18-" left out. */
    private static String ids(RecordListActivity a) {
        // Example: ids TS18-1 and TS18-2 give "1,2".
        return String.join(",", rows(a).m_comment_id).replace("TS18-", "");
    }

    private static void clickRow(RecordListActivity a, int position) {
        ListView list = a.findViewById(R.id.recordList);
        // A fresh row view is passed, with position used as both position and id, so the list's
        // item-click listener runs as on a tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        // Clicks a button on the latest dialog, then lets 100 ms pass for anything the click
        // posted.
        dialog().getButton(button).performClick();
        idle(100);
    }

    private static String items(Spinner s) {
        // Joins every entry, including ".NONE" at position 0, with "|" between entries, e.g.
        // ".NONE|1|4".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.getCount(); i++) {
            b.append(i == 0 ? "" : "|").append(s.getItemAtPosition(i));
        }
        return b.toString();
    }

    private static String items(Activity a, int spinner) {
        return items((Spinner) a.findViewById(spinner));
    }

    /**
     * Selects the first entry equal to value, then idles 600 ms so the real-spinner callback runs
     * at layout before the caller reads the other spinners.
     */
    private static void choose(Activity a, int spinner, String value) {
        Spinner s = a.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).equals(value)) {
                s.setSelection(i);
                idle(600);
                return;
            }
        }
        // The failure message lists what the spinner did offer.
        fail(value + " is not offered: " + items(s));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void filterNarrowsTheOtherSpinnersAppliesClearsAndCloses() {
        RecordListActivity a = open("EXTRA_EVENT_NAME", EVENT);
        a.findViewById(R.id.btnFilter).performClick();
        idle(600);
        assertEquals(View.VISIBLE, a.findViewById(R.id.quickFilterLayout).getVisibility());
        // With no pick, the date spinner offers all four game dates after ".NONE".
        assertEquals(".NONE|2018.01.13|2018.01.14|2018.01.16|2018.01.17", items(a, R.id.filterDate));

        choose(a, R.id.filterPlayer, "Carlsen Magnus");
        // Carlsen plays G1 and G4, so the other spinners narrow to those games: dates 01.13 and
        // 01.17, rounds 1 and 4, results 0-1 and 1/2-1/2, and their two openings.
        assertEquals(".NONE|2018.01.13|2018.01.17", items(a, R.id.filterDate));
        assertEquals(".NONE|1|4", items(a, R.id.filterRound));
        assertEquals(".NONE|0-1|1/2-1/2", items(a, R.id.filterResult));
        assertEquals(".NONE|Ruy Lopez Berlin Defence|Ruy Lopez Opening", items(a, R.id.filterOpenning));
        choose(a, R.id.filterResult, "0-1");
        // With 0-1 added, only G4 remains for the date. The player spinner is narrowed only by the
        // result, so it lists both 0-1 games' players, G2 and G4.
        assertEquals(".NONE|2018.01.17", items(a, R.id.filterDate));
        assertEquals(".NONE|Adhiban Baskaran|Carlsen Magnus|Caruana Fabiano|Jones Gawain", items(a, R.id.filterPlayer));
        // a second pick on the same spinner narrows the others again
        choose(a, R.id.filterResult, "1/2-1/2");
        // 1/2-1/2 with Carlsen leaves only G1, and the player pick is kept.
        assertEquals(".NONE|2018.01.13", items(a, R.id.filterDate));
        assertEquals("Carlsen Magnus", ((Spinner) a.findViewById(R.id.filterPlayer)).getSelectedItem());

        a.findViewById(R.id.btnApplyFilter).performClick();
        // Applying narrows the list to G1, records the picked player in userFilter and hides the
        // panel.
        assertEquals("1 record(s) was found.", ShadowToast.getTextOfLatestToast());
        assertEquals("1", ids(a));
        assertEquals("Carlsen Magnus", rows(a).userFilter);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.quickFilterLayout).getVisibility());

        a.findViewById(R.id.btnFilter).performClick();
        idle(600);
        choose(a, R.id.filterPlayer, "So Wesley");
        // Clearing resets every spinner to ".NONE" and widens the others again, so the round
        // spinner offers all four rounds.
        a.findViewById(R.id.btnClearFilter).performClick();
        idle(600);
        assertEquals(".NONE", ((Spinner) a.findViewById(R.id.filterPlayer)).getSelectedItem());
        assertEquals(".NONE|1|2|3|4", items(a, R.id.filterRound));
        a.findViewById(R.id.btnApplyFilter).performClick();
        assertEquals("1,2,3,4", ids(a));
        assertNull("no player is marked once the filter is cleared", rows(a).userFilter);

        a.findViewById(R.id.btnFilter).performClick();
        idle(600);
        ViewGroup buttons = (ViewGroup) a.findViewById(R.id.btnApplyFilter).getParent();
        // The Close button is the third child of the buttons' parent. Closing hides the panel and
        // shows the list again.
        buttons.getChildAt(2).performClick(); // Close
        assertEquals(View.INVISIBLE, a.findViewById(R.id.quickFilterLayout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.recordList).getVisibility());
    }

    @Test
    public void filterRulesMatchEitherColourAndLeaveTheTargetOut() {
        RecordListActivity a = open("EXTRA_EVENT_NAME", EVENT);
        Record g1 = new Record("G1", "Tata Steel Masters", "2018.01.13", "2018.01.13", "1", "1/2-1/2",
                "Carlsen Magnus", "2834", "Kramnik Vladimir", "2787", "24", "C65", "1. e4", "TS18-1");
        String none = ".NONE";
        // Kramnik is black in G1, and the player rule matches either colour.
        assertTrue(a.HasFilterData(g1, none, none, none, "Kramnik Vladimir", none));
        assertTrue(a.HasFilterData(g1, "2018.01.13", "1", "1/2-1/2", "Carlsen Magnus", "Ruy Lopez Berlin Defence"));
        // One field that differs, round 2 against round 1, is enough to reject the game.
        assertFalse(a.HasFilterData(g1, none, "2", none, "Carlsen Magnus", none));
        assertFalse("the opening is matched by name, not code", a.HasFilterData(g1, none, none, none, none, "C65"));

        a.findViewById(R.id.btnFilter).performClick();
        idle(600);
        choose(a, R.id.filterRound, "2");
        // date 1, round 2, result 3, opening 4, player 5
        assertFalse(a.HasOtherFilterData(1, g1));
        assertFalse(a.HasOtherFilterData(5, g1));
        assertTrue("the round spinner is not narrowed by its own pick", a.HasOtherFilterData(2, g1));
        choose(a, R.id.filterRound, ".NONE");
        choose(a, R.id.filterPlayer, "Kramnik Vladimir");
        // With only black's name picked, G1 passes for every target from date through opening.
        for (int target = 1; target <= 4; target++) {
            assertTrue("black side, target " + target, a.HasOtherFilterData(target, g1));
        }
    }

    @Test
    public void eachSortKeyOrdersTheListAndEachPickFlipsTheDirection() {
        // no list yet: the menu has nothing to sort, analyze, store or export
        RecordListActivity empty = open("EXTRA_SEARCH_PLAYER", "YES");
        for (int item : new int[] {R.id.action_sort_by_date, R.id.action_analyze_data,
                R.id.action_add_all_pgn_to_favorite, R.id.action_export_all_pgn_to_file}) {
            shadowOf(empty).clickMenuItem(item);
        }
        idle(1000);
        // Nothing was started, not even the export's file picker.
        assertNull(shadowOf(empty).getNextStartedActivity());

        RecordListActivity a = open("EXTRA_EVENT_NAME", EVENT);
        int[] keys = {R.id.action_sort_by_white_name, R.id.action_sort_by_black_name,
                R.id.action_sort_by_white_elo, R.id.action_sort_by_black_elo, R.id.action_sort_by_total_elo,
                R.id.action_sort_by_date, R.id.action_sort_by_round, R.id.action_sort_by_move,
                R.id.action_sort_by_move};
        // the list loads A to Z, so the first pick sorts Z to A
        String[] orders = {"3,2,1,4", "4,2,3,1", "1,3,4,2", "3,1,2,4", "1,3,4,2", "1,2,3,4", "4,3,2,1",
                "3,2,4,1", "1,4,2,3"};
        // One direction flag alternates across picks whatever the key. Pick 0 sorts white names Z
        // to A (So 3, Jones 2, Carlsen 1, Adhiban 4). Pick 1 sorts black names A to Z (Carlsen 4,
        // Caruana 2, Karjakin 3, Kramnik 1). Pick 5 sorts dates ascending and pick 6 sorts rounds
        // descending. The repeated move key shows both directions for one key.
        for (int i = 0; i < keys.length; i++) {
            shadowOf(a).clickMenuItem(keys[i]);
            assertEquals("pick " + i, orders[i], ids(a));
        }
    }

    @Test
    public void unknownEloCountsAsZeroInSortAndStandings() {
        // Grenke 2018: G1 Caruana 2804 - Carlsen 2843, G2 Bluebaum ? - Carlsen, G3 Caruana - Meier ?
        RecordListActivity a = open("EXTRA_EVENT_NAME", "Grenke Chess Classic 2018");
        shadowOf(a).clickMenuItem(R.id.action_sort_by_white_elo);
        // The first pick sorts descending. Bluebaum's unknown Elo counts as 0, so G2 comes last
        // after the two Caruana games.
        assertEquals("GC18-1,GC18-3,GC18-2", String.join(",", rows(a).m_comment_id));
        shadowOf(a).clickMenuItem(R.id.action_sort_by_total_elo);
        // The second pick is ascending. G1's total 2804 + 2843 = 5647 is the largest, so the two
        // games with one unknown Elo (counted as 0) come first.
        assertEquals("GC18-3,GC18-2,GC18-1", String.join(",", rows(a).m_comment_id));

        shadowOf(a).clickMenuItem(R.id.action_analyze_data);
        idle(1000);
        CustomPlayerInfoList table = (CustomPlayerInfoList) ((ListView) a.findViewById(R.id.recordList)).getAdapter();
        assertEquals("Caruana Fabiano,Carlsen Magnus,Meier Georg,Bluebaum Matthias", String.join(",", table.m_player_name));
        // Meier, third in the standings, shows his unknown rating as Elo 0 as the first entry of
        // his detail list.
        assertEquals("[Elo 0]", table.m_openning_list[2]);
    }

    @Test
    public void analyzeRanksTheEventsPlayersAndSumsUpALegend() {
        RecordListActivity a = open("EXTRA_EVENT_NAME", EVENT);
        shadowOf(a).clickMenuItem(R.id.action_analyze_data);
        idle(1000);
        ListView list = a.findViewById(R.id.recordList);
        CustomPlayerInfoList table = (CustomPlayerInfoList) list.getAdapter();
        // by score, then Elo, then name
        assertEquals("Carlsen Magnus,Caruana Fabiano,So Wesley,Kramnik Vladimir,Karjakin Sergey,"
                + "Adhiban Baskaran,Jones Gawain", String.join(",", table.m_player_name));
        // Score is wins plus half the draws: Carlsen's one win and one draw give 1.5. Each
        // player's opening share is over his own games, so a single opening is 100.00%.
        String[][] expected = {
                {"1", "Carlsen Magnus", "1 W", "1 D", "0 L", "1.5", "[Elo 2834]|Ruy Lopez Berlin Defence 100.00%"},
                {"3", "So Wesley", "1 W", "0 D", "0 L", "1.0", "[Elo 2792]|Caro-Kann Defence 100.00%"},
                {"7", "Jones Gawain", "0 W", "0 D", "1 L", "0.0", "[Elo 2640]|Queen's Gambit Declined 100.00%"}};
        int[] positions = {0, 2, 6};
        for (int i = 0; i < positions.length; i++) {
            View row = table.getView(positions[i], null, list);
            assertEquals(String.join(" ", expected[i]), text(row, R.id.txtRank) + " " + text(row, R.id.txtPlayerName)
                    + " " + text(row, R.id.txtPlayerWin) + " " + text(row, R.id.txtPlayerDraw) + " "
                    + text(row, R.id.txtPlayerLose) + " " + text(row, R.id.txtPlayerScore) + " "
                    + items((Spinner) row.findViewById(R.id.openningDetail)));
        }
        // In the analysis view the filter button returns to the records in their loaded order, and
        // the page line shows again.
        a.findViewById(R.id.btnFilter).performClick(); // back to the records
        assertEquals("1,2,3,4", ids(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtPages).getVisibility());

        RecordListActivity legend = open("EXTRA_LEGEND_NAME", "Caruana");
        assertEquals(10, rows(legend).getCount());
        shadowOf(legend).clickMenuItem(R.id.action_analyze_data);
        idle(1000);
        // For a legend, analysis is a dialog titled with the legend's name. Shares are over his 10
        // games, e.g. Philidor Defence in 4 of 10 is 40.0%.
        assertEquals("Caruana", shadowOf(dialog()).getTitle());
        assertEquals("5 Win, 5 Draw, 0 Lose\n\nPhilidor Defence -> 40.0%\nCaro-Kann Defence -> 20.0%\n"
                + "Sicilian Defence -> 20.0%\nSicilian Sveshnikov -> 20.0%\n", shadowOf(dialog()).getMessage());
    }

    @Test
    public void loadingARecordShowsThatGameOnTheMainScreen() {
        RecordListActivity a = open("EXTRA_EVENT_NAME", EVENT);
        // Row 2 is G3, So-Karjakin, because the list loads in id order.
        clickRow(a, 2);
        assertEquals("Load this game?", shadowOf(dialog()).getTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The positive button hands the chosen game's comment id to MainActivity.
        assertEquals("TS18-3", started.getStringExtra("EXTRA_RECORD_COMMENT"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // "11 half-moves" counts the plies from 1. e4 to 6. Nd6#, six white and five black moves.
        assertEquals("So Wesley (2792) - Karjakin Sergey (2753)\n1-0\nTata Steel Masters (2018.01.13)\n"
                        + "2018.01.16, round 3\nB17 Caro-Kann Defence\n11 half-moves\n\n"
                        + "1. e4 c6 2. d4 d5 3. Nc3 dxe4 4. Nxe4 Nd7 5. Qe2 Ngf6 6. Nd6# 1-0",
                text(main.getWindow().getDecorView(), R.id.txtRecord));
    }

    @Test
    public void addAllToFavouritesStoresOnlyNewRecords() {
        favourites().deleteAllRecord();
        RecordListActivity a = open("EXTRA_EVENT_NAME", EVENT);
        Record g1 = record("x");
        g1.m_pgn = rows(a).m_pgn[0];
        // A favourite sharing the first row's PGN is stored first. Adding all then stores only the
        // other three, so the count is 1 + 3 = 4.
        favourites().addRecord(g1);

        shadowOf(a).clickMenuItem(R.id.action_add_all_pgn_to_favorite);
        assertEquals("Save all PGN successfully.", shadowOf(dialog()).getMessage());
        assertEquals(4, favourites().getRecordsCount());
        shadowOf(a).clickMenuItem(R.id.action_add_all_pgn_to_favorite);
        // A second add finds nothing new. The count stays at 4 and the failure message is shown.
        assertEquals("Failed to save PGN. PGN had saved already or empty list.", shadowOf(dialog()).getMessage());
        assertEquals(4, favourites().getRecordsCount());
    }

    @Test
    public void favouritesDeleteOneThenAllThenSayTheStoreIsEmpty() {
        favourites().deleteAllRecord();
        favourites().addRecord(record("F1"));
        favourites().addRecord(record("F2"));
        RecordListActivity a = open("EXTRA_LOAD_FAVORITE_PGN", "YES");
        // Favourites are listed in the order they were added.
        assertEquals("F1,F2", ids(a));

        clickRow(a, 0);
        assertEquals("Load this game? (Delete removes it.)", shadowOf(dialog()).getTitle());
        // The neutral button deletes the clicked row from both the list and the store.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("F2", ids(a));
        assertEquals(1, favourites().getRecordsCount());

        shadowOf(a).clickMenuItem(R.id.action_delete_all_record);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, favourites().getRecordsCount());
        // Once the store is empty, the no-game dialog appears. Its neutral button returns to
        // MainActivity and finishes this screen.
        assertEquals("No game was found.", shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void exportWritesTheListAsPgnToTheChosenFile() throws Exception {
        RecordListActivity a = open("EXTRA_EVENT_NAME", EVENT);
        shadowOf(a).clickMenuItem(R.id.action_export_all_pgn_to_file);
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // Export asks for a file through ACTION_CREATE_DOCUMENT with file.pgn as the suggested
        // name.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals("file.pgn", asked.intent.getStringExtra(Intent.EXTRA_TITLE));

        File file = File.createTempFile("export", ".pgn");
        file.deleteOnExit();
        // The picker's reply is delivered as the activity result carrying the temp file's URI.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        String pgn = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Tags are written in a fixed order, each followed by a space before the newline, and the
        // moves come right after PlyCount.
        assertTrue(pgn, pgn.startsWith("[Event \"Tata Steel Masters\"] \n[Site \"???\"] \n[Date \"2018.01.13\"] \n"
                + "[EventDate \"2018.01.13\"] \n[Round \"1\"] \n[Result \"1/2-1/2\"] \n[White \"Carlsen Magnus\"] \n"
                + "[Black \"Kramnik Vladimir\"] \n[ECO \"C65\"] \n[WhiteElo \"2834\"] \n[BlackElo \"2787\"] \n"
                + "[PlyCount \"24\"] \n1. e4 e5 2. Nf3"));
        // Splitting on "[Event " gives one more piece than there are games, so 4 means every row
        // was written.
        assertEquals(4, pgn.split("\\[Event ").length - 1);
        assertTrue(pgn.endsWith("11. Qd5 c4 0-1\n\n"));
        assertEquals("Export to file successfully.", shadowOf(dialog()).getMessage());

        File folder = Files.createTempDirectory("export").toFile();
        folder.deleteOnExit();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        // A folder URI cannot be written as a file, so the failure message is shown.
        assertEquals("Failed to export PGN.", shadowOf(dialog()).getMessage());
    }
}
