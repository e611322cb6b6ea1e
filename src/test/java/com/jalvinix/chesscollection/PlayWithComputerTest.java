/*
 * Drives the computer-play screen under Robolectric against a real chess engine process. The
 * engine is reached through a generated shell script that wraps it in two tee logs: one of the UCI
 * lines the app sends, one of the engine's answers. Tests open a game with a FEN and a side, click
 * board cells and buttons, move the main looper's clock, and then check the static board array,
 * the clock and result texts, and the logged lines. The board array and castling flags are static
 * and shared between games, so only one game keeps an engine at a time, and teardown resets them
 * and fails if an engine process outlives the test.
 */
package com.jalvinix.chesscollection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 5's play jobs (18-24) against the real engine, then the rules the moves rest on. The
 * engine runs behind a small script that logs what the app sends it and what it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayWithComputerTest {

    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    /**
     * Prefix of the UCI line that sets the engine's position; awaitRestart and
     * assertPositionStarts strip or match it.
     */
    private static final String POSITION = "position fen ";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every game opened in a test, kept so open() and teardown can shut down each one's engine.
     */
    private final List<PlayWithComputer> games = new ArrayList<>();
    /**
     * Process ids that were already children of the test JVM before the test, so teardown only
     * counts engine processes this test started.
     */
    private Set<Long> processesBefore;
    /**
     * The engine system property as found before the test, restored in teardown because tests
     * overwrite it.
     */
    private String engineSetting;
    private MyDatabaseSaveGameHelper store;
    private File sentLog;
    private File answerLog;
    /**
     * Count of "bestmove" lines already consumed, so awaitReply waits for a new answer rather than
     * returning an old one.
     */
    private int repliesSeen;

    @Before
    public void loggedEngine() throws IOException {
        // The process snapshot is taken first, before any engine can be started.
        processesBefore = ProcessHandle.current().descendants().map(ProcessHandle::pid).collect(Collectors.toSet());
        engineSetting = System.getProperty("chesscollection.engine");
        sentLog = tmp.newFile();
        answerLog = tmp.newFile();
        // Without the system property the default engine path is used; the chosen engine is then
        // wrapped so input and output are appended to the two logs on their way through.
        String engine = engineSetting != null ? engineSetting : "/usr/games/stockfish";
        useEngine("tee -a '" + sentLog + "' | " + engine + " | tee -a '" + answerLog + "'");
        // The counter starts at zero so the quit test's count of leaves starts from a known value.
        Utils.sGlobalVideoCountTime = 0;
    }

    @After
    public void noEngineLeft() throws InterruptedException {
        // Shutting down each engine first lets the process check below see them end rather than
        // force-kill them.
        for (PlayWithComputer game : games) game.shutdownEngine();
        if (engineSetting == null) System.clearProperty("chesscollection.engine");
        else System.setProperty("chesscollection.engine", engineSetting);
        if (store != null) store.deleteAllSaveItem(); // the helper is a singleton kept between tests
        Utils.sGlobalVideoCountTime = 0;
        // The castling flags are static, so a king or rook move in one test would otherwise block
        // castling in the next.
        PlayWithComputer.isWhiteKingMoved = PlayWithComputer.isBlackKingMoved = false;
        PlayWithComputer.isLeftWhiteRookMoved = PlayWithComputer.isRightWhiteRookMoved = false;
        PlayWithComputer.isLeftBlackRookMoved = PlayWithComputer.isRightBlackRookMoved = false;
        List<ProcessHandle> left = List.of();
        // Polls up to 100 times at 50 ms, about 5 s, for the engine processes to exit on their
        // own. Whatever is still alive is then killed so it cannot outlive the run, and the test
        // fails.
        for (int i = 0; i < 100; i++) {
            left = ProcessHandle.current().descendants()
                    .filter(p -> p.isAlive() && !processesBefore.contains(p.pid())).collect(Collectors.toList());
            if (left.isEmpty()) return;
            Thread.sleep(50);
        }
        left.forEach(ProcessHandle::destroyForcibly);
        fail("engine processes left running: " + left.size());
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void playsAsWhite() {
        PlayWithComputer game = open(START, "WHITE");
        // The first click on the play button starts the clocks; the player's clock shows 00:01 at
        // once and reaches 00:03 after two more seconds.
        click(game, R.id.btnPlayWithComPlay);
        assertEquals("00:01", text(game, R.id.txtDownTime));
        advance(2);
        assertEquals("00:03", text(game, R.id.txtDownTime));
        assertEquals("00:00", text(game, R.id.txtUpTime));

        move(game, "e2", "e4");
        assertEquals(1, PlayWithComputer.currentBoardValue[sq("e4")]);
        assertSent("go movetime 1000");
        // The sent position has the pawn on e4, black to move and e3 as the en passant square, so
        // the app's FEN follows the double step.
        assertPosition("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1");
        advance(1);
        // While the engine searches, its clock runs and the player's does not.
        assertEquals("00:01", text(game, R.id.txtUpTime)); // the computer's clock while it thinks

        assertEngineMoved(awaitReply(game));
        // The engine's reply is sent back as a new position with white to move and both castling
        // rights kept.
        assertPositionStarts(placement() + " w KQkq ");
        advance(1);
        assertEquals("00:01", text(game, R.id.txtDownTime)); // the player's turn again
        assertEquals("00:00", text(game, R.id.txtUpTime));
    }

    @Test
    public void playsAsBlack() {
        PlayWithComputer game = open(START, "BLACK");
        click(game, R.id.btnPlayWithComPlay);
        // the engine gets the board mirrored, the player's pieces as white, and itself to move
        assertPosition(START.replace(" w ", " b "));
        String best = awaitReply(game);
        assertEngineMoved(best);
        // the computer's pieces stand at the top in white, the player's at the bottom in black
        int target = sq(best.substring(2, 4));
        // The cell image is compared with the one Utils gives for the stored value minus 7 with
        // false as its flag.
        assertEquals(Utils.value2ImageId(PlayWithComputer.currentBoardValue[target] - 7, false), image(game, target));
        assertEquals(R.drawable.w_king, image(game, sq("e8")));
        assertEquals(R.drawable.b_king, image(game, sq("e1")));
        advance(1);
        assertEquals("00:01", text(game, R.id.txtDownTime));
        assertEquals("00:00", text(game, R.id.txtUpTime));
    }

    @Test
    public void thinkTimeMenuKeepsTheChoice() {
        int[] choices = {R.id.action_think_time_1s, R.id.action_think_time_5s, R.id.action_think_time_10s,
                R.id.action_think_time_20s, R.id.action_think_time_40s, R.id.action_think_time_1m,
                R.id.action_think_time_2m, R.id.action_think_time_5m, R.id.action_think_time_infinity};
        PlayWithComputer game = open(START, "WHITE");
        Menu menu = optionsMenu(game);
        // The menu holds nine think-time choices, and 1 s is checked by default.
        assertEquals(9, menu.size());
        assertChecked(menu, R.id.action_think_time_1s);
        shadowOf(game).clickMenuItem(R.id.action_think_time_5s); // no game yet: nothing changes
        assertChecked(menu, R.id.action_think_time_1s);

        // Once play has started, each choice is checked alone and stored in the COMPUTER_TIME
        // preference as the menu item id itself.
        click(game, R.id.btnPlayWithComPlay);
        for (int choice : choices) {
            shadowOf(game).clickMenuItem(choice);
            assertChecked(menu, choice);
            assertEquals(choice, game.getPreferences(Context.MODE_PRIVATE).getInt("COMPUTER_TIME", 0));
        }
        shadowOf(game).clickMenuItem(R.id.action_think_time_5s);
        move(game, "e2", "e4");
        // Choosing 5 s makes the next search "go movetime 5000", that is, the choice in
        // milliseconds.
        assertSent("go movetime 5000");

        PlayWithComputer next = open(START, "WHITE");
        // A fresh game reads the stored preference, so the 5 s choice is checked there too.
        assertChecked(optionsMenu(next), R.id.action_think_time_5s);
    }

    @Test
    public void pausesResumesGoesBackAndReplays() {
        PlayWithComputer game = open(START, "WHITE");
        click(game, R.id.btnPlayWithComPlay);
        // A second click on the play button pauses; while paused, Back is hidden and Replay is
        // disabled.
        click(game, R.id.btnPlayWithComPlay); // pause
        assertEquals(View.INVISIBLE, game.findViewById(R.id.btnPlayWithComBack).getVisibility());
        assertFalse(game.findViewById(R.id.btnPlayWithComReplay).isEnabled());
        // Three paused seconds leave the clock at 00:01, and one resumed second takes it to 00:02.
        advance(3);
        assertEquals("00:01", text(game, R.id.txtDownTime));
        click(game, R.id.btnPlayWithComPlay); // resume
        advance(1);
        assertEquals("00:02", text(game, R.id.txtDownTime));

        move(game, "e2", "e4");
        awaitReply(game);
        // The board after the first exchange, taken so the Back check below can compare against
        // it.
        String beforeSecondMove = placement();
        move(game, "d2", "d4");
        awaitReply(game);

        click(game, R.id.btnPlayWithComBack);
        // Back restarts the engine on the position before the last move pair, with white to move,
        // and the board array is rebuilt from that FEN.
        String back = awaitRestart(beforeSecondMove + " w ");
        assertArrayEquals(Utils.convertFenToBoardValue(back), PlayWithComputer.currentBoardValue);
        assertTrue(game.findViewById(R.id.btnPlayWithComPlay).isEnabled()); // the player's turn

        click(game, R.id.btnPlayWithComReplay);
        // Replay restarts from the game's opening FEN and restores the initial board values.
        awaitRestart(START);
        assertArrayEquals(Utils._boardValue, PlayWithComputer.currentBoardValue);
    }

    @Test
    public void gameEndShowsTheResult() {
        // Ra8 is mate, so the engine has no move and answers "bestmove (none)", which the app
        // turns into the resign message.
        PlayWithComputer mate = open("7k/8/6K1/8/8/8/8/R7 w - - 0 1", "WHITE");
        click(mate, R.id.btnPlayWithComPlay);
        move(mate, "a1", "a8"); // mate: the engine answers "bestmove (none)"
        await(() -> mate.findViewById(R.id.txtResult).getVisibility() == View.VISIBLE);
        assertEquals("bestmove (none)", last(answerLog, "bestmove", "bestmove (none)"::equals));
        assertEquals("You win!\nThe computer resigns.", text(mate, R.id.txtResult));

        // Re8 takes the king outright, so the result shows at once without waiting for the engine.
        PlayWithComputer kingTaken = open("4k3/8/8/8/8/8/8/4R1K1 w - - 0 1", "WHITE");
        click(kingTaken, R.id.btnPlayWithComPlay);
        move(kingTaken, "e1", "e8");
        assertEquals(View.VISIBLE, kingTaken.findViewById(R.id.txtResult).getVisibility());
        assertEquals("You win!", text(kingTaken, R.id.txtResult));

        // An engine command that exits at once makes the app report that the engine stopped,
        // without any move being played.
        System.setProperty("chesscollection.engine", "/bin/true");
        PlayWithComputer stopped = open(START, "WHITE");
        await(() -> stopped.findViewById(R.id.txtResult).getVisibility() == View.VISIBLE);
        assertEquals("The engine stopped. The game is over.", text(stopped, R.id.txtResult));
    }

    @Test
    public void savesTheGame() {
        // The helper is a singleton, so it is emptied first to make the counts below start at
        // zero.
        store = MyDatabaseSaveGameHelper.getInstance(RuntimeEnvironment.getApplication());
        store.deleteAllSaveItem();
        PlayWithComputer game = open(START, "WHITE");
        View prompt = game.findViewById(R.id.saveGameLayout);

        button(bottomRow(game), R.string.lbl_save).performClick();
        assertEquals(View.VISIBLE, prompt.getVisibility());
        // Saving with an empty name shows a toast, hides the prompt and writes nothing.
        button(prompt, R.string.lbl_save).performClick(); // empty name
        assertEquals("Name must not be empty.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, prompt.getVisibility());
        assertEquals(0, store.getSaveItemCount());

        button(bottomRow(game), R.string.lbl_save).performClick();
        ((EditText) game.findViewById(R.id.editSaveGame)).setText("Morning game");
        button(prompt, R.string.lbl_save).performClick();
        // A named save confirms with a dialog and stores the name, the FEN and the player's side.
        assertEquals("The game was saved.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        SaveGameItem saved = store.getAllSaveItem().get(0);
        assertEquals(Arrays.asList("Morning game", START, "WHITE"),
                Arrays.asList(saved.getGameName(), saved.getGameFen(), saved.getGameSide()));

        // a game opened from that save is overwritten in place
        PlayWithComputer loaded = open(START, "WHITE",
                "EXTRA_GAME_NAME", saved.getGameName(), "EXTRA_GAME_DATE", saved.getGameDate());
        click(loaded, R.id.btnPlayWithComPlay);
        move(loaded, "e2", "e4");
        awaitReply(loaded);
        button(bottomRow(loaded), R.string.lbl_save).performClick();
        // For a loaded game, Save asks first; after the positive answer the one record is
        // overwritten, so the count stays at 1.
        answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, store.getSaveItemCount());
        String fen = store.getAllSaveItem().get(0).getGameFen();
        // The stored FEN now holds the board after the move pair, with white to move.
        assertTrue(fen.startsWith(placement() + " w "));
        // The last position sent to the engine must equal the stored FEN.
        assertSent(POSITION, POSITION + fen); // the position the engine plays on
    }

    @Test
    public void quitAsksAndEveryFewLeavesAsksTheAdServiceFirst() {
        PlayWithComputer game = open(START, "BLACK",
                "EXTRA_GAME_NAME", "Evening game", "EXTRA_GAME_DATE", "2024/01/02 20:00:00",
                "EXTRA_GAME_AVOID_FLIP_BOARD", "YES");
        // Quit asks first; the negative answer keeps the activity open and counts one leave
        // attempt.
        button(bottomRow(game), R.string.lbl_quit).performClick();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit this game?", shadowOf(quit).getTitle());
        answer(quit, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(game.isFinishing());
        assertEquals(1, Utils.sGlobalVideoCountTime);

        // The counter is set to its limit so the next leave goes past it.
        Utils.sGlobalVideoCountTime = Utils.sGlobalVideoCountLimit;
        click(game, R.id.btnPlayWithComPlay); // the clocks run
        // onBackPressed takes the same route as the Quit button.
        game.onBackPressed(); // past the limit: the ad service has no ad, so the dialog comes
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != quit && again.isShowing());
        // Past the limit the counter goes back to 1 and the quit dialog is still shown.
        assertEquals(1, Utils.sGlobalVideoCountTime);
        answer(again, AlertDialog.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
        // Confirming finishes the game and starts the saved-games screen, as the extras mark it as
        // opened from a save.
        assertEquals(SaveGameActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        String clocks = text(game, R.id.txtDownTime) + text(game, R.id.txtUpTime);
        // Two more seconds change neither clock, so leaving stops both.
        advance(2); // the clocks of the game left stop
        assertEquals(clocks, text(game, R.id.txtDownTime) + text(game, R.id.txtUpTime));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void castlingMovesTheRookAndEndsTheRights() {
        PlayWithComputer kingSide = open("r3k2r/pppppppp/8/8/8/8/PPPPPPPP/R3K2R w KQkq - 0 1", "WHITE");
        click(kingSide, R.id.btnPlayWithComPlay);
        // O-O moves the rook from h1 to f1 and drops white's castling rights from the FEN sent,
        // leaving "kq".
        move(kingSide, "e1", "g1");
        assertPosition("r3k2r/pppppppp/8/8/8/8/PPPPPPPP/R4RK1 b kq - 0 1");

        // a piece between king and rook blocks that side only
        PlayWithComputer queenSide = open("r3k2r/pppppppp/8/8/8/8/PPPPPPPP/R3KB1R w KQkq - 0 1", "WHITE");
        click(queenSide, R.id.btnPlayWithComPlay);
        move(queenSide, "e1", "g1");
        assertEquals(6, PlayWithComputer.currentBoardValue[sq("e1")]);
        move(queenSide, "e1", "c1");
        // O-O-O on the open side places the king on c1 and the rook on d1.
        assertPosition("r3k2r/pppppppp/8/8/8/8/PPPPPPPP/2KR1B1R b kq - 0 1");
    }

    @Test
    public void enPassantTakesThePawnThatJustPassed() {
        // after Bf3+ black's only move is d7-d5, which the e5 pawn takes en passant
        PlayWithComputer game = open("k1N5/3p4/8/4P3/6B1/8/8/1R2K3 w - - 0 1", "WHITE");
        click(game, R.id.btnPlayWithComPlay);
        move(game, "g4", "f3");
        assertEquals("d7d5", awaitReply(game));
        // After d7-d5 the sent position names d6 as the en passant square.
        assertPosition("k1N5/8/8/3pP3/8/5B2/8/1R2K3 w - d6 0 2");
        move(game, "e5", "d6");
        // The capture empties d5, the square of the pawn taken, not only e5.
        assertEquals(-1, PlayWithComputer.currentBoardValue[sq("d5")]);
        assertEquals("k1N5/8/3P4/8/8/5B2/8/1R2K3", placement());
        // the bishop now mates along the opened diagonal; that game ends before the next opens,
        // as the engine's answer would otherwise land on the board the games share
        await(() -> game.findViewById(R.id.txtResult).getVisibility() == View.VISIBLE);
        assertEquals("bestmove (none)", last(answerLog, "bestmove", "bestmove (none)"::equals));
        repliesSeen = lines(answerLog, "bestmove").size();

        // one move later the chance is gone: Nb6+ sends no passant square, then e5xd6 is refused
        PlayWithComputer later = open("k1N5/3p4/8/4P3/6B1/8/8/1R2K3 w - - 0 1", "WHITE");
        click(later, R.id.btnPlayWithComPlay);
        move(later, "g4", "f3");
        awaitReply(later);
        move(later, "c8", "b6");
        // With a knight move in between, the position carries no en passant square.
        assertPositionStarts("k7/8/1N6/3pP3/8/5B2/8/1R2K3 b - - ");
        assertEquals("a8", awaitReply(later).substring(0, 2)); // the king steps out of check
        move(later, "e5", "d6");
        // The refused capture leaves d5 and e5 as they were.
        assertEquals(7, PlayWithComputer.currentBoardValue[sq("d5")]);
        assertEquals(0, PlayWithComputer.currentBoardValue[sq("e5")]);
    }

    @Test
    public void promotionGivesTheChosenPieceOrAQueenWhenTimeRunsOut() {
        PlayWithComputer game = open("4k3/PP6/8/8/8/8/8/4K3 w - - 0 1", "WHITE");
        View choice = game.findViewById(R.id.framePawnPromote);
        click(game, R.id.btnPlayWithComPlay);
        move(game, "a7", "a8");
        // A pawn reaching the last rank shows the promotion choice with a 20 s countdown, which
        // ticks once per second.
        assertEquals(View.VISIBLE, choice.getVisibility());
        assertEquals("20s", text(game, R.id.txtPromoteCountDown));
        advance(1);
        assertEquals("19s", text(game, R.id.txtPromoteCountDown));
        click(game, R.id.btnPawn2Knight);
        assertEquals(View.INVISIBLE, choice.getVisibility());
        // Choosing a knight puts N on a8 in the FEN sent and hides the choice.
        assertPosition("N3k3/1P6/8/8/8/8/8/4K3 b - - 0 1");

        awaitReply(game);
        move(game, "b7", "b8");
        assertEquals(View.VISIBLE, choice.getVisibility());
        // At about 18.1 s the choice still shows; after 3.1 s more, about 21.2 s in total, the
        // countdown is over.
        advance(18);
        assertEquals(View.VISIBLE, choice.getVisibility());
        advance(3); // the countdown has run out
        assertEquals(View.INVISIBLE, choice.getVisibility());
        // On timeout a queen is placed, seen as Q on b8 in the position sent, and the search then
        // starts as usual.
        assertEquals(5, PlayWithComputer.currentBoardValue[sq("b8")]);
        assertPositionStarts("NQ");
        assertSent("go movetime 1000");

        // the engine's promotion letter picks its piece: a2-a1 is black's only move here
        PlayWithComputer engine = open("7k/5K2/6P1/8/8/8/p6P/8 w - - 0 1", "WHITE");
        click(engine, R.id.btnPlayWithComPlay);
        move(engine, "h2", "h3");
        // The fifth letter of the engine's move picks its promotion piece.
        assertEquals("a2a1q", awaitReply(engine));
        assertEquals(12, PlayWithComputer.currentBoardValue[sq("a1")]);
    }

    @Test
    public void backKeepsTheTurnOfEveryKindOfGame() {
        // a Back in a white game must not make the next black game start on the player's move
        PlayWithComputer white = open(START, "WHITE");
        click(white, R.id.btnPlayWithComPlay);
        move(white, "e2", "e4");
        awaitReply(white);
        click(white, R.id.btnPlayWithComBack);
        // Back in a white game must leave no state that a later black game would inherit.
        awaitRestart(START);

        PlayWithComputer black = open(START, "BLACK");
        click(black, R.id.btnPlayWithComPlay);
        // The black game still lets the computer move first.
        assertSent("go movetime 1000"); // the computer moves first
        awaitReply(black);

        // a game loaded from a black save: Back returns to the player's move
        String saved = "rnbqkbnr/pppp1ppp/8/4p3/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 2";
        PlayWithComputer loaded = open(saved, "BLACK", "EXTRA_GAME_NAME", "Saved", "EXTRA_GAME_DATE",
                "2024/01/02 20:00:00", "EXTRA_GAME_AVOID_FLIP_BOARD", "YES");
        click(loaded, R.id.btnPlayWithComPlay);
        // The saved position is sent unchanged, as the extras keep the board from being flipped.
        assertPosition(saved);
        move(loaded, "d2", "d4");
        awaitReply(loaded);
        click(loaded, R.id.btnPlayWithComBack);
        // Back returns to the saved position with the player's turn and the play button enabled,
        // so the same move can be made again.
        awaitRestart(saved);
        assertTrue(loaded.findViewById(R.id.btnPlayWithComPlay).isEnabled()); // not the computer's search
        move(loaded, "d2", "d4");
        assertEquals(1, PlayWithComputer.currentBoardValue[sq("d4")]);
    }

    @Test
    public void engineStopReadsABoundedScore() throws IOException {
        // A score bounded from below at -750 centipawns for the computer makes it resign.
        PlayWithComputer game = playUntilTheEngineStops("score cp -750 lowerbound nodes 74143 pv d7d5");
        assertEquals("You win!\nThe computer resigns.", text(game, R.id.txtResult));

        // a winning score for the computer: the first move of its line is played, then the loss
        PlayWithComputer lost = playUntilTheEngineStops("score cp 750 nodes 74143 pv d7d5 e4d5");
        assertEquals(-1, PlayWithComputer.currentBoardValue[sq("d7")]);
        assertEquals(8, PlayWithComputer.currentBoardValue[sq("d5")]);
        assertEquals(lost.getString(R.string.txt_player_lose) + "\n" + lost.getString(R.string.txt_computer_overhelming),
                text(lost, R.id.txtResult));
    }

    @Test
    public void noLimitThinkingEndsWhenAnotherTimeIsChosen() {
        PlayWithComputer game = open(START, "WHITE");
        Menu menu = optionsMenu(game);
        click(game, R.id.btnPlayWithComPlay);
        // With no limit, the engine gets "go infinite" and answers only when stopped.
        shadowOf(game).clickMenuItem(R.id.action_think_time_infinity);
        move(game, "e2", "e4");
        assertSent("go infinite");
        // Choosing a timed setting during the search ends it, and the engine's move reaches the
        // board.
        shadowOf(game).clickMenuItem(R.id.action_think_time_1s);
        assertChecked(menu, R.id.action_think_time_1s);
        assertEngineMoved(awaitReply(game));
    }

    // ---------------------------------------------------------------- helpers

    /** Plays e2-e4 against an engine that answers the search with one info line and then ends. */
    private PlayWithComputer playUntilTheEngineStops(String info) throws IOException {
        // Scripted engine answering uci and isready as the protocol needs. On a go command it
        // prints the given info line and exits without a bestmove, so the app must decide from the
        // info line alone.
        useEngine("while read line; do case \"$line\" in\n"
                + "uci) echo 'id name scripted'; echo uciok;;\n"
                + "isready) echo readyok;;\n"
                + "go*) echo 'info depth 14 multipv 1 " + info + "'; exit 0;;\n"
                + "esac; done");
        PlayWithComputer game = open(START, "WHITE");
        click(game, R.id.btnPlayWithComPlay);
        move(game, "e2", "e4");
        await(() -> game.findViewById(R.id.txtResult).getVisibility() == View.VISIBLE);
        return game;
    }

    private void useEngine(String script) throws IOException {
        File engine = tmp.newFile();
        // The shebang makes the file runnable as a shell script, and the property points the app
        // at it.
        Files.writeString(engine.toPath(), "#!/bin/sh\n" + script + "\n");
        assertTrue(engine.setExecutable(true));
        System.setProperty("chesscollection.engine", engine.getPath());
    }

    /** Opens a game as MainActivity or SaveGameActivity does; one at a time, as leaving a game ends its engine. */
    private PlayWithComputer open(String fen, String side, String... extras) {
        // Earlier games' engines are shut down first, so two engines never write to the shared
        // board.
        games.forEach(PlayWithComputer::shutdownEngine);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayWithComputer.class)
                .putExtra("EXTRA_FEN", fen).putExtra("EXTRA_MATCH_SIDE", side);
        // Extras come as key and value pairs; an odd count would index past the end.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        PlayWithComputer game = Robolectric.buildActivity(PlayWithComputer.class, intent).setup().get();
        games.add(game);
        // The button row becomes visible once the game is ready to play, so tests start from that
        // state.
        await(() -> game.findViewById(R.id.layoutPlayWithComButton).getVisibility() == View.VISIBLE);
        return game;
    }

    /** A menu handed to the activity as the framework hands it the action bar's. */
    private static Menu optionsMenu(PlayWithComputer game) {
        // The popup menu is only a way to get an empty Menu for the activity to fill; its anchor
        // view is not otherwise used.
        Menu menu = new PopupMenu(game, game.findViewById(R.id.txtResult)).getMenu();
        game.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void assertChecked(Menu menu, int id) {
        for (int i = 0; i < menu.size(); i++) {
            // Each item must be checked exactly when its id is the given one, and its title is the
            // failure message.
            assertEquals(menu.getItem(i).getTitle().toString(), menu.getItem(i).getItemId() == id, menu.getItem(i).isChecked());
        }
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Runs the pending main-looper tasks, such as posts from engine threads, before each
            // check, then sleeps 20 ms so those threads can go on.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            pause();
        }
    }

    /** Moves the app's clock on by whole seconds (plus a margin: the frames it runs delay each tick a little). */
    private static void advance(int seconds) {
        // For example, advance(2) runs 2100 ms of the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L + 100));
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the engine's answer to be on the board; returns its move. */
    private String awaitReply(PlayWithComputer game) {
        // Needs both a new "bestmove" line and the play button enabled again, since the log can
        // show the answer before the app has put it on the board.
        await(() -> lines(answerLog, "bestmove").size() > repliesSeen
                && game.findViewById(R.id.btnPlayWithComPlay).isEnabled());
        repliesSeen = lines(answerLog, "bestmove").size();
        // The move is the second word, so "bestmove e7e5 ponder g1f3" gives "e7e5".
        return lastLine(answerLog, "bestmove").split(" ")[1];
    }

    /** Waits for Back or Replay to restart the engine and the game on a position; returns its FEN. */
    private String awaitRestart(String fenStart) {
        // Matches on the most recent position line only, so an older restart cannot satisfy the
        // wait.
        await(() -> lastLine(sentLog, POSITION).startsWith(POSITION + fenStart));
        return lastLine(sentLog, POSITION).substring(POSITION.length());
    }

    /** The engine's move stands on the board: its source is empty, a black value on its target. */
    private static void assertEngineMoved(String move) {
        // The source square must hold -1 and the target one of the values 7 to 13.
        assertEquals(move, -1, PlayWithComputer.currentBoardValue[sq(move.substring(0, 2))]);
        int piece = PlayWithComputer.currentBoardValue[sq(move.substring(2, 4))];
        assertTrue(move, piece >= 7 && piece <= 13);
    }

    private static String placement() {
        // Keeps only the first FEN field, the piece placement.
        return Utils.convert2FEN(PlayWithComputer.currentBoardValue, "-", true, 1, 0).split(" ")[0];
    }

    private static int sq(String square) {
        // Rank 8 maps to row 0 and file a to column 0, so e4 gives (8-4)*8+4 = 36 and h1 gives 63.
        return (8 - (square.charAt(1) - '0')) * 8 + square.charAt(0) - 'a';
    }

    private static void move(PlayWithComputer game, String from, String to) {
        // Relies on the cell ids running consecutively from cell_0 in this square order; one click
        // selects the piece, the next its target.
        game.findViewById(R.id.cell_0 + sq(from)).performClick();
        game.findViewById(R.id.cell_0 + sq(to)).performClick();
    }

    private static void click(PlayWithComputer game, int id) {
        game.findViewById(id).performClick();
    }

    private static void answer(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles the looper so the dialog's handler has run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(PlayWithComputer game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private static int image(PlayWithComputer game, int cell) {
        // Reads the drawable resource the cell's image was created from.
        return shadowOf(((ImageView) game.findViewById(R.id.cell_0 + cell)).getDrawable()).getCreatedFromResId();
    }

    private static View bottomRow(PlayWithComputer game) {
        // Save and Quit are looked up from the parent of the play-button row.
        return (View) game.findViewById(R.id.layoutPlayWithComButton).getParent();
    }

    private static Button button(View root, int label) {
        // Depth-first search for a Button whose text equals the label's string; it returns null if
        // there is none.
        if (root instanceof Button && ((Button) root).getText().toString().equals(root.getContext().getString(label))) {
            return (Button) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            Button found = button(((ViewGroup) root).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private void assertPosition(String fen) {
        assertSent(POSITION, POSITION + fen);
    }

    private void assertSent(String line) {
        assertSent("", line);
    }

    /** The last line sent with the prefix; the log trails the pipe, so it is given a moment. */
    private void assertSent(String prefix, String line) {
        // Polls the log until the last line with the prefix equals the wanted one, up to 5 s, then
        // compares it.
        assertEquals(line, last(sentLog, prefix, line::equals));
    }

    private void assertPositionStarts(String start) {
        // Polls until the last position line starts as wanted, then asserts it, so a timeout fails
        // with the line seen.
        String line = last(sentLog, POSITION, l -> l.startsWith(POSITION + start));
        assertTrue(line, line.startsWith(POSITION + start));
    }

    private static String lastLine(File log, String prefix) {
        List<String> all = lines(log, prefix);
        // An empty string when no line has the prefix, which lets the callers' startsWith checks
        // simply fail.
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }

    /** The last complete line of the log with the prefix, once it is a wanted one (or after 5 s). */
    private static String last(File log, String prefix, Predicate<String> wanted) {
        long end = System.currentTimeMillis() + 5_000;
        String line = lastLine(log, prefix);
        // Stops polling as soon as the line is wanted, or after 5 s with whatever line came last.
        while (!wanted.test(line) && System.currentTimeMillis() < end) {
            pause();
            line = lastLine(log, prefix);
        }
        return line;
    }

    private static List<String> lines(File log, String prefix) {
        try {
            String text = Files.readString(log.toPath());
            // The -1 limit keeps a trailing empty field, so the last element is either empty or a
            // line still being written, and removing it keeps only finished lines; an empty file
            // leaves an empty list.
            List<String> all = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
            all.remove(all.size() - 1); // an unfinished line
            return all.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
