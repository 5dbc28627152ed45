package com.E.L.I.lab.dev3939.andapps055;

/**
 * Formats a playback position in milliseconds as m:ss.
 */
public class TimeFormatter
{
    public static String format(int millis)
    {
        int seconds = millis / 1000 % 60;
        return (millis / 60000) + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
