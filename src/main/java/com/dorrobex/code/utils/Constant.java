/*
 * Shared keys and int values for requesting a scan: the intent keys for scan mode and scan type,
 * and the values each key may carry.
 */
package com.dorrobex.code.utils;

public interface Constant {

	/**
	 * The mode values below combine as bits: the all-mode value 0x0300 equals the QR value 0x0200
	 * ORed with the barcode value 0x0100.
	 */
	public final static String REQUEST_SCAN_MODE = "ScanMode";
	public final static String REQUEST_SCAN_TYPE = "type"; // 扫描类型

	/** 扫描类型 ：跳转二维码扫描界面 **/
	public final static int REQUEST_SCAN_TYPE_COMMON = 0;
	/** 扫描类型 ：扫描结果上报后台，注册二维码扫描界面 **/
	public final static int REQUEST_SCAN_TYPE_REGIST = 1;

	/** 扫描模式：二维码 **/
	public final static int REQUEST_SCAN_MODE_QRCODE_MODE = 0x0200;
	/** 扫描模式：条形码 **/
	public final static int REQUEST_SCAN_MODE_BARCODE_MODE = 0x0100;
	/** 扫描模式：一维和二维码都可扫描 **/
	public final static int REQUEST_SCAN_MODE_ALL_MODE = 0x0300;

}
