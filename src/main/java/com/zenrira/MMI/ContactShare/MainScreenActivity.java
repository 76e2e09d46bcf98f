package com.zenrira.MMI.ContactShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrira.MMI.BTManager.BluetoothOppPacket.OPP_PACKET_ERROR;
import com.zenrira.MMI.BTManager.ConnectionManager;
import com.zenrira.MMI.BTManager.ConnectionManager.OnOppObjectSendListener;
import com.zenrira.MMI.BTManager.ConnectionManager.OnOppSocketStateChangeListener;
import com.zenrira.MMI.ContactShare.module.Contact;
import com.zenrira.MMI.ContactShare.module.DeviceManager;
import com.zenrira.MMI.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MainScreenActivity extends Activity {

	private static final int REQUEST_ENABLE_BT = 9;

	private enum CONTACT_SENDING_STATE {
		CONTACT_SENDING_STATE_CANCEL,
		CONTACT_SENDING_STATE_ERROR,
		CONTACT_SENDING_STATE_NOT_SEND,
		CONTACT_SENDING_STATE_SENDED,
		CONTACT_SENDING_STATE_SENDING
	}
	
	enum ACTION_STATE
	{
		ACTION_STATE_EDITING,
		ACTION_STATE_FINISH_AND_SUCESS_SENDING,
		ACTION_STATE_REQUEST_ENABLE_BLUETOOTH,
		ACTION_STATE_SENDING,
		ACTION_STATE_SENDING_CANCEL,
		ACTION_STATE_SENDING_FAIL
	}
	
	private AddressBookAdapter sycnContactAdapter;
	private AlertDialog.Builder TroubleMessageAlertbuilder;
	private ACTION_STATE actionState;
	private BluetoothAdapter mBluetoothAdapter;

	private ProgressDialog dialog = null;
	enum CONNECT_STATE {
		CONNECT_STATE_CONNECTED,
		CONNECT_STATE_CONNECTING,
		CONNECT_STATE_DISCONNECTED
	}	
	private CONNECT_STATE connectState;
	private OnOppSocketStateChangeListener connectStateListener = null;
	
	final int CONTACT_TEXT_BUTTOM_PADDING=0;
	final int CONTACT_TEXT_LEFT_PADDING=10;
	final int CONTACT_TEXT_RIGHT_PADDING=0;
	final int CONTACT_TEXT_TOP_PADDING=10;
	
	private Handler handler = new Handler();
	private boolean isCheckingConnection = false;
	boolean isSendingContact = false;
	private RelativeLayout rootView = null;
	private RelativeLayout tempButtonLayout;
	private int sendedCount = 0;
	
	final int TEL_TEXT_BUTTOM_PADDING=0;
	final int TEL_TEXT_LEFT_PADDING=10;
	final int TEL_TEXT_RIGHT_PADDING=0;
	final int TEL_TEXT_SIZE=22;
	final int TEL_TEXT_TOP_PADDING=0;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode==1)
		{
			totalphoneNoCount = 0;
			sendedCount = 0;
			
            actionState=ACTION_STATE.ACTION_STATE_EDITING;
            ((TextView)findViewById(R.id.HOME_CONTACT_TEXTVIEW)).setText("Contacts");
            
			ConnectionManager.shutDownConnection();
			 ConnectionManager.getDefaultManager().setOnOppSocketStateChangeListener(connectStateListener);
			
			String laodingString = getString(R.string.loading_contacts);
    		dialog = ProgressDialog.show(this,null, getString(R.string.loading_contacts), true);
    		if (laodingString.length()==0) dialog.setContentView(R.layout.contactshare_loader);

    		handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!isSendingContact){
		    	        	
		    			ConnectionManager.clearFileQueryReadyToSend();
		    		
		    		ArrayList<Contact> itemList = new ArrayList<Contact>();
    				if(DeviceManager.contactList.size()==0){
    					String tempString = MainScreenActivity.this.getResources().getString(R.string.no_contacts_selected);
    					HashMap<String, String> tempMap = new HashMap<String, String>();
    					itemList.add(new Contact("-1", tempString, tempMap));
		    			sycnContactAdapter =null;
		    			sycnContactAdapter = new AddressBookAdapter(MainScreenActivity.this, itemList);
		    			Button sendButton = (Button) findViewById(R.id.HOME_BUTTON_SEND_CONTACTS);
		    			(((TextView)findViewById(R.id.HOME_CONTACT_TEXTVIEW))).setText(MainScreenActivity.this.getResources().getString(R.string.contacts)+"("+totalphoneNoCount+")");
		    			dialog.dismiss();
		    			
		    			
		    		}
    				else{
		    			sycnContactAdapter =null;
		    			itemList= sortingThecontact();
		    			sycnContactAdapter = new AddressBookAdapter(MainScreenActivity.this, itemList);
		    			Button sendButton = (Button) findViewById(R.id.HOME_BUTTON_SEND_CONTACTS);
		    			sendButton.setClickable(true);
					
					Runnable myRunnable = new Runnable() {  
						   public void run() {  
							   for(int i=0; i<DeviceManager.contactList.size(); i++) { 
								
								ArrayList<byte []> vcardByteList = DeviceManager.contactList.get(i).genateVCardByteList();
								for(int j=0; j< vcardByteList.size(); j++) {
									
									// blank vCard queued behind each real entry under the same file name
									String vcard = new String();
									vcard = vcard+"BEGIN:VCARD\n";
									vcard = vcard+"VERSION:2.1\n";
									vcard = vcard+"N\n";
									vcard = vcard+"FN:\n";
									vcard = vcard+"TEL;HOME;VOICE:\n";
									vcard = vcard+"TEL;WORK;VOICE:\n";
									vcard = vcard+"EMAIL;PREF;INTERNET:\n";
									vcard = vcard+"END:VCARD\n";
									ConnectionManager.addByteArrayQueryReadyToSend(vcardByteList.get(j), DeviceManager.contactList.get(i).getContactId() +"_"+j+".vcf",sycnContactAdapter.getOnOppObjectSendListener(i));
									final int index = i;
									final int offset =j;
									ConnectionManager.addByteArrayQueryReadyToSend(vcard.getBytes(), DeviceManager.contactList.get(i).getContactId() +"_"+j+".vcf", new OnOppObjectSendListener(){

										@Override
										public void OnOppObjectSendError(
												String fileName,
												OPP_PACKET_ERROR tempOppError) {
											sycnContactAdapter.getOnOppErrorListener(index).OnOppObjectSendError(DeviceManager.contactList.get(index).getContactId() +"_"+offset+".vcf", tempOppError);
										}

									@Override
									public void OnOppObjectSendFinish(
											String fileName, int totalLenth) {
										
									}

									@Override
									public void OnOppObjectSendProcessing(
											String fileName, int totalLenth,
											int sentProcess) {
										
										
									}

									@Override
									public void OnOppObjectSendStart(String fileName) {
										System.out.println("special dummy send!"+DeviceManager.contactList.get(index).getContactId() +"_"+offset+".vcf");
										
									}
								});
								ConnectionManager.addByteArrayQueryReadyToSend(vcard.getBytes(), DeviceManager.contactList.get(i).getContactId() +"_"+j+".vcf", sycnContactAdapter.getOnOppErrorListener(i));
								}
								totalphoneNoCount +=DeviceManager.contactList.get(i).getPhoneListMap().size();
								
							} 
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									((TextView)findViewById(R.id.HOME_CONTACT_TEXTVIEW)).setText(getResources().getString(R.string.contacts)+"("+totalphoneNoCount+")");
										dialog.dismiss();
								}
							});
						   }
						};
					Thread myThread = new Thread(myRunnable);
					myThread.start();
		    		}
 		    
		    		
		    		ListView listView = (ListView) findViewById(R.id.HOME_CONTACT_LISTVIEW);
		    		listView.setAdapter(sycnContactAdapter);
		    		
					}
				}
			}, 1000);
		}
		else if	(requestCode==2)
		{
			actionState = ACTION_STATE.ACTION_STATE_EDITING;
			ConnectionManager.shutDownConnection();
			ConnectionManager.getDefaultManager().setOnOppSocketStateChangeListener(connectStateListener);
			(((TextView)findViewById(R.id.HOME_CONTACT_TEXTVIEW))).setText(getResources().getString(R.string.contacts)+"("+totalphoneNoCount+")");
			
			if(DeviceManager.currentBtDeviceName!=null){
				TextView textView =(TextView)findViewById(R.id.HOME_ACTION_STATE_TEXTVIEW);
				textView.setText(DeviceManager.currentBtDeviceName);
 				textView.setTextColor(Color.WHITE);
 				textView.setBackgroundColor(Color.TRANSPARENT);
 				RelativeLayout tempLayout = (RelativeLayout)findViewById(R.id.deviceStateBarLayout);
 				tempLayout.setBackgroundResource(R.drawable.top_blue_bar);
 				
 				if(DeviceManager.contactList.size()!=0) {
 					Button sendButton = (Button) findViewById(R.id.HOME_BUTTON_SEND_CONTACTS);
 						sendButton.setClickable(true);
 				}
			}
			else{
				TextView textView =(TextView)findViewById(R.id.HOME_ACTION_STATE_TEXTVIEW);
				 textView.setText(R.string.no_device);
 				textView.setTextColor(Color.WHITE);
 				textView.setBackgroundColor(Color.TRANSPARENT);
 				RelativeLayout tempLayout = (RelativeLayout)findViewById(R.id.deviceStateBarLayout);
 				tempLayout.setBackgroundResource(R.drawable.top_blue_bar);
			}
	
		}
		else if (requestCode == REQUEST_ENABLE_BT) {
			actionState = ACTION_STATE.ACTION_STATE_EDITING;
		}

		
	}
	private int TEMP_BUTTON_ID = 50;
	private int totalphoneNoCount=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	    totalphoneNoCount=0;
	    sendedCount = 0;
	    
        ConnectionManager.setTimeoutMinSecondToShundownConnection(30000);
		if(BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()){
			DeviceManager.currentBtDeviceAddress = null;
			DeviceManager.currentBtDeviceName = null;
		}

        
        actionState = ACTION_STATE.ACTION_STATE_EDITING;
        connectState = CONNECT_STATE.CONNECT_STATE_CONNECTED;
        connectStateListener = new OnOppSocketStateChangeListener() {
			
			@Override
			public void socketdisconnected() {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				
				if(isCheckingConnection){
					
					if (connectState == CONNECT_STATE.CONNECT_STATE_CONNECTED) {
				    	handler.post(new Runnable(){
					    	 @Override
					 		public void run() {
					 			TextView textView =(TextView)findViewById(R.id.HOME_ACTION_STATE_TEXTVIEW);
								 textView.setText(DeviceManager.currentBtDeviceName);
				 				textView.setTextColor(Color.WHITE);
				 				textView.setBackgroundColor(Color.TRANSPARENT);
								Button sendButton = (Button) findViewById(R.id.HOME_BUTTON_SEND_CONTACTS);
								 if(DeviceManager.contactList.size()!=0) {
										 sendButton.setClickable(true);
								 }
								 if (dialog != null) {
										dialog.dismiss();
										dialog = null;
									}
					    	}
				    	});
				    } else if (connectState == CONNECT_STATE.CONNECT_STATE_CONNECTING) {
				    	connectState = CONNECT_STATE.CONNECT_STATE_CONNECTED;
				    	handler.post(new Runnable(){
					    	 @Override
					 		public void run() {
					    		 TextView textView =(TextView)findViewById(R.id.HOME_ACTION_STATE_TEXTVIEW);
								 textView.setText(R.string.no_device);
				 				textView.setTextColor(Color.WHITE);
				 				textView.setBackgroundColor(Color.TRANSPARENT);
				 				RelativeLayout tempLayout = (RelativeLayout)findViewById(R.id.deviceStateBarLayout);
				 				tempLayout.setBackgroundResource(R.drawable.top_blue_bar);
				 				Button sendButton = (Button) findViewById(R.id.HOME_BUTTON_SEND_CONTACTS);
				 					sendButton.setClickable(false);
				 				
				 				DeviceManager.currentBtDeviceAddress = null;
								DeviceManager.currentBtDeviceName = null;
								ConnectionManager.getDefaultManager().setBluetoothDeviceAddress(null);
								if (dialog != null) {
									dialog.dismiss();
									dialog = null;
								}
					    	}
				    	});
				    } else {
				    	if(dialog!=null){
				    		dialog.dismiss();
				    		dialog = null;
				    	}
				    }
					
					isCheckingConnection = false;
				}
			}
			
			@Override
			public void socketConnecting() {
				connectState = CONNECT_STATE.CONNECT_STATE_CONNECTING;
				
				if(isCheckingConnection){
					handler.post(new Runnable(){

						@Override
						public void run() {
							if (dialog==null){
								dialog = ProgressDialog.show(MainScreenActivity.this, "", "", true);
								dialog.setContentView(R.layout.contactshare_loader);
							}
							else {
								dialog.dismiss();
								dialog = null;
							}
						}
						
					});	
				} else {
					
					handler.post(new Runnable(){
						
						@Override
						public void run() {
							if(dialog!=null){
								dialog.dismiss();
								dialog = null;
							}
							String connectingString = getString(R.string.perpaing_to_send);
				    		dialog = ProgressDialog.show(MainScreenActivity.this,"", getString(R.string.perpaing_to_send), true);
				    		if (connectingString.length()==0) dialog.setContentView(R.layout.contactshare_loader);

						}
						
					});		
					
				}
				
			}
			
			@Override
			public void socketConnected() {
				connectState = CONNECT_STATE.CONNECT_STATE_CONNECTED;
				
				if(!isCheckingConnection)
					{
					handler.post(new Runnable(){

						@Override
						public void run() {
							if(dialog!=null){
								dialog.dismiss();
								dialog = null;
							}
						}
						
					});	
				} 
			
				
			}

		};
        DeviceManager.currentActivity = this;
        setContentView(R.layout.contactshare_home_screen);
        
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ConnectionManager.shutDownConnection();
        ConnectionManager.getDefaultManager().setOnOppSocketStateChangeListener(connectStateListener);
        if (mBluetoothAdapter != null) {
           if (mBluetoothAdapter.isEnabled()) {
        	  
        	   if(DeviceManager.currentBtDeviceName!=null){
        		   isCheckingConnection = true;
        		  
       			ConnectionManager.sendOppObjectInByte("testingConnection.txt",
    					"*/*", new String("Testing connection").getBytes(), null);
       			

       		}else
       		{
       			
       			TextView textView = (TextView)findViewById(R.id.HOME_ACTION_STATE_TEXTVIEW);
       		    textView.setText(R.string.no_device);
       			isCheckingConnection = false;
       			
       		}
        	  
          } else {
             
        	  TextView textView = (TextView)findViewById(R.id.HOME_ACTION_STATE_TEXTVIEW);
      		  textView.setText(R.string.no_device);
        	  isCheckingConnection = false;
          }
       }
       
        
        
       final Button cleanButton =(Button)findViewById(R.id.temp_clean_button);
       cleanButton.setVisibility(View.GONE);
       cleanButton.setOnClickListener(new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			reflushTheList();
			Button clearButton = (Button)findViewById(R.id.temp_clean_button);
			clearButton.setVisibility(View.GONE);
		}
       
       });
        Button helpButton= (Button)findViewById(R.id.HOME_BUTTON_HELP);
        helpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(actionState == ACTION_STATE.ACTION_STATE_EDITING){
					Intent helpScreen = new Intent(DeviceManager.currentActivity, HelpPageActivity.class);	
					
					startActivity(helpScreen);
				}
			}
		});
        
        ((TextView)findViewById(R.id.HOME_CONTACT_TEXTVIEW)).setText(getResources().getString(R.string.contacts));
        ArrayList<Contact> itemList = new ArrayList<Contact>();
		
		if(DeviceManager.contactList.size()==0){	
			itemList.add(new Contact("0", getResources().getString(R.string.no_contacts_selected), new HashMap<String, String>()));
		
			sycnContactAdapter = new AddressBookAdapter(this, itemList);
		}else{
			ConnectionManager.clearFileQueryReadyToSend();
			sycnContactAdapter = new AddressBookAdapter(this, DeviceManager.contactList);
			if(dialog==null && DeviceManager.currentBtDeviceAddress==null){
	    		dialog = ProgressDialog.show(this, "", "", true);
	    		dialog.setContentView(R.layout.contactshare_loader);
			}
			Thread thread = new Thread(new Runnable(){

				@Override
				public void run() {
					for(int i=0; i<DeviceManager.contactList.size(); i++) { 
						ArrayList<byte []> vcardByteList = DeviceManager.contactList.get(i).genateVCardByteList();
						for(int j=0; j< vcardByteList.size(); j++) {
							
							// blank vCard queued behind each real entry under the same file name
							String vcard = new String();
							vcard = vcard+"BEGIN:VCARD\n";
							vcard = vcard+"VERSION:2.1\n";
							vcard = vcard+"N\n";
							vcard = vcard+"FN:\n";
							vcard = vcard+"TEL;HOME;VOICE:\n";
							vcard = vcard+"TEL;WORK;VOICE:\n";
							vcard = vcard+"EMAIL;PREF;INTERNET:\n";
							vcard = vcard+"END:VCARD\n";
							ConnectionManager.addByteArrayQueryReadyToSend(vcardByteList.get(j), DeviceManager.contactList.get(i).getContactId() +"_"+j+".vcf",sycnContactAdapter.getOnOppObjectSendListener(i));
							
							final int index = i;
							final int offset =j;
							ConnectionManager.addByteArrayQueryReadyToSend(vcard.getBytes(), DeviceManager.contactList.get(i).getContactId() +"_"+j+".vcf", new OnOppObjectSendListener(){

									@Override
									public void OnOppObjectSendError(
											String fileName,
											OPP_PACKET_ERROR tempOppError) {
										sycnContactAdapter.getOnOppErrorListener(index).OnOppObjectSendError(DeviceManager.contactList.get(index).getContactId() +"_"+offset+".vcf", tempOppError);
									}

								@Override
								public void OnOppObjectSendFinish(
										String fileName, int totalLenth) {
									
								}

								@Override
								public void OnOppObjectSendProcessing(
										String fileName, int totalLenth,
										int sentProcess) {
									
									
								}

								@Override
								public void OnOppObjectSendStart(String fileName) {
									System.out.println("special dummy send!"+DeviceManager.contactList.get(index).getContactId() +"_"+offset+".vcf");
									
								}
							});
							ConnectionManager.addByteArrayQueryReadyToSend(vcard.getBytes(), DeviceManager.contactList.get(i).getContactId() +"_"+j+".vcf", sycnContactAdapter.getOnOppErrorListener(i));
						}
						
						totalphoneNoCount +=DeviceManager.contactList.get(i).getPhoneListMap().size();							
					} 
					
					handler.post(new Runnable(){

						@Override
						public void run() {
							(((TextView)findViewById(R.id.HOME_CONTACT_TEXTVIEW))).setText(getResources().getString(R.string.contacts)+"("+totalphoneNoCount+")");
							if(dialog!=null && isCheckingConnection==false){
								dialog.dismiss();
							}
						}
						
					});
					
					}
			});
			thread.start();
		}
				
		ListView listView = (ListView) findViewById(R.id.HOME_CONTACT_LISTVIEW);
		listView.setAdapter(sycnContactAdapter);
						
		Button editButton = (Button) findViewById(R.id.BUTTON_EDIT);
	        	
	        	 editButton.setOnClickListener(new OnClickListener(){
	 				@Override
	 				public void onClick(View arg0){
	 					isSendingContact = false;
	 					Intent intent1 = new Intent(DeviceManager.currentActivity, AddressBookEditActivity.class);
	 					startActivityForResult(intent1,1);					
	 				}
	 			});		        	
	        	
	        	Button selectButton = (Button) findViewById(R.id.HOME_BUTTON_SELECT);
	        	selectButton.setOnClickListener(new OnClickListener(){
	 				@Override
	 					public void onClick(View arg0){
	 					isSendingContact=false;
		
	 					if (mBluetoothAdapter!=null) {
	 						if (!mBluetoothAdapter.isEnabled()) {
	 						    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	 						    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	 						    } else {
	 				 				Intent DeviceConnectionScreen=new Intent(DeviceManager.currentActivity,DeviceConnectionActivity.class);
	 				 				startActivityForResult(DeviceConnectionScreen,2);
	 						    }
	 					}
	 						
	 				
	 				}
	 		});
	        	 	        	
	        	 final Button sendButton = (Button) findViewById(R.id.HOME_BUTTON_SEND_CONTACTS);
	        	 sendButton.setClickable(true);
		        	 sendButton.setOnClickListener(new OnClickListener(){			        		
							
							@Override
							public void onClick(final View arg0) {
								
								if(!mBluetoothAdapter.isEnabled() && actionState!=ACTION_STATE.ACTION_STATE_REQUEST_ENABLE_BLUETOOTH){
								    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
								    actionState = ACTION_STATE.ACTION_STATE_REQUEST_ENABLE_BLUETOOTH;
								}
								else{
									if(DeviceManager.contactList.size()==0 && DeviceManager.currentBtDeviceAddress==null){
					   					 AlertDialog.Builder alertbox = new AlertDialog.Builder(MainScreenActivity.this);

					   					 alertbox.setTitle(R.string.no_contacts_device_selected)
					   					 .setMessage(R.string.no_contacts_device_selected_warning)
		 
					   					 .setCancelable(false)
					   					 
					   					 .setNegativeButton(R.string.go_to_main_screen,new DialogInterface.OnClickListener() {
		 
					   					 public void onClick(DialogInterface dialog, int which) {
					   					 } }); 
		 				 
			   					 alertbox.create().show();
			   					 
				   				}
									else if (DeviceManager.contactList.size()==0) {
					   				 AlertDialog.Builder alertbox = new AlertDialog.Builder(MainScreenActivity.this);
		 
					   				 alertbox.setTitle(R.string.no_contacts_selected)
					   				 .setMessage(R.string.no_contacts_selected_warning)
					   				 .setCancelable(false)		 
					   				 .setNegativeButton(R.string.go_to_main_screen,new DialogInterface.OnClickListener() {
					   					 public void onClick(DialogInterface dialog, int which) {} }); 		 				 
				
					   				 alertbox.create().show(); 
					   				 	
				   				}
					   			 else if (DeviceManager.currentBtDeviceAddress == null){
					   				 AlertDialog.Builder alertbox = new AlertDialog.Builder(MainScreenActivity.this);
					   				 alertbox.setTitle(R.string.no_device)
					   				 .setMessage(R.string.no_device_warning)
					   				 .setCancelable(false)
					   				 .setNegativeButton(R.string.go_to_main_screen,new DialogInterface.OnClickListener() {
					   				 public void onClick(DialogInterface dialog, int which) {
					   				 } });
					   				 alertbox.create().show();
					   				
					   			 }	
								
									else
									{
 									
									switch (actionState) {
									case ACTION_STATE_EDITING:
										
										if(DeviceManager.contactList.size()==0) return;
										
										if(DeviceManager.currentBtDeviceAddress==null) return;
										if(DeviceManager.contactList.get(0).getContactId().contentEquals("-1"))return;
										if (ConnectionManager.sendQueryByteList()){
	
											 actionState = ACTION_STATE.ACTION_STATE_SENDING;
											 
	
											 sycnContactAdapter.setIsGaryOut(true);
											 arg0.post(new Runnable() {
												 @Override
												public void run() {
											 	 findViewById(R.id.BUTTON_EDIT).setVisibility(View.GONE);
											 	 findViewById(R.id.HOME_BUTTON_SELECT).setVisibility(View.GONE);
											 	 
											 	Button helpButton = (Button)findViewById(R.id.HOME_BUTTON_HELP);
											 	helpButton.setVisibility(View.GONE);
											 	helpButton.postInvalidate();
											 	 
												 ((Button) findViewById(R.id.HOME_BUTTON_SEND_CONTACTS)).setText(R.string.cancel_sending_contacts);	
											 	
											 	TextView textView = (TextView)findViewById(R.id.HOME_CONTACT_TEXTVIEW);
											 	textView.setText(getString(R.string.sending)+"("+sendedCount+"/"+totalphoneNoCount+")");
											 	textView.postInvalidate();
											 }
											 });
	
	
										}
										break;
									
									case ACTION_STATE_SENDING:
										actionState = ACTION_STATE.ACTION_STATE_SENDING_CANCEL;
										
										sycnContactAdapter.setIsGaryOut(false);
										
										arg0.post(new Runnable(){

											@Override
											public void run() {
												
												String preparingString = getString(R.string.perpaing_to_send);
									    		dialog =ProgressDialog.show(MainScreenActivity.this, "", getString(R.string.perpaing_to_send), true);
									    		if (preparingString.length()==0) dialog.setContentView(R.layout.contactshare_loader);

											}
										});
								 	
										break;
									case ACTION_STATE_SENDING_CANCEL:
										if (ConnectionManager.sendQueryByteList()){
	
											actionState = ACTION_STATE.ACTION_STATE_SENDING;
											sycnContactAdapter.setIsGaryOut(true);
											sycnContactAdapter.setStateReadlyToSend();
											arg0.post(new Runnable(){
		
											@Override
											public void run() {
												
												Button button = (Button) findViewById(R.id.HOME_BUTTON_SEND_CONTACTS);
												Button clearButton = (Button)findViewById(R.id.temp_clean_button);
												clearButton.setVisibility(View.GONE);
												button.setText(R.string.cancel_to_send);	
												
												TextView textView =(TextView)findViewById(R.id.HOME_ACTION_STATE_TEXTVIEW);
												
												textView.setText(DeviceManager.currentBtDeviceName);
												textView.setTextColor(Color.WHITE);
												textView.setBackgroundColor(Color.TRANSPARENT);
												RelativeLayout tempLayout = (RelativeLayout)findViewById(R.id.deviceStateBarLayout);
												tempLayout.setBackgroundResource(R.drawable.top_blue_bar);
												 
											}
										});
										}	
										break;
									case ACTION_STATE_SENDING_FAIL:
										if (ConnectionManager.sendQueryByteList()){
											 actionState = ACTION_STATE.ACTION_STATE_SENDING;
											 sycnContactAdapter.setIsGaryOut(true);
											 sycnContactAdapter.setStateReadlyToSend();
											 arg0.post(new Runnable() {
												 @Override
												public void run() {
													 ((Button) findViewById(R.id.HOME_BUTTON_SEND_CONTACTS)).setText(R.string.cancel_to_send);	
												 	
													TextView textView =(TextView)findViewById(R.id.HOME_ACTION_STATE_TEXTVIEW);
													textView.setText(DeviceManager.currentBtDeviceName);
													textView.setTextColor(Color.WHITE);
													textView.setBackgroundColor(Color.TRANSPARENT);
													RelativeLayout tempLayout = (RelativeLayout)findViewById(R.id.deviceStateBarLayout);
													tempLayout.setBackgroundResource(R.drawable.top_blue_bar);
													Button removeButton =(Button)findViewById(R.id.temp_clean_button);
													removeButton.setVisibility(View.GONE);
												}
											 });
										}	
										break;
									case ACTION_STATE_FINISH_AND_SUCESS_SENDING:
															reflushTheList();
															Button clearButton = (Button)findViewById(R.id.temp_clean_button);
															clearButton.setVisibility(View.GONE);
															
															break;
									default:
										break;
									}
		 						  
		 							
								}	
								
							}
							}
		        	 });     		
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ConnectionManager.setSendDelayTimes(0);
		ConnectionManager.shutDownConnection();
		ConnectionManager.getDefaultManager().removeOnOppSocketStateChangeListener(connectStateListener);
		if(DeviceManager.currentActivity == this)
			DeviceManager.currentActivity = null;
	}
	
	@Override
	protected void onRestart() {
		
		super.onRestart();
		
	}
	
	@Override
	public void onStop()
	{
	    super.onStop();
	  
	}  		
		
		
	    public void laadingSaveContacts(){
		
	    }
	    
	    public void reflushTheList(){
	    	
	    	sendedCount = 0;
	    	totalphoneNoCount = 0;
	    	 
	    	ArrayList<Contact> itemList = new ArrayList<Contact>();
	    	itemList.add(new Contact("0", getResources().getString(R.string.no_contacts_selected), new HashMap<String, String>()));
    		sycnContactAdapter =null;
    		sycnContactAdapter = new AddressBookAdapter(this, itemList);
    	 
    		ListView listView = (ListView) findViewById(R.id.HOME_CONTACT_LISTVIEW);
    		listView.setAdapter(sycnContactAdapter);
    		actionState = ACTION_STATE.ACTION_STATE_EDITING;
	    	
	    	
    		DeviceManager.contactList= null;
    		DeviceManager.contactList= new ArrayList<Contact>();
    		ConnectionManager.shutDownConnection();
    		ConnectionManager.clearFileQueryReadyToSend();
    		
	    	handler.post(new Runnable(){
	    		
	    		@Override
				public void run() {
					 ((Button) findViewById(R.id.HOME_BUTTON_SEND_CONTACTS)).setText(R.string.send_contacts_to_devce);
					 final Button editButton = (Button) findViewById(R.id.BUTTON_EDIT);
					 editButton.setVisibility(View.VISIBLE);
					 editButton.postInvalidate();
					 
					 final Button selectButton = (Button) findViewById(R.id.HOME_BUTTON_SELECT);
					 selectButton.setVisibility(View.VISIBLE);
					 selectButton.postInvalidate();
					 
					 final Button helpButton = (Button)findViewById(R.id.HOME_BUTTON_HELP);
					 helpButton.setVisibility(View.VISIBLE);
					 helpButton.postInvalidate();
					 
					 TextView textView = (TextView)findViewById(R.id.HOME_CONTACT_TEXTVIEW);
					 textView.setText(getResources().getString(R.string.contacts)+"("+totalphoneNoCount+")");
					 textView.postInvalidate();
					 
					 TextView deviceInfo =(TextView)findViewById(R.id.HOME_ACTION_STATE_TEXTVIEW);
					 deviceInfo.setText(DeviceManager.currentBtDeviceName);
					 deviceInfo.setTextColor(Color.WHITE);
					 deviceInfo.setBackgroundColor(Color.TRANSPARENT);
					 RelativeLayout tempLayout = (RelativeLayout)findViewById(R.id.deviceStateBarLayout);
					 tempLayout.setBackgroundResource(R.drawable.top_blue_bar);
					 
					}
	    	});		
	    }		

	    public ArrayList<Contact> sortingThecontact(){
	    	  Map<Integer, Contact> contactMap = new HashMap<Integer, Contact>();
	          ArrayList<Contact> tempContactList = new ArrayList<Contact>();
	          ArrayList<Integer> sortingNumberList = new ArrayList<Integer>();
	          for(int i=0; i< DeviceManager.contactList.size(); i++){
	        	  sortingNumberList.add(DeviceManager.contactList.get(i).getOrdering());
	        	  contactMap.put(DeviceManager.contactList.get(i).getOrdering(), DeviceManager.contactList.get(i) );
	          }
	          Collections.sort(sortingNumberList);
	          for(int i =0; i< sortingNumberList.size(); i++){
	        	  tempContactList.add(contactMap.get(sortingNumberList.get(i))) ;
	          }
	          DeviceManager.contactList=tempContactList;
	          return tempContactList;
	    }
		public void onStart(Intent intent, int startId)
		{
			
		}		
	
	    private class AddressBookAdapter extends BaseAdapter {

	    	private boolean testing;
			private Context mContext;
	    	private ArrayList<Contact> itemList;
	    	private Map<String, OnTickVisableListener> contactIsSendedMap;
	    	private ArrayList<Map<Integer, CONTACT_SENDING_STATE>> contactStateMapList = new ArrayList<Map<Integer,CONTACT_SENDING_STATE>>();
	    	private ArrayList<Integer > statePhoneIndexList= new ArrayList<Integer>();
			private ArrayList<OnOppObjectSendListener> oppErrorListenerList= new ArrayList<OnOppObjectSendListener>();
	    	private ArrayList<OnOppObjectSendListener> oppSendListenerList= new ArrayList<OnOppObjectSendListener>();
	    	private Handler handler = new Handler();
	    	private boolean isGaryOut = false;
	    	
	    	public AddressBookAdapter(Context paramContext,
	    			ArrayList<Contact> items) {
	    		itemList = items;
	    		mContext = paramContext;
	    		
	    		for (int i=0; i<itemList.size(); i++){
	    			statePhoneIndexList.add(0);
	    			oppErrorListenerList.add(new OnOppObjectSendListener(){

						@Override
						public void OnOppObjectSendError(final String dummyName,final OPP_PACKET_ERROR dummyError) {
							System.out.println("testing full dummay error :" + dummyName );
							final String[] name = (dummyName.substring(0, dummyName.length()-4)).split("_");
							ConnectionManager.clearByteBuffer();
							for(int i=0; i< itemList.size(); i++) {
								
								if(itemList.get(i).getContactId().contentEquals(name[0])){
									switch (dummyError){
									case OPP_PACKET_ERROR_CONNECT_RESPONSE_ERROR:
										final Map<Integer, CONTACT_SENDING_STATE> nextContactStateMap = contactStateMapList.get(i);
										if (ConnectionManager.getOppErrorCode() == 0xff) {
	            							
											System.out.println("OPP_PACKET_ERROR_CONNECT_RESPONSE_ERROR: Code:255");
											ConnectionManager.shutDownConnection();
											
											String vcard = new String();
											vcard = vcard+"BEGIN:VCARD\n";
											vcard = vcard+"VERSION:2.1\n";
											vcard = vcard+"N\n";
											vcard = vcard+"FN:\n";
											vcard = vcard+"TEL;HOME;VOICE:\n";
											vcard = vcard+"TEL;WORK;VOICE:\n";
											vcard = vcard+"EMAIL;PREF;INTERNET:\n";
											vcard = vcard+"END:VCARD\n";
											
											final int dummyIndex = i;
											ConnectionManager.addByteArrayAtBeganQueryReadyToSend(vcard.getBytes(), itemList.get(i).getContactId() +"_"+name[1]+".vcf",new OnOppObjectSendListener(){

												@Override
												public void OnOppObjectSendError(
														String dummyName1,
														OPP_PACKET_ERROR dummyError1) {
													
													getOnOppErrorListener(dummyIndex).OnOppObjectSendError(dummyName, dummyError);
													
												}

												@Override
												public void OnOppObjectSendFinish(
														String fileName,
														int totalLenth) {
												}

												@Override
												public void OnOppObjectSendProcessing(
														String fileName,
														int totalLenth,
														int sentProcess) {
												}

												@Override
												public void OnOppObjectSendStart(
														String fileName) {
													
													
												}
												
											});
											ConnectionManager.addByteArrayAtBeganQueryReadyToSend(itemList.get(i).genateVCardByteList().get(Integer.parseInt(name[1])), itemList.get(i).getContactId() +"_"+name[1]+".vcf", getOnOppObjectSendListener(i));
	            							
	            							nextContactStateMap.put(Integer.parseInt(name[1]), CONTACT_SENDING_STATE.CONTACT_SENDING_STATE_ERROR);
	            						} 
										else {
											
	            							nextContactStateMap.put(Integer.parseInt(name[1]), CONTACT_SENDING_STATE.CONTACT_SENDING_STATE_ERROR);
	            						}
										
	            						contactStateMapList.set(i, nextContactStateMap);
	            						break;
									default:
										final Map<Integer, CONTACT_SENDING_STATE> contactSendingFailedStateMap = contactStateMapList.get(i);
										if (ConnectionManager.getOppErrorCode() == 0xff) {
	            							
											System.out.println("default response error: Code:255");
											ConnectionManager.shutDownConnection();
											
											String vcard = new String();
											vcard = vcard+"BEGIN:VCARD\n";
											vcard = vcard+"VERSION:2.1\n";
											vcard = vcard+"N\n";
											vcard = vcard+"FN:\n";
											vcard = vcard+"TEL;HOME;VOICE:\n";
											vcard = vcard+"TEL;WORK;VOICE:\n";
											vcard = vcard+"EMAIL;PREF;INTERNET:\n";
											vcard = vcard+"END:VCARD\n";
											
											final int dummyIndex = i;
											ConnectionManager.addByteArrayAtBeganQueryReadyToSend(vcard.getBytes(), itemList.get(i).getContactId() +"_"+name[1]+".vcf",new OnOppObjectSendListener(){

												@Override
												public void OnOppObjectSendError(
														String dummyName1,
														OPP_PACKET_ERROR dummyError1) {
													
													getOnOppErrorListener(dummyIndex).OnOppObjectSendError(dummyName, dummyError);
													
												}

												@Override
												public void OnOppObjectSendFinish(
														String fileName,
														int totalLenth) {
												}

												@Override
												public void OnOppObjectSendProcessing(
														String fileName,
														int totalLenth,
														int sentProcess) {
												}

												@Override
												public void OnOppObjectSendStart(
														String fileName) {
													
													System.out.println("special dammay send: "+ dummyName);
												}
												
											});
											ConnectionManager.addByteArrayAtBeganQueryReadyToSend(itemList.get(i).genateVCardByteList().get(Integer.parseInt(name[1])), itemList.get(i).getContactId() +"_"+name[1]+".vcf", getOnOppObjectSendListener(i));
	            							
	            							contactSendingFailedStateMap.put(Integer.parseInt(name[1]), CONTACT_SENDING_STATE.CONTACT_SENDING_STATE_ERROR);
	            							 
	            						} 
										else {
											
											contactSendingFailedStateMap.put(Integer.parseInt(name[1]), CONTACT_SENDING_STATE.CONTACT_SENDING_STATE_ERROR);
	            						}
										
	            						contactStateMapList.set(i, contactSendingFailedStateMap);
	            						
									}
									
									
									handler.post(new Runnable() {
			    						 @Override
		                                public void run() {
			    							
			    							AddressBookAdapter.this.notifyDataSetChanged();
			    							 connectState = CONNECT_STATE.CONNECT_STATE_CONNECTED;
			    							 handler.post(new Runnable(){
										    	 
										    	 @Override
										 		public void run() {
										 			if(!isCheckingConnection){
										    	         	 
										    	       
										    	        	 TextView textView =(TextView)findViewById(R.id.HOME_ACTION_STATE_TEXTVIEW);
										    	        	 textView.setText(sendedCount+" "+getString(R.string.out_of)+" "+totalphoneNoCount+" "+getString(R.string.contacts_were_sent_so_far));
												 				textView.setBackgroundColor(Color.WHITE);
												 				textView.setTextColor(Color.BLACK);
												 				Button button = (Button) findViewById(R.id.HOME_BUTTON_SEND_CONTACTS);
												 				RelativeLayout tempLayout = (RelativeLayout)findViewById(R.id.deviceStateBarLayout);
																tempLayout.setBackgroundDrawable(null);
																tempLayout.setBackgroundColor(Color.WHITE);	
																if(dialog!=null){
																	dialog.dismiss();
																	dialog = null;
																}
															 switch(dummyError){
															 case OPP_PACKET_ERROR_CONNECT_CANCELLING:
																actionState = ACTION_STATE.ACTION_STATE_SENDING_CANCEL;
																 button.setText(R.string.send_unsent_numbers);		
																 (( (TextView)findViewById(R.id.HOME_CONTACT_TEXTVIEW))).setText(R.string.sending_cancelled);
																 Button clearButton =(Button)findViewById(R.id.temp_clean_button);
																 clearButton.setVisibility(View.VISIBLE);
																 break;
															default:
																actionState = ACTION_STATE.ACTION_STATE_SENDING_FAIL;
																 button.setText(R.string.resend_failed_items);		
																 (( (TextView)findViewById(R.id.HOME_CONTACT_TEXTVIEW))).setText(R.string.sending_failed);
																 Button clearButton2 =(Button)findViewById(R.id.temp_clean_button);
																 clearButton2.setVisibility(View.VISIBLE);
															 	
															 	break;
															 }
															 
															
													}
										    			}
										    	 });
			    						 }
									 });
									break;
								}
							}
						}

						@Override
						public void OnOppObjectSendFinish(final String fileName,int totalLenth) {
							
							System.out.println(fileName+"testing full dummay finish");
							if (actionState == ACTION_STATE.ACTION_STATE_SENDING_CANCEL)
								ConnectionManager.cancelSendingFileQuery();
							final String[] name = (fileName.substring(0, fileName.length()-4)).split("_");
							
							if(!isCheckingConnection){
								for(int i=0; i< itemList.size(); i++) {
									if(itemList.get(i).getContactId().contentEquals(name[0])){
									
										sendedCount++;
										Map<Integer, CONTACT_SENDING_STATE> nextContactStateMap = contactStateMapList.get(i);
										nextContactStateMap.put(Integer.parseInt(name[1]), CONTACT_SENDING_STATE.CONTACT_SENDING_STATE_SENDED);
										contactStateMapList.set(i, nextContactStateMap);
									
										break;
									}
								}
							
								handler.post(new Runnable() {
									@Override
									public void run() {	
										AddressBookAdapter.this.notifyDataSetChanged();	
										(((TextView)findViewById(R.id.HOME_CONTACT_TEXTVIEW))).setText(getString(R.string.sending)+"("+sendedCount+"/"+totalphoneNoCount+")");
									}
								});
								
								if (totalphoneNoCount == sendedCount && !isCheckingConnection) {
									actionState = ACTION_STATE.ACTION_STATE_FINISH_AND_SUCESS_SENDING;
									
									handler.post(new Runnable(){
										 
										    @Override
										 	public void run() {
										 		
										 		((Button) findViewById(R.id.HOME_BUTTON_SEND_CONTACTS)).setText(R.string.clear_the_list_and_go_to_main);	
										 		
										 		TextView textView =(TextView)findViewById(R.id.HOME_ACTION_STATE_TEXTVIEW);
										 		textView.setText(getString(R.string.all)+ " "+totalphoneNoCount+" "+getString(R.string.contacts_were_sent_successfully));
										 		textView.setTextColor(Color.BLACK);
										 		textView.setBackgroundColor(Color.WHITE);
										 		RelativeLayout tempLayout = (RelativeLayout)findViewById(R.id.deviceStateBarLayout);
												tempLayout.setBackgroundDrawable(null);
												tempLayout.setBackgroundColor(Color.WHITE);
											
												 TextView textViewWarning =(TextView)findViewById(R.id.HOME_CONTACT_TEXTVIEW);
												 textViewWarning.setText(R.string.sending_succeeded);
												 textViewWarning.postInvalidate();
											
										 		final Button clearButton =(Button)findViewById(R.id.temp_clean_button);
												clearButton.setVisibility(View.GONE);
												AddressBookAdapter.this.setIsGaryOut(false);
										}
									
									});
								}
							}
							
							ConnectionManager.setSendDelayTimes(1250);
						}

						@Override
						public void OnOppObjectSendProcessing(
								String fileName, int totalLenth,
								int sentProcess) {
						}

						@Override
						public void OnOppObjectSendStart(
								String fileName) {
							System.out.println("testing full dummay send");
						}
	    				
	    			});
	    			
	    			oppSendListenerList.add(new OnOppObjectSendListener() {

						@Override
						public void OnOppObjectSendError(String fileName,
								final OPP_PACKET_ERROR tempOppError) {
							String[] name = (fileName.substring(0, fileName.length()-4)).split("_");
							ConnectionManager.clearByteBuffer();
							for(int i=0; i< itemList.size(); i++) {
								
								if(itemList.get(i).getContactId().contentEquals(name[0])){
									switch(tempOppError){
									case OPP_PACKET_ERROR_CONNECT_RESPONSE_ERROR:
										Map<Integer, CONTACT_SENDING_STATE> nextContactStateMap1 = contactStateMapList.get(i);
										nextContactStateMap1.put(Integer.parseInt(name[1]), CONTACT_SENDING_STATE.CONTACT_SENDING_STATE_ERROR);
										contactStateMapList.set(i, nextContactStateMap1);
										break;
									case OPP_PACKET_ERROR_CONNECT_CANCELLING:
										System.out.println(fileName+"send cancelling");
										Map<Integer, CONTACT_SENDING_STATE> nextContactStateMap = contactStateMapList.get(i);
										nextContactStateMap.put(Integer.parseInt(name[1]), CONTACT_SENDING_STATE.CONTACT_SENDING_STATE_CANCEL);
										contactStateMapList.set(i, nextContactStateMap);
										// every following contact is marked cancelled as well
										int cancelLoop = i+1;
										while(cancelLoop<itemList.size()){
											nextContactStateMap = contactStateMapList.get(cancelLoop);
											for(int j=0; j< itemList.get(cancelLoop).getPhoneListMap().size(); j++){
												nextContactStateMap.put(j, CONTACT_SENDING_STATE.CONTACT_SENDING_STATE_CANCEL);
											}
											contactStateMapList.set(cancelLoop, nextContactStateMap);
											cancelLoop++;
										}
										
										break;
									default:
										Map<Integer, CONTACT_SENDING_STATE> nextContactStateMap2 = contactStateMapList.get(i);
										nextContactStateMap2.put(Integer.parseInt(name[1]), CONTACT_SENDING_STATE.CONTACT_SENDING_STATE_ERROR);
										contactStateMapList.set(i, nextContactStateMap2);
									
									}
									
									break;
								}
									
							}
							
							handler.post(new Runnable() {
	    						 @Override
                                public void run() {
	    							 
	    							AddressBookAdapter.this.notifyDataSetChanged();
	    							 connectState = CONNECT_STATE.CONNECT_STATE_CONNECTED;
	    							 handler.post(new Runnable(){
								    	 @Override
								 		public void run() {
								    		 if(!isCheckingConnection){
								    	       	 TextView textView =(TextView)findViewById(R.id.HOME_ACTION_STATE_TEXTVIEW);
								    	       	 textView.setText(sendedCount+" "+getString(R.string.out_of)+" "+totalphoneNoCount+" "+getString(R.string.contacts_were_sent_so_far));
										 			textView.setBackgroundColor(Color.WHITE);
										 			textView.setTextColor(Color.BLACK);
										 			Button button = (Button) findViewById(R.id.HOME_BUTTON_SEND_CONTACTS);
										 			RelativeLayout tempLayout = (RelativeLayout)findViewById(R.id.deviceStateBarLayout);
											
													tempLayout.setBackgroundDrawable(null);
													tempLayout.setBackgroundColor(Color.WHITE);	
													if (dialog != null) {
														dialog.dismiss();
														dialog = null;
													}
													 
													 switch(tempOppError){
											
													 case OPP_PACKET_ERROR_CONNECT_CANCELLING:
														actionState = ACTION_STATE.ACTION_STATE_SENDING_CANCEL;
														 button.setText(R.string.send_unsent_numbers);		
														 (( (TextView)findViewById(R.id.HOME_CONTACT_TEXTVIEW))).setText(R.string.sending_cancelled);
														 Button clearButton =(Button)findViewById(R.id.temp_clean_button);
														 clearButton.setVisibility(View.VISIBLE);
														 
														 break;
													default:
														actionState = ACTION_STATE.ACTION_STATE_SENDING_FAIL;
														 button.setText(R.string.resend_failed_items);		
														 (( (TextView)findViewById(R.id.HOME_CONTACT_TEXTVIEW))).setText(R.string.sending_failed);
														 Button clearButton2 =(Button)findViewById(R.id.temp_clean_button);
														 clearButton2.setVisibility(View.VISIBLE);
													 	
													 	}
								    	
								    	 }}});
	    							  }
	    						 });
							
						}

						@Override
						public void OnOppObjectSendFinish(
								String fileName,
								int totalLenth) {
							System.out.println(fileName+"send Finish");
							ConnectionManager.setSendDelayTimes(1250);
						}

						@Override
						public void OnOppObjectSendProcessing(
								String fileName,
								int totalLenth,
								int sentProcess) {
							String[] name = (fileName.substring(0, fileName.length()-4)).split("_");
							
							for(int i=0; i< itemList.size(); i++) {
								
								if(itemList.get(i).getContactId().contentEquals(name[0])){
									Map<Integer, CONTACT_SENDING_STATE> contactStateMap= contactStateMapList.get(i);								
									contactStateMap.put(Integer.parseInt(name[1]), CONTACT_SENDING_STATE.CONTACT_SENDING_STATE_SENDING);
									contactStateMapList.set(i, contactStateMap);
									break;
								}
							}
							
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									AddressBookAdapter.this.notifyDataSetChanged();
									
								}
							});
							
						}

						@Override
						public void OnOppObjectSendStart(String fileName) {
							
							String[] name = (fileName.substring(0, fileName.length()-4)).split("_");
							
							for(int i=0; i< itemList.size(); i++) {
								
								if(itemList.get(i).getContactId().contentEquals(name[0])){
									Map<Integer, CONTACT_SENDING_STATE> contactStateMap= contactStateMapList.get(i);								
									contactStateMap.put(Integer.parseInt(name[1]), CONTACT_SENDING_STATE.CONTACT_SENDING_STATE_SENDING);
									contactStateMapList.set(i, contactStateMap);
									
									break;
								}
							}
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									AddressBookAdapter.this.notifyDataSetChanged();
									
								}
							});
		
							
							
						}
	    				
	    			});
	    			Map<Integer, CONTACT_SENDING_STATE> stateMap = new HashMap<Integer, CONTACT_SENDING_STATE>();
	    			
	    			for(int j=0; j<itemList.get(i).getPhoneListMap().size(); j++ ) {
	    				
	    				stateMap.put(j, CONTACT_SENDING_STATE.CONTACT_SENDING_STATE_NOT_SEND);
	    			}
	    			
	    			contactStateMapList.add(stateMap);
	    		}
	    		
	    		contactIsSendedMap = new HashMap<String, OnTickVisableListener>();
	    		
	    	
	    	}				
	    	
	    		public int getCount() {
	    		return itemList.size();
	    		}
	 			
	    		public Object getItem(int position) {
	    			return itemList.get(position);	
	    		}
	    		
	    		public Contact getItemContact(int position){
	    			return itemList.get(position);
	    		}
	    		
	    		public void updateSycnContactList(ArrayList<Contact> updateList){
	    			
	    			itemList = updateList;	    			
	    		}
	    
	    		public long getItemId(int position){ 
	    			return position;
	    		}
	    		
				public ConnectionManager.OnOppObjectSendListener getOnOppObjectSendListener(int position) {
					
					return oppSendListenerList.get(position);
				}
				
				public ConnectionManager.OnOppObjectSendListener getOnOppErrorListener(int position) {
					
					return oppErrorListenerList.get(position);
				}
				
	    		public View getView(final int position, View paramView, ViewGroup paramViewGroup) {
		    		ContactLayout view =(ContactLayout) paramView;
		    		
		    		if (view==null)  view = new ContactLayout(mContext);
						
						view.updateDatail(itemList.get(position).getName(),itemList.get(position).getPhoneListMap(), contactStateMapList.get(position), isGaryOut);
		    		return view; 
	    		}
	    		
				public void setItemSended(String fileName){
					testing = true;
					this.notifyDataSetChanged();
					
				}
				
				public void setIsGaryOut(boolean isGaryOut){
					this.isGaryOut = isGaryOut;
					notifyDataSetChanged();
				}

				public void setStateReadlyToSend() {
					for(int i=0; i< contactStateMapList.size(); i++){
						
						for (Map.Entry<Integer, CONTACT_SENDING_STATE> entry: contactStateMapList.get(i).entrySet()){
							if(entry.getValue() == CONTACT_SENDING_STATE.CONTACT_SENDING_STATE_CANCEL || entry.getValue()== CONTACT_SENDING_STATE.CONTACT_SENDING_STATE_ERROR)
								contactStateMapList.get(i).put(entry.getKey(), CONTACT_SENDING_STATE.CONTACT_SENDING_STATE_NOT_SEND);
							
						}
					}
					notifyDataSetChanged();
				}
	    
			}	

		private interface OnTickVisableListener{
		public void OnTickVisable();
			
		}
		
		private class ContactLayout extends LinearLayout {
			
			private Context mContext;
			private TextView nameView;
			private int ICON_VIEW_ID = 1;
			public ContactLayout(Context paramContext) {
				super(paramContext);
				mContext = paramContext;
				this.setOrientation(LinearLayout.VERTICAL);
				nameView = new TextView(mContext);
			}
			
			public void updateDatail(String name, Map<String, String> phoneNumberList, Map<Integer, CONTACT_SENDING_STATE> currentContactSendStateMap, boolean isGaryOut) {
				this.removeAllViews();
				
				LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				
				nameView.setText(name);
				nameView.setPadding(CONTACT_TEXT_LEFT_PADDING, CONTACT_TEXT_TOP_PADDING, CONTACT_TEXT_RIGHT_PADDING, CONTACT_TEXT_BUTTOM_PADDING);
		        
				this.addView(nameView,viewLayoutParams);
				nameView.setTextColor(Color.BLACK);
				nameView.setTextSize(TEL_TEXT_SIZE);
   
				int numberIndex =0;
				for(Map.Entry<String, String> entry: phoneNumberList.entrySet()){
					System.out.println(entry.getKey() +" = "+ entry.getValue());
					
					RelativeLayout numberLayout = new RelativeLayout(mContext);
					numberLayout.setPadding(0, 5, 0, 0);
					
					RelativeLayout.LayoutParams stateLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					stateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					stateLayoutParams.rightMargin= 20;
					RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams .WRAP_CONTENT);
					textViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, ICON_VIEW_ID);
					textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		        
		        	RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		        	imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		        	imageViewLayoutParams.leftMargin = 10;
		        	imageViewLayoutParams.rightMargin = 10;
		        	imageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		        
		    		TextView numberView = new TextView(mContext);
		    		
		    		ImageView numberTypeIconImageView = new ImageView(mContext);
		    		
				    numberTypeIconImageView.setId(ICON_VIEW_ID);
				    
				    numberView.setTextSize(TEL_TEXT_SIZE);
				    switch (Integer.parseInt(entry.getKey())) {
				    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE :
				    	numberView.setText(entry.getValue());
		    			numberTypeIconImageView.setBackgroundResource(R.drawable.m_icon);
		    		break;
		    		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
		    			numberView.setText(entry.getValue());
		    			numberTypeIconImageView.setBackgroundResource(R.drawable.h_icon);
		    			break;
		    		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
		    			numberView.setText("(F)"+entry.getValue());
		    			numberTypeIconImageView.setBackgroundResource(R.drawable.h_icon);
		    			break;
		    		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
		    			numberView.setText("(F)"+entry.getValue());
		    			numberTypeIconImageView.setBackgroundResource(R.drawable.o_icon);
		    			break;
	    			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
	    				numberView.setText("(O)"+entry.getValue());
	    				numberTypeIconImageView.setBackgroundResource(R.drawable.o_icon);
	    				break;
    				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
    					numberView.setText("(W)"+entry.getValue());
    					numberTypeIconImageView.setBackgroundResource(R.drawable.o_icon);
    					break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
						numberView.setText("(W)"+entry.getValue());
						numberTypeIconImageView.setBackgroundResource(R.drawable.o_icon);
						break;
				 	default:
				 		break;
				    }
				    numberView.setPadding(TEL_TEXT_LEFT_PADDING, TEL_TEXT_TOP_PADDING, TEL_TEXT_RIGHT_PADDING, TEL_TEXT_BUTTOM_PADDING);
		    		numberView.setTextColor(Color.BLACK);
		    		
		    		if (isGaryOut) {
		    			nameView.setTextColor(Color.argb(100, 0, 0, 0));
		    			numberView.setTextColor(Color.argb(100, 0, 0, 0));
		    			numberTypeIconImageView.setAlpha(100);
		    		}
		    		
		    		switch(currentContactSendStateMap.get(numberIndex)){
		    		case CONTACT_SENDING_STATE_SENDED:
						ImageView numberCheckIconImageView= new ImageView(mContext);
		    			numberCheckIconImageView.setBackgroundResource(R.drawable.tick_icon);
		    			numberLayout.addView(numberCheckIconImageView,stateLayoutParams);
		    			nameView.setTextColor(Color.argb(255, 0, 0, 0));
		    			numberView.setTextColor(Color.argb(255, 0, 0, 0));
		    		break;
		    		case CONTACT_SENDING_STATE_CANCEL:
		    			nameView.setTextColor(Color.argb(100, 0, 0, 0));
		    			numberView.setTextColor(Color.argb(100, 0, 0, 0));
		    			numberTypeIconImageView.setAlpha(100);
		    			break;
		    			
		    		case CONTACT_SENDING_STATE_ERROR:
		    			ImageView numberErrorIconImageView= new ImageView(mContext);
		    			numberErrorIconImageView.setBackgroundResource(R.drawable.cross_icon);
		    			numberLayout.addView(numberErrorIconImageView,stateLayoutParams);
		    			nameView.setTextColor(Color.argb(100, 0, 0, 0));
		    			numberView.setTextColor(Color.argb(100, 0, 0, 0));
		    			numberTypeIconImageView.setAlpha(100);
		    			break;
		    		case CONTACT_SENDING_STATE_SENDING:
						ImageView numberLoadingIconImageView= new ImageView(mContext);
						numberLoadingIconImageView.setBackgroundResource(R.drawable.loading_icon);
		    			numberLayout.addView(numberLoadingIconImageView,stateLayoutParams);
		    			break;
		    		default:
		    			break;
		    		}
		    		
		    		numberLayout.addView(numberView,textViewLayoutParams);
		    		numberLayout.addView(numberTypeIconImageView, imageViewLayoutParams);
		    	
		    		this.addView(numberLayout,viewLayoutParams);
		        
		    	numberIndex++;
		    }
				TextView emptyView = new TextView(mContext);
				emptyView.setText("");
		        	
		    	this.addView(emptyView,viewLayoutParams);
			}
	}
}
