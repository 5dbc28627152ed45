package com.E.L.I.lab.dev3939.andapps055;

import android.content.Context;

/**
 * The player preferences. Remote audio is streamed.
 */
public class PodcastPreferences
{
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
