/*
 * Drives a single outbound call from start to report. The constructor builds the UserAgent with
 * itself as listener and points its media file at the configured audio. It then either registers
 * or goes straight to registerSuccessful, which places the INVITE. On pickup, a one-thread
 * scheduler queues a hang-up after the audio duration. Either that task or a remote hangup works
 * out the talk time from callPickTimeStamp. Failure paths report through Util.callApiAndExit with
 * duration 0. The timestamps, sipRequest and taskHandle are shared between SIP callbacks and the
 * scheduler thread.
 */
package com.mellatix.voice;

import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.sourceforge.sydelix.Config;
import net.sourceforge.sydelix.Logger;
import net.sourceforge.sydelix.media.AbstractSoundManager;
import net.sourceforge.sydelix.sip.Utils;
import net.sourceforge.sydelix.sip.core.useragent.SipListener;
import net.sourceforge.sydelix.sip.core.useragent.UserAgent;
import net.sourceforge.sydelix.sip.syntaxencoding.SipUriSyntaxException;
import net.sourceforge.sydelix.sip.transport.SipRequest;
import net.sourceforge.sydelix.sip.transport.SipResponse;

public class EventManager implements SipListener {

	public final static String PEERS_URL = "http://sydelix.sourceforge.net/";
	public final static String PEERS_USER_MANUAL = 
				PEERS_URL + "user_manual";
	private UserAgent userAgent;
	private boolean closed;
	private Logger logger;
                Date calledTimeStamp;
                Date callPickTimeStamp;
                Date callDisconnectTimeStamp;  
                SipRequest sipRequest;
       /**
        * A single thread runs the delayed hang-up task.
        */
       private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    ScheduledFuture<?> taskHandle;
                Runnable callDisconnectTask;

	public EventManager(String peersHome, Logger logger, AbstractSoundManager soundManager) {

		this.logger = logger;
        try {
            // Gives calledTimeStamp a fixed parsed time, so failure reports sent before makeACall
            // assigns it still pass a non-null value.
            calledTimeStamp = new SimpleDateFormat("yyyyMMddHHmmss").parse("19000101000000");
        } catch (ParseException ex) {
            java.util.logging.Logger.getLogger(EventManager.class.getName()).log(Level.SEVERE, null, ex);
        }

		closed = false;
                                 try {
			userAgent = new UserAgent(this, peersHome, logger, soundManager);
			// Reads Container.mellatixConfig, so MellatixVoice must publish the config before
			// constructing this object.
			userAgent.getConfig().setMediaFile(Container.mellatixConfig.getAudioFilePath());
                            // Without required registration, registerSuccessful(null) is called
                            // directly, which goes on to makeACall.
                            if (userAgent.getConfig().isRegistrationRequired()) {
				register();
			} else {
                                                registerSuccessful(null);
			}

                                } catch (SocketException e) {

                                            System.out.println("Peers sip port unavailable, about to leave. Error");
                                            Util.callApiAndExit(userAgent, 0, calledTimeStamp, logger);
                                }
	}

	public void registering(SipRequest sipRequest) {
		System.out.println("Registering...");
	}

	public void registerFailed(SipResponse sipResponse) {
                System.out.println("Register failed...");
                Util.callApiAndExit(userAgent, 0, calledTimeStamp, logger);
	}
	
	public void registerSuccessful(SipResponse response) {
		System.out.println("Register successful...");
		if (closed) {
			userAgent.close();
			System.exit(0);
		}
                               else {
                                            makeACall();
                               }
	}

	public void calleePickup(SipResponse sipResponse) {
                System.out.println("Callee pickup...");
                callPickTimeStamp = new Date();
                callDisconnectTask = new Runnable() {
                            @Override
                            public void run() {
                                       disconnectCallApiAndExit();
                            }
                      };
                // The delay is the audio duration in seconds; with 30, terminate runs 30 s after
                // pickup unless cancelled first.
                taskHandle = scheduler.schedule(callDisconnectTask, Container.mellatixConfig.getAudioFileDuration(), TimeUnit.SECONDS);
	}

	public void error(SipResponse sipResponse) {
                System.out.println("Error..." + sipResponse);
                Util.callApiAndExit(userAgent, 0, calledTimeStamp, logger);
	}
	
	public void incomingCall(SipRequest sipRequest, SipResponse provResponse) {
		
	}
	
	public void remoteHangup(SipRequest sipRequest) {
                System.out.println("Remote hangup...");
		callDisconnectTimeStamp = new Date();
                            // Cancels the pending hang-up; if it is already running, it sends the only report.
                            if (taskHandle != null && !taskHandle.cancel(false)) {
		     return;
                   }
                // Whole seconds from pickup to hangup, with the fraction dropped; pickup at 10.0 s
                // and hangup at 35.9 s gives 25.
                int callDuration = (int) ((this.callDisconnectTimeStamp.getTime() - this.callPickTimeStamp.getTime())/1000);
                System.out.println("remoteHangup callDuration :: " + callDuration);
                Util.callApiAndExit(userAgent, callDuration, calledTimeStamp, logger);
	}
	
	public void ringing(SipResponse sipResponse) {
                System.out.println("Ringing...");
	}
	
	/**
	 * Registers the user agent, no registration period is specified and
	 * therefore default value is used.
	 * 
	 * @see UserAgent#register()
	 */
	public void register() {
                            // Reports with duration 0 instead of dereferencing a missing user
                            // agent.
                            if (userAgent == null) {
                                 Util.callApiAndExit(userAgent, 0, calledTimeStamp, logger);
                                 return;
                            }
		Config config = userAgent.getConfig();
            // A REGISTER is sent only when a password is configured; else registration fails.
            if (config.getPassword() != null) {
                try {
                    userAgent.register();
                } catch (SipUriSyntaxException e) {
                    System.out.println(e.getMessage());
                    Util.callApiAndExit(userAgent, 0, calledTimeStamp, logger);
                }
        } else {
                // With no password set, this goes down the same path as a server rejection and
                // reports duration 0.
                registerFailed(null);
        }
	}

	private void makeACall() {
		// numberToBeCalled 100 with domain d builds "sip:100@d".
		String uri = String.format("sip:%s@%s",
                 Container.mellatixConfig.numberToBeCalled, userAgent.getConfig().getDomain());
		String callId = Utils.generateCallID(userAgent.getConfig().getLocalInetAddress());
		try {
			sipRequest = userAgent.invite(uri, callId);
                                                // Updated only after invite returns, so a failed
                                                // invite reports with the earlier constructor value.
                                                calledTimeStamp = new Date();
		} catch (SipUriSyntaxException e) {
			logger.error(e.getMessage(), e);
                                                Util.callApiAndExit(userAgent, 0, calledTimeStamp, logger);
		}
	}

        /**
         * Runs on the scheduler thread when the audio duration elapses; the call is terminated
         * before timing so the reported duration roughly matches the scheduled delay.
         */
        private void disconnectCallApiAndExit() {
                        userAgent.terminate(sipRequest);
                        callDisconnectTimeStamp = new Date();
                        int callDuration = (int) ((this.callDisconnectTimeStamp.getTime() - this.callPickTimeStamp.getTime())/1000);
                        Util.callApiAndExit(userAgent, callDuration, calledTimeStamp, logger);
        }

}
