/*
 * Static helpers for the 64-cell board, converting between FEN text and int arrays, plus drawable
 * lookups and small text utilities. convertFenToBoardValue and convert2FEN both map pieces through
 * the one FEN_PIECES string, so its letter order fixes every piece value; convert2FEN also reads
 * the static moved flags of PlayWithComputer to build the castling field. flipHorizon,
 * value2ImageId and value2ImageBgId let a board be drawn or sent from the other side's point of
 * view. _boardValue, _boardBackgroundValue and the two video counters are public mutable statics
 * shared by every caller.
 */
package com.jalvinix.chesscollection;

import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Board helpers shared by the play and save screens, plus small text helpers.
 * Cells run from a8 (0) to h8 (7) down to a1 (56) .. h1 (63); piece values follow the table in
 * PlayWithComputer (0..6 white, 7..13 black, -1 empty).
 */
public class Utils
{
    public static final int BOARD_SIZE = 64;

    // Leaves counted by PlayWithComputer; an ad is asked for after this many.
    public static int sGlobalVideoCountTime = 0;
    public static int sGlobalVideoCountLimit = 3;

    /**
     * Start position in the cell layout: black pieces on cells 0..15, white on 48..63, -1 in
     * between. It is one shared array, so a write through any reference changes what every later
     * reader sees.
     */
    public static int[] _boardValue = {
            11, 10,  9, 12, 13,  9, 10, 11,
             7,  7,  7,  7,  7,  7,  7,  7,
            -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1,
             0,  0,  0,  0,  0,  0,  0,  0,
             4,  3,  2,  5,  6,  2,  3,  4
    };

    // 100 light cell, 101 dark cell; a8 is light.
    public static int[] _boardBackgroundValue = new int[BOARD_SIZE];

    /**
     * Colours each cell by the parity of row plus column: cell 0 (a8) gives 0, so 100 light; cell
     * 1 gives 101; cell 63 (h1) gives 7 + 7 = 14, so light again, and opposite corners share a
     * colour.
     */
    static
    {
        for (int i = 0; i < BOARD_SIZE; i++)
        {
            _boardBackgroundValue[i] = ((i / 8 + i % 8) % 2 == 0) ? 100 : 101;
        }
    }

    // FEN letter of each piece value; indexOf gives the plain pawn (0 or 7) for 'P' and 'p'.
    private static final String FEN_PIECES = "PPBNRQKppbnrqk";

    /**
     * Indexed by piece value, so its order must follow FEN_PIECES; values 1 and 8 reuse the pawn
     * images.
     */
    private static final int[] PIECE_IMAGES = {
            R.drawable.w_pawn, R.drawable.w_pawn, R.drawable.w_bishop, R.drawable.w_knight,
            R.drawable.w_rook, R.drawable.w_queen, R.drawable.w_king,
            R.drawable.b_pawn, R.drawable.b_pawn, R.drawable.b_bishop, R.drawable.b_knight,
            R.drawable.b_rook, R.drawable.b_queen, R.drawable.b_king
    };

    // Backgrounds 100..109 in order.
    private static final int[] CELL_BG_IMAGES = {
            R.drawable.cell_bg_light, R.drawable.cell_bg_dark,
            R.drawable.cell_bg_target_w_light, R.drawable.cell_bg_target_b_light,
            R.drawable.cell_bg_target_w_dark, R.drawable.cell_bg_target_b_dark,
            R.drawable.cell_bg_select_w_light, R.drawable.cell_bg_select_b_light,
            R.drawable.cell_bg_select_w_dark, R.drawable.cell_bg_select_b_dark
    };

