/*
 * Collects one player's results and openings over many games, then summarizes them. Callers add
 * wins, losses, draws and opening names, then call finish. finish sets the score and replaces the
 * comma-separated opening list with "[Elo x]" followed by each distinct opening and its percent
 * share, the entry form that OpenningInfo parses.
 */
package com.jalvinix.chesscollection;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayerInfo {
    public String m_player_name;
    public String m_elo;
    public float m_win;
    public float m_lose;
    public float m_draw;
    public float m_score;// win = 1, draw = 0.5, lose = 0
    public String m_openning_list;

    public PlayerInfo(String playerName, String elo)
    {
        m_player_name = playerName;
        m_win = 0;
        m_lose = 0;
        m_draw = 0;
        m_score = 0;
        m_elo = elo;
        m_openning_list = "";
    }

    public String getPlayerName()
    {
        return m_player_name;
    }

    public float getNumberWin()
    {
        return m_win;
    }

    public float getNumberLose()
    {
        return m_lose;
    }

    public float getNumberDraw()
    {
        return m_draw;
    }

    public float getTotalScore()
    {
        return m_score;
    }

    public String getPlayerElo()
    {
        return m_elo;
    }

    public String getOpenList()
    {
        return m_openning_list;
    }

    public void addWin()
    {
        m_win += 1;
        Log.d("LAN DEBUG finish", m_player_name + " -> addWin -> " + m_win);
    }

    public void addLose()
    {
        m_lose += 1;
        Log.d("LAN DEBUG finish", m_player_name + " -> addLose -> " + m_lose);
    }

    public void addDraw()
    {
        m_draw += 1;
        Log.d("LAN DEBUG finish", m_player_name + " -> addDraw -> " + m_draw);
    }

    /**
     * Joins names with commas, so an opening name that itself contains a comma splits into two
     * entries when finish parses the list.
     */
    public void addOpenning(String newOpenning)
    {
        if(!m_openning_list.equals(""))
        {
            m_openning_list += ",";
            m_openning_list += newOpenning;
        }
        else
        {
            m_openning_list = newOpenning;
        }
    }

    /**
     * Must run after all add calls, because it overwrites m_openning_list with formatted text; a
     * later addOpenning or a second finish would treat that text as opening names.
     */
    public void finish()
    {
        // With 3 wins and 2 draws the score is 3 + 2 / 2 = 4.0; losses add nothing.
        m_score = m_win + m_draw / 2;

        Log.d("LAN DEBUG finish", "--------------------- analyze player = |" + m_player_name + "|");
        Log.d("LAN DEBUG finish", m_player_name + " -> m_win = " + m_win);
        Log.d("LAN DEBUG finish", m_player_name + " -> m_draw = " + m_draw);
        Log.d("LAN DEBUG finish", m_player_name + " -> m_lose = " + m_lose);
        Log.d("LAN DEBUG finish", m_player_name + " -> m_openning_list = " + m_openning_list);

        //parsing openning
        if(!m_openning_list.equals("") && m_openning_list.length() > 0)
        {
            List<String> openList = Arrays.asList(m_openning_list.split(","));
            int total = openList.size();
            Log.d("LAN DEBUG finish", m_player_name + " -> total = " + total);
            List<String> resultList = new ArrayList<>();
            for(int i = 0; i < total; i++)
            {
                Log.d("LAN DEBUG finish", m_player_name + " -> openning i = " + i);
                // The count is taken over the whole joined string and divided by the number of
                // entries: for "A,B,A" (total 3), a count of 2 for "A" gives 2 / 3 * 100 = 66.67.
                float countingResult = Utils.countOfOccurrences(m_openning_list, openList.get(i));
                Log.d("LAN DEBUG finish", m_player_name + " -> countOfOccurrences = " + countingResult);

                float percent = (countingResult / total) * 100;
                String percentStr = String.format("%.2f", percent);
                Log.d("LAN DEBUG finish", m_player_name + " -> percent = " + percent);
                String openInfo = openList.get(i) + " " + percentStr + "%";

                // Each repeat of an opening yields the same string, so only its first appearance
                // is kept and the list follows first-appearance order.
                if(!resultList.contains(openInfo))
                {
                    resultList.add(openInfo);
                }
            }

            // Rejoins the distinct entries with commas; the Elo entry is put in front afterwards.
            m_openning_list = resultList.get(0);
            for(int j = 1; j < resultList.size(); j++)
            {
                m_openning_list += ",";
                m_openning_list += resultList.get(j);
            }


            m_openning_list= "[Elo " + m_elo + "]," + m_openning_list;

        }
        else
        {
            // With no openings the list holds only the Elo entry, such as "[Elo 2500]".
            m_openning_list= "[Elo " + m_elo + "]";
        }

    }
}
