/*
 * Receives GCM registration and push-message callbacks and turns them into status-bar
 * notifications with an optional beep. Registration stores the id in Utils.notiOwn and posts a
 * confirmation notification. Each message copies its extras into static fields in Utils and
 * CommonStrings, then holds a wake lock while handleDialog posts the message and sets flags that
 * other code reads. Both paths post under notification ID 0, so a newer notification replaces the
 * older one. The "butnotification" preference, which defaults to true, decides whether the beep
 * plays.
 */
package com.at.soplite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.at.common.CommonStrings;
import com.at.triage.LoginActivity;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService{
    public GCMIntentService() 
    { 
        // The base class takes the sender id that registration is requested for.
        super(Utils.GCMSenderId); 
        System.out.println("GCMIntentService");
    }

    Handler handler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
        }
    };


    @Override
    protected void onRegistered(Context context, String registrationId) {       
        Log.e("" , "registration id : "+registrationId );
        // Registration only posts a notification and records the id; nothing here sends it
        // elsewhere.
        handleRegistration(context, registrationId); 
    }


    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.e("" , "onUnregistered id : "+registrationId );
    }

    @Override
    protected void onMessage(Context context, Intent intent) { 
        handleMessage(context,intent);
        
    }

    @SuppressWarnings("deprecation")
    private void handleMessage(Context context, Intent intent) {

        // These statics are how the rest of the app sees the message, so they must be set before
        // handleDialog reads Utils.notiMsg.
        Utils.notiMsg = intent.getStringExtra("msg");
        CommonStrings.NotificationString = Utils.notiMsg;
        Utils.notiTitle = intent.getStringExtra("title");
        Utils.registrationId = intent.getStringExtra("url");

        Utils.notificationReceived = true;
        // Wake the device up so the incoming notification is seen
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and the lock is held only while
        // handleDialog runs.
        @SuppressWarnings("deprecation")
		PowerManager.WakeLock mWakeLock     =   pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
         mWakeLock.acquire();

        handleDialog(context);
        mWakeLock.release();


    }
    

    private void handleRegistration(Context context, String registrationId) {

        Utils.notiOwn = registrationId;

        Log.e("" , "registration id : "+registrationId );

        NotificationManager mNotificationManager 
        = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 

        // This is the same ID that handleDialog uses, so the two kinds of notification overwrite
        // each other.
        int NOTIFICATION_ID = 0; 
       
        CharSequence from = "Lite Successfully registered";
        CharSequence message = "Lite Registration successful";

        Notification notif = new Notification(R.drawable.ic_launcher,
                "Lite Notification", System.currentTimeMillis());
        // Auto-cancel removes the notification once it is tapped.
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent(context, LoginActivity.class); 
        intent.putExtra("registration_id", registrationId);
        // Request code and flags are 0, so an existing matching PendingIntent for LoginActivity is
        // reused as is.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        notif.setLatestEventInfo(context, from, message, contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, notif);
        
        try {
           
        	 // Missing preference counts as true, so the beep plays unless the user switched it
        	 // off.
        	 boolean notification_val = PreferenceManager
                     .getDefaultSharedPreferences(context.getApplicationContext())
                     .getBoolean("butnotification",true);
        	 if(notification_val){
               MediaPlayer mp = MediaPlayer.create(context.getApplicationContext(), R.raw.beep);
            		mp.start();
            		// Each beep gets its own MediaPlayer, which the listener releases when
            		// playback finishes.
            		mp.setOnCompletionListener(releaseWhenDone);
    			System.gc();
        	 }
    			
       } catch (Exception e) {
          // A sound failure is only logged, and the notification posted above stays.
          e.printStackTrace();
       }

    }
    
    /**
     * Posts the message only when a password is saved, then sets the board flags.
     */
    private void handleDialog(Context context) {
    	SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean notification_val = appSharedPrefs.getBoolean("butnotification", true);
        
           // With no saved password the default "" fails the check below, so nothing is posted or
           // played.
           String Password = appSharedPrefs.getString("soppassword","");
        	
            // Only notify when a user is logged in
            if(!Password.equals("")){
            	
            	NotificationManager mNotificationManager 
                = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 

        int NOTIFICATION_ID = 0; 

    	
        Notification notif = new Notification(R.drawable.ic_launcher,
                "Lite Notification",System.currentTimeMillis());
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent(context, LoginActivity.class); 
        
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        // The text shown is the message stored by handleMessage just before this call.
        notif.setLatestEventInfo(context, "Lite Notification", Utils.notiMsg, contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, notif);
            	 
            	 
				if(notification_val){
    			try {
					
        				MediaPlayer mp = MediaPlayer.create(context.getApplicationContext(), R.raw.beep);
                		mp.start();
                		mp.setOnCompletionListener(releaseWhenDone);
        			System.gc();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
    			}    
				 // For example, "Job Completed" sets the flag false, while "Job Started" sets it
				 // true.
				 if(!Utils.notiMsg.contains("Waiting For Parts") && !Utils.notiMsg.contains("Completed")){
                 	CommonStrings.FalgisMainBoard = true;
                 }else{
                 	CommonStrings.FalgisMainBoard = false;
                 }
				
				}
        	 // This flag is set on every message, even when no one is logged in.
        	 CommonStrings.flagupdatebyNoti = true;
            
            
    }

    /**
     * One listener instance is shared by every player this service creates.
     */
    private final MediaPlayer.OnCompletionListener releaseWhenDone = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };

    @Override
    protected void onError(Context context, String errorId) {
        // Registration errors are only logged, with no retry here.
        Log.e("" , "error registration id : "+errorId );

    }

   


}
