/*
 * Shows chess events read from a Firebase Realtime Database as a list paged twenty rows at a time.
 * The events come either from one year passed in the starting intent or from a name search typed
 * on screen. A load or search registers a value listener after a 400 ms delay; each callback
 * rebuilds eventListItem, then initPages and showPage cut it into the page slice showList that
 * showEventList hands to the adapter. The options menu re-sorts eventListItem in place and
 * re-pages it, while the Next and Back handlers step a static page counter with wrap-around.
 * Tapping a row asks for confirmation and then opens RecordListActivity with the event name and
 * its year.
 */
package com.jalvinix.chesscollection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class event_list extends AppCompatActivity {

    /**
     * Rows per page; showPage slices at most this many items, and initPages derives the last page
     * index from it.
     */
    final private static int MAX_ITEM_PER_PAGE = 20;

    /**
     * Sort ids passed to SortBy; any other value sorts nothing but still re-pages the list from
     * page 1.
     */
    final private static int SORT_BY_NAME         = 0x001;
    final private static int SORT_BY_ELO_AVG      = 0x002;
    final private static int SORT_BY_TOTAL_PLAYER = 0x003;
    final private static int SORT_BY_TOTAL_MATCH  = 0x004;
    final private static int SORT_BY_EVENT_DATE   = 0x005;


    /**
     * Year segment appended to the database path in onLoadEventList; it stays null on the search
     * path, which reads the parent node instead.
     */
    private String EVENT_YEAR = null;

    /**
     * Static, so these values are shared by every instance of this screen in the process;
     * initPages resets the page to 0 and recomputes the last page index on each load or sort.
     */
    private static int sCurrentPage = 0;
    private static int sMaxPage     = 0;
    /**
     * Sort direction, reset to true after each load; the menu handler passes its negation, so the
     * first sort after a load is descending and each later pick flips direction, whichever column
     * is chosen.
     */
    private static boolean sIsSortAZ = true;


    private TextView txtPages;
    private TextView txtSearch;

    private LinearLayout naviLayout;
    private LinearLayout searchLayout;

    private EditText editTextInput;

    private ProgressBar loadingEventList;


    private ListView eventListView;
    private CustomEventListItem eventListAdapter;

    /**
     * Full list built by the last database callback and sorted in place by SortBy.
     */
    private ArrayList<EventItem> eventListItem;
    /**
     * List being paged; initPages stores the reference it receives, so here it is the same object
     * as eventListItem, not a copy.
     */
    private ArrayList<EventItem> eventFilterListItem;
    /**
     * Rows of the page on screen; list positions from clicks index into this list.
     */
    private ArrayList<EventItem> showList;

    /**
     * The database listener of this screen, removed when the screen is destroyed.
     */
    private DatabaseReference myRef;
    private ValueEventListener myRefListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // All content starts hidden; which part appears depends on the intent extras read below.
        eventListView     = (ListView)      findViewById(R.id.eventList);
        eventListView.setVisibility(View.INVISIBLE);

        loadingEventList = (ProgressBar) findViewById(R.id.loadingEventList);
        loadingEventList.setVisibility(View.INVISIBLE);

        naviLayout   = (LinearLayout) findViewById(R.id.navigationLayout);
        naviLayout.setVisibility(View.INVISIBLE);

        txtPages   = (TextView) findViewById(R.id.txtPages);
        txtPages.setText("");

        searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
        txtSearch = (TextView) findViewById(R.id.txtSearch);
        editTextInput    = (EditText)        findViewById(R.id.editTextInput);

        searchLayout.setVisibility(View.INVISIBLE);


        Intent intent  = getIntent();
        String extraEventyear    = intent.getStringExtra("EXTRA_EVENT_YEAR");
        String extraSearchEvent  = intent.getStringExtra("EXTRA_SEARCH_EVENT");
        Log.d("LAN DEBUG EVENT LIST", "extraEventyear = " + extraEventyear);
        Log.d("LAN DEBUG EVENT LIST", "extraSearchEvent = " + extraSearchEvent);
        // A year extra wins over a search extra; with neither, nothing but the ad is shown.
        if(extraEventyear != null)
        {
            EVENT_YEAR = extraEventyear;
            onLoadEventList();
        }
        else if(extraSearchEvent != null)
        {
            searchLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the spinner, then posts the subscription with a 400 ms delay on a Handler bound to the
     * calling thread's looper.
     */
    public void onLoadEventList()
    {
        loadingEventList.setVisibility(View.VISIBLE);
        eventListView.setVisibility(View.INVISIBLE);
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                FirebaseDatabase database = FirebaseDatabase.getInstance();
                myRef = database.getReference("RECORDS/RECORD_EVENT_LIST/"+EVENT_YEAR);

                // Until the screen is destroyed, this listener fires again on every later change
                // under the node, each time rebuilding the list from scratch and jumping back to
                // page 1.
                myRefListener = myRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A fresh list on every callback, so a later change replaces the rows
                        // instead of adding to them.
                        eventListItem = new ArrayList<>();

                        int count = 0;
                        // Each child is one event keyed by its name; count numbers the events in
                        // database order, starting at 0.
                        for (DataSnapshot dsp : dataSnapshot.getChildren()) {

                            String eventName         = dsp.getKey();
                            String eventDate         = dsp.child("EVEN_DATE").getValue().toString();
                            String eventTotalMatch   = dsp.child("EVEN_TOTAL_MATCH").getValue().toString();
                            String eventTotalPlayer  = dsp.child("EVEN_TOTAL_PLAYER").getValue().toString();
                            String eventEloAvg       = dsp.child("EVEN_ELO_EVG").getValue().toString();
                            String eventPlayerList   = dsp.child("EVEN_PLAYER_LIST").getValue().toString();
                            String eventDescrition   = dsp.child("EVEN_DESCRIPTION").getValue().toString();
                            // Stays the text null when the site child cannot be read, so a string
                            // reaches the adapter either way.
                            String eventSite         = "null";

                            try { eventSite = dsp.child("EVEN_LIST_SITE").getValue().toString();} catch (Exception e) {}


                            EventItem e = new EventItem(count++, eventName, eventDate, eventDescrition,
                                    eventEloAvg, eventPlayerList, eventTotalMatch, eventTotalPlayer,eventSite);

                            eventListItem.add(e);
                        }

                        // Only a non-empty result is paged; an empty node leaves the spinner
                        // visible and the list hidden.
                        if(eventListItem.size() >0 )
                        {
                            initPages(eventListItem.size(), eventListItem);
                            sIsSortAZ = true;
                            loadingEventList.setVisibility(View.INVISIBLE);

                        }

                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read only hides the spinner; the list stays hidden and no
                        // message is shown.
                        loadingEventList.setVisibility(View.INVISIBLE);
                    }
                });

            }
        }, 400);
    }

    /**
     * Example: 45 events give sMaxPage (45 - 1) / 20 = 2, three pages, and 40 events give 39 / 20
     * = 1, two pages. The page goes back to 0 and the navigation bar is shown before the first
     * slice is drawn.
     */
    public void initPages(int nEvents, ArrayList<EventItem> eventList)
    {
        // index of the last page; a full last page adds no extra empty page
        sMaxPage = (nEvents > 0) ? ((nEvents - 1) / MAX_ITEM_PER_PAGE) : 0;
        sCurrentPage = 0;
        eventFilterListItem = eventList;
        naviLayout.setVisibility(View.VISIBLE);
        showPage(sCurrentPage);
        Log.d("LAN DEBUG EVENT LIST", "initPages sMaxPage = " + sMaxPage);

    }
    public void showPage(int page)
    {
        // The label is built from sCurrentPage, not from the page argument; every caller here
        // passes sCurrentPage, so both agree. Page 0 of three pages reads 1 / 3.
        txtPages.setText((sCurrentPage+ 1) + " / " + ((sMaxPage +1)));
        showList = new ArrayList<>();

        int min = page * MAX_ITEM_PER_PAGE;
        int a_max;

        // Caps the slice at the list end: with 45 items, page 0 covers indexes 0 to 19, while page
        // 2 starts at 40 and, since 60 is not below 45, stops at 44.
        if(min + MAX_ITEM_PER_PAGE < eventFilterListItem.size()) {
            a_max = min + MAX_ITEM_PER_PAGE;
        }
        else {
            a_max = eventFilterListItem.size() ;
        }

        for(int i=min; i<a_max; i++)
        {
            showList.add(eventFilterListItem.get(i));
        }

        showEventList(showList);
    }
    public void showEventList(ArrayList<EventItem> eventList)
    {

        // An empty slice leaves the previous adapter and visibility untouched.
        if (eventList.size() <=0) return;

        eventListView.setVisibility(View.VISIBLE);

        // Parallel arrays with one entry per row, in showList order, so a clicked position maps
        // back to the same EventItem.
        String[] m_event_name = new String[eventList.size()];
        String[] m_event_date = new String[eventList.size()];
        String[] m_event_description = new String[eventList.size()];
        String[] m_event_elo_avg = new String[eventList.size()];
        String[] m_event_player_list = new String[eventList.size()];
        String[] m_event_total_match = new String[eventList.size()];
        String[] m_event_total_player = new String[eventList.size()];
        String[] m_event_site         = new String[eventList.size()];

        for (int i = 0; i < eventList.size(); i++) {

            m_event_name[i] = eventList.get(i).getEventName();
            m_event_date[i] = eventList.get(i).getEventDate();
            m_event_description[i] = eventList.get(i).getEventDescription();
            m_event_elo_avg[i] = eventList.get(i).getEventEloAvg();
            m_event_player_list[i] = eventList.get(i).getEventPlayerList();
            m_event_total_match[i] = eventList.get(i).getEventTotalMatch();
            m_event_total_player[i] = eventList.get(i).getEventTotalPlayer();
            m_event_site[i] = eventList.get(i).getEventSite();
        }

        eventListAdapter = new CustomEventListItem(this,
                m_event_name,
                m_event_date,
                m_event_description,
                m_event_elo_avg,
                m_event_player_list,
                m_event_total_match,
                m_event_total_player,
                m_event_site,
                "");
        eventListView.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);

        // The listener and adapter are replaced on every page change.
        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                onSelectEvent(position);
            }
        });
        eventListView.setAdapter(eventListAdapter);
    }

    /**
     * pos is a row index within the current page, looked up in showList, not an index into the
     * full list.
     */
    public void onSelectEvent(final int pos)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener; only the positive one acts, so No just closes
                // the dialog.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        LoadEvent(pos);
                        break;
                }
            }
        };

        new AlertDialog.Builder(this)
                .setTitle("Do you want to load this event ?")
                .setMessage(showList.get(pos).getEventName())
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener)
                .show();
    }

    /**
     * Builds the name passed to RecordListActivity from the event name plus the date text before
     * its first dot: for an event Open dated 2019.05.12 it sends Open 2019. The date is expected
     * to start with the year followed by a dot.
     */
    public void LoadEvent(int pos)
    {
        if(pos < 0) return;
        if(showList.size() <= 0) return;
        int firstDot = showList.get(pos).getEventDate().indexOf(".");
        String year = showList.get(pos).getEventDate().substring(0, firstDot);
        String eventName =  showList.get(pos).getEventName() + " " + year;

        Intent intent = new Intent(this, RecordListActivity.class );
        intent.putExtra("EXTRA_EVENT_NAME", eventName );
        startActivity(intent);
    }
    /**
     * Steps forward with wrap-around: from the last page, e.g. page 2 when sMaxPage is 2, it
     * returns to page 0.
     */
    public void onNext(View v)
    {
        sCurrentPage++;
        if (sCurrentPage > sMaxPage) sCurrentPage =0;
        showPage(sCurrentPage);
    }

    /**
     * Steps back with wrap-around: from page 0 it jumps to sMaxPage.
     */
    public void onBack(View v)
    {
        sCurrentPage--;
        if (sCurrentPage <0) sCurrentPage =sMaxPage;
        showPage(sCurrentPage);
    }

    /**
     * One pair of comparators per sort key, the ZA form swapping the operands to reverse the
     * order. Name, Elo average and date compare as text, character by character; total players and
     * total matches are parsed as integers first.
     */
    public class EventNameComparatorAZ implements Comparator<EventItem> {
        @Override
        public int compare(EventItem left, EventItem right) {
            return left.getEventName().compareTo(right.getEventName());
        }
    }
    public class EventNameComparatorZA implements Comparator<EventItem> {
        @Override
        public int compare(EventItem left, EventItem right) {
            return right.getEventName().compareTo(left.getEventName());
        }
    }
    public class EventEloAvgComparatorAZ implements Comparator<EventItem> {
        @Override
        public int compare(EventItem left, EventItem right) {
            return left.getEventEloAvg().compareTo(right.getEventEloAvg());
        }
    }
    public class EventEloAvgComparatorZA implements Comparator<EventItem> {
        @Override
        public int compare(EventItem left, EventItem right) {
            return right.getEventEloAvg().compareTo(left.getEventEloAvg());
        }
    }
    public class EventTotalPlayerComparatorAZ implements Comparator<EventItem> {
        @Override
        public int compare(EventItem left, EventItem right) {
            // Integer.parseInt throws NumberFormatException on text that is not a whole number,
            // and that ends the sort with the exception.
            return Integer.compare(Integer.parseInt(left.getEventTotalPlayer()), Integer.parseInt(right.getEventTotalPlayer()));
        }
    }
    public class EventTotalPlayerComparatorZA implements Comparator<EventItem> {
        @Override
        public int compare(EventItem left, EventItem right) {
            return Integer.compare(Integer.parseInt(right.getEventTotalPlayer()), Integer.parseInt(left.getEventTotalPlayer()));
        }
    }
    public class EventTotalMatchComparatorAZ implements Comparator<EventItem> {
        @Override
        public int compare(EventItem left, EventItem right) {
            return Integer.compare(Integer.parseInt(left.getEventTotalMatch()), Integer.parseInt(right.getEventTotalMatch()));
        }
    }
    public class EventTotalMatchComparatorZA implements Comparator<EventItem> {
        @Override
        public int compare(EventItem left, EventItem right) {
            return Integer.compare(Integer.parseInt(right.getEventTotalMatch()), Integer.parseInt(left.getEventTotalMatch()));
        }
    }
    public class EventDateComparatorAZ implements Comparator<EventItem> {
        @Override
        public int compare(EventItem left, EventItem right) {
            return left.getEventDate().compareTo(right.getEventDate());
        }
    }
    public class EventDateComparatorZA implements Comparator<EventItem> {
        @Override
        public int compare(EventItem left, EventItem right) {
            return right.getEventDate().compareTo(left.getEventDate());
        }
    }

    /**
     * Sorts eventListItem in place, so the new order replaces the loaded one until the next
     * database callback rebuilds the list. Because eventFilterListItem is the same list, re-paging
     * shows the new order starting from page 1.
     */
    public void SortBy(int sortId, boolean sortAZ)
    {
        // Before the first list has loaded there is nothing to sort.
        if (eventListItem == null) return;
        sIsSortAZ = sortAZ;
        ArrayList<EventItem> sortList;
        sortList = eventListItem;

        if(sortId == SORT_BY_NAME)
        {
            Collections.sort(sortList, sIsSortAZ? new EventNameComparatorAZ():new EventNameComparatorZA() );
        }
        else if(sortId == SORT_BY_ELO_AVG)
        {
            Collections.sort(sortList, sIsSortAZ? new EventEloAvgComparatorAZ():new EventEloAvgComparatorZA() );
        }
        else if(sortId == SORT_BY_TOTAL_PLAYER)
        {
            Collections.sort(sortList, sIsSortAZ? new EventTotalPlayerComparatorAZ():new EventTotalPlayerComparatorZA() );
        }
        else if(sortId == SORT_BY_TOTAL_MATCH)
        {
            Collections.sort(sortList, sIsSortAZ? new EventTotalMatchComparatorAZ():new EventTotalMatchComparatorZA() );
        }
        else if(sortId == SORT_BY_EVENT_DATE)
        {
            Collections.sort(sortList, sIsSortAZ? new EventDateComparatorAZ():new EventDateComparatorZA() );
        }
        initPages(eventListItem.size(), sortList);
    }

    /**
     * Hides the soft keyboard if a view has focus, then needs at least four characters; shorter
     * input only shows a toast and keeps the search row visible.
     */
    public void onSearch(View view) {

        View v = this.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        String eventName = editTextInput.getText().toString();
        if (eventName.length() >= 4) {
            searchLayout.setVisibility(View.INVISIBLE);
            StartSearchEvent(eventName);
        } else {
            Utils.showToast(this, getString(R.string.txt_too_short));
        }
    }

    /**
     * Works like onLoadEventList but reads the whole event-list node, whose children are the
     * per-year nodes that onLoadEventList reads one at a time, and keeps events whose name
     * contains the search text.
     */
    public void StartSearchEvent(final String searchEventName)
    {
        loadingEventList.setVisibility(View.VISIBLE);
        eventListView.setVisibility(View.INVISIBLE);

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                final FirebaseDatabase database = FirebaseDatabase.getInstance();
                myRef = database.getReference("RECORDS/RECORD_EVENT_LIST");

                myRefListener = myRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // count restarts at 0 for each callback and numbers only the matching
                        // events.
                        eventListItem = new ArrayList<>();

                        int count = 0;
                        for (DataSnapshot dsp : dataSnapshot.getChildren()) {

                            for (DataSnapshot dspChild : dsp.getChildren()) {

                                String eventName = dspChild.getKey();

                                // Case-insensitive substring test: searching open matches a key
                                // such as Spring Open.
                                if(eventName.toLowerCase().indexOf((searchEventName.toLowerCase())) >= 0) {

                                    String eventDate         = dspChild.child("EVEN_DATE").getValue().toString();
                                    String eventTotalMatch   = dspChild.child("EVEN_TOTAL_MATCH").getValue().toString();
                                    String eventTotalPlayer  = dspChild.child("EVEN_TOTAL_PLAYER").getValue().toString();
                                    String eventEloAvg       = dspChild.child("EVEN_ELO_EVG").getValue().toString();
                                    String eventPlayerList   = dspChild.child("EVEN_PLAYER_LIST").getValue().toString();
                                    String eventDescrition   = dspChild.child("EVEN_DESCRIPTION").getValue().toString();
                                    String eventSite         = "null";

                                    try { eventSite = dspChild.child("EVEN_LIST_SITE").getValue().toString();} catch (Exception e) {}

                                    EventItem e = new EventItem(count++, eventName, eventDate, eventDescrition,
                                            eventEloAvg, eventPlayerList, eventTotalMatch, eventTotalPlayer,eventSite);

                                    eventListItem.add(e);
                                }
                            }
                        }


                        // Unlike the year load, an empty result opens a dialog that leads back to
                        // the main screen.
                        if(eventListItem.size() >0 )
                        {
                            initPages(eventListItem.size(), eventListItem);
                            sIsSortAZ = true;
                            loadingEventList.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            ShowNoEventFound();
                        }

                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        ShowLoadingFailPopup();
                    }
                });

            }
        }, 400);


    }

    /**
     * Hides the search row and spinner before the dialog; its OK button dismisses it and goes to
     * MainActivity through onBackPressed.
     */
    public void ShowNoEventFound()
    {
        searchLayout.setVisibility(View.INVISIBLE);
        loadingEventList.setVisibility(View.INVISIBLE);

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle( getString(R.string.txt_load_failed)  );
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
     * Same flow as ShowNoEventFound with a retry message; used when the search read is cancelled.
     */
    public void ShowLoadingFailPopup()
    {
        searchLayout.setVisibility(View.INVISIBLE);
        loadingEventList.setVisibility(View.INVISIBLE);

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.txt_load_failed)  );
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

    @Override
    protected void onDestroy() {
        // myRef is still null if no read has been registered yet, so there is then no listener to
        // remove.
        if (myRef != null) myRef.removeEventListener(myRefListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Replaces the default back behaviour: closes this screen and starts MainActivity,
        // whichever screen opened this one.
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.event_menu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Ids that match no sort item are left to the superclass; the superclass result is
        // returned in every case.
        int id = item.getItemId();
        if (id == R.id.action_sort_by_name)
        {
            SortBy(SORT_BY_NAME, !sIsSortAZ);
        }
        else if (id == R.id.action_sort_by_elo_avg)
        {
            SortBy(SORT_BY_ELO_AVG, !sIsSortAZ);
        }
        else if (id == R.id.action_sort_by_total_match)
        {
            SortBy(SORT_BY_TOTAL_MATCH, !sIsSortAZ);
        }
        else if (id == R.id.action_sort_by_total_player)
        {
            SortBy(SORT_BY_TOTAL_PLAYER, !sIsSortAZ);
        }
        else if (id == R.id.action_sort_by_event_date)
        {
            SortBy(SORT_BY_EVENT_DATE, !sIsSortAZ);
        }
        return super.onOptionsItemSelected(item);
    }





}
