/*
 * Turns notification events from a fixed set of mail, calendar and messaging apps into
 * app-specific broadcast actions, one action per app, with no extras. onServiceConnected first
 * restricts the service to notification-state events through setServiceInfo, then may relaunch
 * BluetoothAppActivity after a delay. onAccessibilityEvent drops toasts, matches the event's
 * package name against a chain of known package names, and sends the matching broadcast. Only the
 * calendar branch keeps state between events, in calenderTime.
 */
package com.att.connecttocell;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class BluetoothAccessibilityService extends AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.e("accesstest", event.getPackageName().toString());
        Context context = getApplicationContext();
    	// Case-insensitive substring test on the event's class name: toast events get 0 and
    	// everything else 1, so only non-toast notifications reach the package checks below.
    	int messageClass = event.getClassName().toString().toLowerCase().contains("android.widget.toast") ? 0x00
    		    : 0x01;

    	if (messageClass == 0)
    	    return;
    	
        // Each branch compares the full package name exactly, so at most one broadcast goes out
        // per event, and packages not listed send nothing.
        if(event.getPackageName().toString().equals("com.google.android.gm"))
        {
            Intent i = new Intent();
            i.setAction("GMAIL");
            context.sendBroadcast(i);
        }
        else if(event.getPackageName().toString().equals("com.google.android.email")||event.getPackageName().toString().equals("com.android.email"))
        {
            Intent i = new Intent();
            i.setAction("EMAIL");
            context.sendBroadcast(i);
        }
        else if(event.getPackageName().toString().equals("com.hotmail.Z7"))
        {
            Intent i = new Intent();
            i.setAction("HOTMAIL");
            context.sendBroadcast(i);
        }
        else if(event.getPackageName().toString().equals("com.yahoo.mobile.client.android.mail"))
        {
            Intent i = new Intent();
            i.setAction("YAHOO_MAIL");
            context.sendBroadcast(i);
        }
        else if(event.getPackageName().toString().equals("com.aol.mobile.aim"))
        {
            Intent i = new Intent();
            i.setAction("AOL_MAIL");
            context.sendBroadcast(i);
        }
        else if(event.getPackageName().toString().equals("com.google.android.calendar") && event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED )
        {
        	// Debounces calendar notifications. If the last event was at 1000 ms and this one is
        	// at 1300 ms, the gap of 300 is not over 500, so no broadcast is sent. The stored time
        	// still moves to 1300, so a steady run of closely spaced events broadcasts only for
        	// the first one.
        	if((event.getEventTime() - calenderTime) > 500)
        	{
	            Intent i = new Intent();
	            i.setAction("CALENDAR_ZENRIRA");
	            context.sendBroadcast(i);
        	}
        	calenderTime = event.getEventTime();
        }
        else if(event.getPackageName().toString().equals("com.whatsapp"))
        {
            Intent i = new Intent();
            i.setAction("WHATSAPP");
            context.sendBroadcast(i);
        }
        else if(event.getPackageName().toString().equals("com.facebook.katana"))
        {
            Intent i = new Intent();
            i.setAction("FACEBOOK");
            context.sendBroadcast(i);
        }
        else if(event.getPackageName().toString().equals("jp.naver.line.android"))
        {
            Intent i = new Intent();
            i.setAction("LINE");
            context.sendBroadcast(i);
        }
        else if(event.getPackageName().toString().equals("com.twitter.android"))
        {
           Intent i = new Intent();
           i.setAction("TWITTER");
           context.sendBroadcast(i);
        }
        else if(event.getPackageName().toString().equals("com.instagram.android"))
        {
           Intent i = new Intent();
           i.setAction("INSTAGRAM");
           context.sendBroadcast(i);
        }
    }
    
    /**
     * Event time of the previous calendar notification event, whether or not it was broadcast;
     * starting at 0 lets the first one through once the event clock passes 500.
     */
    long calenderTime = 0;
    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        setServiceInfo();
        Log.e("btonServiceConnected", "onServiceConnected");
        
        // The launch is scheduled only if the static flag is false when the service connects.
        if(!BluetoothAppActivity.started)
        {
            Handler h = new Handler();
            h.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The flag is checked again after the 20-second delay, so the activity is not
                    // started if it has come up in the meantime.
                    if(!BluetoothAppActivity.started)
                    {
                     // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                     // service context rather than from an activity.
                     Intent sendIntent = new Intent(BluetoothAccessibilityService.this,BluetoothAppActivity.class);
                     sendIntent.putExtra("minimize", true);
                     sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                 sendIntent.setAction(Intent.ACTION_MAIN);
                                 sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                 startActivity(sendIntent);
                    }            
                }

            }, 20000);
        }
    }

    private void setServiceInfo() {
        // Set the type of events that this service wants to listen to. Others
        // won't be passed to this service.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Only notification state changes are delivered, so onAccessibilityEvent never sees window
        // or view events.
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

        // Events of the same type are delivered to this service at most once every 100 ms.
        info.notificationTimeout = 100;

        this.setServiceInfo(info);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
    }

}
