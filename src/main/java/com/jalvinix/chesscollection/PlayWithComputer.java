/*
 * Runs a chess game between the user and a UCI engine on a 64-cell board of image views, numbered
 * row by row from cell 0 at the top left. The shared state is the piece codes in currentBoardValue
 * and the highlight codes in currentBoardBackgroundValue. A tap goes to clickOnCell, which either
 * selects a piece and paints its targets through the showMoveableCell scans, or completes a move
 * when a painted target is tapped. After each move the same scans run again in a recording mode to
 * rebuild the per-cell attack table, the kings are checked, the half-move counter advances, and
 * the position goes to the engine as FEN, followed by a search command when the computer is to
 * move. A background thread reads the engine's output, drives the handshake and passes each
 * bestmove line to the UI thread, where it is replayed as two taps with the rows mirrored into
 * board order, while a small match-status machine decides which control buttons are shown.
 */
package com.jalvinix.chesscollection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

import org.petero.droidfish.engine.UCIEngine;
import org.petero.droidfish.engine.UCIEngineBase;

/**
 * Also receives the rewarded video ad callbacks; when such an ad closes, the leave flow in
 * onLeaveRoom resumes.
 */
public class PlayWithComputer extends AppCompatActivity implements RewardedVideoAdListener {

    /**
     * Castling rights. initBoard clears all six, updateFirstMoveForKingAndRook sets one when its
     * king or rook leaves its corner cell, and showSpecialMoveForKing offers castling only while
     * the king's flag and the matching rook's flag are both still false.
     */
    public static boolean isWhiteKingMoved = false;
    public static boolean isBlackKingMoved = false;
    public static boolean isLeftWhiteRookMoved = false;
    public static boolean isRightWhiteRookMoved = false;
    public static boolean isLeftBlackRookMoved = false;
    public static boolean isRightBlackRookMoved = false;

    // Zone control per cell: 300 none, 301 white, 302 black, 303 both sides
    public static final int _boardZoneControl[]={
            300,300,300,300,300,300,300,300,//0 to 7
            300,300,300,300,300,300,300,300,//8 to 15

            300,300,300,300,300,300,300,300,//16 to 23
            300,300,300,300,300,300,300,300,//24 to 31

            300,300,300,300,300,300,300,300,//32 to 39
            300,300,300,300,300,300,300,300,//40 to 47

            300,300,300,300,300,300,300,300,//48 to 55
            300,300,300,300,300,300,300,300};//56 to 63

    /**
     * Uses the same 300 to 303 encoding as _boardZoneControl. updateCellBackground writes here
     * instead only while sInUpdateControlZone and sInUpdateFakeControlZone are both set, and
     * initBoard resets every cell to 300.
     */
    public static final int _fakeBoardZoneControl[]={
            300,300,300,300,300,300,300,300,//0 to 7
            300,300,300,300,300,300,300,300,//8 to 15

            300,300,300,300,300,300,300,300,//16 to 23
            300,300,300,300,300,300,300,300,//24 to 31

            300,300,300,300,300,300,300,300,//32 to 39
            300,300,300,300,300,300,300,300,//40 to 47

            300,300,300,300,300,300,300,300,//48 to 55
            300,300,300,300,300,300,300,300};//56 to 63

    /**
     * Piece code of each cell, using the piece value table further down; updateCell keeps it in
     * step with the cell images. onCreate, StartGame, back and replay each replace the whole
     * array, so no code should keep an older reference to it.
     */
    public static int[] currentBoardValue = new int[Utils.BOARD_SIZE];
    /**
     * Highlight code of each cell. 100 and 101 are plain light and dark cells. 102 to 105 are move
     * targets: even codes for a white-code mover, odd for a black one, and the lower pair on light
     * cells. 106 to 109 mark a selected piece in the same pattern.
     */
    public static int[] currentBoardBackgroundValue = new int[Utils.BOARD_SIZE];
    /**
     * The piece being moved, or -1 after clearAllMoveableCell. Every scan method overwrites both
     * fields with the cell it scans, so after updateControlZone they hold the last piece scanned.
     * updateCellBackground reads the id to decide which side a counted move belongs to.
     */
    public static int currentSelectedPieceId;
    public static int currentSelectedPieceValue;

    public LinearLayout frameUpPlayer;
    public LinearLayout frameDownPlayer;


    /**
     * Mode switches for updateCellBackground. sInUpdateControlZone makes it record attacked cells
     * instead of painting, sInUpdateFakeControlZone redirects that record to the fake table, and
     * sIntestUpdateMoveable makes it count candidate moves instead of painting.
     */
    public static boolean sInUpdateControlZone = false;
    public static boolean sInUpdateFakeControlZone = false;
    public static boolean sIntestUpdateMoveable = false;



    /**
     * Candidate move counts per side. checkResultAfterAMove zeroes them, then rescans every piece
     * with sIntestUpdateMoveable set, so each target a scan would paint adds one to the side of
     * the piece being scanned.
     */
    public static int sWhiteMoveCount = 0;
    public static int sBlackMoveCount = 0;

    /**
     * True only inside initBoard; while it is set, the showMoveableCellFor* methods skip the
     * isKingSafeAfterMove gate.
     */
    public static boolean sIsOnInit = false;


    /**
     * Cell of the pawn waiting for a promotion choice; the onPawn2* handlers only change a cell
     * when this is 0 or more.
     */
    public static int currentPawnPromote = -1;
    /**
     * Half-moves since initBoard zeroed the counter, advanced by updatePlayerTurnUI and, in two
     * cases, by StartGame. Its parity decides isPlayerTurn, and counter / 2 + 1 is the full-move
     * number written into each FEN.
     */
    public static int sCurrentRecordMove = 0;
    public static boolean sIsOnOpenMenu = false;

    /**
     * Match states held in sCurrentMatchStatus. clickOnCell ignores taps in GAME_INITIALIZING and
     * GAME_END, UpdateLayoutButton maps each state to the button row, and GAME_CALCULATE marks a
     * decided result that later code turns into GAME_END.
     */
    private static final int GAME_INITIALIZING        = 0;
    private static final int GAME_STARTED             = 1;
    private static final int GAME_PAUSE               = 2;
    private static final int GAME_COMPUTER_THINKING   = 3;
    private static final int GAME_CALCULATE           = 4;
    private static final int GAME_END                 = 5;

    private static int sCurrentMatchStatus = GAME_INITIALIZING;
    /**
     * Status saved by ProcessComputerThinking so that ProcessBestMove can restore it once the
     * engine has moved.
     */
    private static int sLastMatchStatus = GAME_INITIALIZING;

    public static String[] sCleanRecord = null;
    /**
     * Raw record text from the EXTRA_RECORD_PGN extra; onCreate clears sCleanRecord whenever it
     * stores a new value here.
     */
    public static String sRawRecord = null;

    /**
     * User's side, from the EXTRA_MATCH_SIDE extra. IsChangeSide calls equals on it, so it has to
     * be set before any board or turn method runs; it is also stored with each saved game.
     */
    public static String playerSide = null;


    public FrameLayout framePawnPromote;
    private TextView txtPromoteCountDown;
    private Button btnPawn2Queen;
    private Button btnPawn2Knight;

    public TextView txtUpPlayer;
    public TextView txtDownPlayer;
    private TextView txtUpTime;
    private TextView txtDownTime;
    private static TextView txtResult;


    LinearLayout layoutPlayWithComButton;
    ImageButton btnPlayWithComBack;
    ImageButton btnPlayWithComPlay;
    ImageButton btnPlayWithComReplay;


    private static final int PAUSE_TIME = 180;


    /**
     * FEN of the current position. UpdateFEN and StartGame send it to the engine, and the save
     * handlers store it.
     */
    private static String sCurrentFEN = "";
    /**
     * En passant square for the next FEN, "-" when the last move was not a two-step pawn advance;
     * UpdateLastPassant writes it.
     */
    private static String lastPassant = "-";
    /**
     * The FEN that the latest UpdateFEN call replaced; it may be pushed onto backupFEN.
     */
    private static String sLastFen = "";
    /**
     * Last engine line containing "info"; checkGameResult parses its score and
     * tryToPlayLastMoveForCom its move line.
     */
    private static String sLastEngineMsg = "";
    /**
     * Fifth character of the engine's last promoting move, read by promoForPawn on the computer's
     * turn.
     */
    private static String sOpponentPromoPawnChar = "";
    /**
     * Search command sent on each computer turn. setComputerTime sets it from the menu, and
     * ProcessComputerThinking falls back to one second when it is empty.
     */
    private static String sUciSearchCommand = "";


    /**
     * Start position from the EXTRA_FEN extra; replay always returns to it.
     */
    private static String FEN = "";
    /**
     * Stack of earlier positions for the back button. UpdateFEN pushes one per computer turn,
     * onPlayWithComBack pops the newest, and onCreate empties it because the static list would
     * otherwise carry over from an earlier game.
     */
    private static List<String> backupFEN = new ArrayList<>();


    private Handler mHandler;

    /**
     * Set by back and replay. Once the restarted engine reports ready and UpdateLayoutButton runs
     * in GAME_INITIALIZING, the game then starts without a tap.
     */
    private static boolean sNeedAutoPlay = false;
    /**
     * True while the board comes from backupFEN; StartGame then skips the flip and corrects the
     * turn parity.
     */
    private static boolean sIsOnBack = false;
    private static String extraGameName = null;
    private static String extraGameDate = null;
    /**
     * When this extra is present, StartGame neither flips the board nor leaves the half-move
     * counter at zero.
     */
    private static String extraAvoidFlip = null;

    /**
     * Options menu kept by onCreateOptionsMenu so that the think-time items can be checked later.
     */
    private static Menu sMenu;


    /**
     * Static reference to the running activity, handed out by getContext.
     */
    private static Context context;


    /**
     * Handshake state. ProcessUciMessage reads and changes it on the monitor thread, and
     * startEngine and shutdownEngine reset it.
     */
    private EngineState engineState = new EngineState();
    private UCIEngine uciEngine = null;
    /**
     * Thread running monitorLoop; shutdownEngine interrupts and drops it.
     */
    private Thread engineMonitor;


    private LinearLayout saveGameLayout;
    private EditText editSaveGame;

    private String sMoveProceed;
    /**
     * True while ProcessOpponentMove replays an engine move. It lets clickOnCell accept taps on
     * the computer's turn and stops UpdateFirstCellSelect from recording them.
     */
    private boolean sIsOpponentMove;


    private RewardedVideoAd mRewardedVideoAd;
    private InterstitialAd mInterstitialAd;


    /**
     * Builds the screen, starts the banner, rewarded and interstitial ads, links each of the 64
     * cells to clickOnCell and reads the intent extras. The board is drawn from a position and the
     * engine started only when EXTRA_FEN is present; without it nothing starts the engine.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_with_computer);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        AdView bottomAdView = (AdView) findViewById(R.id.adView);
        AdRequest bottomAdRequest = new AdRequest.Builder()
                .build();
        bottomAdView.loadAd(bottomAdRequest);


        // Held in a static field for getContext, so it points at the newest instance.
        context = this;
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        // Requests a video only when the leave counter has reached its limit; see
        // loadRewardedVideoAd.
        loadRewardedVideoAd();

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstital_ad_unit_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());


        // Created on the main thread, so the clock and promotion runnables posted to it run on the
        // UI thread.
        mHandler = new Handler();

        txtUpPlayer = (TextView) findViewById(R.id.txtUpPlayer);
        txtDownPlayer = (TextView) findViewById(R.id.txtDownPlayer);

        frameUpPlayer = (LinearLayout) findViewById(R.id.frameUpPlayer);
        frameDownPlayer = (LinearLayout) findViewById(R.id.frameDownPlayer);

        framePawnPromote = (FrameLayout) findViewById(R.id.framePawnPromote);
        txtPromoteCountDown = (TextView) findViewById(R.id.txtPromoteCountDown);
        btnPawn2Queen = (Button) findViewById(R.id.btnPawn2Queen);
        btnPawn2Knight = (Button) findViewById(R.id.btnPawn2Knight);

        txtUpTime = (TextView) findViewById(R.id.txtUpTime);
        txtDownTime = (TextView) findViewById(R.id.txtDownTime);
        txtResult = (TextView) findViewById(R.id.txtResult);

        layoutPlayWithComButton = (LinearLayout) findViewById(R.id.layoutPlayWithComButton);
        btnPlayWithComBack = (ImageButton) findViewById(R.id.btnPlayWithComBack);
        btnPlayWithComPlay = (ImageButton) findViewById(R.id.btnPlayWithComPlay);
        btnPlayWithComReplay = (ImageButton) findViewById(R.id.btnPlayWithComReplay);

        // Hidden until UpdateLayoutButton first shows it for the current match state.
        layoutPlayWithComButton.setVisibility(View.INVISIBLE);
        //////////////////////////////////////////////

        saveGameLayout = (LinearLayout) findViewById(R.id.saveGameLayout);
        editSaveGame   = (EditText)     findViewById(R.id.editSaveGame);

        saveGameLayout.setVisibility(View.INVISIBLE);

        //////////////////////////////////////////////

        for(int i=0; i<Utils.BOARD_SIZE;i++)
        {
            // Relies on the 64 cell ids being consecutive from cell_0, in the same row-by-row
            // order as the board array; updateCell and updateCellBackground use the same lookup.
            ImageView imgView = (ImageView)findViewById(R.id.cell_0 + i);
            // Copied into a final local so that each listener captures its own cell index.
            final int id = i;
            imgView.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    clickOnCell(id);
                }
            });
        }


        findViewById(R.id.loadingPanel).setVisibility(View.INVISIBLE);

        Intent intent = getIntent();

        String extraPGN = intent.getStringExtra("EXTRA_RECORD_PGN");
        playerSide = intent.getStringExtra("EXTRA_MATCH_SIDE");

        Log.d("LAN DEBUG INTENT","extraPGN = " + extraPGN);
        Log.d("LAN DEBUG INTENT","playerSide = " + playerSide);

        // The extra can arrive as the literal text "null", which is treated as no record.
        if(extraPGN != null && !extraPGN.equals("null"))
        {
            sRawRecord = extraPGN;
            sCleanRecord = null;
        }

        extraGameName = intent.getStringExtra("EXTRA_GAME_NAME");
        extraGameDate = intent.getStringExtra("EXTRA_GAME_DATE");
        extraAvoidFlip = intent.getStringExtra("EXTRA_GAME_AVOID_FLIP_BOARD");
        Log.d("LAN DEBUG INTENT","extraGameName = " + extraGameName);
        Log.d("LAN DEBUG INTENT","extraGameDate = " + extraGameDate);
        Log.d("LAN DEBUG INTENT","extraAvoidFlip = " + extraAvoidFlip);


        // Static state survives from an earlier game, so the back stack and the back flag are
        // reset here.
        backupFEN.clear();
        sIsOnBack = false;

        // Default layout, replaced below when a FEN is supplied.
        currentBoardValue = Utils._boardValue;

        FEN = intent.getStringExtra("EXTRA_FEN");
        Log.d("stockfish", "FEN = " + FEN);
        if(FEN != null)
        {

            // The same text stays in FEN, so it also becomes the position that replay returns to.
            currentBoardValue = Utils.convertFenToBoardValue(FEN);
            sCurrentFEN = FEN;

            // initBoard first puts the match in GAME_INITIALIZING. The readyok reply that follows
            // startEngine therefore shows the play button.
            initBoard();

            startEngine();
        }
    }


    /**
     * Loading runs one leave ahead of showing: onLeaveRoom shows an ad once the counter exceeds
     * the limit. With a limit of 3, the video is requested when the counter reaches 3 and shown on
     * the next leave, which makes it 4.
     */
    private void loadRewardedVideoAd() {
        if(Utils.sGlobalVideoCountTime == Utils.sGlobalVideoCountLimit)
        {
            mRewardedVideoAd.loadAd(getString(R.string.video_ad_unit_id), new AdRequest.Builder().build());
        }
    }



