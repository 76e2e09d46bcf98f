/*
 * Sends objects to a remote Bluetooth device using an OBEX Object Push exchange over an RFCOMM
 * socket, and can also accept one incoming socket. Callers queue files or byte arrays, or start a
 * single byte-array send, through static methods. These load the head object and start a
 * ConnectingThread. On success it hands the socket to a ConnectedThread and calls connectListener,
 * which writes the OBEX CONNECT packet. Each reply is read on the ConnectedThread and passed to
 * listener.ReceiveByteStream, which moves oppActionState through CONNECT, PUT_HEADER, PUT,
 * PUT_FINAL and DISCONNECT, writing the next packet, popping finished objects and calling the
 * OnOppObjectSendListener callbacks. All state is static and shared across threads. Each step
 * re-arms one watchdog Timer through a Handler, and its task resets the transfer when a reply is
 * late.
 */
package com.zenrira.MMI.BTManager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;

import com.zenrira.MMI.BTManager.BluetoothOppPacket.OPP_PACKET_ERROR;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Every field is static, so all ConnectionManager objects share one transfer. The instance matters
 * because its constructor installs the static listener and connectListener, and because the static
 * senders call instance.openClientConnection(). getDefaultManager must therefore run before any
 * send.
 */
public class ConnectionManager  {
	
	/**
	 * Created when the class loads, so it posts to the looper of the thread that first touches
	 * ConnectionManager. Every watchdog re-arm goes through it, so the timer is replaced on that
	 * thread and not on the socket reader thread.
	 */
	private static Handler handler = new Handler();
	/**
	 * The single watchdog for the step in progress. Each step cancels it and installs a new Timer,
	 * because a cancelled Timer cannot schedule again. The replacement is done while holding the
	 * manager instance's lock.
	 */
	private static Timer timer = new Timer();

	/**
	 * Holds the ConnectedThread of the open socket, typed as Thread and cast at every use. It is
	 * null until the first socket is handed over, and shutDownConnection sets it back to null.
	 */
	private static Thread connectionThread;
	/**
	 * Holds the latest ConnectingThread, so the connect watchdog can close its socket if the
	 * connect does not finish in time.
	 */
	private static Thread connectingThread;
	private static ConnectionManager instance;
	/**
	 * Receives every buffer read from the socket. The constructor installs the OBEX state machine
	 * here, and setOnReceiveMessageListener can replace it.
	 */
	private static OnReceiveMessageListener listener;
	/**
	 * Called once a socket is ready, and called again to start a new OBEX session on a socket that
	 * is already open.
	 */
	private static OnConnectionCreatedListener connectListener;
	private static Activity currentActivity = null;
	/**
	 * The three byte-queue lists are parallel: entry i of toSendbytelist, toSendbyteIdlist and
	 * toSendoppbyteListeners describes one object. Every add and remove must touch all three at
	 * the same index.
	 */
	private static ArrayList<byte[]> toSendbytelist = new ArrayList<byte[]>();
	private static ArrayList<String> toSendbyteIdlist = new ArrayList<String>();
	private static ArrayList<OnOppObjectSendListener> toSendoppbyteListeners = new ArrayList<OnOppObjectSendListener>();
	/**
	 * Parallel by index with toSendoppsendListeners. The timeout loops call get(i) on both lists,
	 * so their sizes must stay equal.
	 */
	private static ArrayList<File> toSendFileList = new ArrayList<File>();
	private static ArrayList<OnOppObjectSendListener> toSendoppsendListeners = new ArrayList<OnOppObjectSendListener>();
	
	/**
	 * Holds the file queue while sendOppObjectInByte runs. It is copied back into the live lists
	 * when that single send ends by finish, error or timeout.
	 */
	private static ArrayList<File> tempFileList= new ArrayList<File>();
	private static ArrayList<OnOppObjectSendListener> tempListeners =new ArrayList<OnOppObjectSendListener>();
	
	/**
	 * Target device address. openClientConnection does nothing while it is null.
	 */
	private static String currentBTaddress = null;
	/**
	 * Name and type sent in the header of the object being sent; reset to empty strings between
	 * objects.
	 */
	private static String currentFileName = null;
	private static String currentFiletype = null;
	/**
	 * Payload of the object being sent. A null value is how the send methods tell that no object
	 * is in progress.
	 */
	private static byte[] packetToSend = null;
	/**
	 * Listener for the object being sent, taken from the head of the active queue or passed to
	 * sendOppObjectInByte.
	 */
	private static OnOppObjectSendListener currentOppsendlistener = null;
	private static OnOppSocketStateChangeListener currentOppStatelistener = null;
	
	/**
	 * True when the byte-array queue is being worked instead of the file queue. It chooses which
	 * lists PUT_FINAL pops and which queue decides whether the session continues.
	 */
	private static boolean isSendingByteList = false;
	/**
	 * Set by cancelSendingFileQuery. It is only checked after an object completes, so the object
	 * being sent finishes before the session ends.
	 */
	private static boolean isCancelingSend = false;
	/**
	 * True during a sendOppObjectInByte send, while the file queue is stashed. It blocks queue
	 * popping and chaining, and every end path clears it and restores the stash.
	 */
	private static boolean isSendingByte = false;
	/**
	 * When true, the next queued object is sent on the same OBEX session right after the previous
	 * one. When false, a DISCONNECT is sent and a new CONNECT follows on the same socket.
	 */
	private static boolean isMutiSendingMode = true;
	/**
	 * -1 means no error. Any other value is the unsigned first byte (0 to 255) of the last reply
	 * that was not the expected success code.
	 */
	private static int errorCode = -1;
	/**
	 * Milliseconds slept on the calling thread before each PUT header is written.
	 */
	private static long fileSendDelayTime = 0;
	/**
	 * Milliseconds slept before the OBEX CONNECT packet is written.
	 */
	private static long connectingDelayTime = 550;
	/**
	 * Set when a connect or accept starts. It is cleared when the connect fails or a cancel closes
	 * the socket, so it stays true for the whole life of an open socket.
	 */
	private static boolean isConnecting = false;
	/**
	 * Milliseconds each watchdog waits for the next reply before the transfer is dropped. The
	 * default 60000 gives one minute per step, not per object.
	 */
	private static long connectionTimeOut = 60000;
	/**
	 * When true, a watchdog that fires also turns the local Bluetooth adapter off.
	 */
	private static boolean isShunDownBtWhenTimeout = false;

	/**
	 * Picks the UUID used by the connecting and accepting threads and which branch of the receive
	 * handler runs. Only openListenThreadToAcceptConnection changes it.
	 */
	private static CONNECTION_TYPE_PROFILE serviceType = CONNECTION_TYPE_PROFILE.CONNECTION_SERVICE_PROFILE_OPEX_OPP_CLIENT;
	/**
	 * The reply now awaited. Each state names the request last written, and the first byte of the
	 * next reply is judged against it.
	 */
	enum OPP_ACTION {OPP_ACTION_DISCONNECT ,OPP_ACTION_CONNECT ,OPP_ACTION_PUT_HEADER , OPP_ACTION_PUT ,OPP_ACTION_PUT_FINAL};
	enum CONNECTION_TYPE_PROFILE{ CONNECTION_SERVICE_PROFILE_OPEX_OPP_CLIENT , CONNECTION_SERVICE_PROFILE_RECOMM_CLIENT , CONNECTION_SERVICE_PROFILE_OPEX_FTP_CLIENT ,CONNECTION_SERVICE_PROFILE_OPEX_FTP_SERVER ,CONNECTION_SERVICE_PROFILE_RECOMM_SERVER};
	private static OPP_ACTION oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
	/**
	 * Number of body chunks already written for the current object. The next chunk starts at
	 * picketPushCount times (MAX_PKT_SIZE - 6).
	 */
	private static int picketPushCount = 0;
	

	 /**
	  * Creates the shared instance on first use. That first call runs the constructor, which
	  * installs listener and connectListener.
	  */
	 public static ConnectionManager getDefaultManager(){
         if (instance == null){
             instance = new ConnectionManager(); 
         }    
         return instance;
	 }
	 /**
	  * Works like the no-argument form, but also overwrites the activity used for intents and the
	  * target address on every call.
	  */
	 public static ConnectionManager getDefaultManager(Activity curAct , String targetDeviceAddr){
         if (instance == null){
             instance = new ConnectionManager(); 
         }
         currentActivity = curAct;
         currentBTaddress = targetDeviceAddr;
         return instance;
	 }	 
	 
	 /**
	  * Resets the object being sent so the send methods see no object in progress. It does not
	  * touch the queues or the socket.
	  */
	 public static void clearByteBuffer(){
		 picketPushCount = 0;
		 currentFileName = "";
		 currentFiletype = "";
		 packetToSend = null;
	}
	 
