/*
 * Home screen that stores this activity and the default display's pixel size in DeviceManager's
 * static fields, then sends the user on to MainScreenActivity. The start button checks Bluetooth
 * first. With no adapter, or with Bluetooth already on, it opens the main screen directly;
 * otherwise a dialog offers to request enabling or to skip. The help button opens HelpPageActivity
 * for a result, and onActivityResult opens the main screen after Bluetooth is enabled or after
 * help returns.
 */
package com.zenrira.MMI;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenrira.MMI.ContactShare.HelpPageActivity;
import com.zenrira.MMI.ContactShare.MainScreenActivity;
import com.zenrira.MMI.ContactShare.module.DeviceManager;

public class MMIappActivity extends Activity {
	
	/**
	 * Request codes match each startActivityForResult call to its branch in onActivityResult, so
	 * the two values must stay distinct.
	 */
	private final static int REQUEST_ENABLE_BT= 1;
	private final static int REQUEST_HELP_PAGE= 2;
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode== REQUEST_ENABLE_BT){ 
            //tra ve bluetooth enabled
            if(resultCode== RESULT_OK){
            	Intent intent= new Intent(DeviceManager.currentActivity, MainScreenActivity.class);
                startActivity(intent);
            }
        }
        else if(requestCode== REQUEST_HELP_PAGE){
        	// Returning from help opens the main screen whatever resultCode it brings back.
        	Intent intent= new Intent(DeviceManager.currentActivity, MainScreenActivity.class);
            DeviceManager.currentActivity.startActivity(intent);
        }
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display= wm.getDefaultDisplay();
        // Both click listeners and onActivityResult build and start intents from
        // DeviceManager.currentActivity, so it is assigned here before any button can be pressed.
        DeviceManager.currentActivity= this;
        DeviceManager.screenDisplay= display;
    	DisplayMetrics metrics =new DisplayMetrics();
        display.getMetrics(metrics);
        // Later code reads the screen size from DeviceManager, taken once here from the default
        // display's metrics.
        DeviceManager.deviceWidthPixels= metrics.widthPixels;
        DeviceManager.deviceHeightPixels= metrics.heightPixels;
		 
    	setContentView(R.layout.main_mmi);
     	 
     	//app text color change
    	((TextView)this.findViewById(R.id.home_text_title)).setTextColor(Color.rgb(0, 69, 132));
    	((TextView)this.findViewById(R.id.version_text)).setTextColor(Color.rgb(0, 69, 132));
    	((TextView)this.findViewById(R.id.home_start_button_text)).setTextColor(Color.rgb(0, 69, 132));
    	((TextView)this.findViewById(R.id.home_help_button_text)).setTextColor(Color.rgb(0, 69, 132));
    	
    	((ImageButton)this.findViewById(R.id.home_button_start)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				// On a device with no Bluetooth adapter, getDefaultAdapter returns null, and the
				// user goes straight to the main screen without a prompt.
				if(bluetoothAdapter== null)
				{
					Intent intent= new Intent(DeviceManager.currentActivity, MainScreenActivity.class);
					DeviceManager.currentActivity.startActivity(intent);
				}
				else if (!bluetoothAdapter.isEnabled()) {
		    	   AlertDialog.Builder builder = new AlertDialog.Builder(MMIappActivity.this);
		    	   builder.setTitle(R.string.bluetooth_off)                     
		    	   .setMessage(R.string.bluetooth_turn_on)               
		           .setCancelable(false)
		           .setPositiveButton(R.string.bluetooth_turn_on_now, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   // Bluetooth is checked again because it may have been turned on while
		            	   // the dialog was open; in that case no system request is needed.
		            	   if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
		            		   Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		            		   // The user's answer comes back through onActivityResult with
		            		   // REQUEST_ENABLE_BT, and only RESULT_OK continues to the main
		            		   // screen.
		            		   DeviceManager.currentActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		            	   }
		            	   else
		            	   {
		            		   Intent intent= new Intent(DeviceManager.currentActivity, MainScreenActivity.class);
		                       DeviceManager.currentActivity.startActivity(intent);
		            	   }
		               }
		           })
		           .setNegativeButton(R.string.go_to_main_screen, new DialogInterface.OnClickListener() {
		               // Choosing to skip opens the main screen with Bluetooth still off.
		               public void onClick(DialogInterface dialog, int id) {
		            	   Intent intent= new Intent(DeviceManager.currentActivity, MainScreenActivity.class);
			               DeviceManager.currentActivity.startActivity(intent);
		               }
		           });
		    	   AlertDialog alert = builder.create();
		    	   alert.show();
				}
				else
				{
					Intent intent= new Intent(DeviceManager.currentActivity, MainScreenActivity.class);
	                DeviceManager.currentActivity.startActivity(intent);
				}
			}
		});
    	
    
    	((ImageButton)this.findViewById(R.id.home_button_help)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent= new Intent(DeviceManager.currentActivity, HelpPageActivity.class);
                // Starting help for a result lets onActivityResult send the user to the main
                // screen when help finishes.
                DeviceManager.currentActivity.startActivityForResult(intent, REQUEST_HELP_PAGE);
			}
		});

    }
}