    // Each entry names the ECO codes from its own code up to the next entry's code.
    // No name contains a comma or another name, since opening lists are joined with commas
    // and PlayerInfo counts the shares with countOfOccurrences.
    private static final String[][] ECO_NAMES = {
            {"A00", "Uncommon Opening"}, {"A01", "Nimzo-Larsen Attack"}, {"A02", "Bird's Opening"},
            {"A04", "Reti Opening"}, {"A07", "King's Indian Attack"}, {"A09", "Reti Opening"},
            {"A10", "English Opening"}, {"A40", "Queen's Pawn Game"}, {"A42", "Modern Defence"},
            {"A43", "Old Benoni"}, {"A45", "Queen's Pawn Game"}, {"A47", "Queen's Indian Defence"},
            {"A48", "King's Indian Defence"}, {"A50", "Queen's Pawn Game"},
            {"A51", "Budapest Gambit"}, {"A53", "Old Indian Defence"}, {"A56", "Benoni Defence"},
            {"A57", "Benko Gambit"}, {"A60", "Modern Benoni"}, {"A80", "Dutch Defence"},
            {"B00", "King's Pawn Opening"}, {"B01", "Scandinavian Defence"},
            {"B02", "Alekhine's Defence"}, {"B06", "Modern Defence"}, {"B07", "Pirc Defence"},
            {"B10", "Caro-Kann Defence"}, {"B20", "Sicilian Defence"}, {"B22", "Sicilian Alapin"},
            {"B23", "Sicilian Closed"}, {"B27", "Sicilian Defence"},
            {"B33", "Sicilian Sveshnikov"}, {"B34", "Sicilian Accelerated Dragon"},
            {"B40", "Sicilian Defence"}, {"B41", "Sicilian Kan"}, {"B44", "Sicilian Taimanov"},
            {"B50", "Sicilian Defence"}, {"B56", "Sicilian Classical"},
            {"B60", "Sicilian Richter-Rauzer"}, {"B70", "Sicilian Dragon"},
            {"B80", "Sicilian Scheveningen"}, {"B90", "Sicilian Najdorf"},
            {"C00", "French Defence"}, {"C15", "French Winawer"}, {"C20", "King's Pawn Game"},
            {"C21", "Centre Game"}, {"C23", "Bishop's Opening"}, {"C25", "Vienna Game"},
            {"C30", "King's Gambit"}, {"C40", "King's Knight Opening"}, {"C41", "Philidor Defence"},
            {"C42", "Petrov's Defence"}, {"C44", "King's Pawn Game"}, {"C45", "Scotch Game"},
            {"C46", "Three Knights Game"}, {"C47", "Four Knights Game"}, {"C50", "Italian Game"},
            {"C51", "Evans Gambit"}, {"C53", "Giuoco Piano"}, {"C55", "Two Knights Defence"},
            {"C60", "Ruy Lopez Opening"}, {"C65", "Ruy Lopez Berlin Defence"},
            {"C68", "Ruy Lopez Exchange"}, {"C70", "Ruy Lopez Opening"},
            {"C80", "Ruy Lopez Open Defence"}, {"C84", "Ruy Lopez Closed"},
            {"C89", "Ruy Lopez Marshall Attack"}, {"C90", "Ruy Lopez Closed"},
            {"D00", "Queen's Pawn Game"}, {"D01", "Richter-Veresov Attack"},
            {"D02", "Queen's Pawn Game"}, {"D03", "Torre Attack"}, {"D04", "Colle System"},
            {"D06", "Queen's Gambit Opening"}, {"D07", "Chigorin Defence"},
            {"D08", "Albin Countergambit"}, {"D10", "Slav Defence"}, {"D16", "Slav Accepted"},
            {"D20", "Queen's Gambit Accepted"}, {"D30", "Queen's Gambit Declined"},
            {"D32", "Tarrasch Defence"}, {"D35", "Queen's Gambit Declined"},
            {"D40", "Semi-Tarrasch"}, {"D43", "Semi-Slav"}, {"D50", "Queen's Gambit Declined"},
            {"D70", "Neo-Grunfeld"}, {"D80", "Grunfeld Defence"}, {"E00", "Queen's Pawn Game"},
            {"E01", "Catalan Opening"}, {"E10", "Queen's Pawn Game"},
            {"E11", "Bogo-Indian Defence"}, {"E12", "Queen's Indian Defence"},
            {"E20", "Nimzo-Indian Defence"}, {"E60", "King's Indian Defence"}
    };

