/*
 * Callback pair a scanner reports to: a failure, or a decoded ZXing Result plus a Bundle.
 */
package com.dorrobex.code.zxing;

import android.os.Bundle;

import com.google.zxing.Result;

public interface ScanListener {

	public void scanError(Exception e);

	public void scanResult(Result result, Bundle bundle);

}
