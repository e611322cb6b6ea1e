/*
 * Screen that lists the saved games from MyDatabaseSaveGameHelper in pages of 50 and lets the user
 * load, delete or sort them. Data flows onCreate → onLoadGameSaveDatabase → initPages → showPage →
 * showGametList: the full list sits in gameFilterListItem, and the slice for the current page sits
 * in gameShowList. A tap on a row opens a dialog whose choices either start PlayWithComputer with
 * that game's extras or delete the item and reload everything. Because tapped positions index
 * gameShowList, showPage must have run before any selection is handled. Page number, page count
 * and sort direction are static, so every instance of the activity shares them.
 */
package com.jalvinix.chesscollection;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SaveGameActivity extends AppCompatActivity {

    /**
     * gameListItem is the database result. After initPages, gameFilterListItem refers to that same
     * list object, so an in-place sort reorders both. gameShowList holds only the current page.
     */
    private ArrayList<SaveGameItem> gameListItem;
    private ArrayList<SaveGameItem> gameFilterListItem;
    private ArrayList<SaveGameItem> gameShowList;

    private CustomSaveListItem gameListAdapter;
    private ListView gameListView;
    private LinearLayout gameListLayout;
    private LinearLayout gameBoardLayout;
    private LinearLayout navigationGameLayout;
    private ImageButton btnGamePageBack;
    private TextView txtGamePages;
    private ImageButton btnGamePageNext;
    /**
     * Page size used both to work out sMaxPage and to slice gameFilterListItem into pages.
     */
    private static final int MAX_ITEM_PER_PAGE = 50;
    /**
     * Static state is shared across instances of the activity. sCurrentPage and sMaxPage are
     * zero-based, and sMaxPage is the index of the last page.
     */
    private static boolean sIsSortAZ = true;
    private static int sCurrentPage = 0;
    private static int sMaxPage = 0;

    private static final int SORT_BY_NAME = 1;
    private static final int SORT_BY_DATE = 2;
    private static final int SORT_BY_SIDE = 3;


    /**
     * Cell indexes run from 0 to Utils.BOARD_SIZE - 1 and match the R.id.cell_0 offsets used by
     * updateCell.
     */
    public static int[] currentBoardValue = new int[Utils.BOARD_SIZE];
    public static int[] currentBoardBackgroundValue = new int[Utils.BOARD_SIZE];

    /**
     * Hides the list, board and navigator until data arrives, so an empty database shows only the
     * no-game popup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_game);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Load ads into Banner Views
        final AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        gameListView = (ListView) findViewById(R.id.gameList);

        gameListItem = new ArrayList<SaveGameItem>();
        gameFilterListItem = new ArrayList<SaveGameItem>();
        gameShowList = new ArrayList<SaveGameItem>();

        txtGamePages = (TextView) findViewById(R.id.txtGamePages);
        btnGamePageBack = (ImageButton) findViewById(R.id.btnGamePageBack);
        btnGamePageNext = (ImageButton) findViewById(R.id.btnGamePageNext);

        gameListLayout = (LinearLayout) findViewById(R.id.gameListLayout);
        gameBoardLayout = (LinearLayout) findViewById(R.id.gameBoardLayout);
        navigationGameLayout = (LinearLayout) findViewById(R.id.navigationGameLayout);

        gameListLayout.setVisibility(View.INVISIBLE);
        gameBoardLayout.setVisibility(View.INVISIBLE);
        navigationGameLayout.setVisibility(View.INVISIBLE);

        // Assigns the reference rather than copying, so updateCellBackground writes straight into
        // Utils._boardBackgroundValue.
        currentBoardBackgroundValue = Utils._boardBackgroundValue;

        onLoadGameSaveDatabase();

    }

    /**
     * Called at start-up and after every delete. It rebuilds the screen from the database and
     * resets the view to page 0.
     */
    public void onLoadGameSaveDatabase() {

        gameListLayout.setVisibility(View.INVISIBLE);

        // Replaces the previous list entirely. Any sort the user applied earlier is lost, because
        // the items come back in database order.
        gameListItem = MyDatabaseSaveGameHelper.getInstance(this).getAllSaveItem();

        if (gameListItem.size() > 0) {
            initPages(gameListItem.size(), gameListItem);
            // Resets the flag so that the next sort request, which passes !sIsSortAZ, starts in
            // Z-A order.
            sIsSortAZ = true;
        }else{
            ShowNoGamePopup();
        }
    }

    public void initPages(int nGames, ArrayList<SaveGameItem> gameList){

        // For example, 120 games give (119)/50 = 2, which makes three pages indexed 0 to 2.
        sMaxPage = (nGames - 1) / MAX_ITEM_PER_PAGE; // 1-50 -> 1 page ( 0 ); 51-100 -> 2 pages ( 1 )
        sCurrentPage = 0;
        // Stores the list reference itself, so later paging reads this exact list, including any
        // sort already done on it.
        gameFilterListItem = gameList;

        // enable navigation button
        ShowNavigator(true, false);

        showPage(sCurrentPage);

        Log.d("LAN DEBUG GAME LIST", "initPages games = " + nGames + " sMaxPage = " + sMaxPage);
    }

    /**
     * The label uses sCurrentPage while the slice uses page. Every caller passes sCurrentPage,
     * which keeps the two in step.
     */
    public void showPage(int page){
        txtGamePages.setText((sCurrentPage + 1) + " / " + (sMaxPage + 1));

        gameShowList = new ArrayList<SaveGameItem>();

        int begin = page*MAX_ITEM_PER_PAGE;
        // The end index is capped at the list size. For example, page 2 of 120 items gives begin
        // 100 and end 120, so the page holds 20 rows.
        int end = begin + MAX_ITEM_PER_PAGE < gameFilterListItem.size() ? begin + MAX_ITEM_PER_PAGE : gameFilterListItem.size();
        for (int i = begin; i < end; i++)
            gameShowList.add(gameFilterListItem.get(i));

        Log.d("LAN DEBUG EVENT LIST", "showPage page = " + page + " showList size = " + gameShowList.size());
        showGametList(gameShowList);
    }

    public void showGametList(ArrayList<SaveGameItem> gameList) {

        // When the list is empty, nothing changes: the previous adapter stays and the layout keeps
        // its visibility.
        if(gameList.size()>0) {

            // Parallel arrays built by index. Element i of every array describes the same game.
            String[] m_game_name = new String[gameList.size()];
            String[] m_game_date = new String[gameList.size()];
            String[] m_game_fen = new String[gameList.size()];
            String[] m_game_side = new String[gameList.size()];
            

            for (int i = 0; i < gameList.size(); i++) {
                m_game_name[i] = gameList.get(i).getGameName();
                m_game_date[i] = gameList.get(i).getGameDate();
                m_game_fen[i] = gameList.get(i).getGameFen();
                m_game_side[i] = gameList.get(i).getGameSide();
            }

            // A new adapter is built for each page rather than updating the old one.
            gameListAdapter = new CustomSaveListItem(this,
                    m_game_name, m_game_date, m_game_fen, m_game_side, "");

            gameListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            gameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // position is relative to the page shown, so it matches the index in
                    // gameShowList.
                    onSelectGame(position);
                }
            });
            gameListView.setAdapter(gameListAdapter);
            gameListLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Final so that the dialog listener, which runs later, can capture pos.
     */
    public void onSelectGame(final int pos) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        LoadGame(pos);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        // Deletes the item at the page-relative position from gameShowList, then
                        // reloads from the database. That reload puts the user back on page 0.
                        MyDatabaseSaveGameHelper.getInstance(getBaseContext()).deleteSaveItem(gameShowList.get(pos));
                        onLoadGameSaveDatabase();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.txt_ask_for_load_delete_game))
                .setPositiveButton("Yes", dialogClickListener)
                .setNeutralButton("Delete", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();

    }

    /**
     * Ignores negative positions and an empty page, which leaves the activity open.
     */
    public void LoadGame(int pos){
        if(pos<0 || gameShowList.size() <= 0)
            return;

        // Intent
        String m_game_name = gameShowList.get(pos).getGameName();
        String m_game_date = gameShowList.get(pos).getGameDate();
        String m_game_fen = gameShowList.get(pos).getGameFen();
        String m_game_side = gameShowList.get(pos).getGameSide();
        Intent intent = new Intent(this, PlayWithComputer.class);
        intent.putExtra("EXTRA_MATCH_SIDE", m_game_side);
        intent.putExtra("EXTRA_FEN", m_game_fen);
        intent.putExtra("EXTRA_GAME_NAME", m_game_name);
        intent.putExtra("EXTRA_GAME_DATE", m_game_date);
        // The comparison ignores case. Only the side "black" adds the extra that tells the game
        // screen not to flip the board.
        if ( m_game_side.toLowerCase().equals("black") )
            intent.putExtra("EXTRA_GAME_AVOID_FLIP_BOARD", "YES");

        startActivity(intent);
        // The activity finishes after the launch, so going back from the game does not return to
        // this list.
        finish();
    }

    /**
     * Looks the views up again each time before showing them. The next button's icon is reset to
     * the forward arrow.
     */
    public void ShowNavigator(boolean show, boolean isOnPreview){

        if(!show){
            navigationGameLayout.setVisibility(View.INVISIBLE);
        }else {

            txtGamePages = (TextView) findViewById(R.id.txtGamePages);
            btnGamePageBack = (ImageButton) findViewById(R.id.btnGamePageBack);
            btnGamePageNext = (ImageButton) findViewById(R.id.btnGamePageNext);

            navigationGameLayout.setVisibility(View.VISIBLE);
            btnGamePageBack.setVisibility(View.VISIBLE);
            txtGamePages.setVisibility(View.VISIBLE);
            btnGamePageNext.setVisibility(View.VISIBLE);
            btnGamePageNext.setImageResource(R.drawable.ic_menu_forward);
        }
    }

    public void onGameNext(View view) {

        // When the page label is visible, the button moves forward and wraps from the last page to
        // page 0. Otherwise it restores the navigator and hides the board preview.
        if(txtGamePages.getVisibility() == View.VISIBLE){
            sCurrentPage++;
            if (sCurrentPage > sMaxPage)
                sCurrentPage = 0;

            showPage(sCurrentPage);
        }else{
            ShowNavigator(true, true);
            gameBoardLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Wraps the other way: going back from page 0 jumps to sMaxPage.
     */
    public void onGameBack(View view) {
        sCurrentPage--;
        if (sCurrentPage < 0)
            sCurrentPage = sMaxPage;
        showPage(sCurrentPage);
    }

    public void onClosePreview(View view){
        gameBoardLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The OK button goes through onBackPressed, so an empty list always takes the user back to
     * MainActivity.
     */
    public void ShowNoGamePopup(){

        AlertDialog alertDialog = new AlertDialog.Builder(SaveGameActivity.this).create();

        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.txt_load_failed));

        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string.txt_no_game));

        // Setting OK Button
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SaveGameActivity.this.onBackPressed();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Replaces the default back behaviour: it explicitly starts MainActivity and finishes this
     * screen.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Converts the FEN into one value per cell, then redraws every piece and background.
     * changeSide is passed through to the image lookups.
     */
    public void ShowPreview(String fen, boolean changeSide){

        gameBoardLayout.setVisibility(View.VISIBLE);

        currentBoardValue = Utils.convertFenToBoardValue(fen);
        for (int i = 0; i < Utils.BOARD_SIZE; i++) {
            updateCell(i, currentBoardValue[i], changeSide);
            updateCellBackground(i, Utils._boardBackgroundValue[i], changeSide);
        }
    }

    public void updateCell(int index, int value, boolean changeSide) {

        // This relies on the cell view ids being consecutive from R.id.cell_0 in index order. An
        // id outside that run would return a different view or null.
        ImageView image = (ImageView) findViewById(R.id.cell_0 + index);
        image.setImageResource(Utils.value2ImageId(value, changeSide));
        // Keeps the static board array matching what is drawn, because currentBoardValue is public
        // and others may read it.
        currentBoardValue[index] = value;
    }

    public void updateCellBackground(int index, int value, boolean changeSide) {
        ImageView image = (ImageView) findViewById(R.id.cell_0 + index);
        image.setBackgroundResource(Utils.value2ImageBgId(value, changeSide));
        // Because of the aliasing set up in onCreate, this write also changes
        // Utils._boardBackgroundValue.
        currentBoardBackgroundValue[index] = value;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_game_menu, menu);
        return true;
    }

    /**
     * Returns true for every item, including any that no branch handles.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_game_sort_by_name) {

            // Each request flips the shared direction flag. From the reset state (true), the first
            // sort runs Z-A and the next one A-Z. Name and date share the flag, so switching
            // criteria also flips the direction.
            SortBy(SORT_BY_NAME, !sIsSortAZ);

        }

        else if (id == R.id.action_game_sort_by_date) {

            SortBy(SORT_BY_DATE, !sIsSortAZ);

        }else if(id ==  R.id.action_game_delete_all){

            // Deletes every saved game only after a Yes confirmation, then reloads. With nothing
            // left, the reload shows the no-game popup.
            DialogInterface.OnClickListener dialogAskForDeleteAllListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            MyDatabaseSaveGameHelper.getInstance(getBaseContext()).deleteAllSaveItem();
                            onLoadGameSaveDatabase();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.txt_ask_for_delele_all))
                    .setPositiveButton("Yes", dialogAskForDeleteAllListener)
                    .setNegativeButton("No", dialogAskForDeleteAllListener).show();

        }

        return true;
    }

    /**
     * The sort works in place on gameFilterListItem, then starts paging again from page 0.
     */
    public void SortBy(final int sortId, final boolean sortAZ) {

        sIsSortAZ = sortAZ;

        // This is the same list object as gameFilterListItem, not a copy.
        ArrayList<SaveGameItem> sortList = gameFilterListItem;

        // Sort by name
        if ( sortId == SORT_BY_NAME) {
            Collections.sort(sortList, sIsSortAZ ? new GameNameComparatorAZ() : new GameNameComparatorZA());
        }

        // Sort by date
        else if ( sortId == SORT_BY_DATE) {
            Collections.sort(sortList, sIsSortAZ ? new GameDateComparatorAZ(): new GameDateComparatorZA());
        }

        initPages(gameFilterListItem.size(), sortList);

    }

    // Date
    public class GameDateComparatorZA implements Comparator<SaveGameItem> {
        /**
         * Uses String.compareTo with the operands swapped, which gives descending, case-sensitive
         * order. Dates are ordered by their text, not by any parsed value.
         */
        @Override
        public int compare(SaveGameItem lhs, SaveGameItem rhs) {
            return rhs.getGameDate().compareTo(lhs.getGameDate());
        }
    }

    /**
     * Ascending text order of the date strings, compared character by character.
     */
    public class GameDateComparatorAZ implements Comparator<SaveGameItem> {
        @Override
        public int compare(SaveGameItem lhs, SaveGameItem rhs) {
            return lhs.getGameDate().compareTo(rhs.getGameDate());
        }
    }

    // Name
    public class GameNameComparatorZA implements Comparator<SaveGameItem> {
        /**
         * Descending name order; uppercase letters sort before lowercase ones with
         * String.compareTo.
         */
        @Override
        public int compare(SaveGameItem lhs, SaveGameItem rhs) {
            return rhs.getGameName().compareTo(lhs.getGameName());
        }
    }

    /**
     * Ascending name order, case-sensitive.
     */
    public class GameNameComparatorAZ implements Comparator<SaveGameItem> {
        @Override
        public int compare(SaveGameItem lhs, SaveGameItem rhs) {
            return lhs.getGameName().compareTo(rhs.getGameName());
        }
    }
}
