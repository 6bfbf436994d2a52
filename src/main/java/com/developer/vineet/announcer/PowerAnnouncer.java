/*
 * Speaks battery and charger messages through one shared TextToSpeech engine that is created, used
 * and shut down on a private looper thread. Callers use getInstance and then initialiseAnnouncer.
 * While no engine is ready, initialiseAnnouncer starts a new thread, posts an init message and
 * remembers the requested announcement, which onInit replays once the engine reports success. If
 * an engine is ready, the announcement is queued at once. startAnnouncing turns an announcement
 * type into timed speak, stop and close messages. The close message shuts the engine down and
 * quits the thread, so the next request starts over. initFlag is set by onInit, is cleared by a
 * close or a failed init, and gates use of the engine.
 */
package com.developer.vineet.announcer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;

/**
 * Class PowerAnnouncer is a wrapper class for TextToSpeach on top which manages all text to speach annoucements.
 */
public class PowerAnnouncer  implements TextToSpeech.OnInitListener
{
    private static PowerAnnouncer announcer = null;
    private boolean initFlag = false;
    private TextToSpeech textToSpeach = null;
    /**
     * Message codes for the looper thread. The handler dispatches on arg1, while startAnnouncing
     * also sets what, so that hasMessages and removeMessages, which match on what, can find
     * pending speech.
     */
    private final int INIT_SPEACH_ENGINE = 1;
    private final int START_SPEAKING = 2;
    private final int STOP_SPEAKING = 3;
    private final int CLOSE_SPEACH_ENGINE = 4;
    /**
     * Public announcement types that callers pass in; any other value queues nothing.
     */
    public static final int LOW_BATTERY = 101;
    public static final int CHARGER_CONNECTED = 102;
    public static final int FULL_BATTERY = 103;
    public static final int CHRGER_REMOVED = 104;

    private LooperThread looperThread = null;
    /**
     * Announcement waiting for the engine to become ready; -1 means none. It is overwritten on
     * each call, so onInit replays only the latest request.
     */
    private int ANNOUNCEMENT_TYPE =  -1;

    public PowerAnnouncer()
    {

    }

    public static PowerAnnouncer getInstance()
    {
        if(announcer == null)
        {
            announcer = new PowerAnnouncer();
        }
        return announcer;
    }

    /**
     * Returns true when a new engine startup was begun, and false when a ready engine was used
     * directly. Example: a low-battery call while no engine exists returns true, and the warning
     * is spoken only after onInit succeeds. A second call during that startup still sees initFlag
     * false, so it starts another thread and replaces the pending type.
     */
    public boolean initialiseAnnouncer(Context ctx,int announceType)
    {
        boolean status = false;
        if(initFlag == false)
        {
            if(looperThread != null)
            {
                // A startup that never reported ready, or an engine that failed, is released first.
                looperThread.getHandler().getLooper().quit();
                if(textToSpeach != null)
                    textToSpeach.shutdown();
            }
            looperThread = new LooperThread();
            looperThread.start();
            // wait until the looper thread has created its handler
            Handler hndl = looperThread.getHandler();
            while(true)
            {
                if(hndl!=null)
                    break;
                hndl = looperThread.getHandler();
            }
            if(hndl!=null)
            {

                Message msg =  hndl.obtainMessage();
                msg.arg1  = INIT_SPEACH_ENGINE;
                msg.obj = ctx.getApplicationContext();
                boolean sent = hndl.sendMessage(msg);
                if(sent)
                {
                    System.out.println("33333333333333 initialisation message has been dispacted");
                }else
                {
                    System.out.println("33333333333333333333 message not send");
                }

            }
            else
            {
                System.out.println("33333333333333333333 message handler is null");
            }
            // Stored here so that onInit can replay it once the engine reports success.
            ANNOUNCEMENT_TYPE = announceType;
            status = true;
            System.out.println("3333333333333 initialised");
        }
        else
        {
            status = false;
            System.out.println("3333333333333 already initialised");
            ANNOUNCEMENT_TYPE = announceType;
            startAnnouncing(ANNOUNCEMENT_TYPE);
        }

        return status;
    }
    public void closeAnnouncer()
    {
        // Without a ready engine nothing is posted. Otherwise the close message shuts the engine
        // down and quits the thread after the messages already due have run.
        if(initFlag)
        {
            Handler hndl =looperThread.getHandler();
            if(hndl!=null)
            {
                Message msg = hndl.obtainMessage();
                msg.arg1=CLOSE_SPEACH_ENGINE;
                hndl.sendMessage(msg);
            }


        }
    }
    public boolean isAnnouncing()
    {
        if(initFlag)
        {
            return textToSpeach.isSpeaking();

        }
        return false;
    }

