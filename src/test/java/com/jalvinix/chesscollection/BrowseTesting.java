package com.jalvinix.chesscollection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Small helpers shared by the browsing tests: data files, the main looper, rows and dialogs. */
final class BrowseTesting {

    /**
     * Clearing this property before and after each test lets a test that never calls serve read
     * the sample data.
     */
    static final String DATA = "chesscollection.data";

    private BrowseTesting() {
    }

    /** Serves {"RECORDS": records} from a temporary file. */
    static void serve(JSONObject records) throws Exception {
        File file = File.createTempFile("chess-data", ".json");
        // The file lives until the JVM exits, so the property can keep pointing at it for the
        // whole test.
        file.deleteOnExit();
        String json = new JSONObject().put("RECORDS", records).toString();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // Set last, so the property only ever names a fully written file.
        System.setProperty(DATA, file.getPath());
    }

    /** Serves a data file that does not exist, so every read fails. */
    static void serveUnreadable() {
        // A fixed name in the temp directory, relied on not to exist.
        System.setProperty(DATA, new File(System.getProperty("java.io.tmpdir"), "no-such-chess-data.json").getPath());
    }

    static JSONObject event(String date, int matches, int players, String description, String sites,
                            String... names) throws Exception {
        // Keys are spelled as the data stores them; every event gets an Elo average of 2600.
        JSONObject e = new JSONObject().put("EVEN_DATE", date).put("EVEN_ELO_EVG", 2600)
                .put("EVEN_TOTAL_MATCH", matches).put("EVEN_TOTAL_PLAYER", players)
                .put("EVEN_DESCRIPTION", description).put("EVEN_PLAYER_LIST", new JSONArray(names));
        // A null sites leaves EVEN_LIST_SITE out entirely; the screen then hides the site spinner
        // and its label.
        return sites == null ? e : e.put("EVEN_LIST_SITE", sites);
    }

    static JSONObject game(String white, String black, String eco, String event, String date) throws Exception {
        // Only names, ECO, event and date vary; every game has the same Elo, result and PGN.
        return new JSONObject().put("01_WHITE_PLAYER_NAME", white).put("02_WHITE_PLAYER_ELO", 2600)
                .put("03_BLACK_PLAYER_NAME", black).put("04_BLACK_PLAYER_ELO", 2500)
                .put("05_MATCH_RESULT", "1-0").put("06_MATCH_DATE", date).put("07_MATCH_ROUND", "1")
                .put("08_MATCH_MOVES", 30).put("09_MATCH_ECO", eco).put("10_EVENT_NAME", event)
                .put("11_EVENT_DATE", date).put("12_MATCH_PGN", "1. e4 e5 1-0").put("13_COMMENT_ID", "c");
    }

    static <T extends Activity> T open(Class<T> screen, String extra, String value) {
        return screen(screen, extra, value).get();
    }

    /** Opens a screen and keeps its controller, so a test can take it through to destroy. */
    static <T extends Activity> ActivityController<T> screen(Class<T> screen, String extra, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(extra, value);
        // setup takes the screen through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Runs the main looper for the given time (the screens post their reads 400 ms later). */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper one task at a time until the view shows the text. */
    static void stepUntil(TextView view, String text) {
        // Capped at 200 tasks, so a screen that never shows the text fails instead of hanging.
        for (int i = 0; i < 200 && !text.contentEquals(view.getText()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        if (!text.contentEquals(view.getText())) throw new AssertionError("never showed " + text);
    }

    /** Types into the screen's search box and presses its button (bound to onSearch). */
    static void search(Activity a, String text) {
        ((EditText) a.findViewById(R.id.editTextInput)).setText(text);
        ((ViewGroup) a.findViewById(R.id.searchLayout)).getChildAt(2).performClick();
    }

    /** The text of one view in each row of the list's current page. */
    static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // No adapter yet, as before a read, gives an empty list.
        if (list.getAdapter() == null) return texts;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView builds a fresh row, so this reads the bound data, not whatever is
            // laid out on screen.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** How many listeners the database replacement still answers (its private list, read by reflection). */
    static int listeners() throws Exception {
        // The name must match the replacement's field; the field is static, hence get(null).
        Field registered = DatabaseReference.class.getDeclaredField("sRegistered");
        registered.setAccessible(true);
        return ((List<?>) registered.get(null)).size();
    }

    /** Runs the main looper one task at a time until a screen has asked the database for a read. */
    static void stepUntilAsked() throws Exception {
        int before = listeners();
        // Compared with the count before stepping, since the list is static and shared between
        // screens and tests.
        for (int i = 0; i < 200 && listeners() <= before; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        if (listeners() <= before) throw new AssertionError("never asked the database");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        // The latest dialog of the whole test, possibly left from an earlier step; null if none
        // was shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Runs the posted click, so the dialog's handler has acted when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String title(AlertDialog d) {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(shadowOf(d).getTitle());
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }
}
