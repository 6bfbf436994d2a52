/*
 * Robolectric tests that drive the app from outside and check what the user would see and hear:
 * the settings screen and its voice-data check, the toasts, volume, speech and service changes for
 * each battery or charger broadcast, the battery service's re-check timing, and the PowerAnnouncer
 * lifecycle. Before each test the announcer singleton is cleared by reflection. Broadcasts go
 * through send(), which then runs every looper. Because nothing here answers the speech engine's
 * init on its own, engineReady() does it, and only then is queued speech recorded. Timing is
 * checked by moving the clock one second at a time with Host.advance.
 */
package com.developer.vineet.announcer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnnouncerTest {

    /**
     * The four expected texts must match the app's toasts and spoken strings character for
     * character, since every assertion compares them with equals.
     */
    private static final String LOW = "Your phone's battery is getting low. Please connect the charger.";
    private static final String CONNECTED = "Charger has been connected. Now battery is getting charging.";
    private static final String REMOVED = "Charger has been removed perfectly.";
    private static final String FULL = "Please disconnect the charger. Battery have been charged.";

    /** The engine's part that Robolectric leaves out: it is speaking from a speak until a stop. */
    @Implements(TextToSpeech.class)
    public static class SpeakingTextToSpeech extends ShadowTextToSpeech {
        @Implementation
        protected boolean isSpeaking() {
            // This makes speaking true from the first speak until stop is called. For example,
            // after one speak it is true, and after stop it is false even though the spoken list
            // still holds the text.
            return !isStopped() && !getSpokenTextList().isEmpty();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshAnnouncer() throws Exception {
        // PowerAnnouncer is a process-wide singleton, and Robolectric keeps statics between tests.
        Field instance = PowerAnnouncer.class.getDeclaredField("announcer");
        // The field is private, so it must be made accessible before it can be written.
        instance.setAccessible(true);
        // The receiver is null because the field is static. Writing null means this test cannot
        // reuse an engine or state left by an earlier test.
        instance.set(null, null);
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // The receivers run on the main looper and the announcer runs on its own looper thread, so
        // without settling, nothing the broadcast causes would have happened yet.
        Host.settle();
    }

    /** Reports the engine that PowerAnnouncer created on its own thread as ready. */
    private TextToSpeech engineReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test fires the init callback with SUCCESS by hand. The settle that follows lets the
        // announcer's queued speak run, which is why spoken texts appear only after this call.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Host.settle();
        return tts;
    }

    @Test
    public void landingScreenShowsTheCheckedAnnouncerAndTheBannerAndAsksForVoiceData() {
        LandingScreen screen = Robolectric.buildActivity(LandingScreen.class).setup().get();

        ListView list = screen.findViewById(android.R.id.list);
        // Item 0 of the list is expected to be the announcer checkbox, checked by default.
        CheckBoxPreference announcer = (CheckBoxPreference) list.getAdapter().getItem(0);
        assertEquals("announcer", announcer.getKey());
        assertTrue(announcer.isChecked());
        assertTrue(screen.findViewById(R.id.my_banner_ads) instanceof AdView);
        ShadowActivity.IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        // The voice-data check is expected to be started with request code 0.
        assertEquals(0, check.requestCode);
    }

    @Test
    public void voiceDataAnswerCreatesTheEngineOrAsksToInstall() {
        LandingScreen screen = Robolectric.buildActivity(LandingScreen.class).setup().get();
        Intent check = shadowOf(screen).getNextStartedActivityForResult().intent;

        // A failed check should ask to install voice data and create no engine.
        shadowOf(screen).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(screen).getNextStartedActivity().getAction());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // A passed check should create an engine whose init listener is the screen itself.
        shadowOf(screen).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        assertSame(screen, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener());
    }

    @Test
    public void batteryLowRaisesTheVolumeToastsAndSpeaksThreeTimes() {
        send(Intent.ACTION_BATTERY_LOW);

        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(LOW, ShadowToast.getTextOfLatestToast());
        TextToSpeech tts = engineReady();
        assertEquals(Collections.singletonList(LOW), shadowOf(tts).getSpokenTextList());
        // The expected timing is speech at once, then again every 20 s. After 19 s there is still
        // 1 text, at 20 s there are 2, at 39 s still 2, and at 40 s there are 3.
        Host.advance(19);
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        Host.advance(1);
        assertEquals(2, shadowOf(tts).getSpokenTextList().size());
        Host.advance(19);
        assertEquals(2, shadowOf(tts).getSpokenTextList().size());
        Host.advance(1);
        assertEquals(Arrays.asList(LOW, LOW, LOW), shadowOf(tts).getSpokenTextList());
    }

    @Test
    public void uncheckedAnnouncerToastsButLeavesTheVolumeAndSpeaksNothing() {
        LandingScreen screen = Robolectric.buildActivity(LandingScreen.class).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        // Clicking item 0 toggles the preference, so the announcer is off for the broadcast below.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertFalse(((CheckBoxPreference) list.getAdapter().getItem(0)).isChecked());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // A known volume is set so that the test can see the broadcast left it alone.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        send(Intent.ACTION_BATTERY_LOW);

        assertEquals(LOW, ShadowToast.getTextOfLatestToast());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void chargerConnectedToastsSpeaksStartsTheServiceAndClosesTheEngine() {
        send(Intent.ACTION_POWER_CONNECTED);

        assertEquals(CONNECTED, ShadowToast.getTextOfLatestToast());
        assertEquals(BatteryInfoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        TextToSpeech tts = engineReady();
        assertEquals(Collections.singletonList(CONNECTED), shadowOf(tts).getSpokenTextList());
        // The engine is expected to shut down 10 s after the connected announcement, not sooner:
        // still open at 9 s, shut at 10 s.
        Host.advance(9);
        assertFalse(shadowOf(tts).isShutdown());
        Host.advance(1);
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void chargerRemovedStopsTheServiceToastsAndSpeaks() {
        send(Intent.ACTION_POWER_DISCONNECTED);

        assertEquals(BatteryInfoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(REMOVED, ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(REMOVED), shadowOf(engineReady()).getSpokenTextList());
    }

    @Test
    public void fullBatteryIsAnnouncedAndTheServiceStopsItself() {
        // The sticky battery state is set before create, so the service finds it full when it
        // first checks.
        Host.battery(BatteryManager.BATTERY_STATUS_FULL, 100);
        Robolectric.buildService(BatteryInfoService.class).create();
        Host.settle();

        assertEquals(FULL, ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(FULL), shadowOf(engineReady()).getSpokenTextList());
        assertEquals(BatteryInfoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void chargingBatteryIsCheckedAgainAfterTwoMinutesOrAfterOneAbove95Percent() {
        // At 50 % the next check should come after 120 s. At 96 %, which is above 95, it should
        // come after 60 s.
        assertNextCheckAfter(50, 120);
        assertNextCheckAfter(96, 60);
    }

    private void assertNextCheckAfter(int level, int seconds) {
        // Toasts are cleared so that the null check below only sees toasts from this call.
        ShadowToast.reset();
        Host.battery(BatteryManager.BATTERY_STATUS_CHARGING, level);
        ServiceController<BatteryInfoService> service = Robolectric.buildService(BatteryInfoService.class).create();
        Host.settle();
        // The state switches to full after the first check, so the FULL toast can only come from
        // the next scheduled check.
        Host.battery(BatteryManager.BATTERY_STATUS_FULL, 100);
        Host.advance(seconds - 1);
        assertNull(ShadowToast.getTextOfLatestToast());
        Host.advance(1);
        assertEquals(FULL, ShadowToast.getTextOfLatestToast());
        // Destroying the service keeps its scheduled checks out of the second call.
        service.destroy();
    }

    @Test
    @Config(shadows = SpeakingTextToSpeech.class)
    public void announcerStartsSpeaksStopsAndCloses() {
        PowerAnnouncer announcer = PowerAnnouncer.getInstance();
        // The first call is expected to return true and create the engine.
        assertTrue(announcer.initialiseAnnouncer(app, PowerAnnouncer.CHARGER_CONNECTED));
        Host.settle();
        TextToSpeech tts = engineReady();

        // With the engine open, the call returns false and queues its text behind the first one on
        // the same engine.
        assertFalse(announcer.initialiseAnnouncer(app, PowerAnnouncer.FULL_BATTERY));
        Host.settle();
        assertEquals(Arrays.asList(CONNECTED, FULL), shadowOf(tts).getSpokenTextList());
        assertTrue(announcer.isAnnouncing());
        announcer.stopAnnouncing();
        Host.settle();
        // After stop, the engine should be stopped and no longer announcing.
        assertTrue(shadowOf(tts).isStopped());
        assertFalse(announcer.isAnnouncing());

        announcer.closeAnnouncer();
        Host.settle();
        assertTrue(shadowOf(tts).isShutdown());
        // After close, initialising again should return true and build a new engine instead of
        // reusing the shut one.
        assertTrue(announcer.initialiseAnnouncer(app, PowerAnnouncer.LOW_BATTERY));
        Host.settle();
        assertNotSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
