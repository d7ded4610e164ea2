package com.syberex.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 在后台服务中保持蓝牙连接(HXPos.Start(3))：启动时连接已配对的刷卡器，服务销毁时断开。
 */
public class BlueConnService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		HXPos.setCommMode(HXPos.COMM_BLUE);
		BlueConn.getObj().setWnd(this);
		if (!BlueConn.getObj().Connected())
			BlueConn.getObj().StartConnect3();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		BlueConn.getObj().close();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
