/*
 * One playback kind; PodcastPreferences reads it back by constant name.
 */
package com.alneza.zik;

/**
 * How the audio service plays. Intents carry it as the int PLAYER_TYPE, and screens always put 0,
 * so STREAM must stay the first constant.
 */
public enum PlayerType {
    STREAM
}
