/*
 * Drives RecordListActivity and event_list under Robolectric through legend, opening and player
 * scans, stopping a scan at different moments, short or unmatched searches, unreadable data and
 * the event-info dialog of a row. Each test opens a screen with one intent extra, then advances
 * the main looper by fixed spans with idle. It checks the progress text, layout visibility, the
 * shown rows and the latest dialog or toast. The DATA system property is cleared around every test
 * so each one starts from the sample data.
 */
package com.jalvinix.chesscollection;

import static com.jalvinix.chesscollection.BrowseTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Jobs 7, 8, 9 and 13 on the sample data (legend, opening and player scans, record info), and load failures. */
@RunWith(RobolectricTestRunner.class)
public class RecordBrowseTest {

    /**
     * Runs both before and after each test, so a DATA value set in one test cannot reach the next,
     * whatever order JUnit picks.
     */
    @Before
    @After
    public void sampleData() {
        System.clearProperty(DATA);
    }

    /** The "white | black" names of every row shown. */
    private static List<String> players(Activity a) {
        // Rows are read column by column; the white list is reused and rewritten in place, so both
        // columns must have one entry per row.
        ListView list = a.findViewById(R.id.recordList);
        List<String> white = column(list, R.id.txtWhitePlayerName);
        List<String> black = column(list, R.id.txtBlackPlayerName);
        // Example: "Carlsen Magnus (2834)" and "Kramnik Vladimir (2787)" become "Carlsen Magnus
        // (2834) | Kramnik Vladimir (2787)".
        for (int i = 0; i < white.size(); i++) white.set(i, white.get(i) + " | " + black.get(i));
        return white;
    }

    private static void assertEveryGameHas(String player, List<String> games) {
        // The row text is the failure message, so a failing row is named. An empty list passes,
        // which is why callers check the size first.
        for (String g : games) assertTrue(g, g.contains(player));
    }

    @Test
    public void legendGamesAreGatheredOneEventAtATime() {
        RecordListActivity a = open(RecordListActivity.class, "EXTRA_LEGEND_NAME", "Carlsen");
        TextView progress = a.findViewById(R.id.txtProgress);
        // Before the looper runs, the progress line still shows the initial text and the message
        // layout is up.
        assertEquals(a.getString(R.string.txt_init), progress.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.msgLayout).getVisibility());

