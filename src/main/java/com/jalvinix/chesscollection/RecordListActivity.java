/*
 * Shows a paged list of chess game records drawn from a source picked by the launching intent: one
 * event's records in the Firebase Realtime Database, a scan of many events for a player or an
 * opening, or the local favorites database. Each source ends in initPages, which makes the given
 * list the current one (eventFilterListItem) and shows it in pages of 50 through showPage and
 * showRecordtList. Tapping a row opens MainActivity with that game's fields as extras. Filtering,
 * sorting, analysis, saving to favorites and export all read either recordListItem, which is
 * everything loaded, or eventFilterListItem, which is what is on screen. Multi-event scans read
 * eventList one event at a time, and each read's callback starts the next one, with loadingStep as
 * the shared cursor.
 */
package com.jalvinix.chesscollection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Many fields here are static, so they belong to the class and not to one screen. onCreate
 * reassigns the five extra strings from the intent, but sNameFilter, sIsSortAZ, the paging values
 * and eventList keep whatever the last screen left until a load, filter or sort sets them again.
 */
public class RecordListActivity extends AppCompatActivity {
    /**
     * Page size. For 120 records, initPages sets sMaxPage to (120 - 1) / 50 = 2, which gives three
     * pages; the last page holds records 100 to 119.
     */
    private static final int MAX_ITEM_PER_PAGE = 50;
    /**
     * Used to shorten both the player and the opening labels in the filter headers. A 30-character
     * value is shown as its first 26 characters plus "...". The spinner itself keeps the full
     * text, and that full text is what filtering compares.
     */
    private static final int MAX_PLAYER_NAME_LENGHT = 26;
    /**
     * These sort ids are only compared inside SortBy, so the numbers just need to differ from each
     * other.
     */
    private static final int SORT_BY_WHITE_NAME = 1;
    private static final int SORT_BY_BLACK_NAME = 2;
    private static final int SORT_BY_WHITE_ELO = 3;
    private static final int SORT_BY_BLACK_ELO = 4;
    private static final int SORT_BY_TOTAL_ELO = 5;
    private static final int SORT_BY_MOVE = 6;
    private static final int SORT_BY_ROUND = 7;
    private static final int SORT_BY_DATE = 8;
    /**
     * loadingStep is the index in eventList of the event being read during a scan, and loadMaxStep
     * is eventList's length. UpdateProgressUi shows loadingStep + 1 out of loadMaxStep.
     */
    private static int loadingStep = 0;
    private static int loadMaxStep = 0;
    /**
     * sCurrentPage is zero-based. sMaxPage is the index of the last page, not the number of pages,
     * so the label adds one to each.
     */
    private static int sCurrentPage = 0;
    private static int sMaxPage = 0;
    /**
     * This is the direction of the last sort. Every successful load sets it back to true, and each
     * sort menu tap passes its negation to SortBy.
     */
    private static boolean sIsSortAZ = true;
    /**
     * The player chosen in the filter panel, or null when no player filter is set. It is passed to
     * CustomRecordListItem each time a page is built.
     */
    private static String sNameFilter = null;
    /**
     * Whichever of these five extras is non-null decides the screen's mode in onCreate. The
     * search, analysis, menu and back-key code test them again later, and finishGetAllEventList
     * copies the typed player name into extraLegendName.
     */
    private static String extraEventName = null;
    private static String extraLegendName = null;
    private static String extraOpenningName = null;
    private static String extraSearchPlayer = null;
    private static String extraLoadFavoritePGN = null;
    /**
     * Set to true by the event listener's data and cancel callbacks. The timeout timer reads it to
     * decide whether to show its dialog.
     */
    private static boolean sHasResultOnLoadData = false;
    /**
     * Milliseconds the timeout timer waits before it checks for a reply: 40000 ms is 40 s.
     */
    private static long TIME_OUT = 40000;
    /**
     * The event path segment that onLoadRecordList appends to RECORDS/RECORD_PGN/.
     */
    private String EVENT_NAME = null;
    private ListView recordListView;
    private CustomRecordListItem recordListAdapter;
    private ProgressBar loadingRecordList;
    /**
     * Every record loaded for this screen. The filter spinner options, the filter scan, analysis
     * and Stop all read from this list, not from the filtered or paged views.
     */
    private ArrayList<Record> recordListItem;
    /**
     * The records on the current page, in display order. A row position from the list view is used
     * directly as an index into this list by LoadRecord and DeleteRecord.
     */
    private ArrayList<Record> showList;
    /**
     * Holds the current activity so that the timer's dialog, which is built from a timer callback,
     * and the menu's result dialogs have a context to use.
     */
    private static Context context;
    /**
     * The event paths a scan walks through. When GetEventList builds it, each entry is a child
     * key, then a space, then its parent key, sorted as strings. In legend mode it comes from
     * Utils.String2Array.
     */
    private static String[] eventList;
    /**
     * Only the latest reference and listener pair is kept. Each new read replaces both, so Stop
     * and onDestroy remove only the listener that is still pending.
     */
    private DatabaseReference myRef;
    private ValueEventListener myRefListener;
    private TextView txtPages;
    private ImageButton btnFilter;
    private LinearLayout filterLayout;
    private LinearLayout msgLayout;
    private LinearLayout naviLayout;
    private LinearLayout searchLayout;
    /**
     * The list that is being paged right now. It may be recordListItem itself, a filtered subset,
     * or the same list after SortBy has sorted it in place.
     */
    private ArrayList<Record> eventFilterListItem;
    private Spinner spnDate, spnRound, spnResult, spnOpenning, spnPlayer;
    private TextView txtFilterDate, txtFilterRound, txtFilterResult, txtFilterOpenning, txtFilterPlayer;
    private TextView txtProgress;
    private EditText editTextInput;
    private static final int FILTER_FOR_DATE = 1;
    private static final int FILTER_FOR_ROUND = 2;
    private static final int FILTER_FOR_RESULT = 3;
    private static final int FILTER_FOR_OPENNING = 4;
    private static final int FILTER_FOR_PLAYER = 5;
    private Button btnApplyFilter, btnClearFilter;
    private TextView txtSearch;
    /**
     * While one of these flags is true, the next onItemSelected from its spinner only updates the
     * header text and clears the flag, without refreshing the other spinners. This is how the code
     * absorbs the callbacks that setAdapter and setSelection trigger.
     */
    private boolean sFirstRefreshDate = false;
    private boolean sFirstRefreshRound = false;
    private boolean sFirstRefreshResult = false;
    private boolean sFirstRefreshOpenning = false;
    private boolean sFirstRefreshPlayer = false;
    private TextView txtStop;

    /**
     * The views are looked up and hidden first, then the intent's extras choose one load path.
     * Each path makes its own views visible once it has data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Assigned before any load starts, because the timeout dialog and the menu dialogs build
        // on this static reference.
        context = this;

        AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        recordListView = (ListView) findViewById(R.id.recordList);
        recordListView.setVisibility(View.INVISIBLE);

        loadingRecordList = (ProgressBar) findViewById(R.id.loadingRecordList);
        loadingRecordList.setVisibility(View.INVISIBLE);

        naviLayout = (LinearLayout) findViewById(R.id.navigationLayout);
        naviLayout.setVisibility(View.INVISIBLE);

        btnFilter = (ImageButton) findViewById(R.id.btnFilter);

        filterLayout = (LinearLayout) findViewById(R.id.quickFilterLayout);
        filterLayout.setVisibility(View.INVISIBLE);

        txtPages = (TextView) findViewById(R.id.txtPages);
        txtPages.setText("");

        spnDate = (Spinner) findViewById(R.id.filterDate);
        spnRound = (Spinner) findViewById(R.id.filterRound);
        spnResult = (Spinner) findViewById(R.id.filterResult);
        spnOpenning = (Spinner) findViewById(R.id.filterOpenning);
        spnPlayer = (Spinner) findViewById(R.id.filterPlayer);

        txtFilterDate = (TextView) findViewById(R.id.txtFilterDate);
        txtFilterRound = (TextView) findViewById(R.id.txtFilterRound);
        txtFilterResult = (TextView) findViewById(R.id.txtFilterResult);
        txtFilterOpenning = (TextView) findViewById(R.id.txtFilterOpenning);
        txtFilterPlayer = (TextView) findViewById(R.id.txtFilterPlayer);

        btnApplyFilter = (Button) findViewById(R.id.btnApplyFilter);
        btnClearFilter = (Button) findViewById(R.id.btnClearFilter);

        // Removing the transformation method makes the two filter buttons show their labels as
        // written, instead of in the all-caps style that themed buttons apply.
        btnApplyFilter.setTransformationMethod(null);
        btnClearFilter.setTransformationMethod(null);

        msgLayout = (LinearLayout) findViewById(R.id.msgLayout);
        txtProgress = (TextView) findViewById(R.id.txtProgress);
        txtStop = (TextView) findViewById(R.id.txtStop);
        msgLayout.setVisibility(View.INVISIBLE);

        searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
        txtSearch = (TextView) findViewById(R.id.txtSearch);
        editTextInput = (EditText) findViewById(R.id.editTextInput);
        searchLayout.setVisibility(View.INVISIBLE);

        // The extras are checked in a fixed order: event, legend, opening, typed player search,
        // favorites. The first non-null one wins. If none is set, the screen stays with everything
        // hidden.
        Intent intent = getIntent();
        extraEventName = intent.getStringExtra("EXTRA_EVENT_NAME");
        extraLegendName = intent.getStringExtra("EXTRA_LEGEND_NAME");
        extraOpenningName = intent.getStringExtra("EXTRA_OPENNING_NAME");
        extraSearchPlayer = intent.getStringExtra("EXTRA_SEARCH_PLAYER");
        extraLoadFavoritePGN = intent.getStringExtra("EXTRA_LOAD_FAVORITE_PGN");
        Log.d("DEV DEBUG EVENT LIST", "extraEventName = " + extraEventName);
        Log.d("DEV DEBUG EVENT LIST", "extraLegendName = " + extraLegendName);
        Log.d("DEV DEBUG EVENT LIST", "extraOpenningName = " + extraOpenningName);
        Log.d("DEV DEBUG EVENT LIST", "extraLoadFavoritePGN = " + extraLoadFavoritePGN);

        if (extraEventName != null) {
            EVENT_NAME = extraEventName;
            // The progress bar is shown and the reply flag is cleared before the load, so the
            // timeout timer watches this read.
            ShowLoading(true);
            sHasResultOnLoadData = false;
            onLoadRecordList();
        } else if (extraLegendName != null) {
            InitSearchingRecordForLegend(extraLegendName);
        } else if (extraOpenningName != null) {
            StartGetEventList();
        } else if (extraSearchPlayer != null) {
            // In this mode only the input box is shown. onSearch starts the scan after the user
            // types a name.
            searchLayout.setVisibility(View.VISIBLE);
        } else if (extraLoadFavoritePGN != null) {
            onLoadFavoriteDatabase();
        }
    }

    /**
     * Reads every saved record from the local database in one synchronous call. It is also how the
     * list is reloaded after one or all favorites are deleted. An empty database shows the no-PGN
     * dialog, whose OK button leaves the screen.
     */
    public void onLoadFavoriteDatabase() {
        recordListView.setVisibility(View.INVISIBLE);
        recordListItem = MyDatabaseHelper.getInstance(this).getAllRecord();
        if (recordListItem.size() > 0) {
            initPages(recordListItem.size(), recordListItem);
            sIsSortAZ = true;
        } else {
            ShowNoPgnPopup();
        }
    }

