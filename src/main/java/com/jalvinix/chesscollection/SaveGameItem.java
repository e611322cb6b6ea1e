/*
 * Holds one saved game's name, date, FEN position and side. The id is built by joining the name
 * and the date, with no separator.
 */
package com.jalvinix.chesscollection;

public class SaveGameItem {

    public String m_game_id;
    public String m_game_name;
    public String m_game_date;
    public String m_game_fen;
    public String m_game_side;

    public SaveGameItem(String gameName, String gameDate, String gameFen, String side) {
        this.m_game_name = gameName;
        this.m_game_date = gameDate;
        this.m_game_fen = gameFen;
        this.m_game_side = side;

        // Two items get the same id whenever their joined texts match. For example, name "ab" with
        // date "c" and name "a" with date "bc" both give "abc".
        this.m_game_id = gameName + gameDate;
    }

    public String getGameId(){
        return this.m_game_id;
    }

    public String getGameName() {
        return this.m_game_name;
    }

    public String getGameDate() {
        return this.m_game_date;
    }

    public String getGameFen() {
        return this.m_game_fen;
    }

    public String getGameSide() {
        return this.m_game_side;
    }
}