    /**
     * Redraws all 64 cells from currentBoardValue with plain backgrounds. It resets the zone
     * tables, selection, castling rights, mode flags and the half-move counter, then fills the
     * attack table for the new position and returns the match to GAME_INITIALIZING with both
     * clocks at zero. Callers must set currentBoardValue first.
     */
    public void initBoard()
    {
        // Set before the cells are drawn so the scans in updateControlZone skip the king-safety
        // gate.
        sIsOnInit = true;

        for(int i=0; i<Utils.BOARD_SIZE; i++)
        {
            updateCell(i,currentBoardValue[i]);
            updateCellBackground(i,Utils._boardBackgroundValue[i]);

            // update the control zone to initial
            _boardZoneControl[i]=300;
            _fakeBoardZoneControl[i]=300;
        }

        currentSelectedPieceId = -1;
        currentSelectedPieceValue = -1;

        isWhiteKingMoved = false;
        isBlackKingMoved = false;

        isLeftWhiteRookMoved = false;
        isRightWhiteRookMoved = false;
        isLeftBlackRookMoved = false;
        isRightBlackRookMoved = false;

        sInUpdateControlZone = false;
        sIntestUpdateMoveable = false;
        sInUpdateFakeControlZone = false;
        // Zero means the user moves first when playing white, and the computer moves first when
        // the user plays black; see isPlayerTurn.
        sCurrentRecordMove = 0;
        sIsFirstMove = true;
        sMoveProceed = "";
        sIsOnOpenMenu = false;

        // Runs with every mode flag cleared except the zone flag it sets itself, so the attack
        // table reflects the freshly drawn board.
        updateControlZone();

        sIsOnInit = false;

        txtDownPlayer.setText("Player");
        txtUpPlayer.setText("Computer");
        txtResult.setVisibility(View.INVISIBLE);

        sCurrentMatchStatus = GAME_INITIALIZING;
        lastPassant = "-";




        // New holders rather than reset ones; mMoveClockTick reads the fields on each tick and so
        // picks these up.
        sUpTimeElapsed = new Pint(0);
        sDownTimeElapsed = new Pint(0);
        SetPlayerUI();

        framePawnPromote.setVisibility(View.INVISIBLE);
    }

    /**
     * Colours the labels by the side each one plays, so the computer's labels at the top turn
     * white when the user plays black. White text gets a black shadow to stay readable, and the
     * shadow on the other pair is removed.
     */
    public void SetPlayerUI()
    {
        txtUpPlayer.setTextColor(IsChangeSide() ? Color.WHITE : Color.BLACK);
        txtDownPlayer.setTextColor(IsChangeSide() ? Color.BLACK : Color.WHITE);
        txtUpTime.setTextColor(IsChangeSide() ? Color.WHITE : Color.BLACK);
        txtDownTime.setTextColor(IsChangeSide() ? Color.BLACK : Color.WHITE);

        if(IsChangeSide())
        {
            txtUpPlayer.setShadowLayer(3,0,0,Color.BLACK);
            txtUpTime.setShadowLayer(3,0,0,Color.BLACK);

            txtDownPlayer.setShadowLayer(0,0,0,0);
            txtDownTime.setShadowLayer(0,0,0,0);
        }
        else
        {
            txtDownPlayer.setShadowLayer(3,0,0,Color.BLACK);
            txtDownTime.setShadowLayer(3,0,0,Color.BLACK);

            txtUpPlayer.setShadowLayer(0,0,0,0);
            txtUpTime.setShadowLayer(0,0,0,0);
        }
    }

    /**
     * Called after each completed move. A missing king code ends the game: with no code 6 the
     * user's king is gone and the user loses, otherwise the user wins. With both kings present it
     * recounts candidate moves for both sides and passes the turn on.
     */
    public void checkResultAfterAMove()
    {
        int i;
        boolean whiteKingDie = true;
        for(i=0; i<Utils.BOARD_SIZE; i++) if(currentBoardValue[i]==6) { whiteKingDie = false; break; }

        boolean blackKingDie = true;
        for(i=0; i<Utils.BOARD_SIZE; i++) if(currentBoardValue[i]==13) { blackKingDie = false; break; }

        if(whiteKingDie || blackKingDie)
        {
            // Example: if the engine's move removed code 6, whiteKingDie is true and
            // ProcessGameWin(false) reports a loss.
            ProcessGameWin(!whiteKingDie);
        }
        else
        {
            sWhiteMoveCount = 0; sBlackMoveCount = 0;

            // With this flag set, the scans in showMoveableCell count targets into the two
            // counters instead of painting them, so the board is not repainted here.
            sIntestUpdateMoveable = true;
            for(i=0; i<Utils.BOARD_SIZE; i++)
            {
                if(isWhiteSide(i) || isBlackSide(i))
                {
                    showMoveableCell(i);
                }

                if(isWhiteSide(i) && currentBoardValue[i] == 6)
                {
                }

                if(isBlackSide(i) && currentBoardValue[i] == 13)
                {
                }
            }

            sIntestUpdateMoveable = false;

            // Reached only when both kings remain, so a finished game neither advances the turn
            // nor contacts the engine.
            updatePlayerTurnUI();
        }

    }

    /**
     * Advances the half-move counter before UpdateFEN so the FEN names the side now to move. It
     * then resets both clocks and starts an engine search when the computer is to move.
     */
    public void updatePlayerTurnUI()
    {
        sCurrentRecordMove++;
        UpdateFEN();

        sUpTimeElapsed = new Pint(0);
        sDownTimeElapsed = new Pint(0);
        txtDownTime.setText(GetFormattedTime(sDownTimeElapsed.getValue()));
        txtUpTime.setText(GetFormattedTime(sUpTimeElapsed.getValue()));

        if(!isPlayerTurn())
        {
            ProcessComputerThinking();
        }
    }

    /**
     * The user moves on even counts when playing white and on odd counts when playing black.
     * Example: as black, count 0 is the computer's opening move, and after updatePlayerTurnUI
     * makes it 1 the user may move.
     */
    public boolean isPlayerTurn()
    {
        return IsChangeSide() ? sCurrentRecordMove % 2 != 0 : sCurrentRecordMove % 2 == 0;
    }


    /**
     * Shows the draw text and stops the clock, leaving the match in GAME_CALCULATE with the engine
     * still running.
     */
    public void ProcessGameDraw()
    {
        sCurrentMatchStatus = GAME_CALCULATE;

        txtResult.setVisibility(View.VISIBLE);

        String result = getString(R.string.txt_game_draw);

        txtResult.setTextColor(0xFF9E442A);
        txtResult.setBackgroundColor(0x44FFFFFF);
        txtResult.setShadowLayer(1.5f, -1, 1, Color.BLACK);
        txtResult.setText(result);

        stopMoveTimeCount();
    }


    public void ProcessGameWin(boolean IsPlayerWin)
    {
        ProcessGameWin(IsPlayerWin,false);
    }
    /**
     * Shows the result text, adding a second line when isOverhelm is set: computer resigns for a
     * win, computer overwhelming for a loss. Only a win ends the match here; a loss stays in
     * GAME_CALCULATE until ProcessOpponentMove or checkGameResult moves it to GAME_END.
     */
    public void ProcessGameWin(boolean IsPlayerWin, boolean isOverhelm)
    {

        sCurrentMatchStatus = GAME_CALCULATE;

        txtResult.setVisibility(View.VISIBLE);

        String result;
        if(IsPlayerWin)
        {
            result = getString(R.string.txt_player_win);
        }
        else
        {
            result = getString(R.string.txt_player_lose);
        }

        if(isOverhelm)
        {
            result += "\n" + (IsPlayerWin ? getString(R.string.txt_computer_resign) : getString(R.string.txt_computer_overhelming));
        }

        txtResult.setTextColor(Color.WHITE);
        txtResult.setBackgroundColor(0x44FFFFFF);
        txtResult.setShadowLayer(1.5f, -1, 1, Color.BLACK);
        txtResult.setText(result);

        if(IsPlayerWin)
        {
            // A win shuts the engine down at once, so no later engine reply is handled.
            sCurrentMatchStatus = GAME_END;
            shutdownEngine();

            UpdateLayoutButton();
        }

        stopMoveTimeCount();
    }


    /**
     * Shown by checkGameResult when the engine's output has ended without a decisive score and the
     * user's king is not attacked. It ends the match and shuts the engine down.
     */
    public void ProcessGameFail()
    {
        txtResult.setVisibility(View.VISIBLE);

        String result = getString(R.string.txt_game_fail);

        txtResult.setTextColor(0xFF9E442A);
        txtResult.setBackgroundColor(0x44FFFFFF);
        txtResult.setShadowLayer(1.5f, -1, 1, Color.BLACK);
        txtResult.setText(result);

        sCurrentMatchStatus = GAME_END;
        shutdownEngine();
    }