	/**
	 * Returns -1 unless the last unexpected reply set a code.
	 */
	public static int getOppErrorCode(){
		return errorCode;
	}
	
	 /**
	  * Applies to every header written after the call, including the next header in a multi-object
	  * session.
	  */
	 public static void setSendDelayTimes(long Miliseconds){
		 fileSendDelayTime = Miliseconds;
	 }
	 /**
	  * Takes effect for watchdogs scheduled after the call; a watchdog already armed keeps its old
	  * delay.
	  */
	 public static void setTimeoutMinSecondToShundownConnection(long Miliseconds){
		 connectionTimeOut = Miliseconds;
	 }
	 public static void setTimeoutShundownBluetooth(boolean enable){
		 isShunDownBtWhenTimeout = enable;
	 }
	 
	 /**
	  * Only one state listener is kept; setting a new one replaces the old one.
	  */
	 public void setOnOppSocketStateChangeListener(OnOppSocketStateChangeListener listener){
		 currentOppStatelistener = listener;
	 }
	 
	 /**
	  * Clears the slot only when the same object is passed, so removing a stale listener leaves a
	  * newer one in place.
	  */
	 public void removeOnOppSocketStateChangeListener(OnOppSocketStateChangeListener listener){
		 if(currentOppStatelistener == listener)
			 currentOppStatelistener = null;
	 }
	 
	    /**
	     * ConnectedThread.run passes each read to ReceiveByteStream together with the number of
	     * bytes read.
	     */
	    interface OnReceiveMessageListener{
	    	void ReceiveMessage(String message);
	    	void ReceiveByteStream(byte[] byteArray , int length);
	    }
	    interface OnConnectionCreatedListener{
	    	void OnConnectionCreated();
	    }
	    
