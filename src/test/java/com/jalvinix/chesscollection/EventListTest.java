/*
 * Robolectric tests that drive event_list and RecordListActivity through their screens and check
 * what a user would see. Each test either serves its own JSON through BrowseTesting.serve or, with
 * the data property cleared, uses the sample data that the database replacement answers from. The
 * screens post their reads 400 ms after they start, so tests run the main looper with idle(400)
 * before reading the list, and they press buttons, menu items and dialog buttons through
 * Robolectric shadows. Paging is checked for both screens: 20 events or 50 games a page, wrapping
 * around at either end.
 */
package com.jalvinix.chesscollection;

import static com.jalvinix.chesscollection.BrowseTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Jobs 2 to 6: the events of a year, event search, sort, event info and opening an event. */
@RunWith(RobolectricTestRunner.class)
public class EventListTest {

    /**
     * Runs before and after every test, so a test that serves no file of its own reads the sample
     * data and never a file left behind by an earlier test.
     */
    @Before
    @After
    public void sampleData() {
        System.clearProperty(DATA);
    }

    /**
     * Both ends are included: names("Open %02d", 1, 3) gives Open 01, Open 02, Open 03.
     */
    private static List<String> names(String format, int from, int to) {
        List<String> names = new ArrayList<>();
        for (int i = from; i <= to; i++) names.add(String.format(Locale.US, format, i));
        return names;
    }

