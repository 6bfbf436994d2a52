/*
 * Shows the settings screen from a preference resource, under a layout that holds a banner ad. It
 * also loads an interstitial ad, which is shown as soon as it loads, and checks whether
 * text-to-speech voice data is installed. The result of that check arrives in onActivityResult: if
 * the data is present, a TextToSpeech engine is created with this activity as its init listener;
 * otherwise the installer is opened. onDestroy releases that engine.
 */
package com.developer.vineet.announcer;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * This the main landing screen of the Activity which outer wears everything upon the screen
 */
public class LandingScreen extends PreferenceActivity implements TextToSpeech.OnInitListener
{

    private TextToSpeech textToSpeech  = null;
    private boolean initFlag = false;
    /**
     * Request code that ties the voice-data check started in onCreate to its result in
     * onActivityResult.
     */
    private int MY_DATA_CHECK_CODE =0;
    private InterstitialAd mInterstitialAd =null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.activity_my_anauncer);

        setContentView(R.layout.advertise_view);
        AdView adView = this.findViewById(R.id.my_banner_ads);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adView.loadAd(adRequestBuilder.build());
        mInterstitialAd = new InterstitialAd(this); mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The interstitial is shown from its load callback, so it appears only after
                // loading has succeeded.
                mInterstitialAd.show();
            }
        });
        AdRequest.Builder interstialadRequestBuilder = new AdRequest.Builder();
        mInterstitialAd.loadAd(interstialadRequestBuilder.build());




        try
        {
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            // Exceptions are swallowed here, for example when no activity handles the check
            // action. In that case onActivityResult never receives this request and no engine is
            // created.
            startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
        }catch (Exception ex)
        {
        }

    }


    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        if (requestCode == MY_DATA_CHECK_CODE)
        {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
            {
                // Construction starts the engine asynchronously. Readiness is reported later
                // through onInit, which records it in initFlag.
                textToSpeech =new TextToSpeech(this, this);
            }
            else
            {
                try {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                } catch (Exception ex1) {

                }


            }
        }



    }

    @Override
    public void onInit(int status)
    {
        if (status == TextToSpeech.SUCCESS)
        {
            initFlag = true;
        }
        else
        {
            initFlag = false;
        }

    }

    @Override
    protected void onDestroy() {
        // The engine exists only if the voice-data check passed, which is why it is tested for
        // null.
        if(textToSpeech != null)
            textToSpeech.shutdown();
        super.onDestroy();
    }
}
