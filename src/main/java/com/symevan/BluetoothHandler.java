/*
 * Finds a card reader over Bluetooth and connects to it either as a BLE device or as a classic SPP
 * device, passing reader events on to the abstract callbacks that a subclass implements.
 * startDiscovery asks the user to switch Bluetooth on if it is off (notifyBtEnable restarts it
 * afterwards), then checkOsVersion runs either a timed BLE scan or classic discovery through
 * BTReceiver, and both report devices to findReader. connect settles the bean's transport from the
 * device name or the saved list. It then lazily builds the matching handler, whose listener
 * forwards events here, and wraps that handler in a fresh Settings. onDestory stores the connected
 * bean in SharedPreferences, keyed by MAC, and then releases the receiver and handlers.
 */
package com.symevan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.symevan.ble.BleHandler;
import com.symevan.enums.BluetoothType;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;
import com.symevan.spp.BTReceiver;
import com.symevan.spp.SppHandler;
import com.symevan.tlv.Tlv;
import com.symevan.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public abstract class BluetoothHandler {
	
	/**
	 * Also used as the SharedPreferences file name in the constructor.
	 */
	static String TAG = BluetoothHandler.class.getSimpleName();
	
	/**
	 * Preference key under which the saved beans are kept as one JSON list.
	 */
	private static String BEAN = "beans";
	
	/**
	 * Request code passed to startActivityForResult and matched in notifyBtEnable.
	 */
	public static int REQUEST_ENABLE_BT = 1001;
	
	/**
	 * Platform API level, compared against 18 (JELLY_BEAN_MR2) to choose BLE or SPP paths.
	 */
	private int osSDK = 0;
	
	/**
	 * Carries the single pending BLE scan timeout; it is cleared on every scanLeDevice call.
	 */
	private Handler mHandler = new Handler();
	
	BluetoothAdapter mBluetoothAdapter;
	
	BluetoothAdapter.LeScanCallback mLeScanCallback;
	
	/**
	 * True while a BLE scan runs; a successful SPP connect uses it to stop that scan.
	 */
	private boolean mScanning;

	/**
	 * BLE scan length in milliseconds, 5000 by default; setScanTime changes it for later scans.
	 */
	long SCAN_PERIOD = 5000;
	
	/**
	 * Read only when the BTReceiver is first built, so setPwd after the first sppScan does not
	 * reach the existing receiver.
	 */
	private String pwd = "1234";
	
	/**
	 * Like pwd, this is copied into the receiver only once, on its creation.
	 */
	private boolean pinFlag = false;
	
	/**
	 * Set when a BLE scan starts and cleared when it stops; while it is true, a new discovery
	 * request falls back to classic discovery.
	 */
	boolean isScaning = false;
	
	private BleHandler _ble;
	
	SppHandler _spp;
	
	BTReceiver _receiver;
	
	/**
	 * Rebuilt on each connect around whichever handler was used last.
	 */
	private Settings _settings;
	
	private SharedPreferences _sp = null;
	
	private Context _context;
	
	private EmvSwipeControllerListener mEmvSwipeListener;
	
	/**
	 * Bean of the latest connect call; onDestory saves it only if a handler reports a connection.
	 */
	BluetoothBean _bean = null;
	
	/**
	 * An empty prefix means BLE scan results are not filtered by name.
	 */
	private String blePrefix = "";
	
	private String sppPrefix = "";
	
	public BluetoothHandler(Context context) {
		_context = context;
		// Build.VERSION.SDK is a string, so it is parsed into the numeric level.
		osSDK = Integer.valueOf(Build.VERSION.SDK).intValue();
		_sp = context.getSharedPreferences(TAG, 0);
	}
	
	public int startDiscovery(){
		BluetoothAdapter bta=BluetoothAdapter.getDefaultAdapter();
		if(! bta.isEnabled()){
			  // The context is cast to Activity here, so this path needs an Activity context.
			  Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			  ((Activity) _context).startActivityForResult(intent, REQUEST_ENABLE_BT);
		}else{
			checkOsVersion();
		}
		// Always 0; whether Bluetooth was enabled arrives later through notifyBtEnable.
		return 0;
	}
	

	/**
	 * Meant to be fed from the Activity's onActivityResult with its request code and result code.
	 */
	public void notifyBtEnable(int req,int result){
		if(req==REQUEST_ENABLE_BT){
			// Any other result, such as the user declining, starts nothing.
			if(result==Activity.RESULT_OK){
			startDiscovery();//蓝牙打开成功,开始扫描
			}
		}
	}


	public String getBlePrefix() {
		return blePrefix;
	}


	public void setBlePrefix(String blePrefix) {
		this.blePrefix = blePrefix;
	}


	public String getSppPrefix() {
		return sppPrefix;
	}


	public void setSppPrefix(String sppPrefix) {
		this.sppPrefix = sppPrefix;
	}


	private void checkOsVersion(){
		// Below API 18, or while a BLE scan is flagged as running, classic discovery through
		// BTReceiver is used instead.
		if (osSDK < Build.VERSION_CODES.JELLY_BEAN_MR2 || isScaning) {
			sppScan();
		} else {
			// Set before scanning, so a second request within SCAN_PERIOD goes to sppScan.
			isScaning = true;
			final BluetoothManager bluetoothManager = (BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter != null) {

				if (!mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.enable();
				}
				mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
					@Override
					public void onLeScan(final BluetoothDevice device, int rssi,
							byte[] scanRecord) {
						// Name filter: with an empty prefix every named device is reported; with
						// prefix "AB", "AB-7" passes and "XY" does not; unnamed devices are never
						// reported.
						boolean bContains = true;
						if(!getBlePrefix().equals("") && device.getName()!=null)
							bContains = device.getName().startsWith(getBlePrefix());
						if (device.getName() != null && bContains) {
							findReader(new BluetoothBean(device, BluetoothType.BLE));
						}
					}
				};
				scanLeDevice(true);
			}
		}
	}
	
	
	private void scanLeDevice(final boolean enable) {
		// Dropping any earlier timeout keeps one stop per scan; starting again restarts the full
		// SCAN_PERIOD window.
		mHandler.removeCallbacksAndMessages(null);
		if (enable) {
			// When SCAN_PERIOD ends, this stops the scan, clears both flags and fires
			// finishedDiscovery.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					isScaning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					finishedDiscovery();
				}
			}, SCAN_PERIOD);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			startedDiscovery();
		} else {
			// Immediate stop, used when an SPP connection succeeds during a BLE scan.
			mScanning = false;
			isScaning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			finishedDiscovery();
		}
	}
	
	
	final void sppScan() {
		// The receiver is built and registered once; later calls only restart it.
		if (_receiver == null) {
			_receiver = new BTReceiver(_context, pwd);
			// Of this listener's callbacks, only findReader forwards anything; every other event
			// from the receiver is ignored.
			_receiver.addSppListener(new SppListener() {
				
				@Override
				public void parseData(final String decryData) {
				}

				@Override
				public void cardDetected(final CardDetected state) {
					
				}

				@Override
				public void findReader(final BluetoothBean bean) {
					BluetoothHandler.this.findReader(bean);
				}

				@Override
				public void finishedDiscovery() {
					
				}

				@Override
				public void disconnect() {
					
				}

				@Override
				public void connected() {
					
				}

				@Override
				public void startedDiscovery() {
					
				}

				@Override
				public void pinPad(PinPadEvent pinPadEvent) {
					
				}

			});
			_receiver.setNeedsPin(pinFlag);
			_receiver.registerReceiver();
		}
		_receiver.start();
		startedDiscovery();
		// Each call starts a new thread for SppScanTimeout.
		new Thread(new SppScanTimeout(this)).start();
	}
	
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setPinFlag(boolean pinFlag) {
		this.pinFlag = pinFlag;
	}

	public void setScanTime(long time) {
		SCAN_PERIOD = time;
	}

	/**
	 * Reaches only handlers that already exist; handlers created by a later connect do not get the
	 * flag.
	 */
	public void setDebug(boolean flag) {
		if (_ble != null) {
			_ble.setDebug(flag);
		}

		if (_spp != null) {
			_spp.setDebug(flag);
		}
	}

	

	public void setEmvSwipeListener(
			EmvSwipeControllerListener emvSwipeControllerListener) {
		// Handed to a handler at its next connect (doBleConnect/doSppConnect), not to one already
		// connected.
		mEmvSwipeListener = emvSwipeControllerListener;
	}
	

	/**
	 * 请务必在Activity 的 onDestory 进行销毁调用
	 */
	public void onDestory() {
		// Saving happens first because isConnected asks the handlers, which are destroyed below.
		if (_bean != null && isConnected()) {
			commitPreferences(_bean);
		}
		
		if (_receiver != null) {
			_receiver.unregisterReceiver();
		}

		if (_spp != null) {
			_spp.onDestroy();
		}

		if (_ble != null) {
			_ble.onDestroy();
		}
	}

	/**
	 * 返回连接状态
	 */
	public boolean isConnected() {

		boolean flag = false;

		// True if either handler is connected; false when neither has been created.
		if (_ble != null && _spp != null) {
			flag = _ble.isConnected() || _spp.isConnected();
		} else if (_ble != null) {
			flag = _ble.isConnected();
		} else if (_spp != null) {
			flag = _spp.isConnected();
		}
		return flag;
	}

	/**
	 * 连接蓝牙
	 * 
	 * @param bean 蓝牙实体
	 * @return 0 正常,-1 失败
	 */
	public synchronized int connect(BluetoothBean bean) {
		int result = 0;
		if (bean == null) {
			result = -1;
		} else {
			// Classic discovery is stopped before connecting.
			if (_receiver != null && _receiver.isDiscovery()) {
				_receiver.stop();
			}
			
			// The transport is decided again from the device's current name; getDeviceBean never
			// returns null.
			bean=getDeviceBean(bean);

			/**
			 * do scan connect
			 */
			_bean = bean;
			// A BLE bean below API 18 starts nothing and still returns 0.
			if (bean.getType() == BluetoothType.BLE) {
				if (osSDK >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					doBleConnect(bean);
				}
			} else if (bean.getType() == BluetoothType.SPP) {
				doSppConnect(bean);
			}
			
		}
		// Only a null bean gives -1; the results of doBleConnect and doSppConnect are not passed
		// back.
		return result;
	}

	/* 根据设备名称判断连接类型,无名称时查找已保存的设备 */
	
	private BluetoothBean getDeviceBean(BluetoothBean bean){
		   // The device is fetched again by MAC from the default adapter, so its current name is
		   // used.
		   BluetoothDevice device=BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bean.getDevice().getAddress());

		   
		   BluetoothBean result=null;

			// Checked in order: the fixed name prefixes, then sppPrefix, then any other name as
			// BLE. For example, "XN2-01" gives SPP; with sppPrefix "P", "P9" gives SPP; "Reader"
			// gives BLE.
			if(device.getName()!=null && 
					(device.getName().startsWith("DB") || device.getName().startsWith("SZZCS")
				  ||device.getName().startsWith("Dual") || device.getName().startsWith("db")
				  || device.getName().startsWith("XN2"))){
				result= new BluetoothBean(device, BluetoothType.SPP);
			}else if(device.getName()!=null && !getSppPrefix().equals("") &&  
					device.getName().startsWith(getSppPrefix())) {
				result= new BluetoothBean(device, BluetoothType.SPP);
			}else if(device.getName()!=null ){
				result= new BluetoothBean(device, BluetoothType.BLE);
			}else if(device.getName()==null){
				// An unnamed device takes the saved bean with the same MAC, or the passed bean
				// unchanged.
				result= checkHasExist(bean);
			}
		
		return result;
	}
	
	/**
	 * 根据蓝牙MAC 进行连接
	 * 
	 * @param address 蓝牙MAC
	 * @return 0 正常,-1 失败
	 */
	public synchronized int connect(String address) {
		int result = 0;
		if (address == null) {
			result = -1;
		} else {
			if (_receiver != null && _receiver.isDiscovery()) {
				_receiver.stop();
			}
			
			BluetoothDevice device=BluetoothAdapter.getDefaultAdapter()
			  .getRemoteDevice(address);
			
			BluetoothBean bean=null;
			// This typing is provisional: connect(bean) runs getDeviceBean again, so an unnamed
			// device still gets the saved-list lookup.
			if(device.getName()!=null && 
					(device.getName().startsWith("DB") || device.getName().startsWith("SZZCS")
						  ||device.getName().startsWith("Dual") || device.getName().startsWith("db")
						  || device.getName().startsWith("XN2"))){
				bean = new BluetoothBean(device, BluetoothType.SPP);
			}else if(device.getName()!=null && !getSppPrefix().equals("") &&  
					device.getName().startsWith(getSppPrefix())) {
				bean = new BluetoothBean(device, BluetoothType.SPP);
			}else 
				bean = new BluetoothBean(device, BluetoothType.BLE);

			connect(bean);
			
		}
		// Any non-null address returns 0, whatever the connection outcome.
		return result;
	}

	private int doBleConnect(BluetoothBean bean) {
		int result = 0;
		Log.d(TAG, "BLE连接:" + JsonUtil.format(bean));
		// Handler and listener are created once and reused for later connections.
		if (_ble == null) {
			_ble = new BleHandler(_context);
			_ble.setShowAPDU(true);
			_ble.setBlueTooth(true);
			/*
			 * 连接成功后是否需要自动扫描上報數據
			 */
			_ble.setAutoScan(false);
			// Options are set before init.
			_ble.init();
			_ble.addBleListener(new BleListener() {

				@Override
				public void findReader(final BluetoothBean bean) {

				}

				@Override
				public void parseData(final String decryData) {
					BluetoothHandler.this.parseData(decryData);

				}

				@Override
				public void cardDetected(final CardDetected state) {
					BluetoothHandler.this.cardDetected(state);

				}

				@Override
				public void finishedDiscovery() {
				}

				@Override
				public void disconnect() {
					BluetoothHandler.this.disconnect();

				}

				@Override
				public void pinPad(final PinPadEvent pinPadEvent) {
					BluetoothHandler.this.pinPad(pinPadEvent);

				}

				@Override
				public void connected() {
					BluetoothHandler.this.connected(BluetoothType.BLE);
				}

				@Override
				public void startedDiscovery() {

				}

			});
		}
		// The swipe listener and Settings are refreshed on every connect, even when the handler is
		// reused.
		_ble.setEmvSwipeListener(mEmvSwipeListener);
		_settings = new Settings(_ble);
		// A failure while connecting is printed and swallowed; the result stays 0 and the outcome
		// comes through the listener.
		try {
			_ble.connect(bean.getDevice());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private int doSppConnect(BluetoothBean bean) {
		int result = 0;
		Log.d(TAG, "SPP连接:" + JsonUtil.format(bean));
		if (_spp == null) {
			_spp = new SppHandler(_context);
			_spp.setShowAPDU(true);
			_spp.setBlueTooth(true);
			_spp.addSppListener(new SppListener() {
				
				@Override
				public void parseData(final String decryData) {
					BluetoothHandler.this.parseData(decryData);

				}

				@Override
				public void cardDetected(final CardDetected state) {
					BluetoothHandler.this.cardDetected(state);

				}

				@Override
				public void pinPad(PinPadEvent pinPadEvent) {
					BluetoothHandler.this.pinPad(pinPadEvent);

				}

				@Override
				public void finishedDiscovery() {
				}

				@Override
				public void findReader(final BluetoothBean bean) {

				}

				@Override
				public void startedDiscovery() {

				}

				@Override
				public void disconnect() {
					BluetoothHandler.this.disconnect();

				}

				@Override
				public void connected() {
					BluetoothHandler.this.connected(BluetoothType.SPP);
				}
			});
		}
		_spp.setEmvSwipeListener(mEmvSwipeListener);
		_settings = new Settings(_spp);
		// SPP is tried twice; either success stops a running BLE scan.
		if (_spp.connect(bean.getDevice())) {
			if (mScanning) {
				scanLeDevice(false);
			}
		} else {
			if (_spp.connect(bean.getDevice())) {
				if (mScanning) {
					scanLeDevice(false);
				}
			} else {
				// After two failures on API 18 or later, this waits 100 ms and retypes the same
				// bean as BLE. It updates _bean so that onDestory saves the BLE type, then tries
				// BLE. The result is -1 either way.
				if (osSDK >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					bean.setType(BluetoothType.BLE);
					_bean = bean;
					doBleConnect(bean);
				}
				result = -1;
			}
		}
		return result;
	}

	/**
	 * 参数设置管理
	 */
	public Settings shareSettingsInstance() {
		// Null until the first connect.
		return _settings;
	}

	/**
	 * Ble 连接的实例
	 */
	public BleHandler shareBleInstance() {
		return _ble;
	}

	/**
	 * Spp 连接的实例
	 */
	public SppHandler shareSppInstance() {
		return _spp;
	}

	/******************************************/
	/* 以下方法根据状态回调处理 */
	/******************************************/
	/**
	 * 开始扫描蓝牙设备
	 */
	public abstract void startedDiscovery();

	/**
	 * 已经扫描到蓝牙设备
	 * 
	 * @param bean
	 *            蓝牙实体
	 */
	public abstract void findReader(BluetoothBean bean);

	/**
	 * 扫描结束
	 */
	public abstract void finishedDiscovery();

	/**
	 * 与蓝牙设备断开
	 */
	public abstract void disconnect();

	/**
	 * 与蓝牙设备连接
	 */
	public abstract void connected(BluetoothType type);

	/**
	 * 检测到刷卡动作后触发
	 * 
	 * @param state
	 *            卡片状态
	 */
	public abstract void cardDetected(CardDetected state);

	/**
	 * 收到设备数据
	 * 
	 * @param data
	 */
	public abstract void parseData(final String data);

	/**
	 * pin 等事件
	 * 
	 * @param pinPadEvent
	 */
	public abstract void pinPad(PinPadEvent pinPadEvent);

	public Tlv getTLV(String tag) {
		
		// The SPP handler is asked while it is connected (or when there is no BLE handler).
		if (_spp != null && (_spp.isConnected() || _ble == null)) {
			return _spp.getTLV(tag);
		} else if (_ble != null) {
			return _ble.getTLV(tag);
		}
		// Null when no handler has been created yet.
		return null;
	}
	
	/**
	 * 存入最后一次连接的设备 蓝牙MAC
	 */
	final void commitPreferences(BluetoothBean bean) {
		
		SharedPreferences.Editor editor = _sp.edit();
		
		// The list is rewritten as a whole, keyed by MAC address.
		String jsonBeans = _sp.getString(BEAN, null);
		
		if (jsonBeans != null) {
			List<BluetoothBean> beans = JsonUtil.parseList(jsonBeans,
					BluetoothBean[].class);
			Log.d(TAG, "query:" + JsonUtil.format(beans));
			// A bean equal to one already in the list changes nothing in the stored string.
			if (! beans.contains(bean)) {
				boolean isContains = false;
				BluetoothBean deleteBean = null;
				for (BluetoothBean b : beans) {
					if (bean.getDevice().getAddress()
							.equals(b.getDevice().getAddress())) {
						isContains = true;
						deleteBean = b;
						break;
					}
				}
				// A new MAC is appended; a known MAC with different data replaces the old entry
				// and moves to the end.
				if (!isContains) {
					beans.add(bean);
					editor.putString(BEAN, JsonUtil.format(beans));
					Log.d(TAG, "update[1]:" + JsonUtil.format(beans));
				}
				
				if (isContains) {
					beans.remove(deleteBean);
					beans.add(bean);
					editor.putString(BEAN, JsonUtil.format(beans));
					Log.d(TAG, "update[2]:" + JsonUtil.format(beans));
				}
			}
		} else {
			// First save: this starts a list of one.
			List<BluetoothBean> beans = new ArrayList<BluetoothBean>();
			beans.add(bean);
			editor.putString(BEAN, JsonUtil.format(beans));
			Log.d(TAG, "update[3]:" + JsonUtil.format(beans));
		}
		
		// commit writes synchronously, even when nothing was put.
		editor.commit();
	}

	private BluetoothBean checkHasExist(BluetoothBean bean) {
		Log.d(TAG, "before:" + JsonUtil.format(bean));
		String jsonBeans = _sp.getString(BEAN, null);
		BluetoothBean saved = null;
		if (jsonBeans != null) {
			List<BluetoothBean> beans = JsonUtil.parseList(jsonBeans,
					BluetoothBean[].class);
			// The first saved entry with the same MAC wins.
			for (BluetoothBean b : beans) {
				if (saved == null
						&& b.getDevice().getAddress()
								.equals(bean.getDevice().getAddress())) {
					saved = b;
					break;
				}
			}
		}
		// Falls back to the passed bean when nothing is saved or no MAC matches.
		saved = (saved == null) ? bean : saved;
		Log.d(TAG, "after:" + JsonUtil.format(saved));
		return saved;
	}
}