    /**
     * Compares the trimmed text of each entry, so padding in the spinner items does not affect the
     * checks.
     */
    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i).toString().trim());
        return items;
    }

    /**
     * 45 events at 20 a page make 3 pages of 20, 20 and 5; Next from the last page returns to the
     * first, and Back from the first goes to the last.
     */
    @Test
    public void eventsOfAYearComeTwentyAPageAndWrapAround() throws Exception {
        JSONObject year = new JSONObject();
        // Keys are zero-padded so that text order and number order agree, for example Open 09
        // before Open 10.
        for (int i = 1; i <= 45; i++) {
            year.put(String.format(Locale.US, "Open %02d", i), event("2020.02.01", 9, 4, "An open.", null, "A", "B"));
        }
        serve(new JSONObject().put("RECORD_EVENT_LIST", new JSONObject().put("2020", year)));
        event_list a = open(event_list.class, "EXTRA_EVENT_YEAR", "2020");
        ListView list = a.findViewById(R.id.eventList);
        // The list stays hidden until the posted read has run.
        assertEquals(View.INVISIBLE, list.getVisibility());

        idle(400);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("1 / 3", text(a, R.id.txtPages));
        assertEquals(names("Open %02d", 1, 20), column(list, R.id.txtEventName));
        a.findViewById(R.id.btnNext).performClick();
        assertEquals("2 / 3", text(a, R.id.txtPages));
        assertEquals(names("Open %02d", 21, 40), column(list, R.id.txtEventName));
        a.findViewById(R.id.btnNext).performClick();
        assertEquals("3 / 3", text(a, R.id.txtPages));
        assertEquals(names("Open %02d", 41, 45), column(list, R.id.txtEventName));
        a.findViewById(R.id.btnNext).performClick();
        assertEquals("1 / 3", text(a, R.id.txtPages));
        assertEquals(names("Open %02d", 1, 20), column(list, R.id.txtEventName));
        a.findViewById(R.id.btnBack).performClick();
        assertEquals("3 / 3", text(a, R.id.txtPages));
        assertEquals(names("Open %02d", 41, 45), column(list, R.id.txtEventName));
    }

    /**
     * The upper-case query still finds both matching events of the sample data, which come from
     * two different years, and hides the search box once results arrive.
     */
    @Test
    public void eventSearchIgnoresCaseAndCoversAllYears() {
        event_list a = open(event_list.class, "EXTRA_SEARCH_EVENT", "YES");
        assertEquals(View.VISIBLE, a.findViewById(R.id.searchLayout).getVisibility());

        search(a, "NORWAY");
        idle(400);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.searchLayout).getVisibility());
        ListView list = a.findViewById(R.id.eventList);
        assertEquals(Arrays.asList("Norway Chess", "Norway Chess"), column(list, R.id.txtEventName));
        assertEquals(Arrays.asList("2018.05.28", "2019.06.04"), column(list, R.id.txtEventDate));
        assertEquals("1 / 1", text(a, R.id.txtPages));
    }

    @Test
    public void eventSearchWantsFourCharactersAndSaysWhenNothingMatches() {
        event_list a = open(event_list.class, "EXTRA_SEARCH_EVENT", "YES");
        // Three characters are below the four-character minimum: the test expects a toast, a
        // search box that is still shown, and no dialog.
        search(a, "Nor");
        // Waiting well past the 400 ms read delay proves that no read was posted for the short
        // query.
        idle(1000);
        assertEquals(a.getString(R.string.txt_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.searchLayout).getVisibility());
        assertNull(dialog());

        // A query that matches nothing ends in the load-failed dialog; its neutral button closes
        // this screen and starts MainActivity.
        search(a, "Kasparov Open");
        idle(400);
        AlertDialog d = dialog();
        assertEquals(a.getString(R.string.txt_load_failed), title(d));
        assertEquals(a.getString(R.string.txt_no_pgn), message(d));
        press(d, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachSortPickFlipsTheDirection() {
        // nothing to sort yet: before a search, and while the first list is read
        event_list search = open(event_list.class, "EXTRA_SEARCH_EVENT", "YES");
        // A sort picked before any search leaves the list hidden and must not fail with nothing to
        // sort.
        shadowOf(search).clickMenuItem(R.id.action_sort_by_name);
        assertEquals(View.INVISIBLE, search.findViewById(R.id.eventList).getVisibility());
        event_list a = open(event_list.class, "EXTRA_EVENT_YEAR", "2018");
        // This pick comes while the year is still loading; it still counts for the direction
        // checks that follow.
        shadowOf(a).clickMenuItem(R.id.action_sort_by_total_match);
        idle(400);
        ListView list = a.findViewById(R.id.eventList);
        String grenke = "Grenke Chess Classic", norway = "Norway Chess", tata = "Tata Steel Masters",
                world = "World Chess Championship";

        // The direction alternates with every pick, whatever the column: this second pick sorts
        // names descending, the third ascending, Elo descending, matches ascending, players
        // descending, and dates ascending.
        shadowOf(a).clickMenuItem(R.id.action_sort_by_name);
        assertEquals(Arrays.asList(world, tata, norway, grenke), column(list, R.id.txtEventName));
        shadowOf(a).clickMenuItem(R.id.action_sort_by_name);
        assertEquals(Arrays.asList(grenke, norway, tata, world), column(list, R.id.txtEventName));
        shadowOf(a).clickMenuItem(R.id.action_sort_by_elo_avg);
        assertEquals(Arrays.asList("2834", "2769", "2751", "2735"), column(list, R.id.txtEloAvg));
        // total matches 12, 45 (Norway), 45 (Grenke), 91; the sort keeps the order of equal ones
        shadowOf(a).clickMenuItem(R.id.action_sort_by_total_match);
        assertEquals(Arrays.asList(world, norway, grenke, tata), column(list, R.id.txtEventName));
        // numbers, not text: 14 players before 2
        shadowOf(a).clickMenuItem(R.id.action_sort_by_total_player);
        assertEquals(Arrays.asList("14", "10", "10", "2"), column(list, R.id.txtTotalPlayer));
        shadowOf(a).clickMenuItem(R.id.action_sort_by_event_date);
        assertEquals(Arrays.asList("2018.01.13", "2018.03.31", "2018.05.28", "2018.11.09"),
                column(list, R.id.txtEventDate));
        // All four events of the year fit on one page.
        assertEquals("1 / 1", text(a, R.id.txtPages));
    }

    @Test
    public void leavingAScreenEndsItsDatabaseListenerAndLoadTimer() throws Exception {
        // Counts the listeners the database replacement already answers, so the checks only
        // compare against the change each screen makes.
        int before = listeners();
        ActivityController<event_list> year = screen(event_list.class, "EXTRA_EVENT_YEAR", "2018");
        idle(400);
        assertEquals(before + 1, listeners()); // it listens for later changes of the year
        leave(year);
        // Destroying the screen must remove the listener it added.
        assertEquals(before, listeners());

        ActivityController<event_list> search = screen(event_list.class, "EXTRA_SEARCH_EVENT", "YES");
        search(search.get(), "Norway");
        idle(400);
        assertEquals(before + 1, listeners());
        leave(search);
        assertEquals(before, listeners());

        // an event's games, left before the reply: no reply comes, and its timer shows no dialog
        Field timeOut = RecordListActivity.class.getDeclaredField("TIME_OUT");
        timeOut.setAccessible(true);
        // TIME_OUT is static and shared by every test, so its value is saved here and put back in
        // the finally block.
        long wait = timeOut.getLong(null);
        // A 50 ms timeout lets the test wait past it within a short real-time sleep.
        timeOut.setLong(null, 50);
        try {
            ActivityController<RecordListActivity> games = screen(RecordListActivity.class, "EXTRA_EVENT_NAME", "Tata Steel Masters 2018");
            // Stops as soon as the screen has registered its read, before any reply can arrive.
            stepUntilAsked();
            leave(games);
            assertEquals(before, listeners());
            // A real sleep, because the timeout is measured in wall-clock time; idle(0) then runs
            // whatever the timer may have posted, and no dialog may appear.
            Thread.sleep(300);
            idle(0);
            assertNull(dialog());
        } finally {
            timeOut.setLong(null, wait);
        }
    }

    /**
     * finish comes first so the screen is already finishing when it is paused, stopped and
     * destroyed, as it is when the user leaves it.
     */
    private static void leave(ActivityController<?> screen) {
        screen.get().finish();
        screen.pause().stop().destroy();
    }

    @Test
    public void eventInfoShowsDetailsPlayersAndOpensASite() {
        event_list a = open(event_list.class, "EXTRA_EVENT_YEAR", "2018");
        idle(400);
        ListView list = a.findViewById(R.id.eventList);
        // Running the looper lays out the rows so that getChildAt returns a real row view.
        shadowOf(Looper.getMainLooper()).idle();
        // The third row of the sample year is the event whose details are checked below.
        View row = list.getChildAt(2);
        assertEquals("Tata Steel Masters", text(row, R.id.txtEventName));
        assertNull(dialog()); // the "Select" entry, shown first, opens nothing

        String info = "Total matches : 91\nThe 80th Tata Steel Masters in Wijk aan Zee, a 13-round round robin. "
                + "\nCarlsen won after a playoff with Giri.";
        // The dialog message is "Total matches : N", a line break, then the event's description.
        row.findViewById(R.id.btnMoreInfo).performClick();
        assertEquals("Event info", title(dialog()));
        assertEquals(info, message(dialog()));
        // a row bound again shows the same text
        list.getAdapter().getView(2, null, list).findViewById(R.id.btnMoreInfo).performClick();
        assertEquals(info, message(dialog()));

        // The player spinner lists all 14 players of that event, in the order the data gives.
        List<String> players = items(row.findViewById(R.id.eventPlayerList));
        assertEquals(14, players.size());
        assertEquals("Carlsen Magnus", players.get(0));
        assertEquals("Svidler Peter", players.get(13));

        // Site spinner entries start with "Select", followed by each address of the event in
        // order.
        Spinner sites = row.findViewById(R.id.eventSiteList);
        assertEquals(Arrays.asList("Select", "https://en.wikipedia.org/wiki/Tata_Steel_Chess_Tournament_2018",
                "https://tatasteelchess.com/"), items(sites));
        // Picking an address opens a "Loading" dialog whose WebView loads exactly that address.
        sites.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Loading", title(dialog()));
        WebView page = (WebView) shadowOf(dialog()).getView();
        assertEquals("https://tatasteelchess.com/", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void eventRowRulesForSitesAndDescription() throws Exception {
        // Three events test the edge cases: one site, two comma-separated sites, and no site with
        // the literal description "null".
        serve(new JSONObject().put("RECORD_EVENT_LIST", new JSONObject().put("2021", new JSONObject()
                .put("A Open", event("2021.01.01", 5, 9, "Ann, Bob, Cid, Dan, Eve, Fay, Gus, Hal, Ivy", "https://a.example/x", "Ann", "Bob"))
                .put("B Open", event("2021.02.01", 5, 9, "Ann (GM), Bob, Cid, Dan, Eve, Fay, Gus, Hal, Ivy", "https://b.example/,https://c.example/y", "Ann", "Bob"))
                .put("C Open", event("2021.03.01", 7, 2, "null", null, "Ann", "Bob")))));
        event_list a = open(event_list.class, "EXTRA_EVENT_YEAR", "2021");
        idle(400);
        ListView list = a.findViewById(R.id.eventList);
        View[] rows = {list.getAdapter().getView(0, null, list), list.getAdapter().getView(1, null, list),
                list.getAdapter().getView(2, null, list)};

        // one address, or the last of several, is kept whole
        assertEquals(Arrays.asList("Select", "https://a.example/x"), items(rows[0].findViewById(R.id.eventSiteList)));
        assertEquals(Arrays.asList("Select", "https://b.example/", "https://c.example/y"),
                items(rows[1].findViewById(R.id.eventSiteList)));
        // no sites: the spinner and its label are hidden
        assertEquals(View.INVISIBLE, rows[2].findViewById(R.id.eventSiteList).getVisibility());
        assertEquals(View.INVISIBLE, rows[2].findViewById(R.id.txtSite).getVisibility());

        // 8 commas and no "()/=+": a bare participant list gets the warning line
        rows[0].findViewById(R.id.btnMoreInfo).performClick();
        assertEquals("Total matches : 5\n" + a.getString(R.string.txt_participant_info)
                + "\nAnn, Bob, Cid, Dan, Eve, Fay, Gus, Hal, Ivy", message(dialog()));
        rows[1].findViewById(R.id.btnMoreInfo).performClick();
        // A description that contains a parenthesis gets no warning line, and the expected text
        // breaks the line after "Ann (GM),".
        assertEquals("Total matches : 5\nAnn (GM),\n Bob, Cid, Dan, Eve, Fay, Gus, Hal, Ivy", message(dialog()));
        rows[2].findViewById(R.id.btnMoreInfo).performClick();
        // The description "null" leaves only the total-matches line and its line break.
        assertEquals("Total matches : 7\n", message(dialog()));
    }

    @Test
    public void aConfirmedEventOpensItsGamesFiftyAPage() throws Exception {
        // 55 games at 50 a page make 2 pages, of 50 and 5.
        JSONObject games = new JSONObject();
        for (int i = 1; i <= 55; i++) {
            games.put(String.format(Locale.US, "G%02d", i),
                    game(String.format(Locale.US, "White %02d", i), "Black", "C42", "Big Open", "2020.07.01"));
        }
        serve(new JSONObject()
                .put("RECORD_EVENT_LIST", new JSONObject().put("2020", new JSONObject()
                        .put("Big Open", event("2020.07.01", 55, 12, "A big open.", null, "A", "B"))))
                .put("RECORD_PGN", new JSONObject().put("Big Open 2020", games)));
        event_list events = open(event_list.class, "EXTRA_EVENT_YEAR", "2020");
        idle(400);
        ListView eventList = events.findViewById(R.id.eventList);
        // Clicking an event row first asks for confirmation, showing the event name as the
        // message.
        eventList.performItemClick(eventList.getAdapter().getView(0, null, eventList), 0, 0);
        assertEquals("Big Open", message(dialog()));
        // The positive button starts the games screen with the event name and year joined by a
        // space, which is also the key of its games under RECORD_PGN.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(events).getNextStartedActivity();
        assertEquals(RecordListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Big Open 2020", started.getStringExtra("EXTRA_EVENT_NAME"));

        // Builds the games screen from the intent that was actually started, so the extra is read
        // exactly as event_list sent it.
        RecordListActivity a = Robolectric.buildActivity(RecordListActivity.class, started).setup().get();
        idle(400);
        ListView list = a.findViewById(R.id.recordList);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("1 / 2", text(a, R.id.txtPages));
        // Each row shows the white player's name with the rating in parentheses.
        assertEquals(names("White %02d (2600)", 1, 50), column(list, R.id.txtWhitePlayerName));
        a.findViewById(R.id.btnNext).performClick();
        assertEquals("2 / 2", text(a, R.id.txtPages));
        assertEquals(names("White %02d (2600)", 51, 55), column(list, R.id.txtWhitePlayerName));
        // Next on the last page wraps to the first page, and Back from the first page wraps to the
        // last.
        a.findViewById(R.id.btnNext).performClick();
        assertEquals("1 / 2", text(a, R.id.txtPages));
        a.findViewById(R.id.btnBack).performClick();
        assertEquals("2 / 2", text(a, R.id.txtPages));
    }
}
