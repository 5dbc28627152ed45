package com.E.L.I.lab.dev3939.andapps055;

/**
 * How tracks are played. STREAM is ordinal 0, the PLAYER_TYPE extra the screens send.
 */
public enum PlayerType
{
    STREAM
}