	    /**
	     * Builds the two static callbacks. Creating another instance replaces them, including any
	     * listener set through setOnReceiveMessageListener.
	     */
	    public ConnectionManager(){
	    	
	    	listener = new OnReceiveMessageListener(){

				@Override
				public void ReceiveMessage(String message) {
					
				}

				@Override
				public void ReceiveByteStream(byte[] byteArray, int length) {
					// Runs on the reader thread, so each reply is answered on the connection that
					// delivered it.
					ConnectedThread currentThread = (ConnectedThread)connectionThread;
					// An empty read carries no response code, so the state does not advance.
					if(length==0)
						return;
					// Unsigned packet id, used only for logging.
					int pkId = byteArray[0] & 0xFF;
					System.out.println("bytecode:" + pkId);
					System.out.println("byteString:" + new String(byteArray,length));
					// OPP client mode: the first byte of each reply is the OBEX response code, and
					// oppActionState says which request it answers.
					if(serviceType == CONNECTION_TYPE_PROFILE.CONNECTION_SERVICE_PROFILE_OPEX_OPP_CLIENT){
						switch (oppActionState) {
						// Reply to CONNECT. Success leads to the PUT header being written; any
						// other code reports a refused connect and closes the socket.
						case OPP_ACTION_CONNECT:
							if(byteArray[0]==BluetoothOppPacket.obex_ok){
								errorCode = -1;
								System.out.println("oppConnectOk");
								if(currentOppsendlistener != null)
									currentOppsendlistener.OnOppObjectSendStart(currentFileName);
								// The state was set to CONNECT just before this reply, so on a
								// normal reply this test passes and the header is written.
								if(oppActionState != OPP_ACTION.OPP_ACTION_PUT_HEADER){
									BluetoothOppPacket putFileHeader = new BluetoothOppPacket();
									oppActionState = OPP_ACTION.OPP_ACTION_PUT_HEADER;
									try {
										// The sleep runs on the reader thread, so no further reply
										// is read during the delay.
										Thread.sleep(fileSendDelayTime);
										System.out.println("Sending Delay" + fileSendDelayTime);
										// The header carries the name, the type, and the lengths
										// packetToSend.length+3 and packetToSend.length. The body
										// follows in the next replies.
										currentThread.write(putFileHeader.putFileHeaderPacket(currentFileName,currentFiletype,false, packetToSend.length+3,packetToSend.length));
									} catch (UnsupportedEncodingException e) {
										oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
										currentThread.cancel();
										e.printStackTrace();
									} catch (InterruptedException e) {
										oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
										currentThread.cancel();
										e.printStackTrace();
									}
									// Re-arms the watchdog, since a reply to the header is now
									// awaited.
									handler.post(new Runnable(){
										@Override
										public void run() {
											synchronized (getDefaultManager()) {
												timer.cancel();
												timer = null;
												timer = new Timer();
												// Timeout task, run on the Timer's own thread. It
												// drops the object being sent. For a single byte
												// send it restores the stash; otherwise it reports
												// TIMEOUT to every queued file and byte listener.
												// Then it closes the socket.
												timer.schedule(new TimerTask() {
													@Override
													public void run() {
														picketPushCount = 0;
														currentFileName = "";
														currentFiletype = "";
														packetToSend = null;
														if(isSendingByte){
															isSendingByte = false;
															toSendFileList = new ArrayList<File>(tempFileList);
															toSendoppsendListeners = new ArrayList<OnOppObjectSendListener>(tempListeners);
														}else{
															// Listeners and items are paired by index, so these
															// lists must be equal in length at this point.
															for (int i = 0; i < toSendoppsendListeners.size(); i++) {
																toSendoppsendListeners.get(i).OnOppObjectSendError(toSendFileList.get(i).getName(), OPP_PACKET_ERROR.OPP_PACKET_ERROR_TIMEOUT);
															}
															for (int i = 0; i < toSendoppbyteListeners.size(); i++) {
																toSendoppbyteListeners.get(i).OnOppObjectSendError(toSendbyteIdlist.get(i), OPP_PACKET_ERROR.OPP_PACKET_ERROR_TIMEOUT);
															}
														}
														if(connectionThread != null)
															((ConnectedThread)connectionThread).cancel();
														// Optional: turns the adapter off after a timeout.
														if(isShunDownBtWhenTimeout){
															BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
								        					defaultAdapter.disable();
								        				}
													}
												}, connectionTimeOut);
											}
										}});
								}else{
									picketPushCount = 0;
									currentFileName = "";
									currentFiletype = "";
									packetToSend = null;
									currentThread.cancel();
									isConnecting = false;
								}
							}else{
								// Stores the refusal code, reports it and resets the object being
								// sent before closing the socket. The queues still hold the
								// object.
								errorCode = byteArray[0] & 0xFF;
								if(currentOppsendlistener != null)
									currentOppsendlistener.OnOppObjectSendError(currentFileName, OPP_PACKET_ERROR.OPP_PACKET_ERROR_CONNECT_REFULE);
								picketPushCount = 0;
								currentFileName = "";
								currentFiletype = "";
								packetToSend = null;
								currentThread.cancel();
								isConnecting = false;
								// A single byte send ends here, so the file queue stashed by
								// sendOppObjectInByte is put back.
								if(isSendingByte){
									isSendingByte = false;
									toSendFileList = new ArrayList<File>(tempFileList);
									toSendoppsendListeners = new ArrayList<OnOppObjectSendListener>(tempListeners);
								}
								// No further reply is expected, so the armed watchdog is stopped.
								// The Timer is not replaced until the next step re-arms it.
								synchronized (instance) {
									if(timer!=null)
										timer.cancel();
								}
							}
							break;
						// Reply to the PUT header; a continue code means the receiver wants the
						// body.
						case OPP_ACTION_PUT_HEADER:
							if(byteArray[0]==BluetoothOppPacket.obex_continue){
								errorCode = -1;
								System.out.println("oppPutHeaderOk");
								
								int dataLenth = packetToSend.length;
								int putPacketLenth;
								BluetoothOppPacket putFilePacket;
								
								// Chooses one final packet or the first of several chunks. Example
								// with a chunk size of 1000 (MAX_PKT_SIZE 1006): 2500 bytes gives
								// 2506 > 1006, so bytes 0–999 go now and the state becomes PUT.
								// Exactly 1000 bytes gives 1006, which is not greater, so all 1000
								// go at once as the final packet.
								if((dataLenth+6) > BluetoothOppPacket.MAX_PKT_SIZE){
									
									putFilePacket = new BluetoothOppPacket();
									oppActionState = OPP_ACTION.OPP_ACTION_PUT;
									try {
										Thread.sleep(0);
										putPacketLenth = BluetoothOppPacket.MAX_PKT_SIZE -6;
										byte[] filePacketchuck = new byte[putPacketLenth];
										// picketPushCount is 0 at this point, so this copies the
										// first chunk.
										System.arraycopy(packetToSend, putPacketLenth*picketPushCount, filePacketchuck, 0, putPacketLenth);
										currentThread.write(putFilePacket.putPartOfFileToPacket(filePacketchuck,putPacketLenth,false));
										picketPushCount +=1;
									} catch (InterruptedException e) {
										oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
										currentThread.cancel();
										e.printStackTrace();
									}
									
								}else{
									// The whole payload fits, so it goes in one final body packet
									// and the next reply should be OK.
									putPacketLenth = packetToSend.length;
									putFilePacket = new BluetoothOppPacket();
									try {
										Thread.sleep(0);
										oppActionState = OPP_ACTION.OPP_ACTION_PUT_FINAL;
										currentThread.write(putFilePacket.putPartOfFileToPacket(packetToSend,putPacketLenth,true));
									} catch (InterruptedException e) {
										oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
										currentThread.cancel();
										e.printStackTrace();
									}
								}
								// Arms the watchdog for the reply to the body packet.
								handler.post(new Runnable(){
									@Override
									public void run() {
										synchronized (getDefaultManager()) {
											timer.cancel();
											timer = null;
											timer = new Timer();
											timer.schedule(new TimerTask() {
												@Override
												public void run() {
													picketPushCount = 0;
													currentFileName = "";
													currentFiletype = "";
													packetToSend = null;
													oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
													if(isSendingByte){
														isSendingByte = false;
														toSendFileList = new ArrayList<File>(tempFileList);
														toSendoppsendListeners = new ArrayList<OnOppObjectSendListener>(tempListeners);
													}else{
														for (int i = 0; i < toSendoppsendListeners.size(); i++) {
															toSendoppsendListeners.get(i).OnOppObjectSendError(toSendFileList.get(i).getName(), OPP_PACKET_ERROR.OPP_PACKET_ERROR_TIMEOUT);
														}
														for (int i = 0; i < toSendoppbyteListeners.size(); i++) {
															toSendoppbyteListeners.get(i).OnOppObjectSendError(toSendbyteIdlist.get(i), OPP_PACKET_ERROR.OPP_PACKET_ERROR_TIMEOUT);
														}
													}
													if(connectionThread != null)
														((ConnectedThread)connectionThread).cancel();
													if(isShunDownBtWhenTimeout){
														BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
							        					defaultAdapter.disable();
							        				}
												}
											}, connectionTimeOut);
										}
									}});
							}else{
								// Any reply other than continue aborts the object with a response
								// error, and the object stays queued.
								errorCode = byteArray[0] & 0xFF;
								if(currentOppsendlistener != null)
									currentOppsendlistener.OnOppObjectSendError(currentFileName, OPP_PACKET_ERROR.OPP_PACKET_ERROR_CONNECT_RESPONSE_ERROR);
								picketPushCount = 0;
								currentFileName = "";
								currentFiletype = "";
								packetToSend = null;
								oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
								currentThread.cancel();
								isConnecting = false;
								if(isSendingByte){
									isSendingByte = false;
									toSendFileList = new ArrayList<File>(tempFileList);
									toSendoppsendListeners = new ArrayList<OnOppObjectSendListener>(tempListeners);
								}
								synchronized (instance) {
									if(timer!=null)
										timer.cancel();
								}
							}
							break;
						// Reply to a body chunk that was not the last one; a continue code means
						// the next chunk is sent.
						case OPP_ACTION_PUT:
							if(byteArray[0]== BluetoothOppPacket.obex_continue){
								errorCode = -1;
								System.out.println("oppPutOk");
								
							    int totalPacketLenth = packetToSend.length;
							    // Bytes already written, used both for progress and as the copy
							    // offset. In the 2500-byte example with 1000-byte chunks, the
							    // first reply here gives 1000 sent and 1500 left, and the second
							    // gives 2000 sent and 500 left.
							    int sentPacketLenth = picketPushCount*(BluetoothOppPacket.MAX_PKT_SIZE -6);
							    int dataLenth = totalPacketLenth - sentPacketLenth;
								int putPacketLenth = 0;
								BluetoothOppPacket putFilePacket;
								
								// Reports the bytes sent before this chunk, so the value stays
								// below the total here. The finish callback reports the full
								// length.
								if(currentOppsendlistener != null)
									currentOppsendlistener.OnOppObjectSendProcessing(currentFileName, totalPacketLenth, sentPacketLenth);
								// More than one chunk is left, so a full chunk is sent and the
								// state stays PUT.
								if(dataLenth>(BluetoothOppPacket.MAX_PKT_SIZE -6)){
									putFilePacket = new BluetoothOppPacket();
									oppActionState = OPP_ACTION.OPP_ACTION_PUT;
									putPacketLenth = BluetoothOppPacket.MAX_PKT_SIZE -6;
									byte[] filePacketchuck = new byte[putPacketLenth];
									System.arraycopy(packetToSend, sentPacketLenth, filePacketchuck, 0, putPacketLenth);
									currentThread.write(putFilePacket.putPartOfFileToPacket(filePacketchuck,putPacketLenth,false));
									picketPushCount +=1;
								}else{
									putPacketLenth = dataLenth;
									putFilePacket = new BluetoothOppPacket();
									oppActionState = OPP_ACTION.OPP_ACTION_PUT_FINAL;
									// The buffer is a full chunk, but only putPacketLenth bytes
									// are copied and passed on as the length. In the 2500-byte
									// example, 500 bytes go as the final packet and the count
									// becomes 3.
									byte[] filePacketchuck = new byte[BluetoothOppPacket.MAX_PKT_SIZE -6];
									System.arraycopy(packetToSend, sentPacketLenth, filePacketchuck, 0, putPacketLenth);
									currentThread.write(putFilePacket.putPartOfFileToPacket(filePacketchuck,putPacketLenth,true));
									picketPushCount +=1;
								}
								handler.post(new Runnable(){
									@Override
									public void run() {
										synchronized (getDefaultManager()) {
											timer.cancel();
											timer = null;
											timer = new Timer();
											timer.schedule(new TimerTask() {
												@Override
												public void run() {
													picketPushCount = 0;
													currentFileName = "";
													currentFiletype = "";
													packetToSend = null;
													oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
													if(isSendingByte){
														isSendingByte = false;
														toSendFileList = new ArrayList<File>(tempFileList);
														toSendoppsendListeners = new ArrayList<OnOppObjectSendListener>(tempListeners);
													}else{
														for (int i = 0; i < toSendoppsendListeners.size(); i++) {
															toSendoppsendListeners.get(i).OnOppObjectSendError(toSendFileList.get(i).getName(), OPP_PACKET_ERROR.OPP_PACKET_ERROR_TIMEOUT);
														}
														for (int i = 0; i < toSendoppbyteListeners.size(); i++) {
															toSendoppbyteListeners.get(i).OnOppObjectSendError(toSendbyteIdlist.get(i), OPP_PACKET_ERROR.OPP_PACKET_ERROR_TIMEOUT);
														}
													}
													if(connectionThread != null){
														((ConnectedThread)connectionThread).cancel();
													}
													if(isShunDownBtWhenTimeout){
														BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
							        					defaultAdapter.disable();
							        				}
												}
											}, connectionTimeOut);
										}
									}});
							}else{
								// Stops the watchdog first, then reports the error and closes the
								// socket.
								errorCode = byteArray[0] & 0xFF;
								synchronized (instance) {
									if(timer!=null)
										timer.cancel();
								}
								if(currentOppsendlistener != null)
									currentOppsendlistener.OnOppObjectSendError(currentFileName, OPP_PACKET_ERROR.OPP_PACKET_ERROR_CONNECT_RESPONSE_ERROR);
								picketPushCount = 0;
								currentFileName = "";
								currentFiletype = "";
								packetToSend = null;
								oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
								currentThread.cancel();
								isConnecting = false;
								if(isSendingByte){
									isSendingByte = false;
									toSendFileList = new ArrayList<File>(tempFileList);
									toSendoppsendListeners = new ArrayList<OnOppObjectSendListener>(tempListeners);
								}
							}
							break;
						// Reply to the final body packet; OK means the whole object arrived.
						case OPP_ACTION_PUT_FINAL:
							if(byteArray[0]== BluetoothOppPacket.obex_ok){
								errorCode = -1;
								System.out.println("oppPutFinalOk");
								BluetoothOppPacket disconnectPacket = new BluetoothOppPacket();
								if(currentOppsendlistener != null)
									currentOppsendlistener.OnOppObjectSendFinish(currentFileName, packetToSend.length);
								// Drops the finished head of the active queue. A single byte send
								// skips this because its object was never queued.
								if((toSendFileList.size() != 0 || toSendbytelist.size() !=0) && !isSendingByte){
									if(isSendingByteList){
										toSendbyteIdlist.remove(0);
										toSendbytelist.remove(0);
										toSendoppbyteListeners.remove(0);
									}else{
										toSendFileList.remove(0);
										toSendoppsendListeners.remove(0);
									}
								}
								picketPushCount = 0;
								currentFileName = "";
								currentFiletype = "";
								packetToSend = null;
								currentOppsendlistener = null;
								// True when the active queue is empty after the pop.
								boolean shutDown = (isSendingByteList ? toSendbytelist.size()==0 : toSendFileList.size() == 0);
								// Loads the next head only when more objects remain, no cancel was
								// requested and this was not a single byte send.
								if(!shutDown && !isCancelingSend && !isSendingByte){
									if(isSendingByteList){
										currentFileName = toSendbyteIdlist.get(0);
										currentFiletype = "*/*";
										currentOppsendlistener = toSendoppbyteListeners.get(0);
										packetToSend = toSendbytelist.get(0);
									}else{
										currentFileName = toSendFileList.get(0).getName();
										currentFiletype = "*/*";
										currentOppsendlistener = toSendoppsendListeners.get(0);
										try {
											// Reads the whole file into memory. A read failure or
											// an out-of-memory error is reported as too large.
											packetToSend = BluetoothOppPacket.getBytesFromFile(toSendFileList.get(0));
										} catch (IOException e) {
											e.printStackTrace();
											currentOppsendlistener.OnOppObjectSendError(currentFileName, OPP_PACKET_ERROR.OPP_PACKET_ERROR_FILESIZE_TO_LARGE);
											currentThread.cancel();
											isConnecting = false;
											picketPushCount = 0;
											currentFileName = "";
											currentFiletype = "";
											packetToSend = null;
											oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
											toSendFileList.remove(0);
											toSendoppsendListeners.remove(0);
											// Leaves the switch at once, so no watchdog is
											// re-armed. The rest of the queue waits for the next
											// send call.
											break;
										} catch (OutOfMemoryError e) {
											e.printStackTrace();
											currentOppsendlistener.OnOppObjectSendError(currentFileName, OPP_PACKET_ERROR.OPP_PACKET_ERROR_FILESIZE_TO_LARGE);
											currentThread.cancel();
											isConnecting = false;
											picketPushCount = 0;
											currentFileName = "";
											currentFiletype = "";
											packetToSend = null;
											oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
											toSendFileList.remove(0);
											toSendoppsendListeners.remove(0);
											break;
										}
									}
									// Multi mode writes the next header on the same OBEX session,
									// so its reply lands in PUT_HEADER.
									if(isMutiSendingMode){
										BluetoothOppPacket putFileHeader = new BluetoothOppPacket();
										try {
											currentOppsendlistener.OnOppObjectSendStart(currentFileName);
											oppActionState = OPP_ACTION.OPP_ACTION_PUT_HEADER;
											Thread.sleep(fileSendDelayTime);
											System.out.println("Sending Delay" + fileSendDelayTime);
											currentThread.write(putFileHeader.putFileHeaderPacket(currentFileName,currentFiletype,false, packetToSend.length+3,packetToSend.length));
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										} catch (InterruptedException e) {
											oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
											currentThread.cancel();
											e.printStackTrace();
										}
									}else{
										// Ends the session. The DISCONNECT reply then finds the
										// queue non-empty and calls connectListener, which sends a
										// new CONNECT on the same socket with the already loaded
										// object.
										oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
										currentThread.write(disconnectPacket.disconnectPacket());
									}
								}else{
									// The queue is empty, a cancel was requested, or this was a
									// single send, so the OBEX session ends. The DISCONNECT reply
									// then closes the socket.
									oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
									currentThread.write(disconnectPacket.disconnectPacket());
								}
								handler.post(new Runnable(){
									@Override
									public void run() {
										synchronized (getDefaultManager()) {
											timer.cancel();
											timer = null;
											timer = new Timer();
											timer.schedule(new TimerTask() {
												@Override
												public void run() {
													picketPushCount = 0;
													currentFileName = "";
													currentFiletype = "";
													packetToSend = null;
													oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
													if(isSendingByte){
														isSendingByte = false;
														toSendFileList = new ArrayList<File>(tempFileList);
														toSendoppsendListeners = new ArrayList<OnOppObjectSendListener>(tempListeners);
													}else{
														for (int i = 0; i < toSendoppsendListeners.size(); i++) {
															toSendoppsendListeners.get(i).OnOppObjectSendError(toSendFileList.get(i).getName(), OPP_PACKET_ERROR.OPP_PACKET_ERROR_TIMEOUT);
														}
														for (int i = 0; i < toSendoppbyteListeners.size(); i++) {
															toSendoppbyteListeners.get(i).OnOppObjectSendError(toSendbyteIdlist.get(i), OPP_PACKET_ERROR.OPP_PACKET_ERROR_TIMEOUT);
														}
													}
													if(connectionThread != null)
														((ConnectedThread)connectionThread).cancel();
													if(isShunDownBtWhenTimeout){
														BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
							        					defaultAdapter.disable();
							        				}
												}
											}, connectionTimeOut);
										}
									}});
							}else{
								// A non-OK reply to the final packet reports a response error. The
								// object stays queued because the pop happens only on OK.
								errorCode = byteArray[0] & 0xFF;
								if(currentOppsendlistener != null)
									currentOppsendlistener.OnOppObjectSendError(currentFileName, OPP_PACKET_ERROR.OPP_PACKET_ERROR_CONNECT_RESPONSE_ERROR);
								picketPushCount = 0;
								currentFileName = "";
								currentFiletype = "";
								packetToSend = null;
								oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
								currentThread.cancel();
								isConnecting = false;
								if(isSendingByte){
									isSendingByte = false;
									toSendFileList = new ArrayList<File>(tempFileList);
									toSendoppsendListeners = new ArrayList<OnOppObjectSendListener>(tempListeners);
								}
								synchronized (instance) {
									if(timer!=null)
										timer.cancel();
								}
							}
							break;
						// Reply to DISCONNECT; OK decides whether to start another session or
						// close the socket.
						case OPP_ACTION_DISCONNECT:
							if(byteArray[0]==BluetoothOppPacket.obex_ok){
								errorCode = -1;
								// Uses the same queue test as PUT_FINAL.
								boolean shutDown = (isSendingByteList ? toSendbytelist.size()==0 : toSendFileList.size() == 0);
								if(!shutDown && !isCancelingSend && !isSendingByte){
									// Starts a new OBEX session on the open socket for the object
									// that PUT_FINAL already loaded.
									connectListener.OnConnectionCreated();
								}else{
									currentThread.cancel();
									// The socket was closed just above. With a cancel pending, the
									// heads of both queues get CANCELLING, and the items stay in
									// their queues.
									if(isCancelingSend){
										isConnecting = false;
										if(toSendbyteIdlist.size() != 0)
											toSendoppbyteListeners.get(0).OnOppObjectSendError(toSendbyteIdlist.get(0), OPP_PACKET_ERROR.OPP_PACKET_ERROR_CONNECT_CANCELLING);
										if(toSendFileList.size() != 0)
											toSendoppsendListeners.get(0).OnOppObjectSendError(toSendFileList.get(0).getName(), OPP_PACKET_ERROR.OPP_PACKET_ERROR_CONNECT_CANCELLING);
									}
								}
								if(isSendingByte){
									isSendingByte = false;
									toSendFileList = new ArrayList<File>(tempFileList);
									toSendoppsendListeners = new ArrayList<OnOppObjectSendListener>(tempListeners);
								}
								synchronized (instance) {
									if(timer!=null)
										timer.cancel();
								}
							}else{
								// A refused DISCONNECT still closes the socket and resets the
								// object and state.
								errorCode = byteArray[0] & 0xFF;
								if(currentOppsendlistener != null){
									currentOppsendlistener.OnOppObjectSendError(currentFileName, OPP_PACKET_ERROR.OPP_PACKET_ERROR_DISCONNECT_REFULE);
									picketPushCount = 0;
									currentFileName = "";
									currentFiletype = "";
									packetToSend = null;
								}
								currentThread.cancel();
								isConnecting = false;
								picketPushCount = 0;
								currentFileName = "";
								currentFiletype = "";
								packetToSend = null;
								oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
								if(isSendingByte){
									isSendingByte = false;
									toSendFileList = new ArrayList<File>(tempFileList);
									toSendoppsendListeners = new ArrayList<OnOppObjectSendListener>(tempListeners);
								}
								synchronized (instance) {
									if(timer!=null)
										timer.cancel();
								}
							}
							break;
						default:
							break;
						}
					}else{
						// FTP client mode: each incoming request is answered by its first byte,
						// with OK for connect and disconnect and continue for the others. No
						// received data is stored.
						if(serviceType == CONNECTION_TYPE_PROFILE.CONNECTION_SERVICE_PROFILE_OPEX_FTP_CLIENT){
							if(byteArray[0]==BluetoothOppPacket.obex_conn){
								BluetoothOppPacket okPacket = new BluetoothOppPacket();
								currentThread.write(okPacket.okPacket());
							}else if(byteArray[0]==BluetoothOppPacket.obex_name){
								BluetoothOppPacket continuePacket = new BluetoothOppPacket();
								currentThread.write(continuePacket.continuePacket());
							}else if(byteArray[0]==BluetoothOppPacket.obex_length){
								BluetoothOppPacket continuePacket = new BluetoothOppPacket();
								currentThread.write(continuePacket.continuePacket());
							}else if(byteArray[0]==BluetoothOppPacket.obex_mine_type){
								BluetoothOppPacket continuePacket = new BluetoothOppPacket();
								currentThread.write(continuePacket.continuePacket());
							}else if(byteArray[0]==BluetoothOppPacket.obex_put){
								BluetoothOppPacket continuePacket = new BluetoothOppPacket();
								currentThread.write(continuePacket.continuePacket());
							}else if(byteArray[0]==BluetoothOppPacket.obex_put_final_bit){
								BluetoothOppPacket continuePacket = new BluetoothOppPacket();
								currentThread.write(continuePacket.continuePacket());
							}else if(byteArray[0]==BluetoothOppPacket.obex_body){
								BluetoothOppPacket continuePacket = new BluetoothOppPacket();
								currentThread.write(continuePacket.continuePacket());
							}else if(byteArray[0]==BluetoothOppPacket.obex_end_body){
								BluetoothOppPacket continuePacket = new BluetoothOppPacket();
								currentThread.write(continuePacket.continuePacket());
							}else if(byteArray[0]==BluetoothOppPacket.obex_disconn){
								BluetoothOppPacket okPacket = new BluetoothOppPacket();
								currentThread.write(okPacket.okPacket());
							}
						}else if((serviceType == CONNECTION_TYPE_PROFILE.CONNECTION_SERVICE_PROFILE_RECOMM_CLIENT) || (serviceType == CONNECTION_TYPE_PROFILE.CONNECTION_SERVICE_PROFILE_RECOMM_SERVER)){
							
							
						}
					}
				
				}
	    	};
	    	
	    	// Starts the OBEX exchange on the connection held in connectionThread.
	    	connectListener = new OnConnectionCreatedListener(){

				@Override
				public void OnConnectionCreated() {
					ConnectedThread currentThread = (ConnectedThread)connectionThread;
					
					if(serviceType == CONNECTION_TYPE_PROFILE.CONNECTION_SERVICE_PROFILE_OPEX_OPP_CLIENT){
						// When no payload is loaded, nothing is written and no watchdog is armed.
						if(packetToSend != null && packetToSend.length!=0){
							BluetoothOppPacket connectpacket = new BluetoothOppPacket();
							oppActionState = OPP_ACTION.OPP_ACTION_CONNECT;
							try {
								// Sleeps on whichever thread called this: the connecting thread,
								// the accepting thread, the reader thread or a send caller that
								// reuses an open socket.
								Thread.sleep(connectingDelayTime);
								System.out.println("connecting Delay" + connectingDelayTime);
								// The state is set before the write, so even a fast reply is
								// judged as a CONNECT reply.
								currentThread.write(connectpacket.connectPacket((short)0));
								
							} catch (InterruptedException e) {
								oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
								currentThread.cancel();
								e.printStackTrace();
							}
							// Arms the watchdog for the CONNECT reply. Because it goes through the
							// same handler as the connect watchdog posted by ConnectingThread, it
							// runs later and replaces that one.
							handler.post(new Runnable(){
								@Override
								public void run() {
									synchronized (getDefaultManager()) {
										timer.cancel();
										timer = null;
										timer = new Timer();
										timer.schedule(new TimerTask() {
											@Override
											public void run() {
												picketPushCount = 0;
												currentFileName = "";
												currentFiletype = "";
												packetToSend = null;
												oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
												if(isSendingByte){
													isSendingByte = false;
													toSendFileList = new ArrayList<File>(tempFileList);
													toSendoppsendListeners = new ArrayList<OnOppObjectSendListener>(tempListeners);
												}else{
													for (int i = 0; i < toSendoppsendListeners.size(); i++) {
														toSendoppsendListeners.get(i).OnOppObjectSendError(toSendFileList.get(i).getName(), OPP_PACKET_ERROR.OPP_PACKET_ERROR_TIMEOUT);
													}
													for (int i = 0; i < toSendoppbyteListeners.size(); i++) {
														toSendoppbyteListeners.get(i).OnOppObjectSendError(toSendbyteIdlist.get(i), OPP_PACKET_ERROR.OPP_PACKET_ERROR_TIMEOUT);
													}
												}
												if(connectionThread != null)
													((ConnectedThread)connectionThread).cancel();
												if(isShunDownBtWhenTimeout){
													BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
						        					defaultAdapter.disable();
						        				}
											}
										}, connectionTimeOut);
									}
								}});
						}
					}
				}};
	    	
	    }
	 
