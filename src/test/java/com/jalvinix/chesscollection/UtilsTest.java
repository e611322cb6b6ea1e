/*
 * Checks the Utils board helpers: FEN to board and back, board flipping, ECO names and the text
 * and square helpers, as well as the next step of PintRandom. The castling part of the FEN that
 * convert2FEN writes depends on static moved-piece flags in PlayWithComputer, so the tests set
 * those flags directly and reset them after each test.
 */
package com.jalvinix.chesscollection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Piece placement only; the tests add the side, castling, en passant and clock fields
     * themselves.
     */
    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR";

    /**
     * The flags are static, so a flag set in one test would change every later convert2FEN result
     * without this reset.
     */
    @After
    public void resetCastlingFlags() {
        PlayWithComputer.isWhiteKingMoved = false;
        PlayWithComputer.isBlackKingMoved = false;
        PlayWithComputer.isLeftWhiteRookMoved = false;
        PlayWithComputer.isRightWhiteRookMoved = false;
        PlayWithComputer.isLeftBlackRookMoved = false;
        PlayWithComputer.isRightBlackRookMoved = false;
    }

    @Test
    public void startPositionRoundTripsThroughFen() {
        int[] board = Utils.convertFenToBoardValue(START + " w KQkq - 0 1");
        assertArrayEquals(Utils._boardValue, board);
        // The arguments go board, en passant square, white to move, full-move number, half-move
        // clock: 1 and 0 here give the trailing "0 1".
        assertEquals(START + " w KQkq - 0 1", Utils.convert2FEN(board, "-", true, 1, 0));
    }

    @Test
    public void fenKeepsOnlyCastlingRightsOfUnmovedPiecesAndThePassantSquare() {
        int[] board = Utils.convertFenToBoardValue("r3k3/8/8/3pP3/8/8/8/R3K2R w Qq d6 0 20");
        board[27] = 8; // the black pawn that has just moved two rows
        board[28] = 1;
        PlayWithComputer.isRightWhiteRookMoved = true; // K lost by the flag, k by the empty h8
        // Castling rights come from the board and the flags, not from the FEN that was read in. Q
        // and q stay because the kings and a-file rooks are unmoved and in place, and the passant
        // square and the half-move clock 3 come from the arguments.
        assertEquals("r3k3/8/8/3pP3/8/8/8/R3K2R w Qq d6 3 20",
                Utils.convert2FEN(board, "d6", true, 20, 3));

        // With both kings marked as moved, no side may castle ("-"), even though the rooks are
        // still on their squares.
        PlayWithComputer.isWhiteKingMoved = true;
        PlayWithComputer.isBlackKingMoved = true;
        assertEquals("r3k3/8/8/3pP3/8/8/8/R3K2R b - - 0 21",
                Utils.convert2FEN(board, "-", false, 21, 0));
    }

    @Test
    public void flipHorizonMirrorsRowsAndSwapsColours() {
        int[] afterE4 = Utils.convertFenToBoardValue("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR");
        int[] expected = Utils.convertFenToBoardValue("rnbqkbnr/pppp1ppp/8/4p3/8/8/PPPPPPPP/RNBQKBNR");
        // The flip mirrors the rows and swaps the colours, so white's e4 pawn becomes black's e5
        // pawn.
        assertArrayEquals(expected, Utils.flipHorizon(afterE4));
        // The flip returns a new array and leaves its input unchanged.
        assertEquals(0, afterE4[36]); // the input keeps its white pawn on e4
    }

    @Test
    public void translateEcoNamesKnownCodesAndKeepsOthers() {
        // B90 and B99 give the same name, so a range of codes shares one name; an unknown code
        // comes back unchanged.
        assertEquals("Sicilian Najdorf", Utils.TranslateEco("B90"));
        assertEquals("Sicilian Najdorf", Utils.TranslateEco("B99"));
        assertEquals("King's Indian Defence", Utils.TranslateEco("E99"));
        assertEquals("Z99", Utils.TranslateEco("Z99"));
    }

    @Test
    public void clockKeysStepTheWholeCongruence() {
        PintRandom.seed = 2016;
        // The expected value is computed in long because the product exceeds the int range: 2016 *
        // 3141581 + 1 = 6,333,427,297, mod 100,000,000 = 33,427,297.
        assertEquals((2016L * 3141581 + 1) % 100000000, PintRandom.next());
    }

    @Test
    public void textAndSquareHelpers() {
        // Strips the brackets, splits on commas and trims each item, so " b c " becomes "b c".
        assertArrayEquals(new String[] {"a", "b c", "d"}, Utils.String2Array("[a, b c ,d]"));
        // Counts substrings, not whole names: "Slav Defence" and "Semi-Slav" each contain "Slav".
        assertEquals(2, Utils.countOfOccurrences("French Defence,Slav Defence,Semi-Slav", "Slav"));
        // Leading and repeated spaces give no empty tokens, so the move is token 1, after
        // "bestmove".
        assertEquals("e7e5", Utils.tokenize(" bestmove  e7e5 ponder g1f3")[1]);
        // Columns count from 'a' as 0, while the row index is the rank digit itself, 2 for "e2".
        assertEquals(4, Utils.getColIndex("e2"));
        assertEquals(2, Utils.getRowIndex("e2"));
        assertEquals('e', Utils.getColChar(4));
    }
}
