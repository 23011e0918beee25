package com.welvorio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.uzmap.pkg.openapi.ExternalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README: "Start"): MainActivity launched as the launcher would, the five
 * permissions granted as the user would, the 1 s delay let pass; prints the screen now open.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        // The screen MainActivity started next. It must be an ExternalActivity subclass, or
        // asSubclass throws ClassCastException.
        Intent next = shadowOf(TestSupport.launch(true)).getNextStartedActivity();
        ExternalActivity open = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(ExternalActivity.class), next).setup().get();
        // Prints only; nothing here is asserted.
        System.out.println("screen now open: " + open.getClass().getName());
        System.out.println("startUrl: " + shadowOf(TestSupport.webView(open)).getLastLoadedUrl());
    }
}
