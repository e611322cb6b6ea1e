/*
 * Binds parallel string arrays, one entry per event, into list rows inflated from event_item, with
 * getView doing the work for each position. Each row shows name, date, player count and average
 * rating. A bracketed comma list fills a player spinner, and a comma list of sites fills a spinner
 * whose choice opens that address in a WebView dialog. The info button shows a dialog built from
 * the match total and the reformatted description. All arrays are read at the same position, and
 * getCount reads only the name array, so every other array must be at least as long.
 */
package com.jalvinix.chesscollection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class CustomEventListItem extends BaseAdapter {
	Context context;
	/**
	 * Each array holds one value per event and is read only at the matching position; the
	 * constructor keeps the caller's arrays rather than copies.
	 */
	public String[] m_event_name;
	public String[] m_event_date;
	public String[] m_event_description;
	public String[] m_event_elo_avg;
	public String[] m_event_player_list;
	public String[] m_event_total_match;
	public String[] m_event_total_player;
	public String[] m_event_site;

	String userFilter;
	public CustomEventListItem(Context context, String[] event_name, String[] event_date, String[] event_description, String[] event_elo_avg, String[] event_player_list, String[] event_total_match, String[] event_total_player, String[] event_site, String firstUser) {
		this.context = context;
		this.m_event_name = event_name;
		this.m_event_date = event_date;
		this.m_event_description = event_description;
		this.m_event_elo_avg = event_elo_avg;
		this.m_event_player_list = event_player_list;
		this.m_event_total_match = event_total_match;
		this.m_event_total_player = event_total_player;
		this.m_event_site = event_site;
		this.userFilter = firstUser;
	}

	@Override
	public int getCount() {
		// The row count comes from the name array alone, so every companion array must have at
		// least this many entries.
		return m_event_name.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than event data, so a caller gets back the index it
		// passed in.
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
		View rowView = inflater.inflate(R.layout.event_item, parent, false);
		TextView txtEventName = (TextView) rowView.findViewById(R.id.txtEventName);
		TextView txtEventDate = (TextView) rowView.findViewById(R.id.txtEventDate);
		TextView txtTotalPlayer = (TextView) rowView.findViewById(R.id.txtTotalPlayer);
		TextView txtEloAvg = (TextView) rowView.findViewById(R.id.txtEloAvg);
		TextView txtSite = (TextView) rowView.findViewById(R.id.txtSite);
		Spinner eventPlayerList = (Spinner) rowView.findViewById(R.id.eventPlayerList);
		Spinner eventSiteList = (Spinner) rowView.findViewById(R.id.eventSiteList); 

		ImageView btnMoreInfo = (ImageView) rowView.findViewById(R.id.btnMoreInfo);

		// Even positions get item_background and white name text, odd ones item_background_2 and
		// black text, giving alternating stripes.
		rowView.setBackgroundResource((position % 2 == 0) ? R.drawable.item_background : R.drawable.item_background_2);
		
		txtEventName.setTextColor( ((position % 2 == 0)?Color.WHITE:Color.BLACK) );
		
		txtEventName.setText(m_event_name[position]);
		txtEventDate.setText(m_event_date[position]);
		txtTotalPlayer.setText(m_event_total_player[position]);
		txtEloAvg.setText(m_event_elo_avg[position]);

		// Disable focus on text views
		txtEventName.setFocusableInTouchMode(false);
		txtEventDate.setFocusableInTouchMode(false);
		txtTotalPlayer.setFocusableInTouchMode(false);
		txtEloAvg.setFocusableInTouchMode(false);

		String[] player_list;
		// A list with no comma, such as a single name, leaves the player spinner without an
		// adapter.
		int count = Utils.countOfOccurrences(m_event_player_list[position], ",");
		if(count > 0){
			player_list = new String[count+1];
			String tmp = m_event_player_list[position].replace('[',' ');
			tmp = tmp.replace(']',' ');
			tmp = tmp.trim();	
			// For "[a, b]" the count is 1, the array gets 2 slots, and splitting "a, b" gives "a"
			// and " b", keeping the space after each comma.
			List<String> elements = Arrays.asList(tmp.split(","));
			int i, start =0;
			for(i=0; i < player_list.length; i++){
				player_list[start++] = elements.get(i);
			}

			CustomAdapter<String> dataAdapter = new CustomAdapter<String>(context,
					android.R.layout.simple_spinner_item, player_list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			eventPlayerList.setAdapter(dataAdapter);
		}

		String des = "";
		boolean need_warning = false;
		int comma_count=0;
		// Line breaks go into a copy, so binding the same row again leaves the stored text as it was.
		des = m_event_description[position].replace("),", "),\n");
		des = des.replace(". ", ". \n");

		comma_count = Utils.countOfOccurrences(des, ",");

		// A description with 7 to 11 commas and none of "()/=+" is treated as a bare participant list
		if(comma_count>=7 && comma_count<= 11){
			String tmp = "()/=+";
			for(int i=0; i < tmp.length(); i++){
				if(des.indexOf(tmp.substring(i,i+1)) >=0){
					need_warning = false;
					break;
				}else{
					need_warning = true;
				}
			}
		}
		if(des.equals("null")) des = "";		


		// For a total of 12 the message starts "Total matches : 12" and a line break, then the
		// participant notice when need_warning is set, then the description; it is built once per
		// row and captured by the click listener.
		final String msg  ="Total matches : "+m_event_total_match[position]+"\n"+ (need_warning? context.getString(R.string.txt_participant_info)+"\n":"")+des;
		btnMoreInfo.setClickable(true);
		btnMoreInfo.setOnClickListener(new View.OnClickListener() {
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

		if(!m_event_site[position].equals("null")){
			// For "a,b" one comma gives 3 slots, filled with "Select", "a" and "b".
			String[] site_list = new String[Utils.countOfOccurrences(m_event_site[position], ",") + 2];//merge result into array start with Select label
			int i, array_index=0;
			String site="";

			site_list[array_index++] = "Select";
			for( i=0; i < m_event_site[position].length(); i++){

				char tmp = m_event_site[position].charAt(i);
				// The final character is appended before it closes the last entry, so "a,b"
				// yields "a" and "b".
				if(tmp != ','){
					site += tmp;
				}
				if(tmp == ',' || (i == m_event_site[position].length() -1) ){ //end of string, add last one 
					site_list[array_index++] = site;
					site = "";
				}
			}

			CustomAdapter<String> dataAdapter = new CustomAdapter<String>(context,
					android.R.layout.simple_spinner_item, site_list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			eventSiteList.setAdapter(dataAdapter);

			final String site_list_cpy[] = site_list;
			eventSiteList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {

					// The Select entry sits at index 0, which the spinner reports when first
					// shown, so only a real site choice loads a page.
					if(!site_list_cpy[position].equals("Select")){

						alert = new AlertDialog.Builder(context);
						alert.setTitle("Loading");
						// A one-element array lets the page listener, which can capture only a
						// final local, reach the dialog that is assigned after show returns.
						final AlertDialog[] shown = new AlertDialog[1];
						WebView wv = new WebView(context);
						wv.loadUrl(site_list_cpy[position]);
						wv.setWebViewClient(new WebViewClient() {
							@Override
							public void onPageFinished(WebView view, String url)
							{
								// Clearing the shown dialog's "Loading" title marks the page as loaded.
								shown[0].setTitle("");
							}

						});

						alert.setView(wv);
						alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

								dialog.dismiss();

							}
						});

						shown[0] = alert.show();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}else{
			// With no site, the spinner and its label are hidden but still take up their space,
			// since INVISIBLE is used rather than GONE.
			eventSiteList.setVisibility(View.INVISIBLE);
			txtSite.setVisibility(View.INVISIBLE);
		}

		return rowView;
	}


	/**
	 * One builder field is shared by every row and replaced on each site selection.
	 */
	public AlertDialog.Builder alert;
}
