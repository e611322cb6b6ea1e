/*
 * Start screen that sends the user to the other screens through Intent extras, and also shows one
 * game record when it is started with one. onCreate looks for EXTRA_RECORD_PGN and, if it is
 * there, builds a multi-line summary from the other EXTRA_RECORD_* values plus the opening name
 * from Utils.TranslateEco. The browse handlers either pass the trimmed text of editMainInput as an
 * extra through openWithInput, or pass the flag value "YES" to put the target screen into a search
 * or favourites mode. The two play handlers start PlayWithComputer from START_FEN with the chosen
 * side.
 */
package com.jalvinix.chesscollection;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The start screen. Every screen's Back returns here, and RecordListActivity.LoadRecord starts it
 * with the EXTRA_RECORD_* values of the game to show.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * FEN of the standard start position, the same layout Utils._boardValue holds; play always
     * starts from it, whichever side is chosen.
     */
    private static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    private EditText editMainInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        editMainInput = (EditText) findViewById(R.id.editMainInput);

        Intent intent = getIntent();
        // Only the PGN extra decides whether a record is shown. Any other missing extra is joined
        // in as the text "null", because string concatenation prints a null reference that way; a
        // null ECO code gives "null null". The lines come out as: players with ratings, result,
        // event with its date, match date and round, ECO code with name, half-move count, a blank
        // line, then the PGN.
        if (intent.getStringExtra("EXTRA_RECORD_PGN") != null) {
            String eco = intent.getStringExtra("EXTRA_RECORD_MATCH_ECO");
            String text = intent.getStringExtra("EXTRA_RECORD_WHITE_PLAYER_NAME") + " (" + intent.getStringExtra("EXTRA_RECORD_WHITE_PLAYER_ELO") + ") - "
                    + intent.getStringExtra("EXTRA_RECORD_BLACK_PLAYER_NAME") + " (" + intent.getStringExtra("EXTRA_RECORD_BLACK_PLAYER_ELO") + ")\n"
                    + intent.getStringExtra("EXTRA_RECORD_RESULT") + "\n"
                    + intent.getStringExtra("EXTRA_RECORD_EVENT_NAME") + " (" + intent.getStringExtra("EXTRA_RECORD_EVENT_DATE") + ")\n"
                    + intent.getStringExtra("EXTRA_RECORD_MATCH_DATE") + ", round " + intent.getStringExtra("EXTRA_RECORD_MATCH_ROUND") + "\n"
                    + eco + " " + Utils.TranslateEco(eco) + "\n"
                    + intent.getStringExtra("EXTRA_RECORD_TOTAL_MOVE") + " half-moves\n\n"
                    + intent.getStringExtra("EXTRA_RECORD_PGN");
            ((TextView) findViewById(R.id.txtRecord)).setText(text);
        }
    }

    /**
     * Opens a screen with the typed text as its extra; an empty text only shows the hint.
     */
    private void openWithInput(Class<?> screen, String extra) {
        // Trimming first means text made only of spaces counts as empty, so it shows the hint
        // instead of opening a screen.
        String input = editMainInput.getText().toString().trim();
        if (input.length() > 0) {
            startActivity(new Intent(this, screen).putExtra(extra, input));
        } else {
            Utils.showToast(this, getString(R.string.hint_main_input));
        }
    }

    /**
     * side is "WHITE" or "BLACK", as passed by the two play handlers.
     */
    private void play(String side) {
        startActivity(new Intent(this, PlayWithComputer.class)
                .putExtra("EXTRA_FEN", START_FEN)
                .putExtra("EXTRA_MATCH_SIDE", side));
    }

    public void onOpenEventsOfYear(View v) {
        // The typed text goes out as the year exactly as typed; no number check is made here.
        openWithInput(event_list.class, "EXTRA_EVENT_YEAR");
    }

    public void onOpenEventSearch(View v) {
        // "YES" is only a flag: it opens the event list in search mode instead of listing one
        // year's events.
        startActivity(new Intent(this, event_list.class).putExtra("EXTRA_SEARCH_EVENT", "YES"));
    }

    public void onOpenLegendGames(View v) {
        openWithInput(RecordListActivity.class, "EXTRA_LEGEND_NAME");
    }

    public void onOpenOpeningGames(View v) {
        openWithInput(RecordListActivity.class, "EXTRA_OPENNING_NAME");
    }

    public void onOpenPlayerSearch(View v) {
        // Same flag idea as the event search, here putting the record list into player search.
        startActivity(new Intent(this, RecordListActivity.class).putExtra("EXTRA_SEARCH_PLAYER", "YES"));
    }

    public void onOpenFavourites(View v) {
        startActivity(new Intent(this, RecordListActivity.class).putExtra("EXTRA_LOAD_FAVORITE_PGN", "YES"));
    }

    public void onOpenSavedGames(View v) {
        startActivity(new Intent(this, SaveGameActivity.class));
    }

    public void onPlayAsWhite(View v) {
        play("WHITE");
    }

    public void onPlayAsBlack(View v) {
        play("BLACK");
    }
}