	/**
	 * Used by openClientConnection and sendVCardsToDeviceIntent; a socket that is already open is
	 * not affected.
	 */
	public void setBluetoothDeviceAddress(String targetDeviceAddr){
		currentBTaddress = targetDeviceAddr;
	}
	 
    public String getCurentBluetoothDeviceAddress(){
    	return currentBTaddress;
    }
    
    /**
     * Needs getDefaultManager to have run and an address to be set. It sets only the payload, so
     * the name, type and listener keep their previous values.
     */
    public static  void sendOppVcardString(String vCardString){
    	packetToSend = vCardString.getBytes();
    	instance.openClientConnection();
    }
    
    /**
     * Sends one object without using the queues. The file queue is moved into the stash and
     * emptied, so the state machine neither pops it nor reports to its listeners. The call is
     * ignored while a socket is connecting or open.
     */
    public static void sendOppObjectInByte(String objectFileName , String objectFileType ,
    		byte[] objectByteFile , OnOppObjectSendListener currentListensers){
    	
    	if(!isConnecting){
    		isCancelingSend = false;
    		currentFileName = objectFileName;
    		currentFiletype = objectFileType;
    		packetToSend = objectByteFile;
    		currentOppsendlistener = currentListensers;
    		isSendingByte = true;
    		tempFileList = new ArrayList<File>(toSendFileList);
    		tempListeners = new ArrayList<OnOppObjectSendListener>(toSendoppsendListeners);
    		toSendFileList = new ArrayList<File>();
    		toSendoppsendListeners = new ArrayList<OnOppObjectSendListener>();
        	instance.openClientConnection();
    		
    	}
    }
    