    /**
     * Reads only the first space-separated field, the piece placement, and fills cells from 0
     * upward, so a '/' only needs to be skipped. A digit jumps over that many cells, which keep
     * the -1 from the fill.
     */
    public static int[] convertFenToBoardValue(String fen)
    {
        int[] board = new int[BOARD_SIZE];
        Arrays.fill(board, -1);

        String placement = fen.trim().split(" ")[0];
        int cell = 0;
        // The cell < BOARD_SIZE bound stops the loop once 64 cells are filled, so any further
        // placement text is ignored.
        for (int i = 0; i < placement.length() && cell < BOARD_SIZE; i++)
        {
            // Example: 'r' sits at index 11 of FEN_PIECES, so the first letter of the start FEN
            // sets cell 0 to 11, matching _boardValue. A letter missing from FEN_PIECES gets
            // indexOf's -1 and so reads as empty.
            char c = placement.charAt(i);
            if (c == '/')
                continue;
            if (Character.isDigit(c))
                cell += c - '0';
            else
                board[cell++] = FEN_PIECES.indexOf(c);
        }
        return board;
    }

    /**
     * Writes the rows from cell 0 down, turning each run of empty cells into one digit. The
     * parameters list fullMove before halfMove, but the output puts halfMove first as FEN
     * requires. Example: _boardValue with all six moved flags false, isPlayerTurn true, passant
     * null, fullMove 1 and halfMove 0 gives exactly START_FEN.
     */
    public static String convert2FEN(int[] board, String passant, boolean isPlayerTurn, int fullMove, int halfMove)
    {
        StringBuilder fen = new StringBuilder();
        for (int row = 0; row < 8; row++)
        {
            int empty = 0;
            for (int col = 0; col < 8; col++)
            {
                int value = board[row * 8 + col];
                if (value < 0)
                {
                    empty++;
                    continue;
                }
                // The pending run is written before a piece and again at the end of the row, so a
                // row of eight -1 becomes "8" and a row starting -1, -1, 4 starts with "2R".
                if (empty > 0)
                    fen.append(empty);
                empty = 0;
                // Values 1 and 8 also write as 'P' and 'p', but convertFenToBoardValue reads them
                // back as 0 and 7; a value above 13 makes charAt throw.
                fen.append(FEN_PIECES.charAt(value));
            }
            if (empty > 0)
                fen.append(empty);
            if (row < 7)
                fen.append('/');
        }

        // The engine always sees the player as white.
        fen.append(isPlayerTurn ? " w " : " b ");

        // A right needs the unmoved king and rook still standing on their start cells.
        String castling = "";
        // Cells 60, 63 and 56 are e1, h1 and a1 here, with 6 the white king and 4 the white rook.
        // Checking the cells as well as the flags drops a right once that rook has been captured
        // where it stood.
        if (!PlayWithComputer.isWhiteKingMoved && board[60] == 6)
        {
            if (!PlayWithComputer.isRightWhiteRookMoved && board[63] == 4) castling += "K";
            if (!PlayWithComputer.isLeftWhiteRookMoved && board[56] == 4) castling += "Q";
        }
        // Same check for black on e8 (4), h8 (7) and a8 (0), with king 13 and rook 11; the letters
        // always come out in the order K, Q, k, q.
        if (!PlayWithComputer.isBlackKingMoved && board[4] == 13)
        {
            if (!PlayWithComputer.isRightBlackRookMoved && board[7] == 11) castling += "k";
            if (!PlayWithComputer.isLeftBlackRookMoved && board[0] == 11) castling += "q";
        }
        fen.append(castling.isEmpty() ? "-" : castling);

        // A null or empty passant square writes "-"; any other text is written as given.
        fen.append(' ').append(passant == null || passant.isEmpty() ? "-" : passant);
        fen.append(' ').append(halfMove).append(' ').append(fullMove);
        return fen.toString();
    }

    // Mirrors the rows (row r goes to 7 - r) and swaps the colours.
    public static int[] flipHorizon(int[] board)
    {
        // Example: cell 0 holding a black rook (11) goes to cell 56 as a white rook (4), so the
        // start position maps onto itself. -1 and values outside 0..13 are copied unchanged.
        int[] flipped = new int[BOARD_SIZE];
        for (int i = 0; i < BOARD_SIZE; i++)
        {
            int value = board[i];
            if (value >= 0 && value <= 6)
                value += 7;
            else if (value >= 7 && value <= 13)
                value -= 7;
            flipped[(7 - i / 8) * 8 + i % 8] = value;
        }
        return flipped;
    }