        idle(400); // the legend's list of 7 events is read
        // The counter is over the legend's seven events.
        assertEquals("(1/7)", progress.getText().toString());
        stepUntil(progress, "(2/7)");
        stepUntil(progress, "(7/7)");
        idle(400);
        // Only after the seventh event and one more idle is the message layout hidden.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.msgLayout).getVisibility());
        List<String> games = players(a);
        // Fourteen games over seven events, and txtPages "1 / 1" shows they fit on one page.
        assertEquals(14, games.size());
        assertEveryGameHas("Carlsen Magnus", games);
        assertEquals("1 / 1", text(a, R.id.txtPages));
    }

    @Test
    public void stopKeepsWhatWasFoundAndEndsTheScan() throws Exception {
        RecordListActivity a = open(RecordListActivity.class, "EXTRA_LEGEND_NAME", "Carlsen");
        idle(400);
        // Tata Steel Masters 2018 and Grenke Chess Classic 2018 are read, each with two of his games
        stepUntil(a.findViewById(R.id.txtProgress), "(3/7)");
        // Stop is pressed while the third event is pending. The list and the hidden message layout
        // must be correct at once, before the looper runs again.
        a.findViewById(R.id.txtStop).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.msgLayout).getVisibility());
        assertEquals(4, players(a).size());
        idle(2000); // the pending read of the third event is dropped
        assertEquals("(3/7)", text(a, R.id.txtProgress));
        List<String> games = players(a);
        assertEquals(4, games.size());
        assertEveryGameHas("Carlsen Magnus", games);
        // Games were found before the stop, so no dialog is raised at all.
        assertNull(dialog());

        // nothing found yet: the no-game dialog, and the scan ends there
        RecordListActivity b = open(RecordListActivity.class, "EXTRA_SEARCH_PLAYER", "YES");
        search(b, "Kasparov");
        idle(400);
        stepUntil(b.findViewById(R.id.txtProgress), "(2/7)");
        b.findViewById(R.id.txtStop).performClick();
        // With no game found yet, stop raises the no-game dialog instead.
        AlertDialog stopped = dialog();
        assertEquals(b.getString(R.string.txt_no_pgn), message(stopped));
        idle(2000);
        assertEquals("(2/7)", text(b, R.id.txtProgress));
        // The same dialog is still the latest after two more seconds, so no later event was read
        // and no other dialog was raised.
        assertSame(stopped, dialog());

        // stopped while the list of events is still read: the no-game dialog, and no scan starts
        RecordListActivity c = open(RecordListActivity.class, "EXTRA_SEARCH_PLAYER", "YES");
        search(c, "Kasparov");
        stepUntilAsked();
        c.findViewById(R.id.txtStop).performClick();
        // A fresh dialog appears for c, not the one left over from b.
        assertNotSame(stopped, dialog());
        assertEquals(c.getString(R.string.txt_no_pgn), message(dialog()));
        idle(2000);
        // The counter never leaves its initial text, showing no event read began.
        assertEquals(c.getString(R.string.txt_init), text(c, R.id.txtProgress));
    }

    @Test
    public void openingGamesAreGatheredFromEveryEvent() {
        // The extra carries the opening name that Utils.TranslateEco gives for C65, not the code
        // itself.
        RecordListActivity a = open(RecordListActivity.class, "EXTRA_OPENNING_NAME", Utils.TranslateEco("C65"));
        assertEquals(a.getString(R.string.txt_init), text(a, R.id.txtProgress));
        idle(400); // all events, then one event at a time
        assertEquals("(1/7)", text(a, R.id.txtProgress));
        idle(400);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.msgLayout).getVisibility());
        ListView list = a.findViewById(R.id.recordList);
        // C65 (Tata Steel Masters 2018) and C67 (2019) are both the Berlin Defence
        assertEquals(Arrays.asList("C65", "C67"), column(list, R.id.txtEco));
        assertEquals(Arrays.asList("Carlsen Magnus (2834) | Kramnik Vladimir (2787)",
                "Kramnik Vladimir (2777) | Giri Anish (2783)"), players(a));
        // Row 1 is the C67 game. Its detail spinner still names the Berlin Defence, so two codes
        // match through one name.
        Spinner opening = list.getAdapter().getView(1, null, list).findViewById(R.id.recordEcoDetail);
        assertEquals("Ruy Lopez Berlin Defence", opening.getAdapter().getItem(0));
    }

    @Test
    public void playerSearchFindsTheNameInEitherColourAnyCase() {
        RecordListActivity a = open(RecordListActivity.class, "EXTRA_SEARCH_PLAYER", "YES");
        assertEquals(View.VISIBLE, a.findViewById(R.id.searchLayout).getVisibility());
        // Mixed case "fabIANO" must still match "Caruana Fabiano".
        search(a, "fabIANO");
        assertEquals(View.INVISIBLE, a.findViewById(R.id.searchLayout).getVisibility());
        idle(400); // all events, then one event at a time
        assertEquals("(1/7)", text(a, R.id.txtProgress));
        idle(400);
        List<String> games = players(a);
        assertEquals(10, games.size());
        assertEveryGameHas("Caruana Fabiano", games);
        // Both colours are covered: Caruana as white in one game and as black in the other.
        assertTrue(games.contains("Caruana Fabiano (2804) | Carlsen Magnus (2843)"));
        assertTrue(games.contains("Carlsen Magnus (2843) | Caruana Fabiano (2822)"));
    }

    @Test
    public void searchesWantFourCharactersAndSayWhenNothingMatches() {
        RecordListActivity a = open(RecordListActivity.class, "EXTRA_SEARCH_PLAYER", "YES");
        // "Tal" has three letters, one short of the minimum. A toast appears, the search layout
        // stays and the message layout never shows.
        search(a, "Tal");
        idle(1000);
        assertEquals(a.getString(R.string.txt_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.searchLayout).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.msgLayout).getVisibility());

        search(a, "Kasparov");
        idle(3000);
        // Kasparov is not in the sample data, so after the whole scan the load-failed dialog
        // carries the no-game message.
        assertEquals(a.getString(R.string.txt_load_failed), title(dialog()));
        assertEquals(a.getString(R.string.txt_no_pgn), message(dialog()));
    }

    @Test
    public void unreadableDataGivesTheLoadFailedDialog() {
        serveUnreadable();
        event_list events = open(event_list.class, "EXTRA_SEARCH_EVENT", "YES");
        search(events, "Norway");
        idle(400);
        assertEquals(events.getString(R.string.txt_load_failed), title(dialog()));
        assertEquals(events.getString(R.string.txt_try_again), message(dialog()));

        // The two RecordListActivity screens that read data as they open must each raise a new
        // load-failed dialog and hide the loading indicator. The extra name labels any failure.
        String[][] screens = {{"EXTRA_LEGEND_NAME", "Carlsen"}, {"EXTRA_OPENNING_NAME", "Italian Game"}};
        for (String[] s : screens) {
            AlertDialog before = dialog();
            RecordListActivity a = open(RecordListActivity.class, s[0], s[1]);
            idle(400);
            assertNotSame(s[0], before, dialog());
            assertEquals(s[0], a.getString(R.string.txt_load_failed), title(dialog()));
            assertEquals(s[0], a.getString(R.string.txt_try_again), message(dialog()));
            assertEquals(s[0], View.INVISIBLE, a.findViewById(R.id.loadingRecordList).getVisibility());
        }
    }

    @Test
    public void recordInfoShowsTheEventNameAndDate() {
        RecordListActivity a = open(RecordListActivity.class, "EXTRA_EVENT_NAME", "Tata Steel Masters 2018");
        idle(400);
        ListView list = a.findViewById(R.id.recordList);
        View row = list.getAdapter().getView(1, null, list); // played on 2018.01.14
        assertEquals("2018.01.14", text(row, R.id.txtDate));
        row.findViewById(R.id.btnRecordMoreInfo).performClick();
        // The dialog shows the Event tag and the event's start date 2018.01.13, not the game's own
        // date 2018.01.14.
        assertEquals("Event info", title(dialog()));
        assertEquals("Tata Steel Masters\n2018.01.13", message(dialog()));
    }
}