    /**
     * Replaces all five queue lists with empty ones. The stash and the object being sent are left
     * as they are.
     */
    public static void clearFileQueryReadyToSend(){
    	toSendFileList = new ArrayList<File>();
    	toSendoppsendListeners = new ArrayList<OnOppObjectSendListener>();
    	toSendoppbyteListeners = new ArrayList<OnOppObjectSendListener>();
    	toSendbyteIdlist = new ArrayList<String>();
    	toSendbytelist = new ArrayList<byte[]>();
    }
    
    /**
     * Takes effect at the next object boundary, as described for isCancelingSend.
     */
    public static void cancelSendingFileQuery(){
    	isCancelingSend = true;
    }
    
    /**
     * Appends the file. A null listener is replaced by a no-op one so the two lists stay aligned.
     */
    public static void addFileQueryReadyToSend(File toSendFile , OnOppObjectSendListener oppsendlistener){
    	toSendFileList.add(toSendFile);
    	 if(oppsendlistener == null)
    		 toSendoppsendListeners.add(new OnOppObjectSendListener(){
             @Override
             public void OnOppObjectSendError(String FileName ,
             		OPP_PACKET_ERROR errorstring) {}
             @Override
             public void OnOppObjectSendFinish(String FileName , int totalLenth) {}
             @Override
             public void OnOppObjectSendProcessing(
             		String FileName, int totalLenth, int sentProcess) {}
             @Override
             public void OnOppObjectSendStart(String FileName) {}});
    	 else
    		 toSendoppsendListeners.add(oppsendlistener);
    }
    
    /**
     * Removes the head of all three byte lists. On an empty queue, ArrayList.remove(0) throws
     * IndexOutOfBoundsException.
     */
    public static void popByteArrayAtBeganSendingQuery(){
    	System.out.println("before remove:" +toSendbyteIdlist);
    	toSendbytelist.remove(0);
    	toSendbyteIdlist.remove(0);
    	toSendoppbyteListeners.remove(0);
    	System.out.println("after remove:" +toSendbyteIdlist);
    }
    