    /**
     * Values outside 0..13, including -1 for an empty cell, give 0 instead of a drawable id.
     * Example: 6 (white king) with changeSide becomes 13 and gives the black king image.
     */
    public static int value2ImageId(int value, boolean changeSide)
    {
        if (value < 0 || value > 13)
            return 0;
        if (changeSide)
            value = (value <= 6) ? value + 7 : value - 7;
        return PIECE_IMAGES[value];
    }

    /**
     * Only 100..109 map to an image; anything else gives 0. Example: 104 (white target, dark cell)
     * with changeSide becomes 105 (black target, dark cell), while 100 and 101 stay the same
     * because a cell's colour does not depend on the side.
     */
    public static int value2ImageBgId(int value, boolean changeSide)
    {
        if (value < 100 || value > 109)
            return 0;
        // 102..109 come in pairs, the even value the white side and the odd one the black side.
        if (changeSide && value >= 102)
            value += (value % 2 == 0) ? 1 : -1;
        return CELL_BG_IMAGES[value - 100];
    }

    // Squares such as "e2": column 0..7 from 'a', row 1..8.
    public static int getColIndex(String square)
    {
        // Example: "e2" gives column 4.
        return square.charAt(0) - 'a';
    }

    public static int getRowIndex(String square)
    {
        // "e2" gives row 2: this is the rank 1..8, not an array row, so in this layout the cell is
        // (8 - row) * 8 + column, 6 * 8 + 4 = 52 for e2.
        return square.charAt(1) - '0';
    }

    public static char getColChar(int colIndex)
    {
        return (char) ('a' + colIndex);
    }

    public static String[] tokenize(String text)
    {
        // Trims, then splits on runs of whitespace, so "e4   e5\n" gives two tokens; an empty or
        // blank text gives one empty token, not an empty array.
        return text.trim().split("\\s+");
    }

    public static int countOfOccurrences(String text, String part)
    {
        if (text == null || part == null || part.isEmpty())
            return 0;
        int count = 0;
        // Matches do not overlap because the next search starts after the whole match: "aaa" with
        // "aa" counts 1. An empty part returns 0 earlier, since indexOf of "" would find it again
        // at the same index and the loop would never advance.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length()))
            count++;
        return count;
    }

    // "[a, b, c]" (a Firebase list read with toString()) to {"a", "b", "c"}.
    public static String[] String2Array(String text)
    {
        // Strips at most one bracket from each end, then splits on every comma, so an item that
        // itself holds a comma comes back as two items. "[]" or blank text gives an empty array;
        // "[a, b]" gives {"a", "b"}.
        String body = text.trim();
        if (body.startsWith("["))
            body = body.substring(1);
        if (body.endsWith("]"))
            body = body.substring(0, body.length() - 1);
        if (body.trim().isEmpty())
            return new String[0];

        String[] items = body.split(",");
        for (int i = 0; i < items.length; i++)
            items[i] = items[i].trim();
        return items;
    }

    // Opening name of an ECO code; anything but A00..E99 comes back unchanged.
    public static String TranslateEco(String code)
    {
        // The whole-string regex accepts only an upper-case A..E followed by two digits, so "b20",
        // "B2" and null come back unchanged.
        if (code == null || !code.matches("[A-E][0-9][0-9]"))
            return code;
        String name = code;
        // Depends on ECO_NAMES being in ascending code order: it keeps the last entry whose code
        // is not above the given one and stops at the first larger one. Example: "B45" passes B44
        // and stops at B50, giving "Sicilian Taimanov"; "E99" runs to the end and takes the last
        // name.
        for (String[] entry : ECO_NAMES)
        {
            if (entry[0].compareTo(code) > 0)
                break;
            name = entry[1];
        }
        return name;
    }

    public static void showToast(Context context, String text)
    {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    // Sorts as text in time order.
    public static String getCurrentDateTime()
    {
        // A fixed locale keeps the digits and fields the same on every device, which the text
        // ordering depends on.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
    }
}
