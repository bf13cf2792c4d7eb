package com.mivorio.dev662530.app850641;

/**
 * How the audio service plays a track. STREAM comes first: the screens send its ordinal, 0, as
 * the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
