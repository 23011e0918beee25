/*
 * Checks the welvatia loading module: startAnimating adds a single overlay over the web view even
 * when it is called twice, and stopAnimating removes it.
 */
package com.welvatia;

import static com.uzmap.pkg.uzcore.UZResourcesIDFinder.getResIdID;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.uzmap.pkg.openapi.ExternalActivity;
import com.welvorio.TestSupport;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingModuleTest {

    @Test
    public void startAnimatingShowsOneOverlayAndStopAnimatingRemovesIt() throws Exception {
        ExternalActivity page = Robolectric.buildActivity(ExternalActivity.class).setup().get();
        APIModuleDemo module = new APIModuleDemo(TestSupport.webView(page));
        // Before any overlay this parent holds only the web view, so a child count of 2 means one
        // overlay.
        ViewGroup window = (ViewGroup) TestSupport.webView(page).getParent();

        module.jsmethod_startAnimating(TestSupport.call("{}", new ArrayList<>()));
        module.jsmethod_startAnimating(TestSupport.call("{}", new ArrayList<>()));
        assertEquals(2, window.getChildCount());
        // The second child must contain the loading view, which shows the overlay is the module's
        // own.
        assertEquals(getResIdID("loading"), window.getChildAt(1).findViewById(getResIdID("loading")).getId());

        module.jsmethod_stopAnimating(TestSupport.call("{}", new ArrayList<>()));
        assertEquals(1, window.getChildCount());
    }
}
