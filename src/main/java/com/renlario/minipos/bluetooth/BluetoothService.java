/*
 * Keeps one Bluetooth serial connection to a device chosen by address. A background thread opens
 * the socket and then polls it for framed replies. Each complete frame goes to MessageFactory
 * together with the last sent command, and the results reach the registered DataCallback.
 * connect() starts ConnectThread and registers a receiver that calls disconnect() when that
 * device's link drops. disconnect() stops the thread, waits for it to finish and broadcasts the
 * disconnected action. setAddress and setDatacallback must be called before connect and send.
 */
package com.renlario.minipos.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.renlario.minipos.manager.MessageFactory;
import com.renlario.minipos.manager.XnSDKManager;
import com.renlario.minipos.util.Logger;
import com.renlario.minipos.util.XnSetting;
import com.renlario.minipos.util.XnUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothService {
	private static final String TAG = "BluetoothService";
	private BluetoothAdapter mAdapter = null;
	private static BluetoothService service = null;
	private ConnectThread mConnectThread = null;
	private String address = null;
	private String name;
	/**
	 * Holds one of the STATE_ constants; send() writes only when it is STATE_CONNECTED.
	 */
	private int mState = BluetoothService.STATE_NONE;
	public static final int STATE_ERROR = 3; 
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_DISCONNECTED = 2;
	public static final String ACTION_BLUETOOTH_DISCONNECTED = "com.renlario.bluetooth.disconnect";
	public static final String ACTION_BLUETOOTH_CONNECTED = "com.renlario.bluetooth.connect";
	public static final String ACTION_BLUETOOTH_CONNECT_FAIL = "com.renlario.bluetooth.connect_fail";
	
	private Context mContext;
	/**
	 * Command code of the last send(); it is passed to MessageFactory.parseMessage with every
	 * frame that completes afterwards.
	 */
	private int cmd = -1;
	/**
	 * Set by ConnectThread when it stops because of an error rather than through cancel(); run()
	 * uses it to choose its cleanup.
	 */
	private boolean isBreak = false;
	/**
	 * Frame assembly state that ReceiveData keeps across polling iterations: the expected total
	 * frame length, the bytes stored so far, and the buffer being filled.
	 */
	int len = 0;
	int inCount = 0;
	byte[] data = null;
	private boolean userCancel = false;
	private int id = -1;
	private boolean isRegister = false;
	private XnSDKManager.DataCallback callback;
	private static final UUID BT_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Registered only while a connection thread exists; it disconnects when the ACL link of the
	 * device at the stored address goes down and ignores other devices.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d(TAG, intent.getAction());
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(device != null && device.getAddress().equals(address)) {
				disconnect();
			}
		}
	};

	private BluetoothService(Context context) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mContext = context;
	}
	
	/**
	 * The Context passed on the first call is kept for every later call; contexts passed
	 * afterwards are ignored.
	 */
	public static synchronized BluetoothService getInstance(Context context) {
		if(service == null)
			service = new BluetoothService(context);
		return service;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getAddress() {
		return this.address;
	}
	
	public String getName() {
		return name;
	}
	
	public void setId(int id) {
		Logger.d(TAG, "bt id :" + id);
		this.id = id;
	}
	
	private synchronized void setState(int state) {
		this.mState = state;
	}
	
	public int getState() {
		return mState;
	}

	/**
	 * isRegister limits this to one registration until disconnect() unregisters the receiver and
	 * clears the flag.
	 */
	private void register() {
		if(!isRegister) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			mContext.registerReceiver(mReceiver, filter);
			isRegister = true;
		}
	}

	/**
	 * Does nothing if a thread already exists or the adapter is off; the connection is made
	 * asynchronously, and its result is reported only by broadcast and getState().
	 */
	public synchronized void connect() {
        Logger.d(TAG, "call connect() ... ");
		if(mConnectThread == null) {
			if(mAdapter.isEnabled()) {
				Logger.d(TAG, "start connect Thread . ");
				if(!isRegister) {
					register();
					isRegister = true;
				}
				mConnectThread = new ConnectThread();
				mConnectThread.start();
			}
		}
	}
	
	/**
	 * Blocks the caller until ConnectThread has left run(), because cancel() polls until loop
	 * returns to NONE; only then are the state, broadcast and receiver updated.
	 */
	public synchronized void disconnect() {
        Logger.d(TAG, "call disconnect() ... ");
		if(mConnectThread != null) {
			Logger.d(TAG, "start disconnect. ");
			mConnectThread.cancel();
			mConnectThread = null;
			setState(BluetoothService.STATE_DISCONNECTED);
			mContext.sendBroadcast(new Intent(BluetoothService.ACTION_BLUETOOTH_DISCONNECTED));
			
			if(isRegister) {
				mContext.unregisterReceiver(mReceiver);
				isRegister = false;
			}
		}
	}
	
	public void setCancel(boolean userCancel) {
		this.userCancel = userCancel;
	}
	
	/**
	 * Needs STATE_CONNECTED and a callback from setDatacallback; when not connected, the callback
	 * receives RESULT_BLUETOOTH_CONN_FAIL and nothing is written.
	 */
	public void send(int cmd, byte[] data, int length) {
        synchronized (this) {
            synchronized (this) {
                if (this.mState != BluetoothService.STATE_CONNECTED) {
                    Logger.e(TAG, "Error! Bluetooth device is not connected !");
                    Map<String, Object> resetMap = new HashMap<String, Object>();
                    XnUtils.putByte(resetMap, "result", (byte) XnSDKManager.RESULT_BLUETOOTH_CONN_FAIL);
                    callback.onDataAvaiable(resetMap);
                    return;
                }

                // Stored before the write, so a reply that arrives right away is parsed against
                // this command.
                this.cmd = cmd;
                Logger.i(TAG, "send data1 ******** !");
                this.mConnectThread.write(data, length);

                // RESET reports RESULT_OK straight after the write, without waiting for any frame
                // from the device.
                if (cmd == XnSDKManager.RESET) {
                    Map<String, Object> resetMap = new HashMap<String, Object>();
                    XnUtils.putByte(resetMap, "result", (byte) XnSDKManager.RESULT_OK);
                    callback.onDataAvaiable(resetMap);
                }
            }
        }
	}

	/**
	 * Owns the socket and its streams; run() connects and then reads until loop leaves START, and
	 * cancel() is the way to ask it to stop.
	 */
	private class ConnectThread extends Thread {
		
		private BluetoothDevice mCurrentDevice;
		private final int NONE = 0x00;
		private final int START = 0x01;
		private final int END = 0x02;
		private InputStream mmInStream;
		private OutputStream mmOutStream;
		private final UUID CUSTOM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		private BluetoothSocket mSocket = null;
		
		
		
		/**
		 * Lifecycle flag: START while running, END once cancel() asks it to stop, NONE when run()
		 * has finished; volatile because cancel() and run() run on different threads.
		 */
		private volatile int loop = NONE;
		
		@Override
		public void run() {
			loop = START;
			while(loop == START) { 	
				// While the adapter is off, the loop retries straight away until the adapter is
				// enabled or cancel() sets END.
				if(!mAdapter.isEnabled()) {
					continue;
				}
				if(address == null) {
					Logger.e(TAG, "Bluetooth address is null .");
					isBreak = true;
					break;
				}
				mCurrentDevice = mAdapter.getRemoteDevice(address);	
				name = mCurrentDevice.getName();
				if(mCurrentDevice == null || mCurrentDevice.getName() == null) {
					Logger.e(TAG, "Can not obtain Current BluetoothDevice ");
					isBreak = true;
					break;
				}
				
				try {
					// PhoneDevicesInfo picks the socket type: a fixed RFCOMM channel through a
					// method found by reflection, a secure socket for the UUID, or an insecure
					// one. If reflection fails, the error is only printed and mSocket keeps its
					// previous value.
					if (PhoneDevicesInfo.shouldUseFixChannel()) {
						
						try {
							Method m = mCurrentDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
							mSocket = (BluetoothSocket)m.invoke(mCurrentDevice, 6);
						} catch (SecurityException e2) {
							e2.printStackTrace();
						} catch (NoSuchMethodException e2) {
							e2.printStackTrace();
						} catch (IllegalArgumentException e2) {
							e2.printStackTrace();
						} catch (IllegalAccessException e2) {
							e2.printStackTrace();
						} catch (InvocationTargetException e2) {
							e2.printStackTrace();
						}
		            } else if (PhoneDevicesInfo.shouldUseSecure()) {
		            	mSocket = mCurrentDevice.createRfcommSocketToServiceRecord(CUSTOM_UUID);
		            } else {
		            	mSocket = mCurrentDevice.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
		            }

					Log.i(TAG, "[SocketThread] Constructure: Get a BluetoothSocket for a connection, create Rfcomm");
				} catch (Exception e) {
					Log.e(TAG, "create() failed", e);
				}
				
				try {
					// Any failure here broadcasts CONNECT_FAIL, sets isBreak and leaves the loop,
					// so each connect() makes a single attempt.
					mSocket.connect();		
					Logger.d(TAG, "connected " + mCurrentDevice.getName());
				} catch (Exception e) {
					Logger.e(TAG, "Bluetooth connected " + mCurrentDevice.getName() + " Failed.");
					mContext.sendBroadcast(new Intent(BluetoothService.ACTION_BLUETOOTH_CONNECT_FAIL));
					isBreak = true;
					closeSocket();
                    break;
				}
				
				try {
					mmInStream = mSocket.getInputStream();
					mmOutStream = mSocket.getOutputStream();
				} catch (IOException e) {
					Logger.e(TAG, "mmInStream or mmOutStreamt create failed. ");
					setState(BluetoothService.STATE_DISCONNECTED);
					isBreak = true;
					closeSocket();
					break;
				}
				
				setState(BluetoothService.STATE_CONNECTED);
				mContext.sendBroadcast(new Intent(BluetoothService.ACTION_BLUETOOTH_CONNECTED));
				
				// Returns only when loop leaves START or a read fails; the two checks below tell
				// these cases apart.
				ReceiveData();
				if(loop == START && isBreak) {
					Logger.e(TAG, " error to exit read function ...");
					closeSocket();
					setState(BluetoothService.STATE_DISCONNECTED);
					mContext.sendBroadcast(new Intent(BluetoothService.ACTION_BLUETOOTH_DISCONNECTED));
					break;
				}
				if(loop == END) {
					Logger.d(TAG, "normal to exit read function ...");
					break;
				}
			}
			
			Logger.d(TAG, "Waiting for connect thread exit.");
			// After an error exit, the thread clears isBreak and its own reference so a later
			// connect() can start a new thread; after cancel(), disconnect() clears the reference
			// instead.
			if(loop == START && isBreak) {
				Logger.d(TAG, " break operation ...");
				isBreak = false;
				mConnectThread = null;
				Logger.d(TAG, " connect thread exit success ...");
			}
			// Releases cancel(), which waits for NONE before it closes the socket.
			loop = NONE;
			
		}
		
		/**
		 * Polls available() every 100 ms and assembles one frame at a time in three stages: find
		 * the two start bytes, read the two length bytes, then read the rest until len bytes are
		 * stored.
		 */
		public void ReceiveData() {
			Logger.d(TAG, " waiting for data.");
			byte[] buffer = new byte[1024];
			boolean isStx = false;
			boolean isNumCacl = false;
			inCount = 0;
			while(loop == START) {
				try {
					if(mmInStream.available() > 0) {
						if(!isStx) {
							mmInStream.read(buffer, 0, 2);
							// Start bytes are checked two at a time; a pair that does not match is
							// dropped and the next pair is tried.
							if((buffer[0] == (byte)0x58) && (buffer[1] == (byte)0x4E)) {
								isStx = true;
								inCount += 2;
							}
							continue;
						}
						
						if(!isNumCacl) {
							mmInStream.read(buffer, 0, 2);
							String h = String.format("%02X", buffer[0]&0xff);
							String l = String.format("%02X", buffer[1]&0xff);
							// Each length byte is read as two decimal digits through its hex form,
							// then 6 is added for the start bytes, the length bytes and two
							// trailing bytes. Example: 0x01 0x23 gives 1*100+23+6 = 129. A byte
							// with a hex digit above 9 makes parseInt throw, and the outer catch
							// handles that as a read failure.
							len = (Integer.parseInt(h))*100 + (Integer.parseInt(l)) + 2 + 2 +1+1;
							data = new byte[len];
							data[0] = (byte) 0x58;
							data[1] = (byte) 0x4E;
							data[2] = buffer[0];
							data[3] = buffer[1];
							isNumCacl = true;
							inCount += 2;
							continue;
						}
						
						// Reads no more than the frame still needs, so bytes of a following frame
						// stay in the stream.
						int cnt = mmInStream.read(buffer, 0, Math.min(len - inCount, buffer.length));
						for(int i = 0; i < cnt; i++) 
							data[inCount++] = buffer[i];
						
						if(inCount == len) {
							// A frame is passed on only when byte 7 minus one equals XnSetting.ID
							// (an ID of 127 is first reset to 0) and bytes 5 and 6 are not 0x1d
							// and 0x08; other frames are dropped without notice.
							if(XnSetting.ID == 127) {
								XnSetting.ID = 0;	
							}
							if(len > 7 && XnSetting.ID == (byte) (data[7]-1)) {
		                    	if (!((data[5] == 0x1d)&&(data[6] == 0x8))) {
		                    		   //业务指令由业务层来处理指令错误
	                           		try {
	                           			// Parse errors reach the callback as RESULT_PARSE_DATA and
	                           			// do not end the connection.
	                           			MessageFactory.parseMessage(cmd, data, len, callback);	
	                           		}catch(Exception e) {
	                           			e.printStackTrace();
	                           			Map<String, Object> resetMap = new HashMap<String, Object>();
										XnUtils.putByte(resetMap, "result", (byte) XnSDKManager.RESULT_PARSE_DATA);
										callback.onDataAvaiable(resetMap);
	                           		}
								}
							}
							// Clearing the frame state here makes the next pass search for a new
							// frame's start bytes.
							inCount = 0;
							data = null;
							len = 0;
							isStx = false;
							isNumCacl = false;
						}

					}
				}catch(Exception e) {
					Logger.v(TAG, "bluetooth socket read fail.");
					// Any stream error, including one from a socket closed elsewhere, ends reading
					// with isBreak set, so run() treats it as a lost connection.
					closeSocket();
					isBreak = true;
					break;
				}

				if(loop == END) {
					Logger.d(TAG, "normal cancel read data ...");
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * mSocket is cleared only after a successful close, so a second call after that does
		 * nothing.
		 */
		private void closeSocket() {
			if(mSocket != null) {
				try {
					mSocket.close();
					Logger.d(TAG, "Close Bluetooth Socket");
					mSocket = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Blocks the calling thread in 100 ms steps until run() sets loop back to NONE, and only
		 * then closes the socket.
		 */
		public void cancel() {
			loop = END;
			while(true) {
				if(loop != NONE) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else {
					break;
				}
			}
			closeSocket();
			Logger.d(TAG, "ConnectThread cancel success");
		}
		
		/**
		 * Failures are only logged, and the caller receives no error.
		 */
		public void write(byte[] bytes, int len) {
			if(mSocket == null) {
				Logger.e(TAG, "Bluetooth not connected ");
			}else {
				try {
					mmOutStream.write(bytes, 0, len);
				}catch (IOException e) {
					Logger.e(TAG, "Bluetooth socket write failed.");
					e.printStackTrace();
				}
			}
		}

	}
	/**
	 * Must be set before send() and before any frame arrives, because both paths call it without a
	 * null check.
	 */
	public void setDatacallback(XnSDKManager.DataCallback callback) {
		this.callback = callback;
	}
}
