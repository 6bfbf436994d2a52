/*
 * Runs the app as a scripted session and prints what a user would see and hear. It opens the
 * landing screen, passes the voice-data check, and lists the preferences and whether the banner
 * exists. It then sets the battery state and, for each action named in the events property, sends
 * it as a broadcast and steps through 60 seconds. At every step, host() plays the system's part:
 * it answers new speech engines' init and starts or stops the battery service on request. report()
 * prints only the toasts and spoken texts not yet printed, using the counts kept in the fields.
 */
package com.developer.vineet.announcer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.speech.tts.TextToSpeech;
import android.widget.ListAdapter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: runs the app on Robolectric, which stands in for Android, and does the
 * host's part (launcher, voice-data check, battery state, broadcasts, services, speech engine).
 * Run it with -Dtest=Start -Devents=ACTION,... -Dbattery=LEVEL (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each engine that the app created, with how many of its texts were printed. */
    private final Map<TextToSpeech, Integer> engines = new LinkedHashMap<>();
    /**
     * This is the one running service, or null. There is never more than one.
     */
    private ServiceController<BatteryInfoService> service;
    /**
     * This is the toast count already printed, compared with the shown count to find new toasts.
     */
    private int toasts;

    @Test
    public void run() {
        LandingScreen screen = Robolectric.buildActivity(LandingScreen.class).setup().get();
        Intent check = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        host(0);
        System.out.println("Settings screen:");
        ListAdapter list = screen.getListView().getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            Preference preference = (Preference) list.getItem(i);
            // A box is drawn only for two-state preferences. Others print title and summary alone.
            String box = preference instanceof TwoStatePreference
                    ? (((TwoStatePreference) preference).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println("  " + box + preference.getTitle() + ": " + preference.getSummary());
        }
        System.out.println("  ad banner: " + (screen.findViewById(R.id.my_banner_ads) != null ? "in the layout" : "missing"));

        // The level defaults to 50, and a non-numeric value throws here.
        int level = Integer.parseInt(System.getProperty("battery", "50"));
        // A level of 100 or more is reported as full, anything lower as charging. For example, 96
        // gives charging at 96 %.
        Host.battery(level >= 100 ? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_CHARGING, level);
        System.out.println("Battery: " + level + "%");

        AudioManager audio = app.getSystemService(AudioManager.class);
        // An empty property splits into a single empty string, which the blank check skips.
        for (String action : System.getProperty("events", "").split(",")) {
            if (action.trim().isEmpty()) {
                continue;
            }
            System.out.println("Event " + action.trim() + ":");
            app.sendBroadcast(new Intent(action.trim()));
            // Second 0 is reported without moving the clock, then 60 one-second steps follow,
            // giving 61 reports per event.
            for (int second = 0; second <= 60; second++) {
                if (second > 0) {
                    Host.advance(1);
                }
                host(second);
            }
            System.out.println("  music volume: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                    + " of " + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * The host's part: reports each new speech engine ready, and starts or stops the service
     * that the app asked for, until nothing more is asked; prints what the user saw and heard.
     */
    private void host(int second) {
        boolean asked = true;
        // The loop repeats while any step answered something, because each answer can lead to new
        // requests. For example, an engine init can lead to a speak, and a service start can lead
        // to a stop.
        while (asked) {
            Host.settle();
            report(second);
            asked = false;
            // Only the most recent engine is checked. Each engine gets SUCCESS once, and the loop
            // settles before service requests are handled.
            TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (engine != null && !engines.containsKey(engine)) {
                engines.put(engine, 0);
                shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                asked = true;
                continue;
            }
            Intent start = shadowOf(app).getNextStartedService();
            // A start that arrives while a service is running is taken from the queue but ignored.
            if (start != null && service == null) {
                service = Robolectric.buildService(BatteryInfoService.class, start).create().startCommand(0, 1);
                asked = true;
            }
            if (shadowOf(app).getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
                asked = true;
            }
        }
    }

    private void report(int second) {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  " + second + " s  toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Map.Entry<TextToSpeech, Integer> engine : engines.entrySet()) {
            List<String> texts = shadowOf(engine.getKey()).getSpokenTextList();
            // Printing starts from the stored count. For example, an engine with 2 texts printed
            // and 3 spoken prints only the third.
            for (String text : texts.subList(engine.getValue(), texts.size())) {
                System.out.println("  " + second + " s  spoken: " + text);
            }
            engine.setValue(texts.size());
        }
    }
}
