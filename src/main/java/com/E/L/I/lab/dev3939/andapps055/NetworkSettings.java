package com.E.L.I.lab.dev3939.andapps055;

/**
 * The download cache settings read by the screens' cache sync tasks.
 */
public class NetworkSettings
{
    /**
     * True when downloaded copies count as cached (their flags are kept while the files exist).
     */
    public static boolean isWifiOnly()
    {
        return true;
    }

    /**
     * True when queued downloads may start now.
     */
    public static boolean isDownloadAllowed()
    {
        return NetworkChecker.isAvailable();
    }
}