    /**
     * After a 400 ms delay, attaches a listener to RECORDS/RECORD_PGN/<EVENT_NAME>. Each child of
     * that node is one game, with its fields stored under numbered keys, and each child becomes
     * one Record whose name is the child's key.
     */
    public void onLoadRecordList() {
        recordListView.setVisibility(View.INVISIBLE);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                myRef = FirebaseDatabase.getInstance().getReference("RECORDS/RECORD_PGN/" + EVENT_NAME);
                myRefListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Any answer counts as a reply, even an empty one, so the timeout dialog
                        // does not appear once data has arrived.
                        sHasResultOnLoadData = true;
                        recordListItem = new ArrayList<>();
                        for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                            String m_record_name = dsp.getKey();
                            String m_event_name = dsp.child("10_EVENT_NAME").getValue().toString();
                            String m_event_date = dsp.child("11_EVENT_DATE").getValue().toString();
                            String m_match_date = dsp.child("06_MATCH_DATE").getValue().toString();
                            String m_round = dsp.child("07_MATCH_ROUND").getValue().toString();
                            String m_result = dsp.child("05_MATCH_RESULT").getValue().toString();
                            String m_white_player = dsp.child("01_WHITE_PLAYER_NAME").getValue().toString();
                            String m_white_elo = dsp.child("02_WHITE_PLAYER_ELO").getValue().toString();
                            String m_black_player = dsp.child("03_BLACK_PLAYER_NAME").getValue().toString();
                            String m_black_elo = dsp.child("04_BLACK_PLAYER_ELO").getValue().toString();
                            String m_moves = dsp.child("08_MATCH_MOVES").getValue().toString();
                            String m_eco = dsp.child("09_MATCH_ECO").getValue().toString();
                            String m_pgn = dsp.child("12_MATCH_PGN").getValue().toString();
                            String m_comment_id = dsp.child("13_COMMENT_ID").getValue().toString();

                            Record r = new Record(m_record_name, m_event_name, m_event_date, m_match_date, m_round, m_result,
                                    m_white_player, m_white_elo, m_black_player, m_black_elo,
                                    m_moves, m_eco, m_pgn, m_comment_id);
                            recordListItem.add(r);
                        }

