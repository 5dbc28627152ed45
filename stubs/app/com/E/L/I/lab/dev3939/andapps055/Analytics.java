package com.E.L.I.lab.dev3939.andapps055;

/**
 * Stand-in for the analytics service: records nothing and sends nothing.
 */
public class Analytics
{
    public static void logEvent(String category, String action, String label)
    {
    }
}
