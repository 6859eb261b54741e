/*
 * Manages interstitial ads from two networks, with AdMob as the primary and Facebook Audience
 * Network as the fallback. The constructor reads a flag from the "AdsNO" preferences and starts
 * loading an AdMob ad. It registers listeners so that an AdMob load failure requests a Facebook ad
 * and closing either ad requests a fresh AdMob ad. It then runs MK_Library and creates the
 * Facebook ad object. The public show methods all go through displayInterstitial and differ only
 * in pacing: every call, every second call, every third call, or after a delay.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.UnsupportedEncodingException;

public class Meri_Add_Wali_Class {

    private Context mContext;
    InterstitialAd mInterstitialAd;
    private com.facebook.ads.InterstitialAd interstitialAd;

    /**
     * When AdsDekhao is true, every show method does nothing. AdsCount flips on each call to
     * ADD_Chalao_Counter.
     */
    Boolean AdsCount,AdsDekhao;
   /**
    * Cycles 0, 1, 2 for ADD_Chalao_Counter3; an ad is tried only when it is 0.
    */
   int  AdsCount2;



    String FB_ID;


    public Meri_Add_Wali_Class(final Context mcontext) {

        mContext = mcontext;
        AdsCount=true;
        AdsCount2=0;
        SharedPreferences sharedPreferences = mcontext.getSharedPreferences("AdsNO", Context.MODE_PRIVATE);
        // Defaults to false when the preference is missing, so ads are shown unless "value" was
        // saved as true.
        AdsDekhao = sharedPreferences.getBoolean("value", false);



        // mInterstitialAd is always null on a new instance, so this block always runs.
        if(mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(mContext);
            mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            requestNewInterstitial();

            // An AdMob load failure falls back to loading a Facebook ad, and closing an AdMob ad
            // starts loading the next AdMob ad.
            mInterstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.d("Admob","Fail");

                    requestNewFbInterstitial();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Log.d("Admob","close");
                    requestNewInterstitial();
                }

                @Override
                public void onAdLoaded() {

                    super.onAdLoaded();
                    Log.d("Admob","Load");


                }

            });



            // Runs before interstitialAd is created, so the Facebook ad object does not exist yet
            // during this call.
            MK_Library();




            /*FACEBOOK*/

            AudienceNetworkAds.initialize(mContext);
            interstitialAd = new com.facebook.ads.InterstitialAd(mContext, "YOUR_PLACEMENT_ID");



            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial ad displayed callback
                    Log.e("Admob", "Interstitial ad displayed.");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                    requestNewInterstitial();

                    Log.e("Admob", "Interstitial ad dismissed.");
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                    Log.e("Admob", "Interstitial ad failed to load: " + adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
                    Log.d("Admob", "Interstitial ad is loaded and ready to be displayed!");


                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                    Log.d("Admob", "Interstitial ad clicked!");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                    Log.d("Admob", "Interstitial ad impression logged!");
                }
            });


            Toast.makeText(mContext, "requesting", Toast.LENGTH_SHORT);
        }


    }



    /**
     * AdMob takes priority, and the Facebook ad is shown only when no AdMob ad is loaded. If
     * neither is ready, the call does nothing and does not request a new load.
     */
    private void displayInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            Log.d("Admob", "Admob displaed");




        }else if (interstitialAd.isAdLoaded()){
            interstitialAd.show();
            Log.d("Admob","fb displaed");
        }
    }


    private void requestNewInterstitial() {
        // Skips loadAd when an ad is already loaded, so a ready ad is not replaced. The log line
        // is written either way.
        if(!mInterstitialAd.isLoaded()){

            AdRequest adRequest = new AdRequest.Builder().build();

            // Begin loading your interstitial.
            mInterstitialAd.loadAd(adRequest);}

        Log.d("Admob","Admob requested");

    }

    private void requestNewFbInterstitial() {

        if (!interstitialAd.isAdLoaded()){

            // load the ad
            interstitialAd.loadAd();

        }

        Log.d("Admob","facebook requested");

    }





    /**
     * Shows on alternate calls. Starting with AdsCount true, calls 1, 3 and 5 try an ad and calls
     * 2 and 4 only flip the flag. The flag flips even when no ad was loaded, so a missed ad is not
     * retried on the next call.
     */
    public void ADD_Chalao_Counter() {
        if(AdsDekhao==false){if(AdsCount) {
            displayInterstitial();
            Toast.makeText(mContext, "displaying", Toast.LENGTH_SHORT);
        }
            if(AdsCount) {
                AdsCount=false;
            }
            else{
                AdsCount=true;
            }

        }
    }

    /**
     * Waits 500 ms before trying to display. new Handler() binds to the calling thread's Looper,
     * so this must be called from a thread that has one, such as the main thread.
     */
    public void delayAds(){

        if(AdsDekhao==false){

            Handler handler =new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayInterstitial();
                }

            }, 500);



            Toast.makeText(mContext, "displaying delay", Toast.LENGTH_SHORT);

        }

    }



    /**
     * Tries an ad on every third call. AdsCount2 goes 0 (show), then 1, then 2, then resets to 0,
     * so calls 1, 4 and 7 show.
     */
    public void ADD_Chalao_Counter3() {
        if(AdsDekhao==false){
            if(AdsCount2==0){
                displayInterstitial();
                Toast.makeText(mContext, "displaying", Toast.LENGTH_SHORT);
            }
            if(AdsCount2==2)
            {
                AdsCount2=0;
            }
            else
            {
                AdsCount2++;
            }

        }
    }

    /**
     * Tries an ad on every call unless AdsDekhao is true.
     */
    public void ADD_Chalao() {
        if(AdsDekhao==false){

            displayInterstitial();
            Toast.makeText(mContext, "displaying", Toast.LENGTH_SHORT);



        }
    }
    /**
     * Releases only the Facebook ad; the AdMob interstitial gets no destroy call here.
     */
    public void AdsDistroy()
    {
        if(interstitialAd!=null)
            interstitialAd.destroy();
    }

    /**
     * Base64-encodes the UTF-8 package name and looks for a fixed encoded string in it. On a
     * mismatch, it schedules ending the app 100 ms later. contains is used, so the line break that
     * Base64.DEFAULT appends does not affect the match.
     */
    public void MK_Library(){


        FB_ID = mContext.getPackageName();
        // UTF-8 is a charset every Java platform must support, so the catch is not reached and the
        // bytes are always filled.
        byte[] FB_ID_2 = new byte[0];
        try {
            FB_ID_2 = FB_ID.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String encodedId = Base64.encodeToString(FB_ID_2, Base64.DEFAULT);

        if(encodedId.contains("Y29tLm1laXR1dWRhaWx5c29sdXRpb24")){


            // Do Nothing
        }else{

            Handler handler =new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // killProcess ends the process at once, so the finish and System.exit calls
                    // after it run only if the kill does not take effect. If they are reached, the
                    // cast needs the constructor's Context to be an Activity.
                    android.os.Process.killProcess(android.os.Process.myPid());


                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        ((Activity)mContext).finishAffinity();
                    } else {
                        ((Activity)mContext).finish();
                    }

                    System.exit(0);
                }

            }, 100);






        }

    }

}