    /**
     * Handles one tap in two phases. A tap on a painted target while a piece is selected completes
     * the move; any other tap tries to select the tapped piece and paint its targets. Engine moves
     * arrive here too, as two taps sent by ProcessOpponentMove with sIsOpponentMove set.
     */
    public void clickOnCell(int index)
    {
        if(sCurrentMatchStatus == GAME_END || sCurrentMatchStatus == GAME_INITIALIZING) return;

        // Targets are read from the background codes, so a move can only go to a cell painted by
        // the last showMoveableCell call.
        if(isOnClickMoveableCell(index)
                && currentSelectedPieceId >= 0)
        {
            // Worked example: a code 0 pawn on 28 taking diagonally onto empty 19 checks 19 + 8 =
            // 27 and clears that cell when it holds a code 7 to 13 piece. A straight push from 52
            // to empty 44 checks 52, the moving pawn itself, so nothing is removed.
            if(isAPawn(currentSelectedPieceId) && isEmpty(index))
            {
                // a pawn moving to an empty cell with an enemy pawn behind it takes en passant
                boolean killPawn;
                if(isWhiteSide(currentSelectedPieceId))
                {
                    killPawn = isBlackSide(index + 8);
                }
                else
                {
                    killPawn = isWhiteSide(index - 8);
                }
                if(killPawn)
                {
                    int pawnIndex = isWhiteSide(currentSelectedPieceId) ? index + 8 : index - 8;
                    updateCell(pawnIndex,-1);
                }
            }

            // A two-row advance stores the pawn as 1 or 8 so it can be taken en passant, and
            // records the passed-over square for the FEN. That lasts for the next move only: any
            // other pawn still marked so becomes a plain pawn, and the FEN names no square.
            lastPassant = "-";
            for(int i=0; i<Utils.BOARD_SIZE; i++)
            {
                if(i != currentSelectedPieceId && isAPassedPawn(i)) updateCell(i, isWhiteSide(i) ? 0 : 7);
            }
            // Example: a code 0 pawn moving from 52 to 36 (52 - 36 = 16) lands as code 1, and
            // UpdateLastPassant records cell 44 for the FEN.
            if(isAPawnPassMove(index, currentSelectedPieceId))
            {
                int pawnType = isWhiteSide(currentSelectedPieceId) ? 1 : 8;
                updateCell(index,pawnType);
                UpdateLastPassant(index,isWhiteSide(currentSelectedPieceId));
            }
            else if(isAPassedPawn(currentSelectedPieceId))
            {
                int pawnType = isWhiteSide(currentSelectedPieceId) ? 0 : 7;
                updateCell(index,pawnType);
            }
            else // normal move
            {
                // Castling rights are updated from the selection before the source cell is cleared
                // below.
                updateFirstMoveForKingAndRook(currentSelectedPieceId,currentSelectedPieceValue);
                updateCell(index,currentSelectedPieceValue);
            }

            // A king moving two columns is castling. The rook is moved after the king has been
            // written to its new cell.
            if(isAKing(currentSelectedPieceId) && (currentSelectedPieceId - index == 2 || currentSelectedPieceId - index == -2))
            {
                updateSpecialMoveForKing(currentSelectedPieceId,index);
            }

            // Cleared only after every branch above has read the selection. clearAllMoveableCell
            // then resets the selection to -1, so this order must stay.
            updateCell(currentSelectedPieceId,-1);
            clearAllMoveableCell();

            // The destination keeps a selection highlight so the last move stays marked on the
            // board.
            updateCellBackground(index, selectBgValue(isWhiteSide(index),index));
            UpdateLastCellSelect(index);

            // updatePromotionPawn returns true when a king is gone or a promotion choice is
            // pending. In the second case, processAfterPromote runs these two steps once the
            // choice is made.
            if(!updatePromotionPawn())
            {
                updateControlZone();
                checkResultAfterAMove();
            }
        }
        else
        {

            Log.d("LAN DEBUG CLICK","isPlayerTurn -> " + isPlayerTurn() + " with cell Index -------------> " + index);

            // Only logs; an empty plain cell continues to the turn checks below, which reject it.
            if(    isEmpty(index) &&
                            (currentBoardBackgroundValue[index]==100 || currentBoardBackgroundValue[index]==101)
                    )
            {
                Log.d("LAN DEBUG CLICK","return ---------> empty cell");
            }
            Log.d("AAAAAAAAAA","isPlayerTurn() ---------> " + isPlayerTurn());
            Log.d("AAAAAAAAAA","IsChangeSide() ---------> " + IsChangeSide());
            Log.d("AAAAAAAAAA","isWhiteSide(index) ---------> " + isWhiteSide(index));


            // On the user's turn only codes 0 to 6 can be selected, so tapping an empty cell or a
            // computer piece does nothing.
            if     ( isPlayerTurn() && !isWhiteSide(index))
            {
                Log.d("LAN DEBUG CLICK","return ---------> wrong turn for player");
                return;
            }
            else if( !isPlayerTurn() && !sIsOpponentMove)
            {
                Log.d("LAN DEBUG CLICK","return ---------> wrong turn for player");
                return;
            }


            // No new selection is made while the promotion picker is open.
            if(    framePawnPromote.getVisibility() == View.VISIBLE)
            {
                // still not choose the promote type
                return;
            }

            UpdateFirstCellSelect(index);

            // Old highlights are cleared before the new piece's targets are painted, so only one
            // piece's targets show at a time.
            clearAllMoveableCell();

            showMoveableCell(index);
        }
    }

    /**
     * Paints the selection highlight for the piece on cellId, except in zone mode, and dispatches
     * to its scan by code. Kings reuse the queen scans, which the line searches cut to one step
     * for kings, and then add castling targets.
     */
    public void showMoveableCell(int cellId)
    {
        int pieceType = currentBoardValue[cellId];

        if(!sInUpdateControlZone)
        {
            updateCellBackground(cellId, selectBgValue(isWhiteSide(cellId),cellId));
        }


        switch (pieceType)
        {
            case 0: case 1: case 7: case 8:
                showMoveableCellForPawn(cellId);
                break;

            case 2: case 9:
            showMoveableCellForBishop(cellId);
            break;

            case 3: case 10:
                showMoveableCellForKnight(cellId);
                break;

            case 4: case 11:
            showMoveableCellForRook(cellId);
            break;

            case 5: case 12:
                showMoveableCellForQueen(cellId);
                break;

            case 6: case 13:
                showMoveableCellForQueen(cellId);
                showSpecialMoveForKing(cellId);
                break;

            default:
                break;
        }
    }


    /**
     * Paints castling targets for the king on cellId. Codes 0 to 6 use row 7: cell 58 when columns
     * 1 to 3 are empty and a code 4 rook is on 56, and cell 62 when columns 5 and 6 are empty and
     * a code 4 rook is on 63. Codes 7 to 13 do the same on row 0, with cells 2 and 6 and code 11
     * rooks on 0 and 7.
     */
    public void showSpecialMoveForKing(int cellId)
    {
        final int pieceValue = currentBoardValue[cellId];
        final int row = cellId / 8;

        currentSelectedPieceId = cellId;
        currentSelectedPieceValue = pieceValue;

        if(isWhiteSide(cellId))
        {
            if(!isWhiteKingMoved)
            {
                if(!isLeftWhiteRookMoved)
                {
                    if(isNoPieceInRow(7,1,3) && currentBoardValue[56] == 4)
                    {
                        updateCellBackground(58, roundBgValue(true,58));
                    }
                }
                if(!isRightWhiteRookMoved)
                {
                    if(isNoPieceInRow(7,5,6) && currentBoardValue[63] == 4)
                    {
                        updateCellBackground(62, roundBgValue(true,62));
                    }
                }
            }
        }
        else
        {
            if(!isBlackKingMoved)
            {
                if(!isLeftBlackRookMoved)
                {
                    if(isNoPieceInRow(0,1,3) && currentBoardValue[0] == 11)
                    {
                        updateCellBackground(2, roundBgValue(false,2));
                    }
                }
                if(!isRightBlackRookMoved)
                {
                    if(isNoPieceInRow(0,5,6) && currentBoardValue[7] == 11)
                    {
                        updateCellBackground(6, roundBgValue(false,6));
                    }
                }
            }
        }
    }


    /**
     * Union of the bishop and rook scans from the same cell.
     */
    public void showMoveableCellForQueen(int cellId)
    {
        if(!sIsOnInit)
        {
            if(!sInUpdateControlZone && !isKingSafeAfterMove(cellId)) return;
        }

        showMoveableCellForBishop(cellId);
        showMoveableCellForRook(cellId);
    }


    /**
     * Marks every reachable cell along the four diagonals. Outside initBoard it first passes the
     * king-safety gate, unless the attack table is being built.
     */
    public void showMoveableCellForBishop(int cellId)
    {
        if(!sIsOnInit)
        {
            if(!sInUpdateControlZone && !isKingSafeAfterMove(cellId)) return;
        }

        final int pieceValue = currentBoardValue[cellId];
        currentSelectedPieceId = cellId;
        currentSelectedPieceValue = pieceValue;

        searchLinearLeftDown(cellId);
        searchLinearRightDown(cellId);
        searchLinearRightUp(cellId);
        searchLinearLeftUp(cellId);
    }

    /**
     * Same as the bishop scan, but along the row and the column.
     */
    public void showMoveableCellForRook(int cellId)
    {
        if(!sIsOnInit)
        {
            if(!sInUpdateControlZone && !isKingSafeAfterMove(cellId)) return;
        }

        final int pieceValue = currentBoardValue[cellId];
        currentSelectedPieceId = cellId;
        currentSelectedPieceValue = pieceValue;

        searchLinearRight(cellId);
        searchLinearLeft(cellId);
        searchLinearUp(cellId);
        searchLinearDown(cellId);
    }

    /**
     * Marks up to eight L-shaped targets that are empty or hold an enemy piece. The column and row
     * guards stop jumps from wrapping across the board edge: from cell 8 (row 1, column 0), cellId
     * + 8 - 2 = 14 would land on column 6 of row 1, so column - 2 >= 0 rules it out.
     */
    public void showMoveableCellForKnight(int cellId)
    {
        if(!sIsOnInit)
        {
            if(!sInUpdateControlZone && !isKingSafeAfterMove(cellId)) return;
        }

        final int pieceValue = currentBoardValue[cellId];
        final int column = cellId % 8;
        final int row = cellId / 8;

        currentSelectedPieceId = cellId;
        currentSelectedPieceValue = pieceValue;

        if(column-2>=0 && row-1>=0 && !isSameSide(cellId,cellId-8-2))
        {
            updateCellBackground(cellId-8-2, roundBgValue(isWhiteSide(cellId),cellId-8-2));
        }

        if(column-1>=0 && row-2>=0 && !isSameSide(cellId,cellId-16-1))
        {
            updateCellBackground(cellId-16-1, roundBgValue(isWhiteSide(cellId),cellId-16-1));
        }

        if(column+1<=7 && row-2>=0 && !isSameSide(cellId,cellId-16+1))
        {
            updateCellBackground(cellId-16+1, roundBgValue(isWhiteSide(cellId),cellId-16+1));
        }

        if(column+2<=7 && row-1>=0 && !isSameSide(cellId,cellId-8+2))
        {
            updateCellBackground(cellId-8+2, roundBgValue(isWhiteSide(cellId),cellId-8+2));
        }

        if(column+2<=7 && row+1<=7 && !isSameSide(cellId,cellId+8+2))
        {
            updateCellBackground(cellId+8+2, roundBgValue(isWhiteSide(cellId),cellId+8+2));
        }

        if(column+1<=7 && row+2<=7 && !isSameSide(cellId,cellId+16+1))
        {
            updateCellBackground(cellId+16+1, roundBgValue(isWhiteSide(cellId),cellId+16+1));
        }

        if(column-1>=0 && row+2<=7 && !isSameSide(cellId,cellId+16-1))
        {
            updateCellBackground(cellId+16-1, roundBgValue(isWhiteSide(cellId),cellId+16-1));
        }

        if(column-2>=0 && row+1<=7 && !isSameSide(cellId,cellId+8-2))
        {
            updateCellBackground(cellId+8-2, roundBgValue(isWhiteSide(cellId),cellId+8-2));
        }
    }

    private boolean sIsFirstMove = true;
    /**
     * Marks pawn moves. Codes 0 to 6 move toward row 0 and may step twice from row 6; codes 7 to
     * 13 move toward row 7 and may step twice from row 1. In zone mode, pushes are skipped and
     * both forward diagonals count even when empty. A neighbour pawn that has just advanced two
     * cells also opens the cell behind it for en passant.
     */
    public void showMoveableCellForPawn(int cellId)
    {
        if(!sIsOnInit)
        {
            if(!sInUpdateControlZone && !isKingSafeAfterMove(cellId)) return;
        }

        final int pieceValue = currentBoardValue[cellId];
        final int column = cellId % 8;

        currentSelectedPieceId = cellId;
        currentSelectedPieceValue = pieceValue;

        boolean isStartLocation = false;
        if(
                (isWhiteSide(cellId) && cellId/8 == 6) ||
                        (isBlackSide(cellId) && cellId/8 == 1)
                )
        {
            isStartLocation = true;
        }

        if(sInUpdateControlZone) isStartLocation = false;// will always 1 step in update zone mode

        for(int i=1;i<=(isStartLocation ? 2 : 1);i++)
        {
            if(isWhiteSide(cellId))
            {
                // Push for codes 0 to 6. Example from 52: i = 1 marks 44 when it is empty; i = 2
                // marks 36 when 36 is empty and 44 holds no piece of either colour, so the pawn
                // cannot jump over a blocker.
                if( cellId - i*8 >= 0
                        && !isWhiteSide(cellId-8)
                        && (i == 1 ? isEmpty(cellId - i * 8) : (isEmpty(cellId - i * 8) && !isBlackSide(cellId - 8) ))
                        && !sInUpdateControlZone
                        )
                {
                    updateCellBackground(cellId-i*8, roundBgValue(true, cellId-i*8));
                }

                // The column test stops a capture from column 0 wrapping around: from 48, 48 - 9 =
                // 39 lies on row 4, column 7.
                if(    cellId-8-1>=0
                        && cellId % 8 != 0
                        && (
                        (isBlackSide(cellId-8-1) && i == 1)
                                ||
                                (sInUpdateControlZone && (isEmpty(cellId-8-1))) // only in update zone mode
                )
                        )
                {
                    updateCellBackground(cellId-8-1, roundBgValue(true, cellId-8-1));
                }

                // Mirror of the left capture. Column 7 is excluded so that 55 - 7 = 48 cannot land
                // on column 0.
                if(    cellId-8+1>=0
                        && cellId % 8 != 7
                        && (
                        (isBlackSide(cellId-8+1) && i == 1)
                                ||
                                (sInUpdateControlZone && (isEmpty(cellId-8+1))) // only in update zone mode
                )
                        )
                {
                    updateCellBackground(cellId-8+1, roundBgValue(true, cellId-8+1));
                }

                // En passant for codes 0 to 6: a code 8 pawn right beside this pawn marks the cell
                // above that pawn, the one it passed over. Example: a pawn on 27 with code 8 on 26
                // marks 18.
                if(column-1>=0 && currentBoardValue[cellId-1] == 8)
                {
                    updateCellBackground(cellId-1-8, roundBgValue(true, cellId-1-8));
                }

                if(column+1<=7 && currentBoardValue[cellId+1] == 8)
                {
                    updateCellBackground(cellId+1-8, roundBgValue(true, cellId+1-8));
                }
            }
            else
            {
                // Push for codes 7 to 13, mirrored toward row 7. The two-step case tests cellId +
                // 16 directly and checks that cellId + 8 holds no white code; from 12 it marks 20,
                // then 28.
                if(    i*8+cellId<=63
                        && !isBlackSide(cellId+8)
                        && (i == 1 ? isEmpty(i*8+cellId) : (isEmpty(cellId+16) && !isWhiteSide(cellId+8)) )
                        && !sInUpdateControlZone
                        )
                {
                    updateCellBackground(i*8+cellId, roundBgValue(false, i*8+cellId));
                }
                // Captures toward row 7 use the same column-edge tests, and the upper bound keeps
                // the diagonal cell on the board.
                if(     cellId+8-1>=0
                        && cellId+8-1<=63
                        && cellId % 8 != 0
                        && (
                        (isWhiteSide(cellId+8-1) && i == 1)
                                ||
                                (sInUpdateControlZone && (isEmpty(cellId+8-1))) // only in update zone mode
                )
                        )
                {
                    updateCellBackground(cellId+8-1, roundBgValue(false, cellId+8-1));
                }

                if(    cellId+8+1>=0
                        && cellId+8+1<=63
                        && cellId % 8 != 7
                        && (
                        (isWhiteSide(cellId+8+1) && i == 1)
                                ||
                                (sInUpdateControlZone && (isEmpty(cellId+8+1))) // only in update zone mode
                )
                        )
                {
                    updateCellBackground(cellId+8+1, roundBgValue(false, cellId+8+1));
                }

                // En passant for codes 7 to 13 against a code 1 neighbour, marking the cell below
                // it. Example: a pawn on 35 with code 1 on 36 marks 44.
                if(column-1>=0 && currentBoardValue[cellId-1] == 1)
                {
                    updateCellBackground(cellId-1+8, roundBgValue(false, cellId-1+8));
                }

                if(column+1<=7 && currentBoardValue[cellId+1] == 1)
                {
                    updateCellBackground(cellId+1+8, roundBgValue(false, cellId+1+8));
                }
            }
        }
    }



