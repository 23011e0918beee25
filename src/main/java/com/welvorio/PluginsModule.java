/*
 * Activity entry point that only defers to ExternalActivity's creation, with no extra setup.
 */
package com.welvorio;

import android.os.Bundle;

import com.uzmap.pkg.openapi.ExternalActivity;

public class PluginsModule extends ExternalActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
