/*
 * An Activity whose only content is an empty ImageView that closes the activity when tapped. On
 * creation it sets up the Appnext SDK on itself: it shows a bubble ad, registers load and no-ads
 * callbacks that only write to the log, and then caches an ad. show() starts the activity from any
 * Context.
 */
package ru.prinoto.stickman.editor2.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.appnext.appnextsdk.Appnext;
import com.appnext.appnextsdk.NoAdsInterface;
import com.appnext.appnextsdk.OnAdLoadInterface;

public class AppnextAd extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView stub = new ImageView(this);
        // Tapping anywhere on the blank view ends the activity, which is the only way out apart
        // from Back.
        stub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(stub);
        // The SDK is given this activity as its host only after the content view is set.
        doShowFullscreen(this);
    }

    public static void show(Context ctx) {
        Intent intent = new Intent(ctx, AppnextAd.class);
        ctx.startActivity(intent);
    }

    private void doShowFullscreen(final Activity host) {
        Appnext appnext = new Appnext(host);
        appnext.setAppID("YOUR_APPNEXT_APP_ID");
        appnext.showBubble();
        // Neither callback shows anything; each only logs, so load results are visible only in
        // logcat.
        appnext.setAdLoadInterface(new OnAdLoadInterface() {
            @Override
            public void adLoaded() {
                Log.v("mModule", "on ad load");
            }
        });
        appnext.setNoAdsInterface(new NoAdsInterface() {
            @Override
            public void noAds() {
                Log.v("mModule", "no ads");
            }
        });
        // Caching is requested last, so both listeners are registered before any load result can
        // arrive.
        appnext.cacheAd();
    }
}
