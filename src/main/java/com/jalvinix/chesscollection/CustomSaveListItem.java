/*
 * Binds parallel arrays of saved games into rows inflated from save_item, showing the name, date
 * and side. Clicks on the info icon and on the preview text both go to the hosting activity's
 * ShowPreview with the stored FEN. Previews open only when the context is a SaveGameActivity; with
 * any other context both clicks do nothing.
 */
package com.jalvinix.chesscollection;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomSaveListItem extends BaseAdapter {
	Context context;
	public String[] m_game_name;
	public String[] m_game_date;
	public String[] m_game_fen;
	public String[] m_game_side;

	String userFilter;

	public CustomSaveListItem(Context context, String[] game_name, String[] game_date, String[] game_fen , String[] game_side, String firstUser) {
		this.context = context;
		this.m_game_name = game_name;
		this.m_game_date = game_date;
		this.m_game_fen = game_fen;
		this.m_game_side = game_side;
		this.userFilter = firstUser;
	}

	@Override
	public int getCount() {

		// Only the name array sets the count, so the other three arrays must be at least as long.
		return m_game_name.length;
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.save_item, parent, false);
		TextView txtGameName = (TextView) rowView.findViewById(R.id.txtGameName);
		TextView txtGameDate = (TextView) rowView.findViewById(R.id.txtGameDate);
		TextView txtGameSide = (TextView) rowView.findViewById(R.id.txtGameSide);
		TextView txtPreview = (TextView) rowView.findViewById(R.id.txtPreview);
		ImageView btnSaveGameInfo = (ImageView) rowView.findViewById(R.id.btnSaveGameInfo);

		rowView.setBackgroundResource((position % 2 == 0) ? R.drawable.item_background : R.drawable.item_background_2);
		txtGameName.setText(m_game_name[position]);
		txtGameDate.setText(m_game_date[position]);
		txtGameSide.setText(m_game_side[position]);

		// The side is compared without regard to case, so "White" or "WHITE" gives white text and
		// any other value gives black text.
		if(m_game_side[position].toLowerCase().equals("white")){
			txtGameSide.setTextColor(Color.WHITE);
		}else{
			txtGameSide.setTextColor(Color.BLACK);
		}

		// Disable focus on text views
		txtGameName.setFocusableInTouchMode(false);
		txtGameDate.setFocusableInTouchMode(false);
		txtGameSide.setFocusableInTouchMode(false);


		btnSaveGameInfo.setClickable(true);
		btnSaveGameInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The second argument is true for every side other than white: "black" passes true
				// and "White" passes false.
				if(context instanceof com.jalvinix.chesscollection.SaveGameActivity){
					((SaveGameActivity)context).ShowPreview(m_game_fen[position],!m_game_side[position].toLowerCase().equals("white"));
				}
			}
		});

		txtPreview.setClickable(true);
		// The preview text repeats the info icon's action, so either tap opens the same preview.
		txtPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(context instanceof com.jalvinix.chesscollection.SaveGameActivity){
					((SaveGameActivity)context).ShowPreview(m_game_fen[position],!m_game_side[position].toLowerCase().equals("white"));
				}
			}
		});
		return rowView;
	}
}
