/*
 * Polls the battery state on a private looper thread while the service runs, and reacts once the
 * battery reports full. onCreate starts the thread, waits for its handler and posts one message.
 * Each handled message reads the battery state and, unless the battery is full, posts the next
 * message after a delay, so this chain of delayed messages is what keeps the polling going.
 * onDestroy quits the looper, which drops any pending poll.
 */
package com.developer.vineet.announcer;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

public class BatteryInfoService extends Service {



    private LooperThread thrd = null;

    @Override
    public void onCreate() {
        super.onCreate();
        thrd = new LooperThread();
        thrd.start();
        // wait until the looper thread has created its handler
        Handler hndl = thrd.getHandler();
        while(true)
        {
            if(hndl!=null)
                break;
            hndl = thrd.getHandler();
        }
        // The handler ignores the message's content. Any message triggers one battery check, so
        // this one message starts the chain.
        hndl.sendEmptyMessage(1);


    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        return START_STICKY;
    }



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    class LooperThread extends Thread {

        private volatile Handler mHandler = null;

        public void run() {
            Looper.prepare();
            mHandler = new Handler() {
                // process incoming messages here
                @Override
                public void handleMessage(Message msg)
                {

                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    // Passing a null receiver registers nothing and returns the last sticky
                    // ACTION_BATTERY_CHANGED intent, so each poll reads the current state without
                    // a listener.
                    Intent batteryStatus = registerReceiver(null, ifilter);
                    if(batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)==BatteryManager.BATTERY_STATUS_FULL)
                    {
                        Toast t = Toast.makeText(getApplicationContext(), "Please disconnect the charger. Battery have been charged.", Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                        SharedPreferences sPrefer =PreferenceManager.getDefaultSharedPreferences(BatteryInfoService.this);
                        boolean speakerFlag = sPrefer.getBoolean("announcer",true);
                        if(speakerFlag)
                        {
                            PowerAnnouncer.getInstance().initialiseAnnouncer(getApplicationContext(), PowerAnnouncer.FULL_BATTERY);
                        }
                        Intent batServ = new Intent(getApplicationContext(), BatteryInfoService.class);
                        // No delayed message is posted in this branch, so the chain ends here, and
                        // onDestroy quits the looper.
                        stopService(batServ);
                    }
                    else {

                        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                        // The value stays -1 when the level or scale is missing or the scale is
                        // zero, and the check below then takes the 60 s branch. Example: level 50
                        // and scale 100 give 50 and a 120 s wait, while level 97 gives 97 and a 60
                        // s wait.
                        int batteryPct = -1;
                        if (level >= 0 && scale > 0)
                            batteryPct = (level * 100) / scale;
                        // poll less often while the battery is far from full
                        if (batteryPct > 0 && batteryPct <= 95)
                            this.sendMessageDelayed(new Message(), 1000 * 120);

                        else
                            this.sendMessageDelayed(new Message(), 1000 * 60);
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

    @Override
    public void onDestroy() {
        if(thrd!=null)
        {
            // The handler is null only while the thread has not yet run its Handler constructor.
            // Quitting the looper discards the pending delayed poll.
            if(thrd.getHandler()!=null)
                thrd.getHandler().getLooper().quit();
        }
        super.onDestroy();
    }


}