    /**
     * Writes one cell's image and code together. The image comes from Utils.value2ImageId with
     * IsChangeSide, so the same code can be drawn differently when the user plays black.
     */
    public void updateCell(int index, int value)
    {
        ImageView image = (ImageView)findViewById(R.id.cell_0 + index);
        image.setImageResource(Utils.value2ImageId(value,IsChangeSide()));
        currentBoardValue[index] = value;
    }

    /**
     * Applies a highlight code in one of three ways. In zone mode it paints nothing and merges the
     * code into the attack table: 102 or 104 add white control, 103 or 105 add black control, and
     * other codes leave the table alone. In counting mode it adds one move to the side of
     * currentSelectedPieceId. Otherwise it paints the cell and stores the code.
     */
    public void updateCellBackground(int index, int value)
    {
        if(sInUpdateControlZone)
        {
            if(sInUpdateFakeControlZone)
            {
                if(value == 102 || value == 104)
                {
                    // Example: a cell already at 302 that a white-code piece reaches becomes 303,
                    // while one at 300 becomes 301.
                    if(_fakeBoardZoneControl[index] == 302 || _fakeBoardZoneControl[index] == 303)
                    {
                        _fakeBoardZoneControl[index] = 303;
                    }
                    else
                    {
                        _fakeBoardZoneControl[index] = 301;
                    }
                }
                else if(value == 103 || value == 105)
                {
                    if(_fakeBoardZoneControl[index] == 301 || _fakeBoardZoneControl[index] == 303)
                    {
                        _fakeBoardZoneControl[index] = 303;
                    }
                    else
                    {
                        _fakeBoardZoneControl[index] = 302;
                    }
                }
            }
            else
            {
                if(value == 102 || value == 104)
                {
                    if(_boardZoneControl[index] == 302 || _boardZoneControl[index] == 303)
                    {
                        _boardZoneControl[index] = 303;
                    }
                    else
                    {
                        _boardZoneControl[index] = 301;
                    }
                }
                else if(value == 103 || value == 105)
                {
                    if(_boardZoneControl[index] == 301 || _boardZoneControl[index] == 303)
                    {
                        _boardZoneControl[index] = 303;
                    }
                    else
                    {
                        _boardZoneControl[index] = 302;
                    }
                }
            }
        }
        else
        {
            if(sIntestUpdateMoveable)
            {
                if(isWhiteSide(currentSelectedPieceId))
                {
                    sWhiteMoveCount++;
                }
                else
                {
                    sBlackMoveCount++;
                }
            }
            else
            {
                ImageView image = (ImageView)findViewById(R.id.cell_0 + index);
                image.setBackgroundResource(Utils.value2ImageBgId(value,IsChangeSide()));
                currentBoardBackgroundValue[index] = value;
            }
        }
    }

    /**
     * Returns every cell to its plain background from Utils._boardBackgroundValue and drops the
     * selection. In zone or counting mode the same calls repaint nothing, because
     * updateCellBackground handles those modes instead.
     */
    public void clearAllMoveableCell()
    {
        for(int i=0; i<Utils.BOARD_SIZE; i++)
        {
            updateCellBackground(i, Utils._boardBackgroundValue[i]);
        }

        currentSelectedPieceId = -1;
        currentSelectedPieceValue = -1;
    }

    /**
     * Picks a target highlight from the cell's current background: light cells get 102 or 103,
     * dark ones 104 or 105. A cell showing the other side's selection keeps its shade: 107 or 109
     * for a white mover, 106 or 108 for a black one. Example: a white-code mover reaching dark 101
     * gives 104; any other code falls back to 102 for white and 103 for black.
     */
    public int roundBgValue(boolean isWhiteSide, int cellId)
    {
        int value = 102;
        if(isWhiteSide && (currentBoardBackgroundValue[cellId] == 100 || currentBoardBackgroundValue[cellId] == 107))
        {
            value = 102;
        }
        else if(isWhiteSide && (currentBoardBackgroundValue[cellId] == 101 || currentBoardBackgroundValue[cellId] == 109))
        {
            value = 104;
        }
        else if(!isWhiteSide && (currentBoardBackgroundValue[cellId] == 100 || currentBoardBackgroundValue[cellId] == 106))
        {
            value = 103;
        }
        else if(!isWhiteSide && (currentBoardBackgroundValue[cellId] == 101 || currentBoardBackgroundValue[cellId] == 108))
        {
            value = 105;
        }
        else if(!isWhiteSide)
        {
            value = 103;
        }

        return value;
    }

    /**
     * Picks the selection highlight: 106 or 108 for a white code on light 100 or dark 101, 107 for
     * a black code on a light cell, and 109 for everything else, including a black code on a dark
     * cell.
     */
    public int selectBgValue(boolean isWhiteSide, int src_cellId)
    {
        int value = 109;
        if(isWhiteSide && currentBoardBackgroundValue[src_cellId] == 100)
        {
            value = 106;
        }
        else if(isWhiteSide && currentBoardBackgroundValue[src_cellId] == 101)
        {
            value = 108;
        }
        else if(!isWhiteSide && currentBoardBackgroundValue[src_cellId] == 100)
        {
            value = 107;
        }

        return value;
    }


    /*
     * Piece values:
     * 0 white pawn, 1 white pawn right after a two-step move,
     * 2 bishop, 3 knight, 4 rook, 5 queen, 6 king
     * 7 black pawn, 8 black pawn right after a two-step move,
     * 9 bishop, 10 knight, 11 rook, 12 queen, 13 king
     * -1 empty cell
     */

    public boolean isWhiteSide(int cellId)
    {
        // Codes 0 to 6 are the user's side. A negative index returns false, so callers may probe
        // cellId - 8 near row 0 without a range check; indexes above 63 are not guarded and the
        // caller must keep them out.
        return (cellId >= 0
                && currentBoardValue[cellId]>=0
                && currentBoardValue[cellId]<=6);
    }

    public boolean isBlackSide(int cellId)
    {
        // Codes 7 to 13, with the same negative-index guard; -1 (empty) belongs to neither side.
        return cellId >= 0 && currentBoardValue[cellId]>=7 && currentBoardValue[cellId]<=13;
    }

    public boolean isSameSide(int cellId_1, int cellId_2)
    {
        // Two empty cells are not the same side, so an empty cell never stops a scan here.
        return (isWhiteSide(cellId_1) && isWhiteSide(cellId_2))
                        ||
                        (isBlackSide(cellId_1) && isBlackSide(cellId_2));
    }

    public boolean isEmpty(int cellId)
    {
        // Has no range guard, unlike the side tests, so the index must be 0 to 63.
        return currentBoardValue[cellId]==-1;
    }


    public boolean isAPawnPassMove(int dest_cell, int src_cell)
    {
        // Only plain pawns (0 or 7) moving exactly 16 cells count; a code 1 or 8 pawn never does.
        return (currentBoardValue[src_cell] == 0 && src_cell - dest_cell == 16)
                ||
                (currentBoardValue[src_cell] == 7 && dest_cell - src_cell == 16);
    }

    public boolean isAPassedPawn(int cellId)
    {
        return (currentBoardValue[cellId] == 1 || currentBoardValue[cellId] == 8);
    }

    public boolean isAPawn(int cellId)
    {
        return (currentBoardValue[cellId] == 0 || currentBoardValue[cellId] == 1 || currentBoardValue[cellId] == 7 || currentBoardValue[cellId] == 8);
    }

    public boolean isAKing(int cellId)
    {
        // Also used by the line scans to stop a king after one step.
        return (currentBoardValue[cellId] == 6 || currentBoardValue[cellId] == 13);
    }

    public boolean isOnClickMoveableCell(int cellId)
    {
        // Only move-target codes count, so tapping a selected or plain cell starts a new selection
        // instead.
        return (
                currentBoardBackgroundValue[cellId] == 102 ||
                        currentBoardBackgroundValue[cellId] == 103 ||
                        currentBoardBackgroundValue[cellId] == 104 ||
                        currentBoardBackgroundValue[cellId] == 105
        );
    }