                        // With no children, initPages is not called, so the list and navigator
                        // stay hidden and the progress bar stays as it is.
                        if (recordListItem.size() > 0) {
                            initPages(recordListItem.size(), recordListItem);
                            sIsSortAZ = true;
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        ShowLoading(false);
                        sHasResultOnLoadData = true;
                    }
                };
                // This is a persistent listener, not a single read. Until the screen is destroyed,
                // every later change to the event node rebuilds recordListItem and returns the
                // list to page 1.
                myRef.addValueEventListener(myRefListener);
                // The 40 s timeout starts only after the listener is attached. This matches the
                // 400 ms delay above.
                SetTimeOutForLoadData();
            }
        }, 400);
    }

    /**
     * Legend mode reads RECORDS/RECORD_LEGACY_LIST/<legendName> once. The node's value, taken as a
     * string, lists the events to scan, and ProcessSearchingRecordForPlayer turns it into
     * eventList and searches each event for that name.
     */
    public void InitSearchingRecordForLegend(final String legendName) {
        msgLayout.setVisibility(View.VISIBLE);
        txtProgress.setText(getString(R.string.txt_init));

        ShowLoading(true);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                myRef = FirebaseDatabase.getInstance().getReference("RECORDS/RECORD_LEGACY_LIST/" + legendName);
                myRefListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        ProcessSearchingRecordForPlayer(dataSnapshot.getValue().toString(), legendName);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        ShowLoadingFailPopup();
                    }
                };
                myRef.addListenerForSingleValueEvent(myRefListener);
            }
        }, 400);
    }

    /**
     * A null eventListStr keeps the eventList that GetEventList has just built; the typed-search
     * route uses this. The cursor and the result list are reset before the first read, so earlier
     * results are dropped.
     */
    public void ProcessSearchingRecordForPlayer(final String eventListStr, final String playerName) {
        if (eventListStr != null) {
            eventList = Utils.String2Array(eventListStr);
        }

        loadingStep = 0;
        loadMaxStep = eventList.length;
        recordListItem = new ArrayList<>();

        UpdateProgressUi();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The chain starts at index 0. Each later event is started from
                // FinishSearchingForEvent inside the previous read's callback, so only one read is
                // pending at a time.
                StartSearchingForEvent(eventList[loadingStep], playerName);
            }
        }, 400);
    }

    /**
     * Reads one event once and keeps the games where either player's name contains playerName,
     * ignoring case. For example, the text "ova" keeps a game whose white or black name contains
     * "Ova" or "OVA". Only a matching game has its other fields read.
     */
    public void StartSearchingForEvent(final String eventName, final String playerName) {
        myRef = FirebaseDatabase.getInstance().getReference("RECORDS/RECORD_PGN/" + eventName);
        myRefListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                    String m_white_player = dsp.child("01_WHITE_PLAYER_NAME").getValue().toString();
                    String m_black_player = dsp.child("03_BLACK_PLAYER_NAME").getValue().toString();

                    if (m_white_player != null && m_black_player != null) {
                        if (m_white_player.toLowerCase().indexOf(playerName.toLowerCase()) >= 0 ||
                                m_black_player.toLowerCase().indexOf(playerName.toLowerCase()) >= 0) {
                            String m_record_name = dsp.getKey();
                            String m_event_name = dsp.child("10_EVENT_NAME").getValue().toString();
                            String m_event_date = dsp.child("11_EVENT_DATE").getValue().toString();
                            String m_match_date = dsp.child("06_MATCH_DATE").getValue().toString();
                            String m_round = dsp.child("07_MATCH_ROUND").getValue().toString();
                            String m_result = dsp.child("05_MATCH_RESULT").getValue().toString();
                            String m_white_elo = dsp.child("02_WHITE_PLAYER_ELO").getValue().toString();
                            String m_black_elo = dsp.child("04_BLACK_PLAYER_ELO").getValue().toString();
                            String m_moves = dsp.child("08_MATCH_MOVES").getValue().toString();
                            String m_eco = dsp.child("09_MATCH_ECO").getValue().toString();
                            String m_pgn = dsp.child("12_MATCH_PGN").getValue().toString();
                            String m_comment_id = dsp.child("13_COMMENT_ID").getValue().toString();

                            Record r = new Record(m_record_name, m_event_name, m_event_date, m_match_date, m_round, m_result,
                                    m_white_player, m_white_elo, m_black_player, m_black_elo,
                                    m_moves, m_eco, m_pgn, m_comment_id);
                            recordListItem.add(r);
                        }
                    }
                }
                // Called after every child of this event has been checked, to move on to the next
                // event or finish the scan.
                FinishSearchingForEvent(eventName, playerName);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                ShowLoadingFailPopup();
            }
        };
        myRef.addListenerForSingleValueEvent(myRefListener);
    }

    /**
     * Moves the cursor on while loadingStep < loadMaxStep - 1. With three events, reads happen at
     * steps 0, 1 and 2. After step 2, the test 2 < 2 fails and the gathered records are shown.
     * Each next read returns as soon as its listener is attached, so the chain does not nest call
     * frames.
     */
    public void FinishSearchingForEvent(final String eventName, final String playerName) {
        if (loadingStep < (loadMaxStep - 1)) {
            loadingStep++;
            UpdateProgressUi();
            StartSearchingForEvent(eventList[loadingStep], playerName);
        } else {
            if (recordListItem.size() > 0) {
                msgLayout.setVisibility(View.INVISIBLE);

                ShowLoading(false);
                initPages(recordListItem.size(), recordListItem);
                sIsSortAZ = true;
            } else {
                // When no event held a matching game, the no-PGN dialog is shown, and its OK
                // button leaves the screen.
                ShowNoPgnPopup();
            }
        }
    }

    /**
     * Shows the progress panel, then after 400 ms fetches the full event list that both the
     * opening search and the typed player search scan.
     */
    public void StartGetEventList() {
        msgLayout.setVisibility(View.VISIBLE);
        txtProgress.setText(getString(R.string.txt_init));

        ShowLoading(true);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                GetEventList();
            }
        }, 400);
    }

    /**
     * The event list is two levels deep. Each grandchild key is joined with its parent's key as
     * "child parent"; for example, parent P with child C gives "C P". Sorting the strings then
     * orders events by child key first.
     */
    public void GetEventList() {
        // Kept in myRef, so Stop and leaving the screen drop this read too.
        myRef = FirebaseDatabase.getInstance().getReference("RECORDS/RECORD_EVENT_LIST");
        myRefListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<String> list = new ArrayList<String>();
                for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                    for (DataSnapshot dspChild : dsp.getChildren()) {
                        list.add(dspChild.getKey() + " " + dsp.getKey());
                    }
                }

                Collections.sort(list);
                eventList = list.toArray(new String[list.size()]);

                // Only after the whole list is built does control move to the search that needs
                // it.
                finishGetAllEventList();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                ShowLoadingFailPopup();
            }
        };
        myRef.addListenerForSingleValueEvent(myRefListener);
    }

    /**
     * The opening search is checked first. The typed player route copies the name into
     * extraLegendName, so from here on analysis, getPlayerId and the back key treat the search
     * like legend mode. Passing null keeps the eventList built above.
     */
    public void finishGetAllEventList() {
        if (extraOpenningName != null) {
            ProcessSearchingRecordForOpenning();
        } else if (extraSearchPlayer != null) {
            extraLegendName = extraSearchPlayer;
            ProcessSearchingRecordForPlayer(null, extraSearchPlayer);
        }
    }

    /**
     * Same cursor reset as the player scan, but it walks eventList looking for games whose opening
     * matches extraOpenningName.
     */
    public void ProcessSearchingRecordForOpenning() {
        loadingStep = 0;
        loadMaxStep = eventList.length;
        recordListItem = new ArrayList<>();

        UpdateProgressUi();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                StartSearchingForEventHasTargetOpenning(eventList[loadingStep]);
            }
        }, 400);
    }

    /**
     * Reads one event once and keeps the games whose ECO code, after Utils.TranslateEco, equals
     * extraOpenningName exactly. The same translation feeds the opening filter spinner, so the
     * stored name and these values take the same form.
     */
    public void StartSearchingForEventHasTargetOpenning(final String eventName) {
        myRef = FirebaseDatabase.getInstance().getReference("RECORDS/RECORD_PGN/" + eventName);
        myRefListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                    // extraOpenningName is static, so onCreate of a later screen launched without
                    // that extra can clear it. When that happens, this loop stops and the guard
                    // below ends the chain without showing anything.
                    if (extraOpenningName == null) {
                        break;
                    }
                    String m_eco = dsp.child("09_MATCH_ECO").getValue().toString();
                    if (m_eco != null) {
                        if (extraOpenningName.equals(Utils.TranslateEco(m_eco))) {
                            String m_record_name = dsp.getKey();
                            String m_event_name = dsp.child("10_EVENT_NAME").getValue().toString();
                            String m_event_date = dsp.child("11_EVENT_DATE").getValue().toString();
                            String m_match_date = dsp.child("06_MATCH_DATE").getValue().toString();
                            String m_round = dsp.child("07_MATCH_ROUND").getValue().toString();
                            String m_result = dsp.child("05_MATCH_RESULT").getValue().toString();
                            String m_white_elo = dsp.child("02_WHITE_PLAYER_ELO").getValue().toString();
                            String m_black_elo = dsp.child("04_BLACK_PLAYER_ELO").getValue().toString();
                            String m_white_player = dsp.child("01_WHITE_PLAYER_NAME").getValue().toString();
                            String m_black_player = dsp.child("03_BLACK_PLAYER_NAME").getValue().toString();
                            String m_moves = dsp.child("08_MATCH_MOVES").getValue().toString();
                            String m_pgn = dsp.child("12_MATCH_PGN").getValue().toString();
                            String m_comment_id = dsp.child("13_COMMENT_ID").getValue().toString();

                            Record r = new Record(m_record_name, m_event_name, m_event_date, m_match_date, m_round, m_result,
                                    m_white_player, m_white_elo, m_black_player, m_black_elo,
                                    m_moves, m_eco, m_pgn, m_comment_id);
                            recordListItem.add(r);
                        }
                    }
                }
                if (extraOpenningName != null) {
                    FinishSearchingForEventHasTargetOpenning();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                ShowLoadingFailPopup();
            }
        };
        myRef.addListenerForSingleValueEvent(myRefListener);
    }

    /**
     * Unlike the player scan, an empty result still goes to initPages. With 0 records, sMaxPage =
     * (0 - 1) / 50 = 0, because Java integer division truncates toward zero, so the label reads "1
     * / 1" and showRecordtList has nothing to add.
     */
    public void FinishSearchingForEventHasTargetOpenning() {
        if (loadingStep < (loadMaxStep - 1)) {
            loadingStep++;
            UpdateProgressUi();
            StartSearchingForEventHasTargetOpenning(eventList[loadingStep]);
        } else {
            msgLayout.setVisibility(View.INVISIBLE);

            ShowLoading(false);
            initPages(recordListItem.size(), recordListItem);
            sIsSortAZ = true;
        }
    }

    /**
     * For example, loadingStep 0 out of 12 events shows "(1/12)". It is updated before each
     * event's read starts.
     */
    public void UpdateProgressUi() {
        txtProgress.setText("(" + (loadingStep + 1) + "/" + loadMaxStep + ")");
    }

    /**
     * Used for any cancelled read during a load or scan. OK goes through this screen's own
     * onBackPressed, so the back rules below decide whether the screen just closes or MainActivity
     * is restarted.
     */
    public void ShowLoadingFailPopup() {
        msgLayout.setVisibility(View.INVISIBLE);

        ShowLoading(false);
        AlertDialog alertDialog = new AlertDialog.Builder(RecordListActivity.this).create();
        alertDialog.setTitle(getString(R.string.txt_load_failed));
        alertDialog.setMessage(getString(R.string.txt_try_again));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
        alertDialog.show();
    }

    /**
     * This leaves msgLayout and the progress bar as they are. OK follows the same back route as
     * the load-failure dialog.
     */
    public void ShowNoPgnPopup() {
        AlertDialog alertDialog = new AlertDialog.Builder(RecordListActivity.this).create();
        alertDialog.setTitle(getString(R.string.txt_load_failed));
        alertDialog.setMessage(getString(R.string.txt_no_pgn));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
        alertDialog.show();
    }

    /**
     * Points eventFilterListItem at the given list itself, not a copy, so a later sort reorders
     * the caller's list too. It always returns to the first page. For example, 50 records give
     * sMaxPage 0, and 51 give sMaxPage 1.
     */
    public void initPages(int nRecords, ArrayList<Record> records) {
        sMaxPage = (nRecords - 1) / MAX_ITEM_PER_PAGE;
        sCurrentPage = 0;
        eventFilterListItem = records;

        ShowNavigator(true, false);

        showPage(sCurrentPage);
        Log.d("DEV DEBUG EVENT LIST", "initPages nRecords = " + nRecords + " sMaxPage = " + sMaxPage);
    }

    /**
     * The label is taken from sCurrentPage, and callers set that to the page they pass. The slice
     * is [min, max). For page 2 of 120 records, min is 100; 100 + 50 < 120 fails, so max is 120
     * and 20 rows are shown. For page 0, max is 50.
     */
    public void showPage(int page) {
        ShowLoading(true);

        txtPages.setText((sCurrentPage + 1) + " / " + (sMaxPage + 1));

        showList = new ArrayList<>();

        int min = page * MAX_ITEM_PER_PAGE;
        int max;
        if ((min + MAX_ITEM_PER_PAGE) < eventFilterListItem.size()) {
            max = min + MAX_ITEM_PER_PAGE;
        } else {
            max = eventFilterListItem.size();
        }
        for (int i = min; i < max; i++) {
            showList.add(eventFilterListItem.get(i));
        }

        Log.d("DEV DEBUG EVENT LIST", "showPage page = " + page + " showList size = " + showList.size());

        showRecordtList(showList);
    }

    /**
     * Splits each record into parallel arrays for CustomRecordListItem, so index i in every array
     * refers to the same game. The click position is relative to this page and matches showList.
     * An empty list leaves the list hidden and the progress bar on.
     */
    public void showRecordtList(ArrayList<Record> recordList) {
        if (recordList.size() > 0) {

            String[] m_event_name = new String[recordList.size()];
            String[] m_event_date = new String[recordList.size()];
            String[] m_match_date = new String[recordList.size()];
            String[] m_round = new String[recordList.size()];
            String[] m_result = new String[recordList.size()];
            String[] m_white_player = new String[recordList.size()];
            String[] m_white_elo = new String[recordList.size()];
            String[] m_black_player = new String[recordList.size()];
            String[] m_black_elo = new String[recordList.size()];
            String[] m_moves = new String[recordList.size()];
            String[] m_eco = new String[recordList.size()];
            String[] m_pgn = new String[recordList.size()];
            String[] m_comment_id = new String[recordList.size()];

            for (int i = 0; i < recordList.size(); i++) {
                m_event_name[i] = recordList.get(i).getEventName();
                m_event_date[i] = recordList.get(i).getEventDate();
                m_match_date[i] = recordList.get(i).getMatchDate();
                m_round[i] = recordList.get(i).getMatchRound();
                m_result[i] = recordList.get(i).getMatchResult();
                m_white_player[i] = recordList.get(i).getWhitePlayerName();
                m_white_elo[i] = recordList.get(i).getWhitePlayerElo();
                m_black_player[i] = recordList.get(i).getBlackPlayerName();
                m_black_elo[i] = recordList.get(i).getBlackPlayerElo();
                m_moves[i] = recordList.get(i).getMoveCount();
                m_eco[i] = recordList.get(i).getMatchEco();
                m_pgn[i] = recordList.get(i).getMatchPgn();
                m_comment_id[i] = recordList.get(i).getCommentId();
            }

            recordListAdapter = new CustomRecordListItem(RecordListActivity.this,
                    m_event_name, m_event_date, m_match_date, m_round, m_result,
                    m_white_player, m_white_elo, m_black_player, m_black_elo,
                    m_moves, m_eco, m_pgn, m_comment_id, sNameFilter);

            recordListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                    onSelectRecord(position);
                }
            });

            recordListView.setAdapter(recordListAdapter);

            recordListView.setVisibility(View.VISIBLE);
            ShowLoading(false);
        }
    }

    /**
     * pos is final so the dialog listener can use it later. In favorites mode the dialog also
     * offers Delete. Any other mode offers only load or cancel. The No button matches no case, so
     * it just closes the dialog.
     */
    public void onSelectRecord(final int pos) {
        if (extraLoadFavoritePGN != null) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            LoadRecord(pos);
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
                            DeleteRecord(pos);
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.txt_ask_for_load_delete_game))
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNeutralButton("Delete", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener)
                    .show();
        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            LoadRecord(pos);
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.txt_ask_for_load_game))
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener)
                    .show();
        }
    }

    /**
     * pos indexes showList, the current page. The thirteen fields are handed to MainActivity as
     * string extras under the keys it reads.
     */
    public void LoadRecord(int pos) {
        if (pos >= 0 && showList.size() > 0) {
            String m_event_name = showList.get(pos).getEventName();
            String m_event_date = showList.get(pos).getEventDate();
            String m_match_date = showList.get(pos).getMatchDate();
            String m_round = showList.get(pos).getMatchRound();
            String m_eco = showList.get(pos).getMatchEco();
            String m_result = showList.get(pos).getMatchResult();
            String m_white_player = showList.get(pos).getWhitePlayerName();
            String m_white_elo = showList.get(pos).getWhitePlayerElo();
            String m_black_player = showList.get(pos).getBlackPlayerName();
            String m_black_elo = showList.get(pos).getBlackPlayerElo();
            String m_moves = showList.get(pos).getMoveCount();
            String m_pgn = showList.get(pos).getMatchPgn();
            String m_comment_id = showList.get(pos).getCommentId();

            Intent intent = new Intent(this, MainActivity.class);

            intent.putExtra("EXTRA_RECORD_COMMENT", m_comment_id);
            intent.putExtra("EXTRA_RECORD_PGN", m_pgn);
            intent.putExtra("EXTRA_RECORD_RESULT", m_result);
            intent.putExtra("EXTRA_RECORD_BLACK_PLAYER_NAME", m_black_player);
            intent.putExtra("EXTRA_RECORD_BLACK_PLAYER_ELO", m_black_elo);
            intent.putExtra("EXTRA_RECORD_WHITE_PLAYER_NAME", m_white_player);
            intent.putExtra("EXTRA_RECORD_WHITE_PLAYER_ELO", m_white_elo);
            intent.putExtra("EXTRA_RECORD_TOTAL_MOVE", m_moves);
            intent.putExtra("EXTRA_RECORD_EVENT_NAME", m_event_name);
            intent.putExtra("EXTRA_RECORD_EVENT_DATE", m_event_date);
            intent.putExtra("EXTRA_RECORD_MATCH_DATE", m_match_date);
            intent.putExtra("EXTRA_RECORD_MATCH_ROUND", m_round);
            intent.putExtra("EXTRA_RECORD_MATCH_ECO", m_eco);

            startActivity(intent);
        }
    }

    /**
     * Moving past the last page wraps to the first. For example, with sMaxPage 2, page 2 goes to
     * page 0.
     */
    public void onNext(View v) {
        sCurrentPage++;
        if (sCurrentPage > sMaxPage) {
            sCurrentPage = 0;
        }
        showPage(sCurrentPage);
    }

    /**
     * Moving before the first page wraps to the last. Page 0 goes to sMaxPage.
     */
    public void onBack(View v) {
        sCurrentPage--;
        if (sCurrentPage < 0) {
            sCurrentPage = sMaxPage;
        }
        showPage(sCurrentPage);
    }

    /**
     * One button with two roles, told apart by txtPages. When the page label is visible, it opens
     * the filter panel after a 500 ms delay. When the label is hidden, which is the analysis view,
     * it rebuilds the paged list from eventFilterListItem. onBackPressed also calls it for the
     * analysis view.
     */
    public void onFilter(View v) {
        if (txtPages.getVisibility() == View.VISIBLE) {
            recordListView.setVisibility(View.INVISIBLE);
            ShowNavigator(false, false);
            ShowLoading(true);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    OnInitFilter();
                }
            }, 500);
        } else {
            initPages(eventFilterListItem.size(), eventFilterListItem);
        }
    }

    /**
     * All five flags are raised first, because setting each adapter below triggers one
     * onItemSelected for its first item. That first call only writes the header and lowers the
     * flag. Options come from recordListItem, so they cover every loaded game and not only the
     * filtered view.
     */
    public void OnInitFilter() {
        sFirstRefreshDate = true;
        sFirstRefreshRound = true;
        sFirstRefreshResult = true;
        sFirstRefreshOpenning = true;
        sFirstRefreshPlayer = true;

        List<String> listDate = new ArrayList<String>();
        List<String> listRound = new ArrayList<String>();
        List<String> listPlayer = new ArrayList<String>();
        List<String> listOpenning = new ArrayList<String>();
        List<String> listResult = new ArrayList<String>();

        // ".NONE" stands for "no filter" in every spinner. After sorting, it comes before values
        // that start with a digit or letter, because '.' has a lower character code. onClearFilter
        // selects position 0.
        listDate.add(".NONE");
        listRound.add(".NONE");
        listPlayer.add(".NONE");
        listOpenning.add(".NONE");
        listResult.add(".NONE");

        for (int i = 0; i < recordListItem.size(); i++) {
            String date = recordListItem.get(i).getMatchDate();
            if (!listDate.contains(date)) {
                listDate.add(date);
            }
            String round = recordListItem.get(i).getMatchRound();
            if (!listRound.contains(round)) {
                listRound.add(round);
            }
            // Black and white names go into one list, so the player spinner offers each name once,
            // whichever color the player had.
            String player = recordListItem.get(i).getBlackPlayerName();
            if (!listPlayer.contains(player)) {
                listPlayer.add(player);
            }
            player = recordListItem.get(i).getWhitePlayerName();
            if (!listPlayer.contains(player)) {
                listPlayer.add(player);
            }
            // Openings are listed by their translated names, the same form that HasFilterData and
            // HasOtherFilterData compare.
            String openning = Utils.TranslateEco(recordListItem.get(i).getMatchEco());
            if (!listOpenning.contains(openning)) {
                listOpenning.add(openning);
            }
            String result = recordListItem.get(i).getMatchResult();
            if (!listResult.contains(result)) {
                listResult.add(result);
            }
        }

        Collections.sort(listDate);
        Collections.sort(listRound);
        Collections.sort(listPlayer);
        Collections.sort(listOpenning);
        Collections.sort(listResult);

        String[] dateStr = listDate.toArray(new String[listDate.size()]);

        CustomAdapter<String> dateAdapter = new CustomAdapter<String>(RecordListActivity.this,
                android.R.layout.simple_spinner_item, dateStr);
        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnDate.setAdapter(dateAdapter);
        spnDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String text = getString(R.string.txt_date) + "  >  " + parentView.getItemAtPosition(position).toString();
                txtFilterDate.setText(text);
                // After the first, absorbed callback, each user pick shows the progress bar and
                // narrows the other four spinners 500 ms later.
                if (!sFirstRefreshDate) {
                    ShowLoading(true);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            OnRefreshOtherFilter(FILTER_FOR_DATE);
                        }
                    }, 500);
                } else {
                    sFirstRefreshDate = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        String[] roundStr = listRound.toArray(new String[listRound.size()]);

        CustomAdapter<String> roundAdapter = new CustomAdapter<String>(RecordListActivity.this,
                android.R.layout.simple_spinner_item, roundStr);
        roundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnRound.setAdapter(roundAdapter);
        spnRound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String text = getString(R.string.txt_round) + "  >  " + parentView.getItemAtPosition(position).toString();
                txtFilterRound.setText(text);
                if (!sFirstRefreshRound) {
                    ShowLoading(true);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            OnRefreshOtherFilter(FILTER_FOR_ROUND);
                        }
                    }, 500);
                } else {
                    sFirstRefreshRound = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        String[] openningStr = listOpenning.toArray(new String[listOpenning.size()]);

        CustomAdapter<String> openningAdapter = new CustomAdapter<String>(RecordListActivity.this,
                android.R.layout.simple_spinner_item, openningStr);
        openningAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnOpenning.setAdapter(openningAdapter);
        spnOpenning.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Only the header text is shortened. The spinner item keeps the full opening name
                // used for matching.
                String openning = parentView.getItemAtPosition(position).toString();
                if (openning.length() > MAX_PLAYER_NAME_LENGHT) {
                    openning = openning.substring(0, MAX_PLAYER_NAME_LENGHT) + "...";
                }

                String text = getString(R.string.txt_openning) + "  >  " + openning;
                txtFilterOpenning.setText(text);
                if (!sFirstRefreshOpenning) {
                    ShowLoading(true);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            OnRefreshOtherFilter(FILTER_FOR_OPENNING);
                        }
                    }, 500);
                } else {
                    sFirstRefreshOpenning = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        String[] playerStr = listPlayer.toArray(new String[listPlayer.size()]);

        CustomAdapter<String> playerAdapter = new CustomAdapter<String>(RecordListActivity.this,
                android.R.layout.simple_spinner_item, playerStr);
        playerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPlayer.setAdapter(playerAdapter);
        spnPlayer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String player = parentView.getItemAtPosition(position).toString();
                if (player.length() > MAX_PLAYER_NAME_LENGHT) {
                    player = player.substring(0, MAX_PLAYER_NAME_LENGHT) + "...";
                }

                String text = getString(R.string.txt_player) + "  >  " + player;
                txtFilterPlayer.setText(text);
                if (!sFirstRefreshPlayer) {
                    ShowLoading(true);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            OnRefreshOtherFilter(FILTER_FOR_PLAYER);
                        }
                    }, 500);
                } else {
                    sFirstRefreshPlayer = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        String[] resultStr = listResult.toArray(new String[listResult.size()]);

        CustomAdapter<String> resultAdapter = new CustomAdapter<String>(RecordListActivity.this,
                android.R.layout.simple_spinner_item, resultStr);
        resultAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnResult.setAdapter(resultAdapter);
        spnResult.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String text = getString(R.string.txt_result) + "  >  " + parentView.getItemAtPosition(position).toString();
                txtFilterResult.setText(text);
                if (!sFirstRefreshResult) {
                    ShowLoading(true);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            OnRefreshOtherFilter(FILTER_FOR_RESULT);
                        }
                    }, 500);
                } else {
                    sFirstRefreshResult = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // The list and navigator were hidden by onFilter. Only the panel becomes visible here;
        // onCloseFilter brings the list back.
        filterLayout.setVisibility(View.VISIBLE);
        ShowLoading(false);
    }

    /**
     * Narrows every spinner except targetFilter to values that still occur together with the other
     * current selections. The spinner the user changed keeps its adapter and selection.
     */
    public void OnRefreshOtherFilter(int targetFilter) {
        List<String> listDate = new ArrayList<String>();
        List<String> listRound = new ArrayList<String>();
        List<String> listPlayer = new ArrayList<String>();
        List<String> listOpenning = new ArrayList<String>();
        List<String> listResult = new ArrayList<String>();

        listDate.add(".NONE");
        listRound.add(".NONE");
        listPlayer.add(".NONE");
        listOpenning.add(".NONE");
        listResult.add(".NONE");

        // The selections are read before any adapter is replaced, because setting a new adapter
        // moves that spinner to its first item. A value that is missing from the narrowed list is
        // not restored, so that spinner ends up at its first item.
        String filterDate = spnDate.getSelectedItem().toString();
        String filterRound = spnRound.getSelectedItem().toString();
        String filterResult = spnResult.getSelectedItem().toString();
        String filterPlayer = spnPlayer.getSelectedItem().toString();
        String filterOpenning = spnOpenning.getSelectedItem().toString();

        // Each value is added only once. The contains check runs before HasOtherFilterData so a
        // repeated value skips the more costly match.
        for (int i = 0; i < recordListItem.size(); i++) {
            if (targetFilter != FILTER_FOR_DATE) {
                String date = recordListItem.get(i).getMatchDate();
                if (!listDate.contains(date)) {
                    // For example, if only date D1 is selected, a record with date D1 matches
                    // "D1.NONE.NONE.NONE" when the round list is rebuilt, so its round stays
                    // available.
                    if (HasOtherFilterData(FILTER_FOR_DATE, recordListItem.get(i))) {
                        listDate.add(date);
                    }
                }
            }
            if (targetFilter != FILTER_FOR_ROUND) {
                String round = recordListItem.get(i).getMatchRound();
                if (!listRound.contains(round)) {
                    if (HasOtherFilterData(FILTER_FOR_ROUND, recordListItem.get(i))) {
                        listRound.add(round);
                    }
                }
            }
            // Both colors' names go through the same test. HasOtherFilterData leaves the player
            // out when it is checking for the player spinner.
            if (targetFilter != FILTER_FOR_PLAYER) {
                String player = recordListItem.get(i).getBlackPlayerName();
                if (!listPlayer.contains(player)) {
                    if (HasOtherFilterData(FILTER_FOR_PLAYER, recordListItem.get(i))) {
                        listPlayer.add(player);
                    }
                }
            }
            if (targetFilter != FILTER_FOR_PLAYER) {
                String player = recordListItem.get(i).getWhitePlayerName();
                if (!listPlayer.contains(player)) {
                    if (HasOtherFilterData(FILTER_FOR_PLAYER, recordListItem.get(i))) {
                        listPlayer.add(player);
                    }
                }
            }
            if (targetFilter != FILTER_FOR_OPENNING) {
                String openning = Utils.TranslateEco(recordListItem.get(i).getMatchEco());
                if (!listOpenning.contains(openning)) {
                    if (HasOtherFilterData(FILTER_FOR_OPENNING, recordListItem.get(i))) {
                        listOpenning.add(openning);
                    }
                }
            }
            if (targetFilter != FILTER_FOR_RESULT) {
                String result = recordListItem.get(i).getMatchResult();
                if (!listResult.contains(result)) {
                    if (HasOtherFilterData(FILTER_FOR_RESULT, recordListItem.get(i))) {
                        listResult.add(result);
                    }
                }
            }
        }

        Collections.sort(listDate);
        Collections.sort(listRound);
        Collections.sort(listPlayer);
        Collections.sort(listOpenning);
        Collections.sort(listResult);

        if (targetFilter != FILTER_FOR_DATE) {
            String[] dateStr = listDate.toArray(new String[listDate.size()]);

            CustomAdapter<String> dateAdapter = new CustomAdapter<String>(RecordListActivity.this, android.R.layout.simple_spinner_item, dateStr);
            dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnDate.setAdapter(dateAdapter);

            if (listDate.contains(filterDate)) {
                int spinnerPosition = dateAdapter.getPosition(filterDate);
                spnDate.setSelection(spinnerPosition);
            }
        }

        if (targetFilter != FILTER_FOR_ROUND) {
            String[] roundStr = listRound.toArray(new String[listRound.size()]);

            CustomAdapter<String> roundAdapter = new CustomAdapter<String>(RecordListActivity.this, android.R.layout.simple_spinner_item, roundStr);
            roundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnRound.setAdapter(roundAdapter);

            if (listRound.contains(filterRound)) {
                int spinnerPosition = roundAdapter.getPosition(filterRound);
                spnRound.setSelection(spinnerPosition);
            }
        }

        if (targetFilter != FILTER_FOR_OPENNING) {
            String[] openningStr = listOpenning.toArray(new String[listOpenning.size()]);

            CustomAdapter<String> openningAdapter = new CustomAdapter<String>(RecordListActivity.this, android.R.layout.simple_spinner_item, openningStr);
            openningAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnOpenning.setAdapter(openningAdapter);

            if (listOpenning.contains(filterOpenning)) {
                int spinnerPosition = openningAdapter.getPosition(filterOpenning);
                spnOpenning.setSelection(spinnerPosition);

                // The header is written here directly, shortened the same way as in the spinner's
                // listener.
                String openning = spnOpenning.getItemAtPosition(spinnerPosition).toString();
                if (openning.length() > MAX_PLAYER_NAME_LENGHT) {
                    openning = openning.substring(0, MAX_PLAYER_NAME_LENGHT) + "...";
                }

                String text = getString(R.string.txt_openning) + "  >  " + openning;
                txtFilterOpenning.setText(text);
            }
        }

        if (targetFilter != FILTER_FOR_PLAYER) {
            String[] playerStr = listPlayer.toArray(new String[listPlayer.size()]);

            CustomAdapter<String> playerAdapter = new CustomAdapter<String>(RecordListActivity.this, android.R.layout.simple_spinner_item, playerStr);
            playerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnPlayer.setAdapter(playerAdapter);

            if (listPlayer.contains(filterPlayer)) {
                int spinnerPosition = playerAdapter.getPosition(filterPlayer);
                spnPlayer.setSelection(spinnerPosition);

                String player = spnPlayer.getItemAtPosition(spinnerPosition).toString();
                if (player.length() > MAX_PLAYER_NAME_LENGHT) {
                    player = player.substring(0, MAX_PLAYER_NAME_LENGHT) + "...";
                }

                String text = getString(R.string.txt_player) + "  >  " + player;
                txtFilterPlayer.setText(text);
            }
        }

        if (targetFilter != FILTER_FOR_RESULT) {
            String[] resultStr = listResult.toArray(new String[listResult.size()]);

            CustomAdapter<String> resultAdapter = new CustomAdapter<String>(RecordListActivity.this, android.R.layout.simple_spinner_item, resultStr);
            resultAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnResult.setAdapter(resultAdapter);

            if (listResult.contains(filterResult)) {
                int spinnerPosition = resultAdapter.getPosition(filterResult);
                spnResult.setSelection(spinnerPosition);
            }
        }

        // The flags are set again because setAdapter and setSelection above will each fire one
        // onItemSelected. Without this, every refresh would start another refresh in an endless
        // loop. The spinner the user changed was not rebuilt and fires nothing, so its flag stays
        // down and its next pick refreshes the others again.
        sFirstRefreshDate = targetFilter != FILTER_FOR_DATE;
        sFirstRefreshRound = targetFilter != FILTER_FOR_ROUND;
        sFirstRefreshResult = targetFilter != FILTER_FOR_RESULT;
        sFirstRefreshOpenning = targetFilter != FILTER_FOR_OPENNING;
        sFirstRefreshPlayer = targetFilter != FILTER_FOR_PLAYER;

        ShowLoading(false);
    }

    // Checks whether the record matches every selected filter except the target one,
    // by comparing the concatenated filter values with the record's values.
    public boolean HasOtherFilterData(int targerFilterId, Record r) {
        // The selections are read from the spinners on each call, so this must run while the
        // panel's adapters hold the values being compared.
        String filterDate = spnDate.getSelectedItem().toString();
        String filterRound = spnRound.getSelectedItem().toString();
        String filterResult = spnResult.getSelectedItem().toString();
        String filterPlayer = spnPlayer.getSelectedItem().toString();
        String filterOpenning = spnOpenning.getSelectedItem().toString();

        // An unset filter maps to ".NONE" on both sides, so it compares equal to itself and drops
        // out. A set filter puts the record's actual value on the record side.
        String recordDate = (filterDate.equals(".NONE")) ? ".NONE" : r.getMatchDate();
        String recordRound = (filterRound.equals(".NONE")) ? ".NONE" : r.getMatchRound();
        String recordResult = (filterResult.equals(".NONE")) ? ".NONE" : r.getMatchResult();
        // Two record strings are built, one with the black name and one with the white name, so a
        // player filter matches a game where that player had either color.
        String recordPlayer1 = (filterPlayer.equals(".NONE")) ? ".NONE" : r.getBlackPlayerName();
        String recordPlayer2 = (filterPlayer.equals(".NONE")) ? ".NONE" : r.getWhitePlayerName();
        String recordOpenning = (filterOpenning.equals(".NONE")) ? ".NONE" : Utils.TranslateEco(r.getMatchEco());

        String recordData1 = "", recordData2 = "";
        String otherFilterData = "";

        if (targerFilterId == FILTER_FOR_DATE) {
            otherFilterData = filterRound + filterResult + filterPlayer + filterOpenning;
            recordData1 = recordRound + recordResult + recordPlayer1 + recordOpenning;
            recordData2 = recordRound + recordResult + recordPlayer2 + recordOpenning;
        } else if (targerFilterId == FILTER_FOR_ROUND) {
            otherFilterData = filterDate + filterResult + filterPlayer + filterOpenning;
            recordData1 = recordDate + recordResult + recordPlayer1 + recordOpenning;
            recordData2 = recordDate + recordResult + recordPlayer2 + recordOpenning;
        } else if (targerFilterId == FILTER_FOR_RESULT) {
            otherFilterData = filterDate + filterRound + filterPlayer + filterOpenning;
            recordData1 = recordDate + recordRound + recordPlayer1 + recordOpenning;
            recordData2 = recordDate + recordRound + recordPlayer2 + recordOpenning;
        } else if (targerFilterId == FILTER_FOR_OPENNING) {
            otherFilterData = filterDate + filterRound + filterPlayer + filterResult;
            recordData1 = recordDate + recordRound + recordPlayer1 + recordResult;
            recordData2 = recordDate + recordRound + recordPlayer2 + recordResult;
        } else if (targerFilterId == FILTER_FOR_PLAYER) {
            otherFilterData = filterDate + filterRound + filterOpenning + filterResult;
            recordData1 = recordDate + recordRound + recordOpenning + recordResult;
            // For the player spinner the player is left out, so both record strings are the same
            // here.
            recordData2 = recordDate + recordRound + recordOpenning + recordResult;
        }

        return ((recordData1.equals(otherFilterData)) || (recordData2.equals(otherFilterData)));
    }

    /**
     * When all five spinners are unset, the full loaded list is shown again. Otherwise
     * recordListItem is scanned into filterList. A value that merely contains ".NONE" is also
     * treated as unset.
     */
    public void onApplyFilter(View v) {
        filterLayout.setVisibility(View.INVISIBLE);
        ShowLoading(true);

        String filterDate = spnDate.getSelectedItem().toString();
        String filterRound = spnRound.getSelectedItem().toString();
        String filterResult = spnResult.getSelectedItem().toString();
        String filterPlayer = spnPlayer.getSelectedItem().toString();
        String filterOpenning = spnOpenning.getSelectedItem().toString();

        if (filterDate.indexOf(".NONE") >= 0 && filterRound.indexOf(".NONE") >= 0 && filterResult.indexOf(".NONE") >= 0
                && filterPlayer.indexOf(".NONE") >= 0 && filterOpenning.indexOf(".NONE") >= 0) {
            sNameFilter = null;
            onCloseFilter(null);
            initPages(recordListItem.size(), recordListItem);
        } else {
            ArrayList<Record> filterList = new ArrayList<Record>();

            for (int i = 0; i < recordListItem.size(); i++) {
                Record r = recordListItem.get(i);
                if (HasFilterData(r, filterDate, filterRound, filterResult, filterPlayer, filterOpenning)) {
                    Log.d("DEV DEBUG RECORD", "HasFilterData remove i = " + i);
                    filterList.add(r);
                }
            }

            if (!filterPlayer.equals(".NONE")) {
                // Keeps the chosen player so that the next built pages receive it, and clears it
                // when no player filter is set.
                sNameFilter = filterPlayer;
            } else {
                sNameFilter = null;
            }

            // With no match, a toast says so and eventFilterListItem is paged again. That is
            // whatever list was shown before the filter was applied, for example an earlier
            // filtered subset.
            if (filterList.size() > 0) {
                Utils.showToast(RecordListActivity.this, filterList.size() + " record(s) was found.");
                initPages(filterList.size(), filterList);
            } else {
                Utils.showToast(RecordListActivity.this, "0 record(s) was found !");
                initPages(eventFilterListItem.size(), eventFilterListItem);
            }

            onCloseFilter(null);
        }
    }

    /**
     * Unset filters become "" on both sides. The set filter values are then joined in a fixed
     * order and compared with the record's values joined in the same order. For example, date D
     * and player P give "DP". A record with date D and white player P builds recordData2 = "DP",
     * so it matches.
     */
    public boolean HasFilterData(Record r, String filterDate, String filterRound, String filterResult, String filterPlayer, String filterOpenning) {
        if (filterDate.indexOf(".NONE") >= 0) {
            filterDate = "";
        }
        if (filterRound.indexOf(".NONE") >= 0) {
            filterRound = "";
        }
        if (filterResult.indexOf(".NONE") >= 0) {
            filterResult = "";
        }
        if (filterPlayer.indexOf(".NONE") >= 0) {
            filterPlayer = "";
        }
        if (filterOpenning.indexOf(".NONE") >= 0) {
            filterOpenning = "";
        }

        String recordDate = (filterDate.equals("")) ? "" : r.getMatchDate();
        String recordRound = (filterRound.equals("")) ? "" : r.getMatchRound();
        String recordResult = (filterResult.equals("")) ? "" : r.getMatchResult();
        String recordPlayer1 = (filterPlayer.equals("")) ? "" : r.getBlackPlayerName();
        String recordPlayer2 = (filterPlayer.equals("")) ? "" : r.getWhitePlayerName();
        String recordOpenning = (filterOpenning.equals("")) ? "" : Utils.TranslateEco(r.getMatchEco());

        String filterData = filterDate + filterRound + filterResult + filterPlayer + filterOpenning;
        String recordData1 = recordDate + recordRound + recordResult + recordPlayer1 + recordOpenning;
        String recordData2 = recordDate + recordRound + recordResult + recordPlayer2 + recordOpenning;

        // Either color string may match, so the player filter accepts a game where the chosen name
        // played black or white.
        return ((recordData1.equals(filterData)) || (recordData2.equals(filterData)));
    }

    /**
     * Position 0 is the first item after sorting. Each changed selection goes through its
     * spinner's listener like a user pick. The panel stays open until the user applies or closes
     * it.
     */
    public void onClearFilter(View v) {
        spnDate.setSelection(0);
        spnRound.setSelection(0);
        spnResult.setSelection(0);
        spnOpenning.setSelection(0);
        spnPlayer.setSelection(0);
    }

    /**
     * Shows the normal paging controls and the list again without changing the page or the list
     * being paged.
     */
    public void onCloseFilter(View v) {
        filterLayout.setVisibility(View.INVISIBLE);
        ShowNavigator(true, false);
        recordListView.setVisibility(View.VISIBLE);
    }

    /**
     * This takes a View, so it is a click handler and not the lifecycle onStop().
     */
    public void onStop(View v) {
        // Stopping a long search keeps whatever records have been gathered so far. The listener is
        // removed so the pending event read does not add more or continue the chain. Before the
        // first event is read there is no record list yet, and nothing has been found.
        if (myRef != null) myRef.removeEventListener(myRefListener);
        if (recordListItem != null && recordListItem.size() > 0) {
            msgLayout.setVisibility(View.INVISIBLE);

            ShowLoading(false);
            initPages(recordListItem.size(), recordListItem);
            sIsSortAZ = true;
        } else {
            ShowNoPgnPopup();
        }
    }

    /**
     * The keyboard is hidden first so the progress panel is not covered. The name must be at least
     * 4 characters: "abc" shows the too-short toast, while "abcd" hides the input and starts
     * fetching the event list.
     */
    public void onSearch(View v) {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        String playerName = editTextInput.getText().toString();
        if (playerName.length() >= 4) {
            searchLayout.setVisibility(View.INVISIBLE);
            extraSearchPlayer = playerName;
            StartGetEventList();
        } else {
            Utils.showToast(this, getString(R.string.txt_too_short));
        }
    }

    public void ShowLoading(boolean isShow) {
        loadingRecordList.setVisibility((isShow) ? View.VISIBLE : View.INVISIBLE);
    }

    public void SortBy(int sortId, boolean sortAZ) {
        // Each menu tap passes !sIsSortAZ, so picking a sort key flips the direction. This also
        // applies when the key is different from the previous one. Loading a list resets sIsSortAZ
        // to true, so the first tap after a load sorts Z to A. Before a list is shown there is
        // nothing to sort.
        if (eventFilterListItem == null) return;
        sIsSortAZ = sortAZ;
        // sortList is the same object as eventFilterListItem, so the sort reorders it in place,
        // and it reorders recordListItem too when the two are the same list. initPages then shows
        // page 1 of the new order.
        ArrayList<Record> sortList = eventFilterListItem;

        if (sortId == SORT_BY_BLACK_ELO) {
            Collections.sort(sortList, (sIsSortAZ) ? new RecordBlackEloComparatorAZ() : new RecordBlackEloComparatorZA());
        } else if (sortId == SORT_BY_BLACK_NAME) {
            Collections.sort(sortList, (sIsSortAZ) ? new RecordBlackNameComparatorAZ() : new RecordBlackNameComparatorZA());
        } else if (sortId == SORT_BY_DATE) {
            Collections.sort(sortList, (sIsSortAZ) ? new RecordDateComparatorAZ() : new RecordDateComparatorZA());
        } else if (sortId == SORT_BY_MOVE) {
            Collections.sort(sortList, (sIsSortAZ) ? new RecordMoveComparatorAZ() : new RecordMoveComparatorZA());
        } else if (sortId == SORT_BY_ROUND) {
            Collections.sort(sortList, (sIsSortAZ) ? new RecordRoundComparatorAZ() : new RecordRoundComparatorZA());
        } else if (sortId == SORT_BY_TOTAL_ELO) {
            Collections.sort(sortList, (sIsSortAZ) ? new TotalEloComparatorAZ() : new TotalEloComparatorZA());
        } else if (sortId == SORT_BY_WHITE_ELO) {
            Collections.sort(sortList, (sIsSortAZ) ? new RecordWhiteEloComparatorAZ() : new RecordWhiteEloComparatorZA());
        } else if (sortId == SORT_BY_WHITE_NAME) {
            Collections.sort(sortList, (sIsSortAZ) ? new RecordWhiteNameComparatorAZ() : new RecordWhiteNameComparatorZA());
        }

        initPages(eventFilterListItem.size(), sortList);
    }

    /**
     * Hides the list and waits another 500 ms before counting. This comes on top of the 400 ms
     * delay the menu already adds.
     */
    public void AnalyzeData() {
        recordListView.setVisibility(View.INVISIBLE);

        ShowLoading(true);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                performAnalyzeData();
            }
        }, 500);
    }

    /**
     * Outside legend mode, one PlayerInfo is made per distinct name, with the rating from the
     * name's first game and "?" ratings stored as "0". In legend mode, the one entry is the legend
     * name with rating "0".
     */
    public void performAnalyzeData() {
        List<String> listPlayerName = new ArrayList<String>();
        List<String> listPlayerElo = new ArrayList<String>();

        if (extraLegendName == null) {
            for (int i = 0; i < recordListItem.size(); i++) {
                Record r = recordListItem.get(i);
                String whitePlayerName = r.getWhitePlayerName();
                String whitePlayerElo = r.getWhitePlayerElo();
                if (whitePlayerElo.indexOf("?") >= 0) {
                    whitePlayerElo = "0";
                }
                if (!listPlayerName.contains(whitePlayerName)) {
                    listPlayerName.add(whitePlayerName);
                    listPlayerElo.add(whitePlayerElo);
                }

                String blackPlayerName = r.getBlackPlayerName();
                String blackPlayerElo = r.getBlackPlayerElo();
                if (blackPlayerElo.indexOf("?") >= 0) {
                    blackPlayerElo = "0";
                }
                if (!listPlayerName.contains(blackPlayerName)) {
                    listPlayerName.add(blackPlayerName);
                    listPlayerElo.add(blackPlayerElo);
                }
            }
        }

        List<PlayerInfo> listPlayer = new ArrayList<>();

        if (extraLegendName == null) {
            for (int i = 0; i < listPlayerName.size(); i++) {
                listPlayer.add(new PlayerInfo(listPlayerName.get(i), listPlayerElo.get(i)));
            }
        } else {
            listPlayer.add(new PlayerInfo(extraLegendName, "0"));
        }

        // Only the result strings "1-0", "0-1" and "1/2-1/2" are counted; any other result is only
        // logged. Openings are recorded only on the white player's entry.
        for (int i = 0; i < recordListItem.size(); i++) {
            Record r = recordListItem.get(i);
            String whitePlayerName = r.getWhitePlayerName();
            String blackPlayerName = r.getBlackPlayerName();
            String result = r.getMatchResult();

            if (result.equals("1-0")) {
                int whiteId = getPlayerId(whitePlayerName, listPlayer);
                if (whiteId >= 0) {
                    listPlayer.get(whiteId).addWin();
                    listPlayer.get(whiteId).addOpenning(Utils.TranslateEco(r.getMatchEco()));
                }
                int blackId = getPlayerId(blackPlayerName, listPlayer);
                if (blackId >= 0) {
                    listPlayer.get(blackId).addLose();
                }
            } else if (result.equals("0-1")) {
                int whiteId = getPlayerId(whitePlayerName, listPlayer);
                if (whiteId >= 0) {
                    listPlayer.get(whiteId).addLose();
                    listPlayer.get(whiteId).addOpenning(Utils.TranslateEco(r.getMatchEco()));
                }
                int blackId = getPlayerId(blackPlayerName, listPlayer);
                Log.d("DEV DEBUG EVENT LIST", blackPlayerName + " -> performAnalyzeData BBB blackId = " + blackId);
                if (blackId >= 0) {
                    listPlayer.get(blackId).addWin();
                }
            } else if (result.equals("1/2-1/2")) {
                int whiteId = getPlayerId(whitePlayerName, listPlayer);
                if (whiteId >= 0) {
                    listPlayer.get(whiteId).addDraw();
                    listPlayer.get(whiteId).addOpenning(Utils.TranslateEco(r.getMatchEco()));
                }
                int blackId = getPlayerId(blackPlayerName, listPlayer);
                Log.d("DEV DEBUG EVENT LIST", blackPlayerName + " -> performAnalyzeData CCC blackId = " + blackId);
                if (blackId >= 0) {
                    listPlayer.get(blackId).addDraw();
                }
            } else {
                Log.d("DEV DEBUG EVENT LIST", blackPlayerName + " -> performAnalyzeData ZZZ");
            }
        }

        // finish() is called on every entry before any totals or opening lists are read below.
        for (int i = 0; i < listPlayer.size(); i++) {
            listPlayer.get(i).finish();
        }

        // Collections.sort is stable, so the last sort wins and earlier ones break ties. The
        // result is ordered by score, highest first, then by rating string, then by name, both in
        // reverse order.
        if (extraLegendName == null) {
            Collections.sort(listPlayer, new PlayerInfoNameComparator());
            Collections.sort(listPlayer, new PlayerInfoEloComparator());
            Collections.sort(listPlayer, new PlayerInfoScoreComparator());

            String[] m_player_name = new String[listPlayer.size()];
            float[] m_win = new float[listPlayer.size()];
            float[] m_draw = new float[listPlayer.size()];
            float[] m_lose = new float[listPlayer.size()];
            float[] m_score = new float[listPlayer.size()];
            String[] m_open = new String[listPlayer.size()];

            for (int i = 0; i < listPlayer.size(); i++) {
                m_player_name[i] = listPlayer.get(i).getPlayerName();
                m_win[i] = listPlayer.get(i).getNumberWin();
                m_draw[i] = listPlayer.get(i).getNumberDraw();
                m_lose[i] = listPlayer.get(i).getNumberLose();
                m_score[i] = listPlayer.get(i).getTotalScore();
                m_open[i] = listPlayer.get(i).getOpenList();
            }

            CustomPlayerInfoList recordPlayerAdapter = new CustomPlayerInfoList(RecordListActivity.this,
                    m_player_name, m_win, m_draw, m_lose, m_score, m_open);

            // The player table replaces the record adapter on the same list view.
            // ShowNavigator(true, true) hides paging and turns the filter button into a back
            // button, which onFilter uses to return.
            recordListView.setAdapter(recordPlayerAdapter);

            recordListView.setVisibility(View.VISIBLE);
            ShowNavigator(true, true);
            ShowLoading(false);
        } else {
            ShowLoading(false);

            // Legend mode has exactly one entry, at index 0. The float counts are cast to int,
            // which drops any fraction.
            int m_win = (int) listPlayer.get(0).getNumberWin();
            int m_draw = (int) listPlayer.get(0).getNumberDraw();
            int m_lose = (int) listPlayer.get(0).getNumberLose();
            String m_open = listPlayer.get(0).getOpenList();

            // "[Elo 0]" is removed from the opening text and the rest is split on commas. Only
            // pieces that contain both "%" and a space become OpenningInfo, and they are then
            // sorted by percent, highest first.
            List<String> listOpenRaw = Arrays.asList(m_open.replace("[Elo 0]", "").split(","));

            List<OpenningInfo> listOpen = new ArrayList<>();

            for (int i = 0; i < listOpenRaw.size(); i++) {
                String openningText = listOpenRaw.get(i);
                if (openningText.length() > 0 && openningText.indexOf("%") >= 0 && openningText.indexOf(" ") >= 0) {
                    listOpen.add(new OpenningInfo(openningText));
                }
            }

            Collections.sort(listOpen, new OpenningSort());

            String m_open_lines = "";
            for (int i = 0; i < listOpen.size(); i++) {
                m_open_lines = m_open_lines + listOpen.get(i).toString() + "\n";
            }

            String msg = m_win + " Win, " + m_draw + " Draw, " + m_lose + " Lose" + "\n\n" + m_open_lines;

            AlertDialog alertDialog = new AlertDialog.Builder(RecordListActivity.this).create();
            alertDialog.setTitle(extraLegendName);
            alertDialog.setMessage(msg);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Closing the summary shows the record list again with normal paging,
                            // because the list view still holds the record adapter.
                            recordListView.setVisibility(View.VISIBLE);
                            ShowNavigator(true, false);
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * Outside legend mode, this returns the index of the exact name match, or -1. In legend mode
     * it returns 0 for any name that contains the legend name, ignoring case, so every spelling
     * that contains it counts toward the one entry.
     */
    public int getPlayerId(String playerName, List<PlayerInfo> list) {
        if (extraLegendName == null) {
            for (int i = 0; i < list.size(); i++) {
                if (playerName.equals(list.get(i).getPlayerName())) {
                    return i;
                }
            }
        } else {
            if (playerName.toLowerCase().indexOf(extraLegendName.toLowerCase()) >= 0) {
                return 0;
            }
        }

        return -1;
    }

    /**
     * Any rating that contains "?" becomes "0". Other values are trimmed, so " 2500 " becomes
     * "2500". The rating comparators pass the result to Integer.parseInt.
     */
    public String converElo(String elo) {
        if (elo.indexOf("?") >= 0) {
            return "0";
        }
        return elo.trim();
    }

    /**
     * Delete-all appears only in favorites mode, and add-all-to-favorites appears only in the
     * other modes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.record_menu, menu);

        MenuItem deleteItem = menu.findItem(R.id.action_delete_all_record);
        deleteItem.setVisible((extraLoadFavoritePGN != null));

        MenuItem addFavorite = menu.findItem(R.id.action_add_all_pgn_to_favorite);
        addFavorite.setVisible((extraLoadFavoritePGN == null));

        return true;
    }

    /**
     * Every sort item passes !sIsSortAZ. Analysis waits 400 ms and needs recordListItem. Add-all
     * and export act on eventFilterListItem, so they save or write only what is currently shown,
     * filtered and sorted.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sort_by_black_elo) {
            SortBy(SORT_BY_BLACK_ELO, !sIsSortAZ);
        } else if (id == R.id.action_sort_by_black_name) {
            SortBy(SORT_BY_BLACK_NAME, !sIsSortAZ);
        } else if (id == R.id.action_sort_by_date) {
            SortBy(SORT_BY_DATE, !sIsSortAZ);
        } else if (id == R.id.action_sort_by_move) {
            SortBy(SORT_BY_MOVE, !sIsSortAZ);
        } else if (id == R.id.action_sort_by_round) {
            SortBy(SORT_BY_ROUND, !sIsSortAZ);
        } else if (id == R.id.action_sort_by_total_elo) {
            SortBy(SORT_BY_TOTAL_ELO, !sIsSortAZ);
        } else if (id == R.id.action_sort_by_white_elo) {
            SortBy(SORT_BY_WHITE_ELO, !sIsSortAZ);
        } else if (id == R.id.action_sort_by_white_name) {
            SortBy(SORT_BY_WHITE_NAME, !sIsSortAZ);
        } else if (id == R.id.action_analyze_data && recordListItem != null) {
            ShowLoading(true);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    AnalyzeData();
                }
            }, 400);
        } else if (id == R.id.action_delete_all_record) {
            DialogInterface.OnClickListener dialogAskForDeleteAllListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // After everything is deleted, the reload finds the database empty and
                            // shows the no-PGN dialog.
                            MyDatabaseHelper.getInstance(getBaseContext()).deleteAllRecord();
                            onLoadFavoriteDatabase();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.txt_ask_for_delele_all))
                    .setPositiveButton("Yes", dialogAskForDeleteAllListener)
                    .setNegativeButton("No", dialogAskForDeleteAllListener)
                    .show();
        } else if (id == R.id.action_add_all_pgn_to_favorite && eventFilterListItem != null) {
            // success becomes true only if at least one record was not already saved. When every
            // record already exists, or the list is empty, the error dialog is shown.
            boolean success = false;
            for (int i = 0; i < eventFilterListItem.size(); i++) {
                Record r = eventFilterListItem.get(i);
                if (!MyDatabaseHelper.getInstance(RecordListActivity.this).checkRecordExisted(r)) {
                    MyDatabaseHelper.getInstance(RecordListActivity.this).addRecord(r);
                    success = true;
                }
            }
            if (success) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Info");
                alertDialog.setMessage("Save all PGN successfully.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Failed to save PGN. PGN had saved already or empty list.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        } else if (id == R.id.action_export_all_pgn_to_file && eventFilterListItem != null) {
            ExportAllPgnToFile();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * pos is a position on the current page, taken from showList. The reload that follows returns
     * the list to page 1.
     */
    public void DeleteRecord(int pos) {
        MyDatabaseHelper.getInstance(this).deleteRecord(showList.get(pos));
        onLoadFavoriteDatabase();
    }

    /**
     * Analysis mode hides back, next and the page label, and shows the filter button with a back
     * arrow. Because txtPages is then hidden, onFilter and onBackPressed treat the screen as being
     * in analysis mode.
     */
    public void ShowNavigator(boolean show, boolean isOnAnalyze) {
        if (!show) {
            naviLayout.setVisibility(View.INVISIBLE);
        } else {
            naviLayout.setVisibility(View.VISIBLE);

            if (isOnAnalyze) {
                findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
                txtPages.setVisibility(View.INVISIBLE);
                findViewById(R.id.btnNext).setVisibility(View.INVISIBLE);
                btnFilter.setVisibility(View.VISIBLE);
                btnFilter.setImageResource(R.drawable.ic_menu_backward);
            } else {
                findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
                txtPages.setVisibility(View.VISIBLE);
                findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
                btnFilter.setVisibility(View.VISIBLE);
                btnFilter.setImageResource(R.drawable.ic_filter_list_black_24dp);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The pending read, or the event's persistent listener, stops answering the closed screen.
        if (myRef != null) myRef.removeEventListener(myRefListener);
        super.onDestroy();
    }

    /**
     * The checks run in order: an open filter panel closes; the analysis view returns to the list;
     * event mode and a player search that has not been run yet take normal back; every other mode,
     * including a finished typed player search, which has set extraLegendName, restarts
     * MainActivity.
     */
    @Override
    public void onBackPressed() {
        if (filterLayout.getVisibility() == View.VISIBLE) {
            onCloseFilter(null);
        } else if (naviLayout.getVisibility() == View.VISIBLE && txtPages.getVisibility() == View.INVISIBLE) {
            onFilter(null);
        } else if (extraLegendName == null && extraOpenningName == null && extraLoadFavoritePGN == null) {
            super.onBackPressed();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            finish();
            startActivity(intent);
        }
    }

    /**
     * After 40 s with no reply, a dialog offers OK, which arms another 40 s wait. This repeats
     * until a reply sets sHasResultOnLoadData or the screen is left.
     */
    public void SetTimeOutForLoadData() {
        // A new Timer is made for each wait. Its task runs on the timer's thread, so the dialog is
        // posted with runOnUiThread.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task fires once, and cancelling the timer from inside its own task ends that
                // timer's background thread.
                timer.cancel();
                // A screen the user has already left shows no dialog.
                if (!sHasResultOnLoadData && !isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is built on the static context, which onCreate last set.
                            AlertDialog alertDialog = new AlertDialog.Builder(RecordListActivity.context).create();
                            alertDialog.setTitle("Failed to load data");
                            alertDialog.setMessage(RecordListActivity.context.getString(R.string.txt_no_offline_data));
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            SetTimeOutForLoadData();
                                        }
                                    });
                            alertDialog.show();
                        }
                    });
                }
            }
        };
        timer.schedule(timerTask, TIME_OUT);
    }

    /**
     * The ZA variants swap the operands of the AZ ones to reverse the order. Names are compared
     * with String.compareTo, by character code, so uppercase letters come before lowercase ones.
     */
    public class RecordWhiteNameComparatorZA implements Comparator<Record> {
        @Override
        public int compare(Record left, Record right) {
            return right.getWhitePlayerName().compareTo(left.getWhitePlayerName());
        }
    }

    public class RecordWhiteNameComparatorAZ implements Comparator<Record> {
        @Override
        public int compare(Record left, Record right) {
            return left.getWhitePlayerName().compareTo(right.getWhitePlayerName());
        }
    }

    /**
     * Ratings are parsed to int after converElo, so an unknown rating counts as 0: it sorts last
     * in ZA and first in AZ.
     */
    public class RecordWhiteEloComparatorZA implements Comparator<Record> {
        @Override
        public int compare(Record left, Record right) {
            int leftWhiteElo = Integer.parseInt(converElo(left.getWhitePlayerElo()));
            int rightWhiteElo = Integer.parseInt(converElo(right.getWhitePlayerElo()));
            return Integer.valueOf(rightWhiteElo).compareTo(leftWhiteElo);
        }
    }

    public class RecordWhiteEloComparatorAZ implements Comparator<Record> {
        @Override
        public int compare(Record left, Record right) {
            int leftWhiteElo = Integer.parseInt(converElo(left.getWhitePlayerElo()));
            int rightWhiteElo = Integer.parseInt(converElo(right.getWhitePlayerElo()));
            return Integer.valueOf(leftWhiteElo).compareTo(rightWhiteElo);
        }
    }

    /**
     * The two ratings of a game are added together. For example, 2500 + 2600 = 5100 sorts above
     * 2700 + "?" = 2700 + 0 = 2700 in ZA.
     */
    public class TotalEloComparatorZA implements Comparator<Record> {
        @Override
        public int compare(Record left, Record right) {
            int leftBlackElo = Integer.parseInt(converElo(left.getBlackPlayerElo()));
            int leftWhiteElo = Integer.parseInt(converElo(left.getWhitePlayerElo()));
            int rightBlackElo = Integer.parseInt(converElo(right.getBlackPlayerElo()));
            int rightWhiteElo = Integer.parseInt(converElo(right.getWhitePlayerElo()));

            int totalLeft = leftBlackElo + leftWhiteElo;
            int totalRight = rightBlackElo + rightWhiteElo;
            return Integer.valueOf(totalRight).compareTo(totalLeft);
        }
    }

    public class TotalEloComparatorAZ implements Comparator<Record> {
        @Override
        public int compare(Record left, Record right) {
            int leftBlackElo = Integer.parseInt(converElo(left.getBlackPlayerElo()));
            int leftWhiteElo = Integer.parseInt(converElo(left.getWhitePlayerElo()));
            int rightBlackElo = Integer.parseInt(converElo(right.getBlackPlayerElo()));
            int rightWhiteElo = Integer.parseInt(converElo(right.getWhitePlayerElo()));

            int totalLeft = leftBlackElo + leftWhiteElo;
            int totalRight = rightBlackElo + rightWhiteElo;
            return Integer.valueOf(totalLeft).compareTo(totalRight);
        }
    }

    /**
     * Rounds are compared as strings, not as numbers.
     */
    public class RecordRoundComparatorZA implements Comparator<Record> {
        @Override
        public int compare(Record left, Record right) {
            return right.getMatchRound().compareTo(left.getMatchRound());
        }
    }

    public class RecordRoundComparatorAZ implements Comparator<Record> {
        @Override
        public int compare(Record left, Record right) {
            return left.getMatchRound().compareTo(right.getMatchRound());
        }
    }

    /**
     * The move count is parsed as an int, so games compare by the number of moves and not by text.
     */
    public class RecordMoveComparatorZA implements Comparator<Record> {
        @Override
        public int compare(Record left, Record right) {
            int leftMove = Integer.parseInt(left.getMoveCount());
            int rightMove = Integer.parseInt(right.getMoveCount());
            return Integer.valueOf(rightMove).compareTo(leftMove);
        }
    }

    public class RecordMoveComparatorAZ implements Comparator<Record> {
        @Override
        public int compare(Record left, Record right) {
            int leftMove = Integer.parseInt(left.getMoveCount());
            int rightMove = Integer.parseInt(right.getMoveCount());
            return Integer.valueOf(leftMove).compareTo(rightMove);
        }
    }

    /**
     * Dates are compared as strings, so the order follows the characters of the stored date text.
     */
    public class RecordDateComparatorZA implements Comparator<Record> {
        @Override
        public int compare(Record left, Record right) {
            return right.getMatchDate().compareTo(left.getMatchDate());
        }
    }

    public class RecordDateComparatorAZ implements Comparator<Record> {
        @Override
        public int compare(Record left, Record right) {
            return left.getMatchDate().compareTo(right.getMatchDate());
        }
    }

    public class RecordBlackNameComparatorZA implements Comparator<Record> {
        @Override
        public int compare(Record left, Record right) {
            return right.getBlackPlayerName().compareTo(left.getBlackPlayerName());
        }
    }

    public class RecordBlackNameComparatorAZ implements Comparator<Record> {
        @Override
        public int compare(Record left, Record right) {
            return left.getBlackPlayerName().compareTo(right.getBlackPlayerName());
        }
    }

    public class RecordBlackEloComparatorZA implements Comparator<Record> {
        @Override
        public int compare(Record left, Record right) {
            int leftBlackElo = Integer.parseInt(converElo(left.getBlackPlayerElo()));
            int rightBlackElo = Integer.parseInt(converElo(right.getBlackPlayerElo()));
            return Integer.valueOf(rightBlackElo).compareTo(leftBlackElo);
        }
    }

    public class RecordBlackEloComparatorAZ implements Comparator<Record> {
        @Override
        public int compare(Record left, Record right) {
            int leftBlackElo = Integer.parseInt(converElo(left.getBlackPlayerElo()));
            int rightBlackElo = Integer.parseInt(converElo(right.getBlackPlayerElo()));
            return Integer.valueOf(leftBlackElo).compareTo(rightBlackElo);
        }
    }


    /**
     * All three player comparators put the right operand first, so each one sorts in descending
     * order.
     */
    public class PlayerInfoNameComparator implements Comparator<PlayerInfo> {
        @Override
        public int compare(PlayerInfo left, PlayerInfo right) {
            return right.getPlayerName().compareTo(left.getPlayerName());
        }
    }

    public class PlayerInfoScoreComparator implements Comparator<PlayerInfo> {
        @Override
        public int compare(PlayerInfo left, PlayerInfo right) {
            float rightScore = right.getTotalScore();
            float leftScore = left.getTotalScore();
            return Float.valueOf(rightScore).compareTo(leftScore);
        }
    }

    public class PlayerInfoEloComparator implements Comparator<PlayerInfo> {
        @Override
        public int compare(PlayerInfo left, PlayerInfo right) {
            return right.getPlayerElo().compareTo(left.getPlayerElo());
        }
    }

    /**
     * Opening entries are ordered by their percentage, highest first.
     */
    public class OpenningSort implements Comparator<OpenningInfo> {
        @Override
        public int compare(OpenningInfo left, OpenningInfo right) {
            float leftPercent = left.getPercent();
            float rightPercent = right.getPercent();
            return Float.valueOf(rightPercent).compareTo(leftPercent);
        }
    }

    /**
     * Opens the system create-document picker for a plain-text file with "file.pgn" as the
     * suggested name. The picked location comes back through onActivityResult.
     */
    public void ExportAllPgnToFile() {
        createFile("text/plain", "file.pgn");
    }

    /**
     * Matches the request in createFile to its result in onActivityResult.
     */
    private static final int WRITE_REQUEST_CODE = 43;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a confirmed pick for this request writes the file. A cancelled picker, or any other
        // request, goes to the superclass.
        if (requestCode == WRITE_REQUEST_CODE && resultCode == RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                Log.d("LoadFile", "Uri: " + uri.toString());
                writePGNToFile(uri);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    private void createFile(String mimeType, String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);

        startActivityForResult(intent, WRITE_REQUEST_CODE);
    }

    /**
     * Builds one PGN text for every record in eventFilterListItem. Each game gets tag lines with
     * Site fixed to "???", then its moves, then a blank line. The whole text is written in one
     * call to the URI the user picked.
     */
    public void writePGNToFile(Uri uri) {

        String text = "";

        for (int i = 0; i < eventFilterListItem.size(); i++) {
            Record r = eventFilterListItem.get(i);

            final String m_event_name = r.getEventName();
            final String m_event_date = r.getEventDate();
            final String m_match_date = r.getMatchDate();
            final String m_round = r.getMatchRound();
            final String m_eco = r.getMatchEco();
            final String m_result = r.getMatchResult();
            final String m_white_player = r.getWhitePlayerName();
            final String m_white_elo = r.getWhitePlayerElo();
            final String m_black_player = r.getBlackPlayerName();
            final String m_black_elo = r.getBlackPlayerElo();
            final String m_moves = r.getMoveCount();
            // The moves get their own newline, and the concatenation below adds one more, which
            // leaves a blank line between games.
            final String m_pgn = r.getMatchPgn() + "\n";

            final String Event = "[Event \"" + m_event_name + "\"] \n";
            final String Site = "[Site \"???\"] \n";
            final String Date = "[Date \"" + m_match_date + "\"] \n";
            final String EventDate = "[EventDate \"" + m_event_date + "\"] \n";
            final String Round = "[Round \"" + m_round + "\"] \n";
            final String Result = "[Result \"" + m_result + "\"] \n";
            final String White = "[White \"" + m_white_player + "\"] \n";
            final String Black = "[Black \"" + m_black_player + "\"] \n";
            final String ECO = "[ECO \"" + m_eco + "\"] \n";
            final String WhiteElo = "[WhiteElo \"" + m_white_elo + "\"] \n";
            final String BlackElo = "[BlackElo \"" + m_black_elo + "\"] \n";
            // PlyCount is filled from the record's move count field as stored.
            final String PlyCount = "[PlyCount \"" + m_moves + "\"] \n";

            text = text + Event + Site + Date + EventDate + Round + Result + White + Black + ECO + WhiteElo + BlackElo + PlyCount + m_pgn + "\n";
        }

        boolean success = true;

        // Mode "w" opens the file the user picked for writing. A failure to open or write, or no
        // descriptor at all, shows the error dialog instead of the success dialog. The stream and
        // the descriptor are closed either way.
        try (ParcelFileDescriptor pfd = this.getContentResolver().
                    openFileDescriptor(uri, "w");
             FileOutputStream fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor())) {

            // String.getBytes() uses the platform's default charset, which is UTF-8 on Android.
            fileOutputStream.write(text.getBytes());
        } catch (FileNotFoundException e) {
            success = false;
            e.printStackTrace();
        } catch (IOException | NullPointerException e) { // null: the provider gave no descriptor
            success = false;
            e.printStackTrace();
        }

        // The result dialog is shown only after the stream and the descriptor have been closed by
        // the try block.
        if (success) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Info");
            alertDialog.setMessage("Export to file successfully.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("Failed to export PGN.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }
}
