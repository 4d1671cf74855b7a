/*
 * A plain holder for one call's target number, audio file, duration and id, with a getter and
 * setter for each.
 */
package com.mellatix.voice;

/**
 * Settings for one outbound call, filled from the command line by MellatixVoice. Fields are
 * package-private, and EventManager reads numberToBeCalled directly.
 */
public class MellatixConfig {

    String numberToBeCalled;
    String audioFilePath;
    /**
     * Seconds. It is parsed from args[3], and EventManager uses it as the hang-up delay after
     * pickup.
     */
    int audioFileDuration;
    String uniqueId;

    public MellatixConfig() {
    }

    public String getNumberToBeCalled() {
        return numberToBeCalled;
    }

    public void setNumberToBeCalled(String numberToBeCalled) {
        this.numberToBeCalled = numberToBeCalled;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    public void setAudioFilePath(String audioFilePath) {
        this.audioFilePath = audioFilePath;
    }

    public int getAudioFileDuration() {
        return audioFileDuration;
    }

    public void setAudioFileDuration(int audioFileDuration) {
        this.audioFileDuration = audioFileDuration;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

}
