/*
 * Fills the saved-game store with 55 games and drives SaveGameActivity through paging, board
 * preview, sorting, loading into PlayWithComputer and deleting one or all saves. The store is
 * emptied first, then three activities are built in turn, each reading the store as the one before
 * left it. Helpers read the CustomSaveListItem adapter, fresh row views and the board's cell
 * images.
 */
package com.jalvinix.chesscollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 25: the saved games screen, started as the main screen starts it (no extra). */
@RunWith(RobolectricTestRunner.class)
public class SaveGameActivityTest {

    /**
     * The standard starting position in FEN, saved with every game.
     */
    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    private static MyDatabaseSaveGameHelper store() {
        return MyDatabaseSaveGameHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private static CustomSaveListItem rows(SaveGameActivity a) {
        return (CustomSaveListItem) ((ListView) a.findViewById(R.id.gameList)).getAdapter();
    }

    private static View row(SaveGameActivity a, int position) {
        return rows(a).getView(position, null, (ViewGroup) a.findViewById(R.id.gameList));
    }

    private static void clickRow(SaveGameActivity a, int position) {
        ((ListView) a.findViewById(R.id.gameList)).performItemClick(row(a, position), position, position);
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs everything already posted to the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int piece(SaveGameActivity a, int cell) {
        // Cell ids are read as consecutive from cell_0, row by row, so cell 60 is row 7, column 4.
        // Returns the resource the cell's image was made from.
        return shadowOf(((ImageView) a.findViewById(R.id.cell_0 + cell)).getDrawable()).getCreatedFromResId();
    }

    private static String pages(SaveGameActivity a) {
        return ((TextView) a.findViewById(R.id.txtGamePages)).getText().toString();
    }

    @Test
    public void savedGamesPagePreviewSortLoadAndDelete() {
        store().deleteAllSaveItem();
        // Names run Game 00 to Game 54, the minute follows the index, and even games are WHITE,
        // odd ones BLACK.
        for (int i = 0; i < 55; i++) {
            store().addSaveGame(new SaveGameItem(String.format("Game %02d", i),
                    String.format("2020/01/01 10:%02d:00", i), START, i % 2 == 0 ? "WHITE" : "BLACK"));
        }
        SaveGameActivity a = Robolectric.buildActivity(SaveGameActivity.class).setup().get();
        // Fifty rows fit on a page, so 55 saves give pages of 50 and 5. Next on the last page
        // wraps back to page 1.
        assertEquals("1 / 2", pages(a));
        assertEquals(50, rows(a).getCount());
        a.findViewById(R.id.btnGamePageNext).performClick();
        assertEquals("2 / 2", pages(a));
        assertEquals(5, rows(a).getCount());
        a.findViewById(R.id.btnGamePageNext).performClick();
        assertEquals("1 / 2", pages(a));

        View board = a.findViewById(R.id.gameBoardLayout);
        row(a, 0).findViewById(R.id.txtPreview).performClick();
        assertEquals(View.VISIBLE, board.getVisibility());
        // A white save shows black's rook at cell 0 and white's king at cell 60.
        assertEquals(R.drawable.b_rook, piece(a, 0));
        assertEquals(R.drawable.w_king, piece(a, 60));
        // Index 35 lies on an empty rank of the start position.
        assertEquals(-1, SaveGameActivity.currentBoardValue[35]);
        ((ViewGroup) board).getChildAt(8).performClick(); // Close
        assertEquals(View.INVISIBLE, board.getVisibility());
        row(a, 1).findViewById(R.id.btnSaveGameInfo).performClick();
        assertEquals("a black save is shown with the colours swapped", R.drawable.w_rook, piece(a, 0));

        shadowOf(a).clickMenuItem(R.id.action_game_sort_by_name); // Z to A after a load
        // Game 54 comes first because the name sort runs Z to A.
        assertEquals("Game 54", rows(a).m_game_name[0]);
        shadowOf(a).clickMenuItem(R.id.action_game_sort_by_date);
        // The next pick flips the direction, so Game 00 comes first.
        assertEquals("Game 00", rows(a).m_game_name[0]);

        // Row 1 is Game 01, a BLACK save. Loading it passes side, FEN, name and date, adds the
        // no-flip flag and finishes this screen.
        clickRow(a, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayWithComputer.class.getName(), play.getComponent().getClassName());
        assertEquals("BLACK|" + START + "|Game 01|2020/01/01 10:01:00|YES", play.getStringExtra("EXTRA_MATCH_SIDE")
                + "|" + play.getStringExtra("EXTRA_FEN") + "|" + play.getStringExtra("EXTRA_GAME_NAME") + "|"
                + play.getStringExtra("EXTRA_GAME_DATE") + "|" + play.getStringExtra("EXTRA_GAME_AVOID_FLIP_BOARD"));
        assertTrue(a.isFinishing());

        SaveGameActivity b = Robolectric.buildActivity(SaveGameActivity.class).setup().get();
        clickRow(b, 0);
        press(DialogInterface.BUTTON_NEUTRAL); // Delete
        // The fresh activity lists Game 00 first. Deleting it leaves 54 saves with Game 01 on top.
        assertEquals(54, store().getSaveItemCount());
        assertEquals("Game 01", rows(b).m_game_name[0]);
        clickRow(b, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        play = shadowOf(b).getNextStartedActivity();
        // Row 1 is now Game 02, a WHITE save, which carries no no-flip flag.
        assertEquals("WHITE", play.getStringExtra("EXTRA_MATCH_SIDE"));
        assertNull(play.getStringExtra("EXTRA_GAME_AVOID_FLIP_BOARD"));

        SaveGameActivity c = Robolectric.buildActivity(SaveGameActivity.class).setup().get();
        shadowOf(c).clickMenuItem(R.id.action_game_delete_all);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, store().getSaveItemCount());
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        // After delete all, the empty-store dialog appears. Its neutral button returns to
        // MainActivity and finishes the screen.
        assertEquals("No saved game was found.", shadowOf(empty).getMessage());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(MainActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        assertTrue(c.isFinishing());
    }
}
