/*
 * Binds parallel arrays of game records into rows inflated from record_item. Each row shows both
 * players with their ratings, the match date, moves text, ECO code, round, and a win, lose or draw
 * label for each side. The ECO code is also translated through Utils into a one-entry spinner, and
 * the info button shows the event name and date in a dialog. When a user filter is set, the first
 * player name that contains it is drawn in blue. Every array is read at the same position, and
 * getCount uses only the event name array.
 */
package com.jalvinix.chesscollection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

public class CustomRecordListItem extends BaseAdapter {
	Context context;
	public String[] m_event_name;
	public String[] m_event_date;
	public String[] m_match_date;
	public String[] m_round;
	public String[] m_result;
	public String[] m_white_player;
	public String[] m_white_elo;
	public String[] m_black_player;
	public String[] m_black_elo;
	public String[] m_moves;
	public String[] m_eco;
	public String[] m_pgn;
	public String[] m_comment_id;

	String userFilter;

	public CustomRecordListItem(Context context, String[] event_name, String[] event_date, String[] match_date, String[] round, String[] result,
			String[] white_player, String[] white_elo, String[] black_player, String[] black_elo, String[] moves, 
			String[] eco, String[] pgn, String[] comment_id, String firstUser) {
		this.context = context;
		this.m_event_name = event_name;
		this.m_event_date = event_date;
		this.m_match_date = match_date;
		this.m_round = round;
		this.m_result = result;
		this.m_white_player = white_player;
		this.m_white_elo = white_elo;
		this.m_black_player = black_player;
		this.m_black_elo = black_elo;
		this.m_moves = moves;
		this.m_eco = eco;
		this.m_pgn = pgn;
		this.m_comment_id = comment_id;
		this.userFilter = firstUser;
	}

	@Override
	public int getCount() {

		// The event name array alone sets the row count, so each other array must be at least as
		// long.
		return m_event_name.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


		LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.record_item, parent, false);
		TextView txtWhitePlayerName = (TextView) rowView.findViewById(R.id.txtWhitePlayerName);
		TextView txtBlackPlayerName = (TextView) rowView.findViewById(R.id.txtBlackPlayerName);
		TextView txtDate = (TextView) rowView.findViewById(R.id.txtDate);
		TextView txtMoves = (TextView) rowView.findViewById(R.id.txtMoves);
		TextView txtEco = (TextView) rowView.findViewById(R.id.txtEco);
		TextView txtResultWhite = (TextView) rowView.findViewById(R.id.txtResultWhite);
		TextView txtResultBlack = (TextView) rowView.findViewById(R.id.txtResultBlack);
		TextView txtRound = (TextView) rowView.findViewById(R.id.txtRound);
		Spinner recordEcoDetail = (Spinner) rowView.findViewById(R.id.recordEcoDetail);
		ImageView btnRecordMoreInfo = (ImageView) rowView.findViewById(R.id.btnRecordMoreInfo);
		
		rowView.setBackgroundResource((position % 2 == 0) ? R.drawable.item_background : R.drawable.item_background_2);
		
		txtDate.setText(m_match_date[position]);
		txtMoves.setText(m_moves[position]);
		txtEco.setText(m_eco[position]);
		txtWhitePlayerName.setText(m_white_player[position] + " (" + m_white_elo[position]+")");
		txtBlackPlayerName.setText(m_black_player[position] + " (" + m_black_elo[position]+")");
		// Round 3 shows as "R3".
		txtRound.setText("R" + m_round[position]);
		
		// Results are matched as substrings and checked in this order; any text that matches none,
		// such as "*", shows "???" on both sides.
		if(m_result[position].indexOf("1-0")>=0){
			txtResultWhite.setText("Win");
			txtResultBlack.setText("Lose");
		}else if(m_result[position].indexOf("0-1")>=0){
			txtResultWhite.setText("Lose");
			txtResultBlack.setText("Win");
		}else if(m_result[position].indexOf("1/2-1/2")>=0){
			txtResultWhite.setText("Draw");
			txtResultBlack.setText("Draw");
		}else{ 
			txtResultWhite.setText("???");
			txtResultBlack.setText("???");
		}

		//set text blue color if this user is matched
		if(userFilter!=null){
			// Matching runs on the shown text, which includes the rating in brackets, and is case
			// sensitive; because of the else branch, when both names contain the filter only white
			// is coloured.
			if(txtWhitePlayerName.getText().toString().indexOf(userFilter)>=0){
				txtWhitePlayerName.setTextColor(Color.BLUE);
			}else if(txtBlackPlayerName.getText().toString().indexOf(userFilter)>=0){
				txtBlackPlayerName.setTextColor(Color.BLUE);
			}
		}
		
		// Disable focus on text views
		txtDate.setFocusableInTouchMode(false);
		txtMoves.setFocusableInTouchMode(false);
		txtEco.setFocusableInTouchMode(false);
		txtWhitePlayerName.setFocusableInTouchMode(false);
		txtBlackPlayerName.setFocusableInTouchMode(false);
		txtRound.setFocusableInTouchMode(false);
		txtResultWhite.setFocusableInTouchMode(false);
		txtResultBlack.setFocusableInTouchMode(false);

		//get ECO detail info
		String openning[] = new String[1];
		// The spinner holds only the translated opening name, so its drop-down has a single entry.
		openning[0] = Utils.TranslateEco(m_eco[position]);
		CustomAdapter<String> dataAdapter = new CustomAdapter<String>(context,
				android.R.layout.simple_spinner_item, openning);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		recordEcoDetail.setAdapter(dataAdapter);

		// Captured once per row, so the click listener shows the event name above its date.
		final String msg = m_event_name[position]+"\n"+m_event_date[position];
		
		btnRecordMoreInfo.setClickable(true);
		btnRecordMoreInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle("Event info");
				alertDialog.setMessage(msg);
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				alertDialog.show();

			}
		});

		return rowView;
	}

}
