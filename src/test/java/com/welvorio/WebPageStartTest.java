package com.welvorio;

import static com.welvorio.TestSupport.access;
import static com.welvorio.TestSupport.event;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPageStartTest {

    @Test
    public void openMiniPageOpensPluginsModuleOnTheFile() throws Exception {
        WebPageModule page = TestSupport.page();
        access(page, "{name: 'openMiniPage', extra: {url: '/x/y.html'}}");
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(PluginsModule.class.getName(), next.getComponent().getClassName());
        assertEquals("file:///x/y.html", next.getStringExtra("startUrl"));
    }

    @Test
    public void appVersionsAndFirstInstallationAnswerThePage() throws Exception {
        WebPageModule page = TestSupport.page();
        access(page, "{name: 'appVersions'}");
        assertEquals("1.0", event(page, "aVersions").getString("Version"));
        access(page, "{name: 'firstInstallation'}");
        // The path sent back is the external files directory with a trailing separator.
        assertEquals(page.getExternalFilesDir(null) + File.separator, event(page, "getFirstInstallation").getString("path"));
    }
}
