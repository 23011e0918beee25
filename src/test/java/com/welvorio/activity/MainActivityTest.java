/*
 * Tests where MainActivity sends the user on launch. A granted launch forwards to WebPageModule
 * with a startUrl and finishes; a denied one opens no screen and stays. The widget test runs three
 * launches in a row that share files and preferences, so each depends on the one before it.
 */
package com.welvorio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.welvorio.TestSupport;
import com.welvorio.WebPageModule;
import com.welvorio.utils.FileUtils;
import com.welvorio.utils.SharedPreferencesUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Takes the next started intent, requires it to target WebPageModule with MainActivity
     * finishing, and returns its startUrl.
     */
    private static String startUrl(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebPageModule.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return next.getStringExtra("startUrl");
    }

    @Test
    public void launchOpensTheDownloadedTheInstalledOrTheBundledWidget() throws Exception {
        MainActivity main = TestSupport.launch(true);
        // With nothing downloaded or installed, the bundled asset page is used; opening the asset
        // shows that the file exists.
        assertEquals("file:///android_asset/widget/index.html", startUrl(main));
        main.getAssets().open("widget/index.html").close();

        String installed = FileUtils.getWidgetPath() + "widget/index.html";
        File download = new File(FileUtils.getWidgetPath(), "update");
        download.mkdirs();
        Files.write(new File(download, "index.html").toPath(), "new".getBytes());
        // Storing the download folder, with a trailing separator, marks an update waiting to be
        // installed.
        SharedPreferencesUtils.setDownloadWidget(download.getPath() + File.separator);
        // This launch moves the downloaded index.html into the installed widget folder, deletes
        // the download folder and resets the preference to an empty string.
        assertEquals("file://" + installed, startUrl(TestSupport.launch(true)));
        assertEquals("new", new String(Files.readAllBytes(new File(installed).toPath())));
        assertFalse(download.exists());
        assertEquals("", SharedPreferencesUtils.getDownloadWidget());

        // With no download pending, a third launch still opens the installed copy, not the asset.
        assertEquals("file://" + installed, startUrl(TestSupport.launch(true)));
    }

    @Test
    public void aDeniedPermissionKeepsMainActivity() throws Exception {
        MainActivity main = TestSupport.launch(false);
        // Drains every started intent; each must have no component, so none names a screen to
        // open.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }
        assertFalse(main.isFinishing());
    }
}
