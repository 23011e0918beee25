/*
 * Splash-style launch screen: on API 21 and above it lays content under a transparent status bar,
 * shows its layout, then makes sure all five runtime permissions in needPermissions are held
 * through EasyPermissions. Only when every permission is granted does it wait one second, pick a
 * start page for WebPageModule, start it and finish itself. If a request is still outstanding, the
 * annotated permissionsManager is re-run by EasyPermissions once the result forwarded from
 * onRequestPermissionsResult shows all were granted; if any is denied, nothing is opened.
 */
package com.welvorio.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.welvorio.R;
import com.welvorio.WebPageModule;
import com.welvorio.utils.CommonUtil;
import com.welvorio.utils.FileUtils;
import com.welvorio.utils.SharedPreferencesUtils;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private final int RC_CAMERA_AND_LOCATION = 100;

    /**
     * hasPermissions checks each of these, so a single missing permission sends the flow to a
     * request instead of opening the web page.
     */
    private String[] needPermissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
            , Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO};  //申请的权限

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setStatusBarHeightAPI21();
        setContentView(R.layout.activity_main);
        permissionsManager();
    }

    // 21以上让内容延伸到透明状态栏下
    public void setStatusBarHeightAPI21() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // LAYOUT_FULLSCREEN lets the layout extend under the status bar, and LAYOUT_STABLE
            // keeps the reported insets fixed while system bars show or hide; setStatusBarColor
            // needs Lollipop, hence the version check.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private void openWebPageModule() {
        // The Handler is created on the main thread, so the Runnable also runs there after 1000
        // ms, keeping this screen up for about a second.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, WebPageModule.class);

                // The stored download path is joined straight to "index.html", so it must end with
                // a path separator; a blank value or a folder without index.html skips this
                // branch.
                if (!CommonUtil.isBlank(SharedPreferencesUtils.getDownloadWidget()) &&
                        FileUtils.fileIsExists(SharedPreferencesUtils.getDownloadWidget() + "index.html")) {

                    String widgetAbsolutePath = FileUtils.makeRootDirectory(FileUtils.getWidgetPath() + "widget").getAbsolutePath();
                    // Copies the pending download into the widget folder, then deletes the
                    // download, so the copied page is the one that gets loaded.
                    FileUtils.copyFolder(SharedPreferencesUtils.getDownloadWidget(), widgetAbsolutePath);
                    FileUtils.clearDownloadWidgetFile(SharedPreferencesUtils.getDownloadWidget());
                    // Blanking the stored path makes the first branch fail on later launches, so
                    // they fall through to the installed copy in the second branch.
                    SharedPreferencesUtils.setDownloadWidget("");
                    intent.putExtra("startUrl", "file://" + FileUtils.getWidgetPath() + "widget/index.html");
                } else if (FileUtils.fileIsExists(FileUtils.getWidgetPath() + "widget/index.html")) {
                    intent.putExtra("startUrl", "file://" + FileUtils.getWidgetPath() + "widget/index.html");
                } else {
                    // With neither a pending nor an installed widget, the page bundled in the APK
                    // assets is used.
                    intent.putExtra("startUrl", "file:///android_asset/widget/index.html");
                }
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from the web page
                // does not return here.
                finish();
            }
        }, 1000);
    }


    /**
     * EasyPermissions calls this method again only when every permission for that request code has
     * been granted.
     */
    @AfterPermissionGranted(RC_CAMERA_AND_LOCATION)
    private void permissionsManager() {
        if (EasyPermissions.hasPermissions(this, needPermissions)) {
            // 已经拥有所需权限进行操作
            openWebPageModule();
        } else {
            EasyPermissions.requestPermissions(this, "请同意下面的权限", RC_CAMERA_AND_LOCATION, needPermissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: ");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding is what lets EasyPermissions match RC_CAMERA_AND_LOCATION and call the
        // annotated permissionsManager again after a full grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

}