    /**
     * Inserts at index 0 of all three lists, so this item is sent next. The second argument is
     * stored as the item's id and later sent as its header name.
     */
    public static void addByteArrayAtBeganQueryReadyToSend(byte[] toSendFileByte,String targetDeviceName , OnOppObjectSendListener oppsendlistener){
    	toSendbytelist.add(0,toSendFileByte);
    	toSendbyteIdlist.add(0, targetDeviceName);
    	 if(oppsendlistener == null)
    		 toSendoppbyteListeners.add(0,new OnOppObjectSendListener(){
             @Override
             public void OnOppObjectSendError(String FileName ,
             		OPP_PACKET_ERROR errorstring) {}
             @Override
             public void OnOppObjectSendFinish(String FileName , int totalLenth) {}
             @Override
             public void OnOppObjectSendProcessing(
             		String FileName, int totalLenth, int sentProcess) {}
             @Override
             public void OnOppObjectSendStart(String FileName) {}});
    	 else
    		 toSendoppbyteListeners.add(0,oppsendlistener);
    }
    
    /**
     * Appends to all three byte lists. The second argument is sent as the header name, and a null
     * listener becomes a no-op.
     */
    public static void addByteArrayQueryReadyToSend(byte[] toSendFileByte,String targetDeviceName , OnOppObjectSendListener oppsendlistener){
    	toSendbytelist.add(toSendFileByte);
    	toSendbyteIdlist.add(targetDeviceName);
    	 if(oppsendlistener == null)
    		 toSendoppbyteListeners.add(new OnOppObjectSendListener(){
             @Override
             public void OnOppObjectSendError(String FileName ,
             		OPP_PACKET_ERROR errorstring) {}
             @Override
             public void OnOppObjectSendFinish(String FileName , int totalLenth) {}
             @Override
             public void OnOppObjectSendProcessing(
             		String FileName, int totalLenth, int sentProcess) {}
             @Override
             public void OnOppObjectSendStart(String FileName) {}});
    	 else
    		 toSendoppbyteListeners.add(oppsendlistener);
    }
    
    /**
     * Starts the byte queue only from a fully idle state: no socket, no object, state DISCONNECT
     * and a non-empty queue. It returns whether a connect was started. The mode flags are set even
     * when it returns false.
     */
    public static boolean sendQueryByteList(){
    	
    	isSendingByteList = true;
    	isMutiSendingMode = true;
    	isCancelingSend = false;
    	if(!isConnecting && packetToSend == null && oppActionState == OPP_ACTION.OPP_ACTION_DISCONNECT && toSendbytelist.size()!=0){
    		isSendingByte = false;
    		currentFileName = toSendbyteIdlist.get(0);
    		currentFiletype = "*/*";
    		currentOppsendlistener = toSendoppbyteListeners.get(0);
    		packetToSend = toSendbytelist.get(0);
    		instance.openClientConnection();
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * Starts the file queue. With no socket it loads the head and connects; with an open but idle
     * socket it reuses that socket by calling connectListener directly. It returns true only when
     * a send was started.
     */
    public static boolean sendQueryFiles(boolean isMutiSendingMode){
    	
    	isSendingByteList = false;
    	isCancelingSend = false;
    	ConnectionManager.isMutiSendingMode = isMutiSendingMode;
    	if(!isConnecting && packetToSend == null && oppActionState == OPP_ACTION.OPP_ACTION_DISCONNECT){
    		if(toSendFileList.size() != 0){
    			currentFileName = toSendFileList.get(0).getName();
    			currentFiletype = "*/*";
    			currentOppsendlistener = toSendoppsendListeners.get(0);
    			try {
					// A file that cannot be read is reported and dropped from the queue, and the
					// call returns false without trying the next file.
					packetToSend = BluetoothOppPacket.getBytesFromFile(toSendFileList.get(0));
				} catch (IOException e) {
					e.printStackTrace();
        			currentOppsendlistener.OnOppObjectSendError(currentFileName, OPP_PACKET_ERROR.OPP_PACKET_ERROR_FILESIZE_TO_LARGE);
        			toSendFileList.remove(0);
        			toSendoppsendListeners.remove(0);
        			return false;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					currentOppsendlistener.OnOppObjectSendError(currentFileName, OPP_PACKET_ERROR.OPP_PACKET_ERROR_FILESIZE_TO_LARGE);
					toSendFileList.remove(0);
        			toSendoppsendListeners.remove(0);
        			return false;
				}
    			instance.openClientConnection();
    			return true;
    		}else{
    			return false;
    		}
    	}else if(packetToSend == null && oppActionState == OPP_ACTION.OPP_ACTION_DISCONNECT && toSendFileList.size() != 0){
    		currentFileName = toSendFileList.get(0).getName();
			currentFiletype = "*/*";
			currentOppsendlistener = toSendoppsendListeners.get(0);
			try {
				packetToSend = BluetoothOppPacket.getBytesFromFile(toSendFileList.get(0));
			} catch (IOException e) {
				e.printStackTrace();
    			currentOppsendlistener.OnOppObjectSendError(currentFileName, OPP_PACKET_ERROR.OPP_PACKET_ERROR_FILESIZE_TO_LARGE);
    			toSendFileList.remove(0);
    			toSendoppsendListeners.remove(0);
    			return false;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				currentOppsendlistener.OnOppObjectSendError(currentFileName, OPP_PACKET_ERROR.OPP_PACKET_ERROR_FILESIZE_TO_LARGE);
				toSendFileList.remove(0);
    			toSendoppsendListeners.remove(0);
    			return false;
			}
    		connectListener.OnConnectionCreated();
    		return true;
    	}else{
    		return false;
    	}
    }
    /**
     * Works like the boolean form but keeps the current isMutiSendingMode and returns nothing. Its
     * no-socket path does not check packetToSend or oppActionState.
     */
    public static void sendQueryFiles(){
    	isSendingByteList = false;
    	isCancelingSend = false;
    	if(!isConnecting){
    		if(toSendFileList.size() != 0){
    			currentFileName = toSendFileList.get(0).getName();
    			currentFiletype = "*/*";
    			currentOppsendlistener = toSendoppsendListeners.get(0);
    			try {
					packetToSend = BluetoothOppPacket.getBytesFromFile(toSendFileList.get(0));
				} catch (IOException e) {
					e.printStackTrace();
					currentOppsendlistener.OnOppObjectSendError(currentFileName, OPP_PACKET_ERROR.OPP_PACKET_ERROR_FILESIZE_TO_LARGE);
	    			toSendFileList.remove(0);
	    			toSendoppsendListeners.remove(0);
	    			return;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					currentOppsendlistener.OnOppObjectSendError(currentFileName, OPP_PACKET_ERROR.OPP_PACKET_ERROR_FILESIZE_TO_LARGE);
					toSendFileList.remove(0);
	    			toSendoppsendListeners.remove(0);
	    			return;
				}
    			instance.openClientConnection();
    		}
    	}else if(packetToSend == null && oppActionState == OPP_ACTION.OPP_ACTION_DISCONNECT && toSendFileList.size() != 0){
    		currentFileName = toSendFileList.get(0).getName();
			currentFiletype = "*/*";
			currentOppsendlistener = toSendoppsendListeners.get(0);
			try {
				packetToSend = BluetoothOppPacket.getBytesFromFile(toSendFileList.get(0));
			} catch (IOException e) {
				e.printStackTrace();
    			currentOppsendlistener.OnOppObjectSendError(currentFileName, OPP_PACKET_ERROR.OPP_PACKET_ERROR_FILESIZE_TO_LARGE);
    			toSendFileList.remove(0);
    			toSendoppsendListeners.remove(0);
    			return;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				currentOppsendlistener.OnOppObjectSendError(currentFileName, OPP_PACKET_ERROR.OPP_PACKET_ERROR_FILESIZE_TO_LARGE);
				toSendFileList.remove(0);
    			toSendoppsendListeners.remove(0);
    			return;
			}
    		connectListener.OnConnectionCreated();
    		return;
    	}else{
    		return;
    	}
    }
    

	/**
	 * Inserts a share row holding the file URI, with an empty destination, into BluetoothShare's
	 * content provider. It needs currentActivity from getDefaultManager(Activity, String).
	 */
	public void sendVCardToDeviceIntent(File vCardFile){
		Intent shareIntent = new Intent();
		ContentValues values = new ContentValues();
		values.put("uri", Uri.fromFile(vCardFile).toString());
		values.put("destination","");
		values.put("direction", 0);
		values.put("timestamp", System.currentTimeMillis());
		currentActivity.getContentResolver().insert(BluetoothShare.CONTENT_URI, values);
		return;
	}
	
	/**
	 * Offers the files only to Bluetooth share activities. Each matching activity gets an
	 * ACTION_SEND_MULTIPLE intent with the file URIs and the target device, and one share row is
	 * inserted per match.
	 */
	public void sendVCardsToDeviceIntent(ArrayList<File> vCardFiles){
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for(int i=0;i<vCardFiles.size();i++){
			uris.add(Uri.fromFile(vCardFiles.get(i)));
		}
		
		BluetoothAdapter Default = BluetoothAdapter.getDefaultAdapter();
		// getRemoteDevice needs currentBTaddress to be set first.
		BluetoothDevice targetDevice = Default.getRemoteDevice(currentBTaddress);		
		
		List<Intent> targetShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType("text/x-vcard");
	        
	        // Finds every activity that accepts multiple vCards.
	        List<ResolveInfo> resInfos = currentActivity.getPackageManager().queryIntentActivities(shareIntent, 0);
	        if(!resInfos.isEmpty()){
	            for(ResolveInfo resInfo : resInfos){
	                Intent targetShare = new Intent(Intent.ACTION_SEND_MULTIPLE);  
	                targetShare.setType("text/x-vcard");
	                
	                // Matches on the package or activity name, case-insensitively.
	                if(resInfo.activityInfo.packageName.toLowerCase().contains("com.android.bluetooth")
	                		|| resInfo.activityInfo.name.toLowerCase().contains("bluetooth")){
	                	packageMarkedFiles(targetShare,uris);
	                	ContentValues values = new ContentValues();
	    				values.put("destination", targetDevice.getAddress());
	    				values.put("direction", 0);
	    				values.put("timestamp", System.currentTimeMillis());
	    				// One share row is inserted for each matching activity, before any chooser
	    				// is shown.
	    				currentActivity.getContentResolver().insert(BluetoothShare.CONTENT_URI, values);
	                    targetShare.setPackage(resInfo.activityInfo.packageName);

	                    targetShare.putExtra(BluetoothDevice.EXTRA_DEVICE, targetDevice);
	                    targetShareIntents.add(targetShare);
	                    System.out.println("The device Name: " + targetDevice.getName() 
		        	            				+ " The device address: " + targetDevice.getAddress());
	                }
	            }
	        }
	        // Only Bluetooth share targets are offered in the chooser
	        if(!targetShareIntents.isEmpty()){
	            // The first intent becomes the chooser's target and the rest are added as initial
	            // choices, so one match gives a one-entry chooser. Request code 999 is returned to
	            // the activity's result callback.
	            Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Select app to share");
	            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
	            currentActivity.startActivityForResult(chooserIntent, 999);
	        }
	}
	
	/**
	 * Attaches the URIs as EXTRA_STREAM and widens the type. A null list leaves the intent
	 * untouched, and the method returns true in both cases.
	 */
	protected boolean packageMarkedFiles(Intent share, ArrayList<Uri> uris) {       

        if (uris !=  null) {
        	share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        	share.setType("*/*");
        }
        return true;
    }
	
	public static String getMIMEcategory(String mimeType){
	    
		if(mimeType != null)
			return mimeType.substring(0, mimeType.lastIndexOf("/", mimeType.length()-1)) + "/*";
		else
			return "*/*";  
	}
    
    /**
     * Owns one connected socket. Its run loop reads replies and passes them to the static
     * listener, and its write methods are what the state machine uses to send packets.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private OnReceiveMessageListener listener;

        /**
         * If a stream cannot be obtained, the matching field stays null.
         */
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects because
            // member streams are final
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) { }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            byte[] buffer = new byte[1024];  // buffer store for the stream
            int bytes; // bytes returned from read()

            // Keep listening to the InputStream until an exception occurs
            while (true) {
                try {
                    // Read from the InputStream
                    bytes = mmInStream.read(buffer);
                    // The next read reuses the same buffer, so the listener must finish with it
                    // before returning; bytes is the count of valid bytes.
                    ConnectionManager.listener.ReceiveByteStream(buffer,bytes);
                } catch (IOException e) {
                    // The remote device dropped the link: close it as the app's own cancel does
                    if(mmSocket.isConnected())
                        cancel();
                    break;
                }
            }
        }

