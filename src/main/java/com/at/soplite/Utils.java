/*
 * Application subclass whose static fields hold the GCM sender id and the latest push data, shared
 * between the service and the rest of the app.
 */
package com.at.soplite;

import android.app.Application;

public class Utils extends Application {
       
    public static String  GCMSenderId = "YOUR_GCM_SENDER_ID";    
    
    
    public static boolean notificationReceived = false;
    public static String notiTitle = "";
    public static int notiType = 0;
    public static String notiMsg = "";
    public static String notiOwn = "";
    public static String registrationId = "";
    
}
