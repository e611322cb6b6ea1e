/*
 * Plain data holder for one stored chess game: identifiers, event and match details, both players
 * with their ratings, move count, opening code, the game text and a comment link. The constructor
 * fills every field, and each getter returns one field unchanged. The fields are public, so
 * callers can also read or change them directly without the getters.
 */
package com.jalvinix.chesscollection;

public class Record {

    /**
     * Every field is a String, ratings and the move count included, so any numeric comparison or
     * arithmetic must parse these values first.
     */
    public String m_record_id;
    public String m_event_name;
    public String m_event_date;
    public String m_match_date;
    public String m_round;
    public String m_result;
    public String m_white_player;
    public String m_white_elo;
    public String m_black_player;
    public String m_black_elo;
    public String m_moves;
    public String m_eco;
    public String m_pgn;
    public String m_comment_id;

    /**
     * Parameter order is fixed and differs from the getter order: each player's rating comes
     * straight after that player's name. Callers must pass all fourteen values in exactly this
     * sequence, or fields are silently swapped.
     */
    public Record(String id, String eventname, String eventdate, String matchdate, String round,
                  String result, String wplayer, String welo, String bplayer, String belo, String moves, String eco, String pgn, String commentid) {
        this.m_record_id = id;
        this.m_event_name = eventname;
        this.m_event_date = eventdate;
        this.m_match_date = matchdate;
        this.m_round = round;
        this.m_result = result;
        this.m_white_player = wplayer;
        this.m_white_elo = welo;
        this.m_black_player = bplayer;
        this.m_black_elo = belo;
        this.m_moves = moves;
        this.m_eco = eco;
        this.m_pgn = pgn;
        this.m_comment_id = commentid;
    }

    public String getId() {
        return this.m_record_id;
    }

    public String getEventName() {
        return this.m_event_name;
    }

    public String getEventDate() {
        return this.m_event_date;
    }

    public String getMatchDate() {
        return this.m_match_date;
    }

    public String getMatchRound() {
        return this.m_round;
    }

    public String getMatchResult() {
        return this.m_result;
    }

    public String getWhitePlayerName() {
        return this.m_white_player;
    }

    public String getBlackPlayerName() {
        return this.m_black_player;
    }

    public String getWhitePlayerElo() {
        return this.m_white_elo;
    }

    public String getBlackPlayerElo() {
        return this.m_black_elo;
    }

    /**
     * The move count comes back as the raw String given to the constructor, not as a number.
     */
    public String getMoveCount() {
        return this.m_moves;
    }

    public String getMatchEco() {
        return this.m_eco;
    }

    public String getMatchPgn() {
        return this.m_pgn;
    }

    public String getCommentId() {
        return this.m_comment_id;
    }
}