       /**
        * Produces two lowercase hex digits per byte. Adding 0x100 forces a three-digit result and
        * substring(1) drops the leading 1: 0x0A gives 10+256=266, which is "10a", then "0a".
        */
       public String getHexString(byte[] b) {
           String result = "";
           for (int i = 0; i < b.length; i++) {
               result +=
                     Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
           }
		     return result;
       }

       /**
        * Reverses getHexString: each two characters give one byte, and an odd trailing character
        * is ignored. For example, "0a" gives 0<<4 | 10 = 10.
        */
       public byte[] hexToBytes(String hex) {
           int i1 = 0;
           char[] hexChars = hex.toCharArray();//調 char 陣列
           int d = hexChars.length/2;//2個 hex字串 = 1個 byte，所以除以2
           byte[] bytes = new byte[d];
           for (int i = 0; i < d; i++) {//每兩個字 = 1個 byte
               i1 = 2*i;
               int p1 = Character.digit(hexChars[i1], 16) << 4;
               int p2 = Character.digit(hexChars[i1+1], 16);
               int p3 = p1 | p2;
               // Values 128 to 255 become their signed byte, so 255 becomes -1, the same result as
               // a plain cast.
               if (p3 <= 127 ) bytes[i] = (byte) p3;
               else bytes[i] = (byte) (p3 - 256);
           }
           return bytes;

       }

       /* Call this from the main activity to send data to the remote device */
        public void write(byte[] bytes) {
            try {
            	// Logs the packet as a string under the tag "out", after a hex round trip that
            	// gives back the same bytes, and then writes it. A failed write is only printed,
            	// so the state machine keeps waiting until the watchdog fires.
            	Log.e("out", new String(hexToBytes(getHexString(bytes))));
            	mmOutStream.write(bytes);
            } catch (IOException e) {System.out.println(e.getLocalizedMessage());}
        }
        /**
         * Writes a slice of the array; a failure is only printed.
         */
        public void write(byte[] bytes,int offset,int length) {
            try {
            	mmOutStream.write(bytes, offset, length);
            } catch (IOException e) {System.out.println(e.getLocalizedMessage());}
        }

        public InputStream getInputStream(){
        	return mmInStream;
        }
        
