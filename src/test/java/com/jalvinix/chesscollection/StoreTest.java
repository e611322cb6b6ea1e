/*
 * Checks the two SQLite stores (favourite game records and saved positions), the player standings
 * and Pint, using the Robolectric application as the stores' context. Each store test empties its
 * store first, so the row counts and the first-row lookups depend only on the rows that test adds.
 */
package com.jalvinix.chesscollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the record and saved-game screens rest on: the two SQLite stores, the standings, Pint. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Every field is fixed except id, result and PGN, which the tests vary to show which fields
     * lookups and updates match on.
     */
    private static Record record(String id, String result, String pgn) {
        return new Record(id, "Event", "2020.01.01", "2020.01.02", "3", result, "White", "2500", "Black",
                "2400", "40", "B17", pgn, "c1");
    }

    /**
     * Joins every field except the id, so one assertion covers a whole stored record.
     */
    private static String fields(Record r) {
        return String.join("|", r.getEventName(), r.getEventDate(), r.getMatchDate(), r.getMatchRound(),
                r.getMatchResult(), r.getWhitePlayerName(), r.getWhitePlayerElo(), r.getBlackPlayerName(),
                r.getBlackPlayerElo(), r.getMoveCount(), r.getMatchEco(), r.getMatchPgn(), r.getCommentId());
    }

    @Test
    public void favouriteStoreKeepsEveryFieldFindsByPgnUpdatesByIdAndDeletesByPgn() {
        MyDatabaseHelper db = MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.deleteAllRecord();
        // The id given here is not numeric, yet the stored row's id parses as an integer later on,
        // so the store assigns its own id when adding.
        db.addRecord(record("not stored", "0-1", "1. e4 c6"));
        db.addRecord(record(null, "1-0", "1. d4 d5"));

        // Matching is by PGN alone: a different result ("*") still finds the row, while the same
        // result with another PGN does not.
        assertTrue(db.checkRecordExisted(record(null, "*", "1. e4 c6")));
        assertFalse(db.checkRecordExisted(record(null, "0-1", "1. e4 c5")));
        Record stored = db.getAllRecord().get(0);
        assertEquals("Event|2020.01.01|2020.01.02|3|0-1|White|2500|Black|2400|40|B17|1. e4 c6|c1", fields(stored));

        stored.m_result = "1/2-1/2";
        // updateRecord returns the number of rows changed and matches on the id; the record with
        // id "-1" below changes nothing even though its PGN is stored.
        assertEquals(1, db.updateRecord(stored));
        assertEquals("1/2-1/2", db.getRecord(Integer.parseInt(stored.getId())).getMatchResult());
        assertEquals(0, db.updateRecord(record("-1", "1-0", "1. e4 c6")));

        // Deletes by PGN: the null id and the "*" result still remove the stored "1. e4 c6" row.
        db.deleteRecord(record(null, "*", "1. e4 c6"));
        assertEquals(1, db.getRecordsCount());
        assertEquals("1. d4 d5", db.getAllRecord().get(0).getMatchPgn());
    }

    @Test
    public void saveStoreKeepsEveryFieldAndUpdatesAndDeletesByNameAndDate() {
        MyDatabaseSaveGameHelper db = MyDatabaseSaveGameHelper.getInstance(RuntimeEnvironment.getApplication());
        db.deleteAllSaveItem();
        // Both items share the name "Game" and differ only in date, and both are kept.
        assertTrue(db.addSaveGame(new SaveGameItem("Game", "2020/01/01 10:00:00", "8/8/8/8/8/8/8/K6k w - - 0 1", "WHITE")));
        assertTrue(db.addSaveGame(new SaveGameItem("Game", "2020/01/02 10:00:00", "8/8/8/8/8/8/8/k6K w - - 0 1", "BLACK")));

        // Updates match on name and date: the first item gets the new FEN, and a date that matches
        // no row gives 0.
        assertEquals(1, db.updateSaveItem(new SaveGameItem("Game", "2020/01/01 10:00:00", "8/8/8/8/8/8/8/KQ5k b - - 0 1", "WHITE")));
        assertEquals(0, db.updateSaveItem(new SaveGameItem("Game", "2020/01/03 10:00:00", "8/8/8/8/8/8/8/8 w - - 0 1", "WHITE")));
        SaveGameItem first = db.getAllSaveItem().get(0);
        assertEquals("Game|2020/01/01 10:00:00|8/8/8/8/8/8/8/KQ5k b - - 0 1|WHITE", String.join("|",
                first.getGameName(), first.getGameDate(), first.getGameFen(), first.getGameSide()));

        // Only the item with this name and date goes, even though the other item has the same
        // name.
        db.deleteSaveItem(first);
        assertEquals(1, db.getSaveItemCount());
        assertEquals("BLACK", db.getAllSaveItem().get(0).getGameSide());
    }

    @Test
    public void finishScoresTheGamesAndSharesTheOpenings() {
        // Scoring: a win counts 1, a draw 0.5 and a loss 0, so two wins, one draw and one loss
        // give 2.5.
        PlayerInfo p = new PlayerInfo("Carlsen", "2835");
        p.addWin();
        p.addWin();
        p.addDraw();
        p.addLose();
        p.addOpenning("Italian Game");
        p.addOpenning("English Opening");
        p.addOpenning("Italian Game");
        // Each opening appears once after the Elo tag with its share to two decimals: Italian Game
        // 2 of 3 = 66.67%, English Opening 1 of 3 = 33.33%.
        p.finish();
        assertEquals(2.5f, p.getTotalScore(), 0f);
        assertEquals("[Elo 2835],Italian Game 66.67%,English Opening 33.33%", p.getOpenList());

        PlayerInfo none = new PlayerInfo("Meier", "0");
        // With no games and no openings the list is just the Elo tag.
        none.finish();
        assertEquals("[Elo 0]", none.getOpenList());

        // The name is the text before the last space and the percent is the number before "%".
        OpenningInfo open = new OpenningInfo("Ruy Lopez Berlin Defence 16.67%");
        assertEquals(16.67f, open.getPercent(), 0f);
        assertEquals("Ruy Lopez Berlin Defence -> 16.67%", open.toString());
    }

    @Test
    public void pintKeepsItsValueAndResetsAChangedOneToZero() {
        // Integer.MIN_VALUE and negative values survive both direct reads and the byte-array round
        // trip.
        for (int v : new int[] {7, -123456, Integer.MIN_VALUE}) {
            Pint p = new Pint(v);
            assertEquals(v, p.getValue());
            assertEquals(v, Pint.createObject(p.getByteArray()).getValue());
        }
        Pint p = new Pint(42);
        assertEquals(42, p.getValue());
        assertFalse(p.isChanged());

        // Flipping one bit of the digest makes the value read as 0 and marks it changed; the
        // second read still gives 0, so the value is reset to 0, not just flagged.
        p.digest ^= 1;
        assertEquals(0, p.getValue());
        assertTrue(p.isChanged());
        assertEquals(0, p.getValue());
    }
}