    /**
     * Walks right along the row from the next column. It stops before an own piece, marks an enemy
     * piece and stops there, and marks empty cells and keeps going; a king stops after its first
     * cell. Example: a rook on 0 with its own piece on 3 marks 1 and 2 only.
     */
    public void searchLinearRight(int cellId)
    {
        final int startColumn = cellId % 8 + 1;
        final int startRow = cellId / 8;

        if(startColumn < 8)
        {
            for(int k=startColumn;k<8;k++)
            {
                int id = startRow * 8 + k;

                if(isSameSide(cellId,id))
                {
                    break;
                }
                else
                {
                    updateCellBackground(id, roundBgValue(isWhiteSide(cellId), id));
                    if(isEmpty(id))
                    {
                        if(!isAKing(cellId))
                        {
                            // keep searching along the line
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirror of searchLinearRight toward column 0; a negative startColumn means the piece is on
     * column 0, so nothing is scanned.
     */
    public void searchLinearLeft(int cellId)
    {
        final int startColumn = cellId % 8 - 1;
        final int startRow = cellId / 8;

        if(startColumn >= 0)
        {
            for(int k=startColumn;k>=0;k--)
            {
                int id = startRow * 8 + k;

                if(isSameSide(cellId,id))
                {
                    break;
                }
                else
                {
                    updateCellBackground(id, roundBgValue(isWhiteSide(cellId),id));
                    if(isEmpty(id))
                    {
                        if(!isAKing(cellId))
                        {
                            // keep searching along the line
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Walks up the column toward row 0, eight cells per row, with the same stop rules.
     */
    public void searchLinearUp(int cellId)
    {
        final int startColumn = cellId % 8;
        final int startRow = cellId / 8 - 1;

        if(startRow >= 0)
        {
            for(int k=startRow;k>=0;k--)
            {
                int id = k * 8 + startColumn;

                if(isSameSide(cellId,id))
                {
                    break;
                }
                else
                {
                    updateCellBackground(id, roundBgValue(isWhiteSide(cellId),id));
                    if(isEmpty(id))
                    {
                        if(!isAKing(cellId))
                        {
                            // keep searching along the line
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Walks down the column toward row 7 with the same stop rules.
     */
    public void searchLinearDown(int cellId)
    {
        final int startColumn = cellId % 8;
        final int startRow = cellId / 8 + 1;

        if(startRow < 8)
        {
            for(int k=startRow;k<8;k++)
            {
                int id = k * 8 + startColumn;

                if(isSameSide(cellId,id))
                {
                    break;
                }
                else
                {
                    updateCellBackground(id, roundBgValue(isWhiteSide(cellId),id));
                    if(isEmpty(id))
                    {
                        if(!isAKing(cellId))
                        {
                            // keep searching along the line
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Scans the down-left diagonal with a nested loop that keeps only the pairs where the column
     * has dropped as many steps as the row has risen, that is (startRow + d, startColumn - d).
     * Example: from 3 it visits 10, 17 and 24, then runs out of columns. It stops with return
     * because break would only leave the inner loop.
     */
    public void searchLinearLeftDown(int cellId)
    {
        final int startColumn = cellId % 8 - 1;
        final int startRow = cellId / 8 + 1;

        if(startRow<8 && startColumn>=0)
        {
            for(int i=startRow;i<8;i++)
            {
                for(int j=startColumn;j>=0;j--)
                {
                    if(startColumn-j != i-startRow) continue;

                    int id = i * 8 + j;

                    if(isSameSide(cellId,id))
                    {
                        return;
                    }
                    else
                    {
                        updateCellBackground(id, roundBgValue(isWhiteSide(cellId), id));
                        if(isEmpty(id))
                        {
                            if(!isAKing(cellId))
                            {
                                // keep searching along the diagonal
                            }
                            else
                            {
                                return;
                            }
                        }
                        else
                        {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same pattern toward larger rows and columns; from 0 it visits 9, 18, 27 and on to 63 unless
     * blocked.
     */
    public void searchLinearRightDown(int cellId)
    {
        final int startColumn = cellId % 8 + 1;
        final int startRow = cellId / 8 + 1;

        if(startRow<8 && startColumn<8)
        {
            for(int i=startRow;i<8;i++)
            {
                for(int j=startColumn;j<8;j++)
                {
                    if(j-startColumn != i-startRow) continue;

                    int id = i * 8 + j;

                    if(isSameSide(cellId,id))
                    {
                        return;
                    }
                    else
                    {
                        updateCellBackground(id, roundBgValue(isWhiteSide(cellId), id));
                        if(isEmpty(id))
                        {
                            if(!isAKing(cellId))
                            {
                                // keep searching along the diagonal
                            }
                            else
                            {
                                return;
                            }
                        }
                        else
                        {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Toward row 0 and larger columns, keeping the cells (startRow - d, startColumn + d); from 56
     * it visits 49, 42 and on to 7.
     */
    public void searchLinearRightUp(int cellId)
    {
        final int startColumn = cellId % 8 + 1;
        final int startRow = cellId / 8 - 1;

        if(startRow>=0 && startColumn<8)
        {
            for(int i=startRow;i>=0;i--)
            {
                for(int j=startColumn;j<8;j++)
                {
                    if(j-startColumn != startRow-i) continue;

                    int id = i * 8 + j;

                    if(isSameSide(cellId,id))
                    {
                        return;
                    }
                    else
                    {
                        updateCellBackground(id, roundBgValue(isWhiteSide(cellId), id));
                        if(isEmpty(id))
                        {
                            if(!isAKing(cellId))
                            {
                                // keep searching along the diagonal
                            }
                            else
                            {
                                return;
                            }
                        }
                        else
                        {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Toward row 0 and column 0; from 63 it visits 54, 45 and on to 0.
     */
    public void searchLinearLeftUp(int cellId)
    {
        final int startColumn = cellId % 8 - 1;
        final int startRow = cellId / 8 - 1;

        if(startRow>=0 && startColumn>=0)
        {
            for(int i=startRow;i>=0;i--)
            {
                for(int j=startColumn;j>=0;j--)
                {
                    if(startColumn-j != startRow-i) continue;

                    int id = i * 8 + j;

                    if(isSameSide(cellId,id))
                    {
                        return;
                    }
                    else
                    {
                        updateCellBackground(id, roundBgValue(isWhiteSide(cellId), id));
                        if(isEmpty(id))
                        {
                            if(!isAKing(cellId))
                            {
                                // keep searching along the diagonal
                            }
                            else
                            {
                                return;
                            }
                        }
                        else
                        {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the castling flag of a king or rook that leaves its starting cell: code 4 from 56 or
     * 63, code 11 from 0 or 7, code 6 from 60 and code 13 from 4. It reads the selection fields,
     * which clickOnCell also passes in as the two arguments; a flag stays set until initBoard.
     */
    public void updateFirstMoveForKingAndRook(int cellId, int value)
    {
        if(!isLeftWhiteRookMoved)
        {
            if(currentSelectedPieceValue == 4 && currentSelectedPieceId == 56)
            {
                isLeftWhiteRookMoved = true;
            }
        }

        if(!isRightWhiteRookMoved)
        {
            if(currentSelectedPieceValue == 4 && currentSelectedPieceId == 63)
            {
                isRightWhiteRookMoved = true;
            }
        }

        if(!isLeftBlackRookMoved)
        {
            if(currentSelectedPieceValue == 11 && currentSelectedPieceId == 0)
            {
                isLeftBlackRookMoved = true;
            }
        }

        if(!isRightBlackRookMoved)
        {
            if(currentSelectedPieceValue == 11 && currentSelectedPieceId == 7)
            {
                isRightBlackRookMoved = true;
            }
        }

        if(!isWhiteKingMoved)
        {
            if(currentSelectedPieceValue == 6 && currentSelectedPieceId == 60)
            {
                isWhiteKingMoved = true;
            }
        }

        if(!isBlackKingMoved)
        {
            if(currentSelectedPieceValue == 13 && currentSelectedPieceId == 4)
            {
                isBlackKingMoved = true;
            }
        }
    }

    /**
     * The column range is inclusive: row 7 with columns 1 to 3 checks cells 57, 58 and 59.
     */
    public boolean isNoPieceInRow(int row, int startColumn, int endColumn)
    {
        boolean result = true;
        for(int i=startColumn; i<=endColumn; i++)
        {
            if(!isEmpty(row*8+i))
            {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Moves the rook for a castling king. A target two columns to the right (source - target = -2)
     * moves the rook from 63 to 61 or from 7 to 5; otherwise it moves from 56 to 59 or from 0 to
     * 3. clickOnCell has already written the king.
     */
    public void updateSpecialMoveForKing(int sourceCell, int targetCell)
    {
        if(isWhiteSide(sourceCell))
        {
            if(sourceCell - targetCell == -2)
            {
                updateCell(63,-1);
                updateCell(61,4);
            }
            else
            {
                updateCell(56,-1);
                updateCell(59,4);
            }
        }
        else
        {
            if(sourceCell - targetCell == -2)
            {
                updateCell(7,-1);
                updateCell(5,11);
            }
            else
            {
                updateCell(0,-1);
                updateCell(3,11);
            }
        }
    }

    /**
     * Reads the attack table built by updateControlZone. 303 always counts; otherwise a cell is
     * targeted for a white-code piece when it is 302, and for a black-code piece when it is 301.
     * The index must be 0 to 63.
     */
    public boolean isHaveEnemyTargetOnCell(boolean isWhiteSide, int cellId)
    {
        boolean result = _boardZoneControl[cellId] == 303;
        result |= (isWhiteSide ? (_boardZoneControl[cellId] == 302) : (_boardZoneControl[cellId] == 301));

        return result;
    }

    public boolean isKingSafeAfterMove(int selectedCell)
    {
        // the king is always treated as safe
        return true;
    }

    /**
     * Rebuilds the attack table. Every cell goes back to 300, then each piece's scan runs with the
     * zone flag set, so its targets are recorded instead of painted. The fake table is left
     * untouched, and the selection fields end up on the last piece scanned.
     */
    public void updateControlZone()
    {
        sInUpdateControlZone = true;

        int i;
        for(i=0; i<Utils.BOARD_SIZE; i++) { _boardZoneControl[i]=300; }

        for(i=0; i<Utils.BOARD_SIZE; i++)
        {
            if(isWhiteSide(i) || isBlackSide(i))
            {
                showMoveableCell(i);
            }
        }

        sInUpdateControlZone = false;
    }

    /**
     * Checks the kings first and reports a finished game through ProcessGameWin. Otherwise it
     * opens the promotion picker for a plain code 7 pawn on row 7 (cells 56 to 63) or a code 0
     * pawn on row 0. It returns whether it did, which tells clickOnCell to leave the rest of the
     * move to processAfterPromote.
     */
    public boolean updatePromotionPawn()
    {
        int i;
        boolean whiteKingDie = true;
        for(i=0; i<Utils.BOARD_SIZE; i++) if(currentBoardValue[i]==6) { whiteKingDie = false; break; }

        boolean blackKingDie = true;
        for(i=0; i<Utils.BOARD_SIZE; i++) if(currentBoardValue[i]==13) { blackKingDie = false; break; }

        if(!whiteKingDie && !blackKingDie)
        {
            boolean isChangePawn = false;
            for(i=56; i<Utils.BOARD_SIZE; i++)
            {
                if(currentBoardValue[i] == 7)
                {
                    promoForPawn(i);
                    isChangePawn = true;
                }
            }

            for(i=0; i<8; i++)
            {
                if(currentBoardValue[i]==0)
                {
                    promoForPawn(i);
                    isChangePawn = true;
                }
            }

            return isChangePawn;
        }
        else
        {
            ProcessGameWin(!whiteKingDie);
            return true;
        }
    }

    /**
     * Shows the picker for the pawn on cellId, with icons in the pawn's drawn colour, so a code 0
     * to 6 pawn gets black icons when the user plays black. On the computer's turn it chooses at
     * once from the engine's letter, with "q" giving a queen and any other value a knight; on the
     * user's turn it starts the countdown.
     */
    public void promoForPawn(int cellId)
    {
        framePawnPromote.setVisibility(View.VISIBLE);
        currentPawnPromote = cellId;

        btnPawn2Queen.setCompoundDrawablesWithIntrinsicBounds(
                isWhiteSide(currentPawnPromote) ?
                        (IsChangeSide() ? R.drawable.b_queen_s : R.drawable.w_queen_s)
                        :(IsChangeSide() ? R.drawable.w_queen_s : R.drawable.b_queen_s)
                ,
                0, 0, 0);

        btnPawn2Knight.setCompoundDrawablesWithIntrinsicBounds(
                isWhiteSide(currentPawnPromote) ?
                        (IsChangeSide() ? R.drawable.b_knight_s : R.drawable.w_knight_s)
                        :(IsChangeSide() ? R.drawable.w_knight_s : R.drawable.b_knight_s)
                ,
                0, 0, 0);

        if(!isPlayerTurn())
        {
            if(sOpponentPromoPawnChar.equals("q"))
            {
                onPawn2Queen(null);
            }
            else
            {
                onPawn2Knight(null);
            }
        }
        else
        {
            startPromoCountdown();
        }
    }

    /**
     * Promotes to code 5 or 12. The countdown is stopped first so no pending tick promotes a
     * second time, and processAfterPromote then finishes the move.
     */
    public void onPawn2Queen(View view)
    {
        stopPromoCountdown();

        if(currentPawnPromote >= 0)
        {
            updateCell(currentPawnPromote,isWhiteSide(currentPawnPromote) ? 5 : 12);
        }

        processAfterPromote();

        if(sIsOpponentMove)
        {
        }
    }

    /**
     * Same as onPawn2Queen, but with the knight codes 3 or 10.
     */
    public void onPawn2Knight(View view)
    {
        stopPromoCountdown();

        if(currentPawnPromote >= 0)
        {
            updateCell(currentPawnPromote,isWhiteSide(currentPawnPromote) ? 3 : 10);
        }

        processAfterPromote();

        if(sIsOpponentMove)
        {
        }
    }

    /**
     * Hides the picker and runs the two steps that clickOnCell deferred: rebuild the attack table,
     * then check the kings and pass the turn.
     */
    public void processAfterPromote()
    {
        framePawnPromote.setVisibility(View.INVISIBLE);
        updateControlZone();
        checkResultAfterAMove();
    }


    /**
     * True only for "BLACK". It calls equals on playerSide, so a missing side throws here.
     */
    public boolean IsChangeSide()
    {
        if (playerSide.equals("BLACK"))
            return true;

        return false;
    }

    public void UpdateLastCellSelect(int index)
    {
        if(sIsOpponentMove) return;

        sMoveProceed = sMoveProceed + "|" + index;
        sMoveProceed = "";
    }

    /**
     * Starts the text record of a user selection; engine replays leave it alone.
     */
    public void UpdateFirstCellSelect(int index)
    {
        if(sIsOpponentMove) return;

        sMoveProceed = "" + index;
    }

    /**
     * ProcessBestMove builds indexes from getRowIndex(square) - 1, while this board numbers rows
     * from the top, so rows are mirrored and columns kept. Example: 12 (row 1, column 4) becomes
     * (8 - 1 - 1) * 8 + 4 = 52.
     */
    public int convertOpponentMove(int cell)
    {
        int col = cell % 8;
        int row = cell / 8;
        return (8 - row - 1) * 8 + col;
    }


    /**
     * Seconds left for the user's promotion choice; stopPromoCountdown resets it to 20.
     */
    private int sCurrentPromoteTime = 20;
    private int sCurrentPauseTime = PAUSE_TIME;
    /**
     * Shows the remaining seconds and reposts itself every second. It reposts before checking for
     * the end, so stopPromoCountdown has to remove that pending run. Example: starting from 20 it
     * shows 20s, 19s and so on, and the run that shows 00s leaves the counter at -1 and promotes
     * to a queen.
     */
    Runnable mPromoCountdown = new Runnable()
    {

        @Override
        public void run()
        {
            try
            {
                int secondsLeft = sCurrentPromoteTime--;
                // Single digits get a leading zero, so 5 shows as 05s.
                txtPromoteCountDown.setText("" + ((secondsLeft < 10) ? ("0" + secondsLeft) : secondsLeft) + "s");
            }
            finally
            {
                mHandler.postDelayed(mPromoCountdown, 1000);
                if(sCurrentPromoteTime < 0 || framePawnPromote.getVisibility() == View.INVISIBLE)
                {
                    onPawn2Queen(null);
                    stopPromoCountdown();
                }
            }
        }
    };

    void startPromoCountdown()
    {
        // The first tick runs at once on the calling thread; later ticks arrive through mHandler.
        mPromoCountdown.run();
    }

    void stopPromoCountdown()
    {
        // Removes any pending tick and resets the counter for the next promotion.
        mHandler.removeCallbacks(mPromoCountdown);
        txtPromoteCountDown.setText("10s");

        sCurrentPromoteTime = 20;
    }
    //////////// CONTROL TIME COUNT ///////////////

    // Elapsed seconds of the current turn for each side
    private Pint sUpTimeElapsed = new Pint(0);
    /**
     * Replaced with fresh holders at each turn, on back and on replay; every tick reads the
     * current ones.
     */
    private Pint sDownTimeElapsed = new Pint(0);


    /**
     * Adds one second to the side to move unless the match is paused, recolours the labels and
     * shows both times. It reposts itself from the finally block, so the chain survives an
     * exception in the update, and while paused it keeps running but counts nothing.
     */
    Runnable mMoveClockTick = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if(sCurrentMatchStatus != GAME_PAUSE)
                {
                    SetPlayerUI();

                    if(isPlayerTurn())
                    {
                        sDownTimeElapsed.setValue(sDownTimeElapsed.getValue() + 1);

                        txtDownTime.setTextColor((!IsChangeSide()) ? Color.WHITE : Color.BLACK);
                    }
                    else
                    {
                        sUpTimeElapsed.setValue(sUpTimeElapsed.getValue() + 1);

                        txtUpTime.setTextColor((!IsChangeSide()) ? Color.BLACK : Color.WHITE);
                    }
                }

                txtDownTime.setText(GetFormattedTime(sDownTimeElapsed.getValue()));
                txtUpTime.setText(GetFormattedTime(sUpTimeElapsed.getValue()));
            }
            finally
            {
                mHandler.postDelayed(mMoveClockTick, 1000);
            }
        }
    };


    void startMoveTimeCount()
    {
        // Runs the first tick at once. Each run posts one more, so starting twice without
        // stopMoveTimeCount would run two chains and count double.
        mMoveClockTick.run();
    }

    void stopMoveTimeCount()
    {
        // Removing every pending tick ends the chain.
        mHandler.removeCallbacks(mMoveClockTick);
    }

    /**
     * Formats seconds as minutes:seconds, with hours folded into the minutes and both parts at
     * least two digits. Example: 3725 gives seconds 05, hour 1 and 2 minutes, so 62:05.
     */
    public static String GetFormattedTime(int time)
    {
        String seconds = String.valueOf(time % 60);
        int hour = time / 3600;
        int minuteBeforeHour = (time/60) % 60;
        String minutes = String.valueOf(minuteBeforeHour + hour * 60);

        if (seconds.length() == 1)
            seconds = "0" + seconds;

        if (minutes.length() == 1)
            minutes = "0" + minutes;

        return minutes + ":" + seconds;
    }
    //////////////////////////////////////////////

    public void onLeaveRoom(View view)
    {

        // Every leave attempt counts toward the ad limit. Past the limit the counter resets and a
        // loaded rewarded video is shown, else a loaded interstitial. With neither loaded the
        // method calls itself, which, with a limit of at least 1, reaches the quit dialog because
        // the counter goes from 0 to 1.
        Utils.sGlobalVideoCountTime++;
        Log.d("MyAds","sGlobalVideoCountTime = " + Utils.sGlobalVideoCountTime + " / " + Utils.sGlobalVideoCountLimit);
        Log.d("MyAds","mRewardedVideoAd.isLoaded() = " + mRewardedVideoAd.isLoaded());
        if(Utils.sGlobalVideoCountTime > Utils.sGlobalVideoCountLimit)
        {
            Utils.sGlobalVideoCountTime = 0;

            if(mRewardedVideoAd.isLoaded())
            {
                mRewardedVideoAd.show();
            }
            else if(mInterstitialAd.isLoaded())
            {
                mInterstitialAd.show();
            }
            else
            {
                onLeaveRoom(null);
            }
        }
        else
        {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Quitting ends the match, shuts the engine down and stops the clock
                            // before the activity finishes; a game opened from the save list
                            // reopens that list.
                            sCurrentMatchStatus = GAME_END;
                            shutdownEngine();
                            stopMoveTimeCount();

                            if (extraGameDate != null && extraGameName != null) {
                                BackToSaveGame();
                            }

                            finish();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.txt_quit_game)).setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
        }

    }

    @Override
    public void onBackPressed() {
        // Back goes through the same ad and confirmation path.
        onLeaveRoom(null);
    }


    /**
     * Opens the save-game list; the quit handler calls it just before finish().
     */
    public void BackToSaveGame()
    {
        Intent intent = new Intent(this, SaveGameActivity.class);
        startActivity(intent);
    }





    /**
     * Shows or hides both player panels; StartGame shows them.
     */
    void showInterface(boolean show) {
        frameUpPlayer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        frameDownPlayer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Protocol state of the engine connection. It starts at DEAD until startEngine moves it to
     * READ_OPTIONS.
     */
    private static final class EngineState {
        MainState state;
        String engine = "";
        int searchId;

        EngineState() {
            setState(MainState.DEAD);
            searchId = -1;
        }

        final void setState(MainState s) {
            this.state = s;
        }
    }

    /**
     * ProcessUciMessage acts on DEAD, READ_OPTIONS, WAIT_READY and IDLE; any other value falls to
     * its default branch and is ignored.
     */
    private enum MainState {
        READ_OPTIONS,
        WAIT_READY,
        IDLE,
        SEARCH,
        PONDER,
        ANALYZE,
        STOP_SEARCH,
        DEAD,
    }

    /**
     * Replaces any running engine with a new one. It shuts the old one down, creates and
     * initialises the engine, sends "uci" and starts the monitor thread; the state is set to
     * READ_OPTIONS before the thread starts, so the first line read begins the handshake.
     */
    private final void startEngine() {
        Log.d("Stockfish", "--------------- startEngine ----------------");
        shutdownEngine();

        uciEngine = UCIEngineBase.getEngine(new UCIEngine.Report() {
            @Override
            public void reportError(String errMsg) {
                Log.d("Stockfish", ">>>> engine errMsg = " + (errMsg == null ? "" : errMsg));
            }
        });

        uciEngine.initialize();
        uciEngine.writeLineToEngine("uci");

        // The thread keeps its own reference, so it goes on reading this engine even after the
        // field is replaced.
        final UCIEngine uci = uciEngine;

        engineMonitor = new Thread(new Runnable() {
            @Override
            public void run() {
                monitorLoop(uci);
            }
        });
        engineState.setState(MainState.READ_OPTIONS);
        engineMonitor.start();
    }

    /**
     * Synchronized with ProcessUciMessage on this activity, so no reply is handled partway through
     * a shutdown. The monitor is interrupted before the engine shuts down, and the DEAD state
     * turns any reply still being processed into a no-op. With no engine it only sets DEAD.
     */
    public final synchronized void shutdownEngine() {
        if (uciEngine != null) {
            engineMonitor.interrupt();
            engineMonitor = null;
            uciEngine.shutDown();
            uciEngine = null;
        }

        engineState.setState(MainState.DEAD);
    }

    /**
     * Runs on the monitor thread. It waits up to 2,000,000,000 ms for a line, then handles that
     * line and any that follow within 1 ms, for about one second per burst at most, before
     * blocking again; an empty line also ends a burst. A null line while not interrupted sends
     * checkGameResult to the UI thread, and an interrupt from shutdownEngine ends the loop.
     */
    private final void monitorLoop(UCIEngine uci) {
        while (!Thread.currentThread().isInterrupted()) {
            final int timeout = 2000000000;
            String s = uci.readLineFromEngine(timeout);
            long t0 = System.currentTimeMillis();
            while (s != null && !s.isEmpty()) {
                if (Thread.currentThread().isInterrupted()) {
                    Log.d("Stockfish", "stockfish --------------- return thread isInterrupted BBB");
                    return;
                }

                ProcessUciMessage(uci, s);

                s = uci.readLineFromEngine(1);
                long t1 = System.currentTimeMillis();
                if (t1 - t0 < 1000) {
                    continue;
                }
                break;
            }

            if (s == null && !Thread.currentThread().isInterrupted()) {
                Log.d("Stockfish", "-> stockfish ------ return s null");

                // The engine stopped sending output, evaluate the game result
                runOnUiThread(new Runnable() {
                    public void run() {
                        checkGameResult();
                    }
                });
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                Log.d("Stockfish", "-> stockfish ------ return Thread isInterrupted CCC");
                return;
            }
        }

        Log.d("Stockfish", "stockfish --------------- return thread isInterrupted AAA");
    }

    /**
     * Returns the newest activity stored by onCreate, or null before any has been created.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Runs on the monitor thread for each engine line. It keeps the latest info line for
     * checkGameResult and advances the handshake: in READ_OPTIONS, the first line of any kind
     * sends "ucinewgame" and "isready"; an exact "readyok" makes the engine IDLE and updates the
     * buttons; in IDLE, each bestmove line goes to ProcessBestMove. View work is posted with
     * runOnUiThread because views may only be touched on the UI thread.
     */
    final synchronized public void ProcessUciMessage(final UCIEngine uci, final String msg) {
        // Logs replies other than option, info, id and engine banner lines.
        if (msg.indexOf("option name") < 0 && msg.indexOf("info") < 0 && msg.indexOf("Stockfish 3") < 0
                && msg.indexOf("id name") < 0 && msg.indexOf("id author") < 0) {
            Log.d("Stockfish", "-> stockfish uci reply s = " + msg);
        }

        if (msg.indexOf("info") >= 0) {
            sLastEngineMsg = msg;
        }

        switch (engineState.state) {
            case DEAD:
                break;

            case READ_OPTIONS:
                // Sent after the first line of any kind, without waiting for a particular reply to
                // "uci".
                uci.writeLineToEngine("ucinewgame");
                uci.writeLineToEngine("isready");
                engineState.setState(MainState.WAIT_READY);
                break;

            case WAIT_READY:
                if ("readyok".equals(msg)) {
                    engineState.setState(MainState.IDLE);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Now that the engine is ready to handle "position" commands,
                            // we can enable the relevant parts of the GUI.
                            UpdateLayoutButton();
                        }
                    });
                }
                break;

            case IDLE:
                if (msg.indexOf("bestmove") >= 0) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ProcessBestMove(msg);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }


    /**
     * Starts play from the drawn position. For a user playing black, the board is passed through
     * Utils.flipHorizon, redrawn and turned into FEN, except after back or when the avoid-flip
     * extra is set. It then sends the position, starts the clock, corrects the turn parity and
     * asks the engine to move when it is the computer's turn.
     */
    public void StartGame()
    {
        if(IsChangeSide() && !sIsOnBack && extraAvoidFlip == null)
        {
            currentBoardValue = Utils.flipHorizon(currentBoardValue);

            for (int i = 0; i < Utils.BOARD_SIZE; i++)
            {
                updateCell(i,currentBoardValue[i]);
            }

            sCurrentFEN = Utils.convert2FEN(currentBoardValue, lastPassant, isPlayerTurn(), (sCurrentRecordMove / 2) + 1, 0);
        }

        Log.d("Stockfish","sCurrentFEN = " + sCurrentFEN);

        uciEngine.writeLineToEngine("position fen " + sCurrentFEN);

        txtResult.setVisibility(View.INVISIBLE);

        sLastEngineMsg = "";
        sCurrentMatchStatus = GAME_STARTED;
        UpdateLayoutButton();
        startMoveTimeCount();

        // backupFEN only holds positions with the user to move, and initBoard has zeroed the
        // counter. For a black user, 0 is the computer's parity, so one step hands the move back
        // to the user.
        if(sIsOnBack && IsChangeSide())
        {
            sCurrentRecordMove++;
            sIsOnBack = false;
        }

        else if(extraAvoidFlip != null)
        {
            // With the avoid-flip extra the counter also advances one step, which changes whose
            // turn isPlayerTurn reports.
            sCurrentRecordMove++;
        }

        if(!isPlayerTurn())
        {
            // the computer moves first from the start position
            sCurrentFEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR b KQkq - 0 0";
            ProcessComputerThinking();
        }


        showInterface(true);
    }


    /**
     * Saves the status and switches to GAME_COMPUTER_THINKING, which disables the buttons, then
     * sends the search command, defaulting to one second. The reply comes back as a bestmove line
     * through ProcessUciMessage; uciEngine must be running.
     */
    public void ProcessComputerThinking()
    {
        sLastMatchStatus = sCurrentMatchStatus;
        sCurrentMatchStatus = GAME_COMPUTER_THINKING;
        UpdateLayoutButton();

        if(sUciSearchCommand.length() <= 0)
        {
            sUciSearchCommand = "go movetime 1000";
        }

        uciEngine.writeLineToEngine(sUciSearchCommand);
    }

    /**
     * Turns a bestmove line into the "src|dest" text that ProcessOpponentMove replays. The second
     * token is the move, four characters or five with a promotion letter, and "(none)" means the
     * engine has no move, so the user wins. The status returns to its saved value only if it is
     * still thinking, so any result the move produced is kept.
     */
    public void ProcessBestMove(String bestmove)
    {
        String[] info = Utils.tokenize(bestmove);

        if (info[1].equals("(none)")) {
            Log.d("Stockfish", "[game end]-> Computer does not have any available moves.");
            ProcessGameWin(true, true);
        } else {
            String square = info[1].substring(0, 2);

            int colIndex = Utils.getColIndex(square);
            int row = Utils.getRowIndex(square) - 1;
            // Index built as row * 8 + column with the row taken as getRowIndex minus 1, still in
            // the engine's row order; convertOpponentMove mirrors it later.
            int move_src = row * 8 + colIndex;

            String move = move_src + "|";

            square = info[1].substring(2, 4);

            colIndex = Utils.getColIndex(square);
            row = Utils.getRowIndex(square) - 1;
            int move_dest = row * 8 + colIndex;
            move += move_dest;

            if (info[1].length() == 5) {
                sOpponentPromoPawnChar = info[1].substring(4, 5);
            }

            ProcessOpponentMove(move);

            if (sCurrentMatchStatus == GAME_COMPUTER_THINKING) {
                sCurrentMatchStatus = sLastMatchStatus;
                UpdateLayoutButton();
            }
        }
    }

    /**
     * Replays an engine move as two taps: the first selects the mirrored source cell and the
     * second completes the move on the mirrored target. sIsOpponentMove lets clickOnCell accept
     * them on the computer's turn, and parse errors and other exceptions are logged and dropped.
     * Afterwards, a result the move produced (GAME_CALCULATE) is made final, with the engine and
     * clock stopped.
     */
    public void ProcessOpponentMove(String opponent_move)
    {


        int splitId = opponent_move.indexOf("|");
        int promoId = opponent_move.indexOf("=");

        if(splitId >= 0)
        {
            try {
                sIsOpponentMove = true;

                int cell = Integer.parseInt(opponent_move.substring(0, splitId));

                if (cell < 0) return;
                clickOnCell(convertOpponentMove(cell));

                cell = Integer.parseInt(opponent_move.substring(splitId + 1, opponent_move.length()));
                if (cell < 0) return;
                clickOnCell(convertOpponentMove(cell));

                sIsOpponentMove = false;

                // Marks the code 6 cell as in check when the table shows it reached by black codes
                // (302 or 303), or, for a black user, by white codes (301 or 303).
                if(isHaveEnemyTargetOnCell(true,locateWhiteKingIndex())
                        || (IsChangeSide() && isHaveEnemyTargetOnCell(false,locateWhiteKingIndex())))
                {
                    UpdateKingCellDeath(true);
                }
            } catch (Exception e) {
                Log.d("Stockfish", "ProcessOpponentMove exception = " + e.toString());
            }
        }
        else if(promoId >= 0)
        {
            // A "=X" text promotes the waiting pawn directly: "Q" gives a queen and any other
            // letter a knight.
            String promoPiece = opponent_move.substring(1,2);

            sIsOpponentMove = true;

            if (promoPiece.equals("Q"))
                onPawn2Queen(null);
            else
                onPawn2Knight(null);

            sIsOpponentMove = false;
        }


        if (sCurrentMatchStatus == GAME_CALCULATE) {
            sCurrentMatchStatus = GAME_END;

            shutdownEngine();
            stopMoveTimeCount();
        }

    }

    /**
     * Keeps the old FEN and pushes it onto backupFEN when the computer is now to move, whichever
     * side the user plays. It then rebuilds the FEN from the board and sends it to the engine; the
     * full-move number is counter / 2 + 1, so a counter of 3 gives 2. It requires a running
     * engine.
     */
    public void UpdateFEN()
    {
        sLastFen = sCurrentFEN;

        if (!isPlayerTurn() && !IsChangeSide()) {
            backupFEN.add(sLastFen);
        }
        else if (!isPlayerTurn() && IsChangeSide()){
            backupFEN.add(sLastFen);
        }

        btnPlayWithComBack.setVisibility(View.VISIBLE);

        sCurrentFEN = Utils.convert2FEN(currentBoardValue, lastPassant, isPlayerTurn(), (sCurrentRecordMove / 2) + 1, 0);

        Log.d("Stockfish","sCurrentFEN = " + sCurrentFEN);

        uciEngine.writeLineToEngine("position fen " + sCurrentFEN);
    }

    /**
     * Records the cell the pawn passed over, one row behind its target, as a column letter from
     * Utils.getColChar followed by a number: the row index for codes 0 to 6, and 2 plus the row
     * index for codes 7 to 13. Example: a code 0 pawn reaching 36 records cell 44, giving column 4
     * and number 5.
     */
    public void UpdateLastPassant(final int index, final boolean isWhiteSide)
    {
        int passedCell = index + 8;

        if (isWhiteSide)
            passedCell = index - 8;


        int col_index = passedCell % 8;
        int row_index = passedCell / 8;

        lastPassant = "";
        lastPassant += Utils.getColChar(col_index);


        if (isWhiteSide)
            lastPassant += row_index;
        else
            lastPassant += 2 + row_index;
    }


    /**
     * Runs on the UI thread when the engine's output ends and settles the result unless the match
     * is already over. A code 6 king on a cell reached by black codes is a loss. Otherwise the
     * last info line decides: a centipawn score of 700 or more is a loss and -700 or less a win,
     * and a mate score, parsed second and so taking precedence, is a loss when positive and a win
     * otherwise.
     */
    public void checkGameResult()
    {
        Log.d("Stockfish", ">>>>> Engine terminate with last msg = " + sLastEngineMsg + " ; sCurrentMatchStatus = "  + MatchState(sCurrentMatchStatus));

        if(sCurrentMatchStatus == GAME_END) return;

        Log.d("Stockfish", "isHaveEnemyTargetOnCell(true,locateWhiteKingIndex()) = " + isHaveEnemyTargetOnCell(true,locateWhiteKingIndex()));
        Log.d("Stockfish", "isHaveEnemyTargetOnCell(false,locateWhiteKingIndex()) = " + isHaveEnemyTargetOnCell(false,locateWhiteKingIndex()));

        Log.d("Stockfish", "isHaveEnemyTargetOnCell(true,locateBlackKingIndex()) = " + isHaveEnemyTargetOnCell(true,locateBlackKingIndex()));
        Log.d("Stockfish", "isHaveEnemyTargetOnCell(false,locateBlackKingIndex()) = " + isHaveEnemyTargetOnCell(false,locateBlackKingIndex()));

        Log.d("Stockfish", "locateWhiteKingIndex() = " + locateWhiteKingIndex());
        Log.d("Stockfish", "locateBlackKingIndex() = " + locateBlackKingIndex());

        if(isHaveEnemyTargetOnCell(true,locateWhiteKingIndex()))
        {
            Log.d("Stockfish", "[game end] -> player lose king in enemy target -> cell index = " + locateWhiteKingIndex());

            ProcessGameWin(false, false);
            UpdateKingCellDeath(false);

            sCurrentMatchStatus = GAME_END;
            UpdateLayoutButton();
        }
        else
        {
            int playerWin = -1; //UNKNOWN

            int startIndex = sLastEngineMsg.indexOf("score cp");
            int endIndex = sLastEngineMsg.indexOf("nodes");

            // Both markers must be found past index 0, with "nodes" after the score. Example: for
            // "info depth 18 score cp 812 nodes 90000" the first token between them is 812, which
            // is 700 or more and so a loss.
            if(startIndex > 0 && endIndex > 0 && (endIndex - startIndex) > 0)
            {
                String score = Utils.tokenize(sLastEngineMsg.substring(startIndex + "score cp".length(), endIndex))[0];
                if (score.length() > 0)
                {
                    int iScore = Integer.parseInt(score);
                    if (iScore >= 700)// computer over +7.00 => player lose
                    {
                        playerWin = 0;
                    }
                    else if (iScore <= -700) // computer under -7.00 => player win
                    {
                        playerWin = 1;
                    }
                    else
                    {
                        playerWin = -1;
                    }
                }
            }

            startIndex = sLastEngineMsg.indexOf("score mate");
            endIndex = sLastEngineMsg.indexOf("nodes");

            if(startIndex > 0 && endIndex > 0 && (endIndex - startIndex) > 0)
            {
                String score = Utils.tokenize(sLastEngineMsg.substring(startIndex + "score mate".length(), endIndex))[0];
                if (score.length() > 0)
                {
                    int iScore = Integer.parseInt(score);
                    if (iScore > 0)// computer has a mate
                    {
                        playerWin = 0;
                    }
                    else // player has a mate
                    {
                        playerWin = 1;
                    }
                }
            }

            if(playerWin == 1)
            {
                Log.d("Stockfish", "[game end] -> player win due to overhelming computer");

                ProcessGameWin(true, true);
            }
            else if(playerWin == 0)
            {
                Log.d("Stockfish", "[game end] -> player lose due to computer overhelming");

                // The engine's next move is played on the board first, so the deciding move is
                // shown together with the loss.
                tryToPlayLastMoveForCom(sLastEngineMsg);

                ProcessGameWin(false, true);

            }
            else if(playerWin == -1)
            {
                // With no decisive score, a king reached by white codes is still a loss; anything
                // else is shown as a failed game.
                if(isHaveEnemyTargetOnCell(false,locateWhiteKingIndex()))
                {
                    Log.d("Stockfish", "[game end] -> player lose king in enemy target -> cell index = " + locateWhiteKingIndex());

                    ProcessGameWin(false, false);
                    UpdateKingCellDeath(false);
                }
                else
                {
                    Log.d("Stockfish", "[game end] -> engine stop with unknown reason");

                    ProcessGameFail();
                }
            }

            // Every path through this branch ends the match and refreshes the buttons.
            sCurrentMatchStatus = GAME_END;
            UpdateLayoutButton();
        }
    }


    public void tryToPlayLastMoveForCom(String lastMessage)
    {
        Log.d("Stockfish","tryToPlayLastMoveForCom lastMessage -> " + lastMessage);

        // Takes the text from " pv " on. The second token, the first move of the line, must be at
        // least four characters long to be replayed as a bestmove. A line without one plays nothing.
        int pvId = lastMessage.indexOf(" pv ");

        String str = pvId >= 0 ? lastMessage.substring(pvId) : "";
        Log.d("Stockfish","tryToPlayLastMoveForCom str -> " + str);

        if(str.length() > 0)
        {
            String[] info = Utils.tokenize(str);

            Log.d("Stockfish","tryToPlayLastMoveForCom info[1] -> " + info[1]);

            if (info[1].length() >= 4) {
                // Goes through ProcessBestMove, the same path as a normal engine reply, so the
                // move is mirrored and replayed as taps.
                ProcessBestMove("bestmove " + info[1]);
            }
        }
    }

    /**
     * First cell holding code 6, the user's king, since codes 0 to 6 are the pieces the user may
     * select.
     */
    private int locateWhiteKingIndex()
    {
        int kingIndex = -1; // -1 when the king is not on the board
        for(int i=0; i<Utils.BOARD_SIZE; i++) if(currentBoardValue[i]==6) { kingIndex = i; break; }

        return kingIndex;
    }

    /**
     * First cell holding code 13, the computer's king.
     */
    private int locateBlackKingIndex()
    {
        int kingIndex = -1; // -1 when the king is not on the board
        for(int i=0; i<Utils.BOARD_SIZE; i++) if(currentBoardValue[i]==13) { kingIndex = i; break; }

        return kingIndex;
    }

    /**
     * Paints the code 6 king's cell with a check or a lost-king background, light or dark to match
     * the cell. It sets the background directly without updating currentBoardBackgroundValue, so
     * the next clearAllMoveableCell repaints it plainly. The king must be on the board.
     */
    public void UpdateKingCellDeath(boolean isWarning)
    {
        int cellId = locateWhiteKingIndex();
        ImageView image = (ImageView)findViewById(R.id.cell_0 + cellId);

        int cellBgValue = currentBoardBackgroundValue[cellId];
        boolean isLight = (
                cellBgValue == 100    ||
                        cellBgValue == 102    ||
                        cellBgValue == 103    ||
                        cellBgValue == 106    ||
                        cellBgValue == 107
        );

        if(isWarning)
        {
            image.setBackgroundResource(isLight ? R.drawable.cell_bg_check_light : R.drawable.cell_bg_check_dark);
        }
        else
        {
            image.setBackgroundResource(isLight ? R.drawable.cell_bg_kill_light : R.drawable.cell_bg_kill_dark);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////
    // Choose think time menu
    ////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.play_with_com, menu);

        // Stored before InitComputerTime, which looks the items up through sMenu.
        sMenu = menu;
        InitComputerTime();
        return true;
    }

    /**
     * Menu choices apply only while a game is running or the engine is thinking. "stop" ends the
     * current search first; under the UCI protocol the engine then answers with a bestmove, which
     * is played as usual. Every item is treated as a think-time choice.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(sCurrentMatchStatus == GAME_STARTED || sCurrentMatchStatus == GAME_COMPUTER_THINKING)
        {
            uciEngine.writeLineToEngine("stop");

            setComputerTime(item.getItemId());
        }

        return true;
    }

    /**
     * Stores the chosen item id, checks only that item and sets the matching search command: fixed
     * times from 1 to 300 seconds, sent to the engine in milliseconds, or "go infinite", which
     * searches until a stop. If the menu has no such id, the one-second item is checked and saved
     * in the preferences instead.
     */
    public void setComputerTime(int choiceId)
    {
        // remember the chosen computer time for the next game
        SharedPreferences sharedPref = getPreferences(PlayWithComputer.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("COMPUTER_TIME", choiceId);
        editor.commit();

        unCheckAllComputerTime();

        MenuItem item = sMenu.findItem(choiceId);

        if(item == null)
        {
            item = sMenu.findItem(R.id.action_think_time_1s);
            editor.putInt("COMPUTER_TIME", R.id.action_think_time_1s);
            editor.commit();
        }

        if (item != null)
        {
            item.setChecked(true);

            switch (choiceId)
            {
                case R.id.action_think_time_1s:
                    sUciSearchCommand = "go movetime 1000";
                    break;
                case R.id.action_think_time_5s:
                    sUciSearchCommand = "go movetime 5000";
                    break;
                case R.id.action_think_time_10s:
                    sUciSearchCommand = "go movetime 10000";
                    break;
                case R.id.action_think_time_20s:
                    sUciSearchCommand = "go movetime 20000";
                    break;
                case R.id.action_think_time_40s:
                    sUciSearchCommand = "go movetime 40000";
                    break;
                case R.id.action_think_time_1m:
                    sUciSearchCommand = "go movetime 60000";
                    break;
                case R.id.action_think_time_2m:
                    sUciSearchCommand = "go movetime 120000";
                    break;
                case R.id.action_think_time_5m:
                    sUciSearchCommand = "go movetime 300000";
                    break;
                case R.id.action_think_time_infinity:
                    sUciSearchCommand = "go infinite";
                    break;
            }
        }
    }

    public void unCheckAllComputerTime()
    {
        // Clears every think-time check, and does nothing before the menu exists.
        if(sMenu != null)
        {
            sMenu.findItem(R.id.action_think_time_1s).setChecked(false);
            sMenu.findItem(R.id.action_think_time_5s).setChecked(false);
            sMenu.findItem(R.id.action_think_time_10s).setChecked(false);
            sMenu.findItem(R.id.action_think_time_20s).setChecked(false);
            sMenu.findItem(R.id.action_think_time_40s).setChecked(false);
            sMenu.findItem(R.id.action_think_time_1m).setChecked(false);
            sMenu.findItem(R.id.action_think_time_2m).setChecked(false);
            sMenu.findItem(R.id.action_think_time_5m).setChecked(false);
            sMenu.findItem(R.id.action_think_time_infinity).setChecked(false);
        }
    }

    public void InitComputerTime()
    {
        // Restores the saved choice when the menu is created, defaulting to the one-second item.
        SharedPreferences sharedPref = getPreferences(PlayWithComputer.MODE_PRIVATE);
        int saveId = sharedPref.getInt("COMPUTER_TIME", R.id.action_think_time_1s);

        setComputerTime(saveId);
    }
    ////////////////////////////////////////////////////////////////////////////////////////


    public void UpdateLayoutButton()
    {
        // Sets the control row from the match status. While thinking it only disables the three
        // buttons; pause and initialising show the play icon, a running game shows the pause icon,
        // and an ended game offers back and replay.
        Log.d("Stockfish", "UpdateLayoutButton sCurrentMatchStatus -> " + MatchState(sCurrentMatchStatus));

        if(sCurrentMatchStatus == GAME_COMPUTER_THINKING)
        {
            btnPlayWithComBack.setEnabled(false);
            btnPlayWithComPlay.setEnabled(false);
            btnPlayWithComReplay.setEnabled(false);
        }
        else if(sCurrentMatchStatus == GAME_PAUSE)
        {
            layoutPlayWithComButton.setVisibility(View.VISIBLE);

            btnPlayWithComBack.setVisibility(View.INVISIBLE);
            btnPlayWithComPlay.setVisibility(View.VISIBLE);
            btnPlayWithComReplay.setVisibility(View.VISIBLE);

            btnPlayWithComBack.setEnabled(false);
            btnPlayWithComPlay.setEnabled(true);
            btnPlayWithComReplay.setEnabled(false);

            btnPlayWithComPlay.setImageResource(R.drawable.ic_menu_auto_play);
        }
        else if(sCurrentMatchStatus == GAME_STARTED)
        {
            layoutPlayWithComButton.setVisibility(View.VISIBLE);

            btnPlayWithComBack.setVisibility(View.VISIBLE);
            btnPlayWithComPlay.setVisibility(View.VISIBLE);
            btnPlayWithComReplay.setVisibility(View.VISIBLE);

            btnPlayWithComBack.setEnabled(true);
            btnPlayWithComPlay.setEnabled(true);
            btnPlayWithComReplay.setEnabled(true);

            btnPlayWithComPlay.setImageResource(R.drawable.ic_menu_pause);

            // There is nothing to go back to until UpdateFEN has stored a position.
            if(backupFEN.size() <= 0)
            {
                btnPlayWithComBack.setVisibility(View.INVISIBLE);
            }
        }
        else if(sCurrentMatchStatus == GAME_INITIALIZING)
        {
            layoutPlayWithComButton.setVisibility(View.VISIBLE);

            btnPlayWithComBack.setVisibility(View.INVISIBLE);
            btnPlayWithComPlay.setVisibility(View.VISIBLE);
            btnPlayWithComReplay.setVisibility(View.INVISIBLE);

            btnPlayWithComBack.setEnabled(false);
            btnPlayWithComPlay.setEnabled(true);
            btnPlayWithComReplay.setEnabled(false);

            btnPlayWithComPlay.setImageResource(R.drawable.ic_menu_auto_play);

            // This is how back and replay restart play: startEngine leads to readyok, which calls
            // this method in GAME_INITIALIZING. StartGame's own call comes back in GAME_STARTED,
            // so this branch does not run again before the flag is cleared.
            if(sNeedAutoPlay)
            {
                onPlayWithComPlay(null);
                sNeedAutoPlay = false;
            }
        }
        else if(sCurrentMatchStatus == GAME_END)
        {
            layoutPlayWithComButton.setEnabled(false);
            layoutPlayWithComButton.setVisibility(View.VISIBLE);

            btnPlayWithComBack.setVisibility(View.VISIBLE);
            btnPlayWithComPlay.setVisibility(View.INVISIBLE);
            btnPlayWithComReplay.setVisibility(View.VISIBLE);

            btnPlayWithComBack.setEnabled(true);
            btnPlayWithComPlay.setEnabled(false);
            btnPlayWithComReplay.setEnabled(true);

            btnPlayWithComPlay.setImageResource(R.drawable.ic_menu_auto_play);
        }
    }

    /**
     * Goes back to the newest stored position, one with the user to move. It pops that position,
     * rebuilds the board, resets the clocks and restarts the engine with auto-play set, so the
     * game resumes from it without a tap.
     */
    public void onPlayWithComBack(View v)
    {
        if (backupFEN.size() > 0)
        {
            sIsOnBack = true;
            sNeedAutoPlay = true;

            String lastFEN = backupFEN.get(backupFEN.size()-1);
            backupFEN.remove(backupFEN.size()-1);

            sCurrentMatchStatus = GAME_END;
            currentBoardValue = Utils.convertFenToBoardValue(lastFEN);
            sCurrentFEN = lastFEN;

            Log.d("Stockfish", "onPlayWithComBack sCurrentFEN = " + sCurrentFEN);

            stopMoveTimeCount();
            sUpTimeElapsed = new Pint(0);
            sDownTimeElapsed = new Pint(0);
            txtDownTime.setText(GetFormattedTime(sDownTimeElapsed.getValue()));
            txtUpTime.setText(GetFormattedTime(sUpTimeElapsed.getValue()));

            initBoard();

            startEngine();
        }
        else
        {
            // With no stored position, a black user restarts from the first position, while a
            // white user only loses the back button.
            if (IsChangeSide())
                onPlayWithComReplay(null);
            else
                btnPlayWithComBack.setVisibility(View.INVISIBLE); // there is no position to go back to
        }
    }

    /**
     * One button for start, pause and resume, chosen by the match status; in other states it does
     * nothing.
     */
    public void onPlayWithComPlay(View v)
    {
        if(sCurrentMatchStatus == GAME_INITIALIZING)
        {
            StartGame();
        }
        else if(sCurrentMatchStatus == GAME_STARTED)
        {
            sCurrentMatchStatus = GAME_PAUSE;
            UpdateLayoutButton();
        }
        else if(sCurrentMatchStatus == GAME_PAUSE)
        {
            sCurrentMatchStatus = GAME_STARTED;
            UpdateLayoutButton();
        }
    }

    /**
     * Restarts from the intent's FEN the same way back restarts from a stored one; backupFEN is
     * left as it is.
     */
    public void onPlayWithComReplay(View v)
    {
        sNeedAutoPlay = true;

        sCurrentMatchStatus = GAME_END;
        currentBoardValue = Utils.convertFenToBoardValue(FEN);
        sCurrentFEN = FEN;
        Log.d("Stockfish","onPlayWithComReplay sCurrentFEN = " + sCurrentFEN);

        stopMoveTimeCount();
        sUpTimeElapsed = new Pint(0);
        sDownTimeElapsed = new Pint(0);
        txtDownTime.setText(GetFormattedTime(sDownTimeElapsed.getValue()));
        txtUpTime.setText(GetFormattedTime(sUpTimeElapsed.getValue()));

        initBoard();

        startEngine();
    }

    public void onPlayWithComQuit(View v)
    {
        onLeaveRoom(null);
    }

    public void onPlayWithComSave(View v)
    {
        // A game opened from the save list first asks whether to overwrite it: Yes overwrites, No
        // opens the name panel to save a new copy, and Cancel does nothing. Other games go
        // straight to the name panel.
        if(extraGameName != null && extraGameDate != null) // this game was opened from a saved game
        {
            // ask whether to overwrite the existing save
            DialogInterface.OnClickListener dialogAskForOverrideListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            onOverrideSaveGame();
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            saveGameLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.txt_ask_for_overide_save))
                    .setPositiveButton("Yes", dialogAskForOverrideListener)
                    .setNeutralButton("Cancel", dialogAskForOverrideListener)
                    .setNegativeButton("No", dialogAskForOverrideListener)
                    .show();
        }
        else
        {
            saveGameLayout.setVisibility(View.VISIBLE);
        }
    }


    public void onOverrideSaveGame()
    {
        // Saves the current FEN and side under the original name and date through updateSaveItem,
        // then shows a confirmation.
        SaveGameItem item = new SaveGameItem(extraGameName,extraGameDate,sCurrentFEN,playerSide);

        MyDatabaseSaveGameHelper.getInstance(this).updateSaveItem(item);

        AlertDialog alertDialog = new AlertDialog.Builder(PlayWithComputer.this).create();
        alertDialog.setMessage(getString(R.string.txt_record_added));
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    ///// begin of save game service
    public void onOkSaveGame(View v)
    {
        // Hides the keyboard and the panel, then saves the current FEN and side as a new entry
        // with the current date and time. A blank or spaces-only name shows a toast and saves
        // nothing.
        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        saveGameLayout.setVisibility(View.INVISIBLE);

        String gameName = editSaveGame.getText().toString();

        if(gameName.trim().length() <= 0)
        {
            Utils.showToast(this,"Name must not be empty.");
        }
        else
        {
            SaveGameItem item = new SaveGameItem(gameName,Utils.getCurrentDateTime(),sCurrentFEN,playerSide);


            MyDatabaseSaveGameHelper.getInstance(this).addSaveGame(item);


            AlertDialog alertDialog = new AlertDialog.Builder(PlayWithComputer.this).create();
            alertDialog.setMessage(getString(R.string.txt_record_added));
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

        }
    }

    public void onCancelSaveGame(View v)
    {
        // Hides the keyboard and the name panel without saving.
        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        saveGameLayout.setVisibility(View.INVISIBLE);
    }
    ///// end of save game service


    public String MatchState(int state)
    {
        // Names a status for the log lines.
        return (
                state == GAME_INITIALIZING      ? "GAME_INITIALIZING"   :
                        state == GAME_STARTED           ? "GAME_STARTED"        :
                                state == GAME_PAUSE             ? "GAME_PAUSE"          :
                                        state == GAME_COMPUTER_THINKING ? "GAME_COMPUTER_THINKING" :
                                                state == GAME_CALCULATE         ? "GAME_CALCULATE"      :
                                                        state == GAME_END               ? "GAME_END"            :
                                                                "UNKNOWN_STATE"
        );
    }


    @Override
    public void onRewarded(RewardItem reward) {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // After the video, leaving resumes: with a limit of at least 1, onLeaveRoom finds the
        // reset counter within the limit and shows the quit dialog. A new video is requested only
        // if the counter now equals the limit.
        Log.d("MyAds", "onRewardedVideoAdClosed");

        onLeaveRoom(null);

        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.d("MyAds", "onRewardedVideoAdFailedToLoad");
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d("MyAds", "onRewardedVideoAdLoaded");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d("MyAds", "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d("MyAds", "onRewardedVideoStarted");
    }
}
