/*
 * Holds the app key for the statistics and analytics platform.
 */
package com.welvorio;

public class ThirdConstants {
    //UMENG_APP_KEY 统计分析平台key
    public static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";

}
