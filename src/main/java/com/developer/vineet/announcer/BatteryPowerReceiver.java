/*
 * Reacts to battery-low, charger-connected and charger-disconnected broadcasts by showing a
 * centred toast. When the "announcer" preference is on (it defaults to true), it also asks the
 * shared PowerAnnouncer to speak the matching message. Connecting the charger starts
 * BatteryInfoService so it can watch for a full battery, and disconnecting the charger stops it.
 */
package com.developer.vineet.announcer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Class BatteryPowerReceiver is responsible for detecting all battery and power related events and provide the correct voice announcement
 */
public class BatteryPowerReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context ctx, Intent intent)
    {

        // BatteryInfoService reads the same "announcer" key with the same default, so one setting
        // controls speech in both places.
        SharedPreferences sPrefer =PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean speakerFlag = sPrefer.getBoolean("announcer",true);
        AudioManager adMgr = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        // Only when speech is enabled is the music stream raised to its maximum, so that it is heard.
        if(speakerFlag)
            adMgr.setStreamVolume(AudioManager.STREAM_MUSIC,adMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC),AudioManager.FLAG_PLAY_SOUND);



        String action = intent.getAction();
        // Any other action is ignored.
        if(action.equalsIgnoreCase(Intent.ACTION_BATTERY_LOW))
        {
            Toast t = Toast.makeText(ctx, "Your phone's battery is getting low. Please connect the charger.", Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            if(speakerFlag)
            {
                PowerAnnouncer.getInstance().initialiseAnnouncer(ctx.getApplicationContext(), PowerAnnouncer.LOW_BATTERY);
            }

        }
        else if(action.equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED))
        {
            Toast t = Toast.makeText(ctx, "Charger has been connected. Now battery is getting charging.", Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            if(speakerFlag)
            {
                PowerAnnouncer.getInstance().initialiseAnnouncer(ctx.getApplicationContext(), PowerAnnouncer.CHARGER_CONNECTED);
            }
            // Starting a service that is already running does not create a second instance; it
            // only calls onStartCommand again, so repeated connect events keep a single poller.
            Intent batServ = new Intent(ctx.getApplicationContext(), BatteryInfoService.class);
            ctx.getApplicationContext().startService(batServ);

        }
        else if(action.equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED))
        {
            // The service is stopped before the toast and the speech, which ends any pending
            // full-battery poll once the device runs on battery.
            Intent batServ = new Intent(ctx.getApplicationContext(), BatteryInfoService.class);
            ctx.getApplicationContext().stopService(batServ);
            Toast t = Toast.makeText(ctx, "Charger has been removed perfectly.", Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            if(speakerFlag)
            {
                PowerAnnouncer.getInstance().initialiseAnnouncer(ctx.getApplicationContext(), PowerAnnouncer.CHRGER_REMOVED);
            }

        }




    }


}
