/*
 * Parses one "name percent%" entry of the kind PlayerInfo.finish builds. For "Sicilian Defense
 * 33.33%", the value 33.33 comes from the last token and the other tokens rejoin as the name.
 */
package com.jalvinix.chesscollection;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class OpenningInfo {

    public String m_open_name;
    public float m_percent;

    public OpenningInfo(String openStr)
    {
        List<String> openList = Arrays.asList(openStr.split(" "));
        String percent = openList.get(openList.size() - 1);
        // The last token must contain "%"; otherwise indexOf returns -1 and substring throws.
        int index = percent.indexOf("%");
        percent = percent.substring(0, index);
        Log.d("LAN DEBUG OPEN", "percent ->  " + percent);
        m_percent = Float.parseFloat(percent);
        m_open_name = "";

        for(int i = 0; i < openList.size() - 1; i++)
        {
            m_open_name = m_open_name + openList.get(i) + " ";
        }

        m_open_name = m_open_name.trim();
    }


    public float getPercent()
    {
        return m_percent;
    }

    @Override
    public String toString() {
        return m_open_name + " -> " + m_percent + "%";
    }
}
