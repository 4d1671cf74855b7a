package com.mellatix.voice;

public class Container {
    /**
     * Shared config for the whole process. It is null until MellatixVoice sets it.
     */
    public static MellatixConfig mellatixConfig;
}