    public void startAnnouncing(int announcementType)
    {
        if(initFlag){
            Handler hndl =looperThread.getHandler();
            if(hndl!=null)
            {
                if(announcementType==LOW_BATTERY)
                {
                    // Pending repeats from an earlier low-battery warning are cancelled so that a
                    // second warning does not stack six utterances. This removal works because
                    // what is set on each message.
                    if(hndl.hasMessages(START_SPEAKING)==true)
                    {
                        hndl.removeMessages(START_SPEAKING);
                    }
                    // announce now and repeat after 20 and 40 seconds
                    String text = "Your phone's battery is getting low. Please connect the charger.";
                    Message msg = hndl.obtainMessage();
                    msg.arg1 = START_SPEAKING;
                    msg.what=START_SPEAKING;
                    msg.obj = text;
                    hndl.sendMessage(msg);
                    msg = hndl.obtainMessage();
                    msg.arg1 = START_SPEAKING;
                    msg.what=START_SPEAKING;
                    msg.obj = text;
                    // Example: a warning at time 0 is spoken at 0, 20 and 40 seconds. No close
                    // message is posted here, so the engine stays up afterwards.
                    hndl.sendMessageDelayed(msg, 1000*20);
                    msg = hndl.obtainMessage();
                    msg.arg1 = START_SPEAKING;
                    msg.what=START_SPEAKING;
                    msg.obj = text;
                    hndl.sendMessageDelayed(msg, 1000*40);
                }
                else if(announcementType==CHARGER_CONNECTED)
                {
                    String text= "Charger has been connected. Now battery is getting charging.";
                    // A STOP is posted ahead of the new text, so the handler silences the current
                    // utterance before speaking. Cancelling the pending STARTs also drops any
                    // low-battery repeats still waiting.
                    if(textToSpeach.isSpeaking())
                    {
                        Message msg = hndl.obtainMessage();
                        msg.arg1=STOP_SPEAKING;
                        msg.what=STOP_SPEAKING;
                        hndl.sendMessage(msg);
                    }
                    if(hndl.hasMessages(START_SPEAKING)==true)
                    {
                        hndl.removeMessages(START_SPEAKING);

                    }
                    Message msg = hndl.obtainMessage();
                    msg.arg1 = START_SPEAKING;
                    msg.what=START_SPEAKING;
                    msg.obj = text;
                    hndl.sendMessage(msg);
                    msg = hndl.obtainMessage();
                    msg.arg1=CLOSE_SPEACH_ENGINE;
                    msg.what=CLOSE_SPEACH_ENGINE;
                    // The engine is shut down 10 seconds later, which clears initFlag, so the next
                    // announcement initialises it again.
                    hndl.sendMessageDelayed(msg, 1000*10);
                }
                else if(announcementType==CHRGER_REMOVED)
                {
                    String text= "Charger has been removed perfectly.";
                    // Follows the same sequence as the charger-connected case: silence the current
                    // speech, drop pending repeats, speak, and close after 10 seconds.
                    if(textToSpeach.isSpeaking())
                    {
                        Message msg = hndl.obtainMessage();
                        msg.arg1=STOP_SPEAKING;
                        msg.what=STOP_SPEAKING;
                        hndl.sendMessage(msg);
                    }
                    if(hndl.hasMessages(START_SPEAKING)==true)
                    {
                        hndl.removeMessages(START_SPEAKING);
                    }
                    Message msg = hndl.obtainMessage();
                    msg.arg1 = START_SPEAKING;
                    msg.what=START_SPEAKING;
                    msg.obj = text;
                    hndl.sendMessage(msg);
                    msg = hndl.obtainMessage();
                    msg.arg1=CLOSE_SPEACH_ENGINE;
                    msg.what=CLOSE_SPEACH_ENGINE;
                    hndl.sendMessageDelayed(msg, 1000*10);


                }
                else if(announcementType==FULL_BATTERY)
                {
                    // Unlike the two charger cases, this case leaves current speech and pending
                    // messages alone, and the text is queued behind them with QUEUE_ADD.
                    String text = "Please disconnect the charger. Battery have been charged.";
                    Message msg = hndl.obtainMessage();
                    msg.arg1 = START_SPEAKING;
                    msg.what=START_SPEAKING;
                    msg.obj = text;
                    hndl.sendMessage(msg);

                    msg = hndl.obtainMessage();
                    msg.arg1=CLOSE_SPEACH_ENGINE;
                    msg.what=CLOSE_SPEACH_ENGINE;
                    hndl.sendMessageDelayed(msg, 1000*10);
                }

            }
        }
    }