        public OutputStream getOutputStream(){
        	return mmOutStream;
        }
        /**
         * Closing the socket also makes the blocked read in run throw, which ends the loop. If
         * close throws, isConnecting stays set and no callback runs.
         */
        public void cancel() {
            try {
                mmSocket.close();
                isConnecting = false;
                if(currentOppStatelistener != null)
                	currentOppStatelistener.socketdisconnected();
            } catch (IOException e) {System.out.println(e.getLocalizedMessage());}
        }
    }

	/**
	 * Starts a connect on a new thread only when no socket is connecting or open and an address is
	 * set. Otherwise it does nothing and the caller is not told.
	 */
	public void openClientConnection()
	{
		if(!isConnecting && currentBTaddress != null){
			isConnecting = true;
			BluetoothAdapter Default = BluetoothAdapter.getDefaultAdapter();
	        BluetoothDevice targetDevice = Default.getRemoteDevice(currentBTaddress);
	        connectingThread = new ConnectingThread(targetDevice);
	        connectingThread.start();
		}
	}
    
	 /**
	  * Switches the profile to FTP server and waits for one incoming connection. The call is
	  * ignored while a socket is connecting or open.
	  */
	 public void openListenThreadToAcceptConnection(){
		 if(!isConnecting){
			 serviceType = CONNECTION_TYPE_PROFILE.CONNECTION_SERVICE_PROFILE_OPEX_FTP_SERVER;
			 isConnecting = true;
			 new AcceptThread().start();
		 }
	 }
	 
	 /**
	  * Replaces the handler for every received buffer, including the OPP state machine installed
	  * by the constructor.
	  */
	 public static void setOnReceiveMessageListener(OnReceiveMessageListener listener)
    {
		ConnectionManager.listener = listener;
    }
	 
    /**
     * Closes the socket, stops the watchdog and returns to the idle state without touching the
     * queues or calling any object listener. isConnecting is cleared only when a connection
     * existed.
     */
    public static void shutDownConnection()
    {
    	if(connectionThread != null){
	    	((ConnectedThread)connectionThread).cancel();
			connectionThread = null;
			isConnecting = false;
    	}
    	// The Timer is left cancelled; the next step's re-arm installs a new one.
    	timer.cancel();
    	
    	packetToSend = null;
    	errorCode = -1;
    	oppActionState = OPP_ACTION.OPP_ACTION_DISCONNECT;
    }
    
    /**
     * Replaces any existing connection and starts its reader before anything is sent, so the reply
     * to CONNECT has a reader waiting.
     */
    public void manageConnectedSocket(BluetoothSocket mmSocket){
    	if(connectionThread != null){
	    	((ConnectedThread)connectionThread).cancel();
			connectionThread = null;
    	}
		connectionThread = new ConnectedThread(mmSocket);
		connectionThread.start();
		// Sends CONNECT when an object is loaded. It runs on the caller's thread, which is the
		// connecting or accepting thread.
		connectListener.OnConnectionCreated();
	}
    
    /**
     * Returns isConnecting, which is also true while a connect is still in progress.
     */
    public static boolean isConnectedSocket(){
    	return isConnecting;
    }
	 
    /**
     * Waits for one incoming RFCOMM connection, hands it over and closes the listening socket.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;
        private ConnectedThread connection;
 
        public AcceptThread() {
            // Use a temporary object that is later assigned to mmServerSocket,
            // because mmServerSocket is final
            BluetoothServerSocket tmp = null;
            try {
            	UUID MY_UUID ;	
            	// serviceType is read when the thread is built; the service record name is the
            	// same for both UUIDs.
            	if(serviceType == CONNECTION_TYPE_PROFILE.CONNECTION_SERVICE_PROFILE_OPEX_FTP_SERVER){
            		 MY_UUID = UUID.fromString("00001106-0000-1000-8000-00805F9B34FB");
            	}
            	else{
            		 MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            	}
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // A failure leaves mmServerSocket null, and run then clears isConnecting and
                // returns.
                tmp = adapter.listenUsingRfcommWithServiceRecord("OBEX Object Push", MY_UUID);
            } catch (IOException e) {}
            mmServerSocket = tmp;
        }
        public void run() {
            BluetoothSocket socket = null;
            if(mmServerSocket == null){
            	isConnecting = false;
            	return;
            }
            // Keep listening until exception occurs or a socket is returned
            while (true) {
                try {
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                	System.out.println(e.getLocalizedMessage());
                    break;
                }
                // If a connection was accepted
                if (socket != null) {
                    // Do work to manage the connection (in a separate thread)
                    manageConnectedSocket(socket);
                    // Only one connection is served; the listening socket is closed after the
                    // hand-off.
                    try {
						mmServerSocket.close();
					} catch (IOException e) {
						System.out.println(e.getLocalizedMessage());
						e.printStackTrace();
					}
                    break;
                }
            }            
        }
 
        /** Will cancel the listening socket, and cause the thread to finish */
        public void cancel() {
            try {
                mmServerSocket.close();
            } catch (IOException e) { }
        }

    }
    
    /**
     * Opens an outgoing RFCOMM socket to the target. run arms a connect watchdog, blocks in
     * connect, and then either hands the socket over or reports the failure.
     */
    private class ConnectingThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private ConnectedThread connection;
 
        public ConnectingThread(BluetoothDevice device) {
            // Use a temporary object that is later assigned to mmSocket,
            // because mmSocket is final
            BluetoothSocket tmp = null;
            mmDevice = device;
            UUID MY_UUID;
            // Get a BluetoothSocket to connect with the given BluetoothDevice
            try {
            	// In OPP mode the state listener gets socketConnecting on the thread that builds
            	// this object, before run starts.
            	if(serviceType == CONNECTION_TYPE_PROFILE.CONNECTION_SERVICE_PROFILE_OPEX_OPP_CLIENT){
            		MY_UUID = UUID.fromString("00001105-0000-1000-8000-00805F9B34FB");
            		if(currentOppStatelistener != null)
            			currentOppStatelistener.socketConnecting();
            	}
            	else{
            		MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            	}
                // A failure leaves mmSocket null, and run then treats it as a failed connect.
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) { }
            mmSocket = tmp;
        }
 
        public void run() {
            // Connect watchdog. If nothing replaces it within connectionTimeOut, every queued
            // listener gets CONNECT_REFULE and this socket is closed. A connect that then sends
            // CONNECT replaces it; if no object is loaded, it is not replaced and still fires and
            // closes this socket.
            handler.post(new Runnable(){
				@Override
				public void run() {
					synchronized (getDefaultManager()) {
						timer.cancel();
						timer = null;
						timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								// A single byte send gets its stash back instead of error reports.
								if(isSendingByte){
									toSendFileList = new ArrayList<File>(tempFileList);
									toSendoppsendListeners = new ArrayList<OnOppObjectSendListener>(tempListeners);
								}else{
									for (int i = 0; i < toSendoppsendListeners.size(); i++) {
										toSendoppsendListeners.get(i).OnOppObjectSendError(toSendFileList.get(i).getName(), OPP_PACKET_ERROR.OPP_PACKET_ERROR_CONNECT_REFULE);
									}
									for (int i = 0; i < toSendoppbyteListeners.size(); i++) {
										toSendoppbyteListeners.get(i).OnOppObjectSendError(toSendbyteIdlist.get(i), OPP_PACKET_ERROR.OPP_PACKET_ERROR_CONNECT_REFULE);
									}
								}
		        				if(connectingThread!=null)
		        					((ConnectingThread)connectingThread).cancel();
		        				picketPushCount = 0;
		        				currentFileName = "";
		        				currentFiletype = "";
		        				packetToSend = null;
		        				if(isShunDownBtWhenTimeout){
		        					BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		        					defaultAdapter.disable();
		        				}
							}
						}, connectionTimeOut);
					}
				}});
            // Make a connection to the BluetoothSocket
            try {
                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception
                if(mmSocket == null)
                	throw new IOException("No socket for " + mmDevice.getAddress());
                // Blocks until the connect succeeds or throws.
                mmSocket.connect();
            } catch (IOException connectException) {
            	// On failure the watchdog is stopped through the handler, the socket is closed,
            	// isConnecting is cleared and the state listener is told. Only the head of each
            	// queue gets CONNECT_REFULE.
            	try {
            		// After the timer that run() posted above has been set
            		handler.post(new Runnable(){
						@Override
						public void run() {
							synchronized (getDefaultManager()) {
								timer.cancel();
							}
						}});
					if(mmSocket != null)
						mmSocket.close();
					System.out.println(connectException.getLocalizedMessage());
	                isConnecting = false;
	                if(currentOppStatelistener != null)
	                	currentOppStatelistener.socketdisconnected();
                	// A single byte send puts the stashed file queue back instead of reporting.
                	if(isSendingByte){
						isSendingByte = false;
						toSendFileList = new ArrayList<File>(tempFileList);
						toSendoppsendListeners = new ArrayList<OnOppObjectSendListener>(tempListeners);
					}else{
						if(toSendoppsendListeners.size() != 0)
	                		toSendoppsendListeners.get(0).OnOppObjectSendError(toSendFileList.get(0).getName(), OPP_PACKET_ERROR.OPP_PACKET_ERROR_CONNECT_REFULE);
	                	if(toSendoppbyteListeners.size() != 0)
	                		toSendoppbyteListeners.get(0).OnOppObjectSendError(toSendbyteIdlist.get(0), OPP_PACKET_ERROR.OPP_PACKET_ERROR_CONNECT_REFULE);
					}
				} catch (IOException e1) { }
                return;
                
            }
       
            // Do work to manage the connection (in a separate thread)
            manageConnectedSocket(mmSocket);
            // socketConnected is sent only after manageConnectedSocket returns, so CONNECT and its
            // delay have already been written by then.
            if(currentOppStatelistener != null)
            	currentOppStatelistener.socketConnected();
        }
 
        /** Will cancel an in-progress connection, and close the socket */
        public void cancel() {
            // Closes the connecting socket, which after a hand-off is also the socket the
            // ConnectedThread uses.
            try {
                mmSocket.close();
                if(currentOppStatelistener != null)
                	currentOppStatelistener.socketdisconnected();
            } catch (IOException e) { }
        }

    }
    
    /**
     * Start fires when CONNECT is accepted or, in multi mode, before each later header. Processing
     * fires after each continued body chunk with the total and the bytes sent before it. Finish
     * fires on the final OK with the total length. Error carries the reason, and a queued object
     * stays queued unless it failed to load.
     */
    public interface OnOppObjectSendListener{
        void OnOppObjectSendStart(String FileName);
        void OnOppObjectSendProcessing(String FileName, int totalLenth, int sentProcess);
        void OnOppObjectSendFinish(String FileName , int totalLenth);
        void OnOppObjectSendError(String FileName ,OPP_PACKET_ERROR errorByte );
    }
    
    /**
     * socketConnecting comes from the ConnectingThread constructor in OPP mode, and
     * socketConnected after a successful connect. socketdisconnected comes from a successful
     * cancel or a failed connect.
     */
    public interface OnOppSocketStateChangeListener{
    	void socketConnected();
    	void socketdisconnected();
    	void socketConnecting();
    }
	 
}
