/*
 * Stand-in for APICloud's WeChat module (not served): miniToApp is the call the page leaves waiting
 * for the parameters a mini program hands the app.
 */
package com.uzmap.pkg.uzmodules.uzWx;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public class UzWx {

    public static UZModuleContext miniToApp;
}
