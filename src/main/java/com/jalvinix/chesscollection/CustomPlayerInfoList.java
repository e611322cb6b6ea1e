/*
 * Binds parallel arrays of player results into rows inflated from player_info, one per position,
 * showing the name, win, draw and loss counts, score, rank and a spinner of openings. The rank
 * shown is the position plus one, so the arrays must already be in ranking order. getCount reads
 * only the name array, so the others must be at least as long.
 */
package com.jalvinix.chesscollection;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class CustomPlayerInfoList extends BaseAdapter {
	Context context;
	public String[] m_player_name;
	public float[] m_win;
	public float[] m_lose;
	public float[] m_draw;
	public float[] m_score;
	public String[] m_openning_list;

	/**
	 * Parameters come in win, draw, lose order while the fields are assigned by name, so callers
	 * must pass draws before losses.
	 */
	public CustomPlayerInfoList(Context context, String[] player, float[] win, float[] draw, float[] lose, float[] score, String[] openning_list) {
		this.context = context;
		this.m_player_name = player;
		this.m_win = win;
		this.m_lose = lose;
		this.m_draw = draw;
		this.m_score = score;
		this.m_openning_list = openning_list;
	}

	@Override
	public int getCount() {
		return m_player_name.length;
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
		View rowView = inflater.inflate(R.layout.player_info, parent, false);
		TextView txtPlayerName = (TextView) rowView.findViewById(R.id.txtPlayerName);
		TextView txtWin = (TextView) rowView.findViewById(R.id.txtPlayerWin);
		TextView txtDraw = (TextView) rowView.findViewById(R.id.txtPlayerDraw);
		TextView txtLose = (TextView) rowView.findViewById(R.id.txtPlayerLose);
		TextView txtScore = (TextView) rowView.findViewById(R.id.txtPlayerScore);
		TextView txtRank = (TextView) rowView.findViewById(R.id.txtRank);
		Spinner openning = (Spinner) rowView.findViewById(R.id.openningDetail);
		
		txtPlayerName.setText(m_player_name[position]);
		// Counts are cast to int while the score keeps its float form, so 3.0 wins shows "3 W" and
		// a score of 5.5 shows "5.5".
		txtWin.setText((int)m_win[position]+" W");
		txtDraw.setText((int)m_draw[position]+" D");
		txtLose.setText((int)m_lose[position]+" L");
		txtScore.setText(""+m_score[position]);
		txtRank.setText(""+(position+1));

		// A blank or whitespace-only opening string hides the spinner; otherwise "B20,C42" yields
		// two entries, and any space after a comma is kept.
		if(m_openning_list[position].trim().length()>0){
			List<String> elements = Arrays.asList(m_openning_list[position].split(","));
			Log.d("LAN DEBUG PLAYER LIST", "m_openning_list["+position+"] = "+m_openning_list[position]);
			String str[] = elements.toArray(new String[elements.size()]);
			Log.d("LAN DEBUG PLAYER LIST", "str length = "+str.length);
			CustomAdapter<String> adapter = new CustomAdapter<String>(context, android.R.layout.simple_spinner_item, str);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			openning.setAdapter(adapter);
		}else{
			openning.setVisibility(View.INVISIBLE);
		}
			
		return rowView;
	}
}