    public void stopAnnouncing()
    {
        if(initFlag)
        {
            if(textToSpeach.isSpeaking())
            {
                Handler hndl =looperThread.getHandler();

                Message msg = hndl.obtainMessage();
                msg.arg1=STOP_SPEAKING;
                msg.what=STOP_SPEAKING;
                hndl.sendMessage(msg);

            }

        }
    }

    @Override
    public void  onInit(int status)
    {
        // On success the stored announcement is replayed. A failure leaves initFlag false, so the
        // next initialiseAnnouncer call tears this attempt down and starts again.
        if (status == TextToSpeech.SUCCESS)
        {
            initFlag = true;
            if(ANNOUNCEMENT_TYPE!=-1)
            {
                startAnnouncing(ANNOUNCEMENT_TYPE);

            }

        }
        else if (status == TextToSpeech.ERROR)
        {
            initFlag = false;
        }

    }

    private class LooperThread extends Thread {

        private volatile Handler mHandler = null;

        public void run() {
            Looper.prepare();
            mHandler = new Handler() {
                // process incoming messages here
                @Override
                public void handleMessage(Message msg)
                {
                    // Dispatch uses arg1, so messages that set only arg1, such as the init message
                    // and the message from closeAnnouncer, are still handled.
                    switch (msg.arg1)
                    {
                        case INIT_SPEACH_ENGINE:
                        {
                            Context ctx = (Context)msg.obj;
                            // Passing the outer instance as the listener routes the engine's
                            // readiness to onInit.
                            textToSpeach =new TextToSpeech(ctx, PowerAnnouncer.this);
                            break;
                        }
                        case START_SPEAKING:
                        {
                            if(initFlag)
                            {
                                // QUEUE_ADD appends to the engine's queue, so back-to-back START
                                // messages are spoken in order rather than cutting each other off.
                                textToSpeach.speak((String) msg.obj, TextToSpeech.QUEUE_ADD, null);
                            }
                            break;
                        }
                        case STOP_SPEAKING:
                        {
                            if(initFlag)
                            {
                                int res =textToSpeach.stop();
                                if(res==TextToSpeech.ERROR)
                                {
                                    // flush the queue with a blank utterance when stop fails
                                    textToSpeach.speak("  ", TextToSpeech.QUEUE_FLUSH, null);

                                }
                            }
                            break;
                        }
                        case CLOSE_SPEACH_ENGINE:
                        {
                            // The initFlag guard makes a close that arrives after a failed or
                            // already closed engine do nothing. Quitting the looper discards every
                            // message still queued, including delayed repeats.
                            if(initFlag)
                            {
                                initFlag = false;
                                textToSpeach.shutdown();
                                textToSpeach = null;
                                this.getLooper().quit();
                            }
                            break;
                        }
                    }

                }
            };
            Looper.loop();
        }

        public Handler getHandler()
        {
            return mHandler;
        }
    }
}
