/*
 * Holds one event's values as public fields, with a getter for each one except the id. The eight
 * string values match the ones CustomEventListItem takes as arrays.
 */
package com.jalvinix.chesscollection;

public class EventItem 
{
	public int m_event_id;
	public String m_event_name;
	public String m_event_date;
	public String m_event_description;
	public String m_event_elo_avg;
	public String m_event_player_list;
	public String m_event_total_match;
	public String m_event_total_player;
	public String m_event_site;

	/**
	 * Arguments are stored as given with no checks; numeric values such as the total and the
	 * rating average stay strings.
	 */
	public EventItem(int id,String name, String date, String description, String elo, String player_list, String total, String total_player, String site){
		this.m_event_id = id;
		this.m_event_name = name;
		this.m_event_date = date;
		this.m_event_description = description;
		this.m_event_elo_avg = elo;
		this.m_event_player_list = player_list;
		this.m_event_total_match = total;
		this.m_event_total_player = total_player;
		this.m_event_site = site;
	}

	public String getEventName() {
		return m_event_name;
	}

	public String getEventDate() {
		return m_event_date;
	}
	public String getEventDescription() {
		return m_event_description;
	}
	public String getEventEloAvg() {
		return m_event_elo_avg;
	}
	public String getEventPlayerList() {
		return m_event_player_list;
	}
	public String getEventTotalMatch() {
		return m_event_total_match;
	}
	public String getEventTotalPlayer() {
		return m_event_total_player;
	}
	public String getEventSite() {
		return m_event_site;
	}
}
