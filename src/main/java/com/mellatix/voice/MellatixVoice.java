/*
 * Validates command-line arguments and fills a MellatixConfig from args[1] to args[5]. It then
 * publishes that config through Container. After that it creates the file logger, sound manager
 * and Registration, all rooted at the home directory in args[4]. Finally it builds EventManager,
 * whose constructor starts registration and the call.
 */
package com.mellatix.voice;

import net.sourceforge.sydelix.FileLogger;
import net.sourceforge.sydelix.Logger;
import net.sourceforge.sydelix.javaxsound.JavaxSoundManager;
import net.sourceforge.sydelix.media.AbstractSoundManager;

public class MellatixVoice {

    private EventManager eventManager;
    private Registration registration;
    private Logger logger;

    public MellatixVoice(String[] args) {
        // At least six arguments are required; args[0] is printed but not stored.
        if (args == null || args.length < 6) {
            System.out.println("Invalid argument count");
            System.exit(0);
        }
        // An empty home directory falls back to the current directory.
        if (args[4].isEmpty()) {
            args[4] = ".";
        }
        // Checked before Integer.parseInt below, so input that Util.isNumeric rejects exits here.
        if (!Util.isNumeric(args[3])) {
            System.out.println("Invalid audio file duration");
            System.exit(0);
        }
        for (int i = 0; i < 6; i++) {
            System.out.println("Argument " + i + ": " + args[i]);
        }

        MellatixConfig mellatixConfig = new MellatixConfig();
        mellatixConfig.setNumberToBeCalled(args[1]);
        mellatixConfig.setAudioFilePath(args[2]);
        mellatixConfig.setAudioFileDuration(Integer.parseInt(args[3]));
        String peersHome = args[4];
        mellatixConfig.setUniqueId(args[5]);
        // Must come before the EventManager construction, whose constructor reads this config.
        Container.mellatixConfig = mellatixConfig;
        logger = new FileLogger(peersHome);
        AbstractSoundManager soundManager = new JavaxSoundManager(false, logger, peersHome);
        registration = new Registration(logger);
        eventManager = new EventManager(peersHome, logger, soundManager);
    }

}
