package com.syberex.sdk;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Message;
import android.util.Log;
import com.syberex.sdk.listener.PosEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HXPos {
	public static String mPhoneCmp;//手机厂商
	public static String mPhoneMod;//手机型号
	public static String mAndroidVer;//android 版本

	private int mLastVol;//记录手机原来的音量
	private static  int mOutBufSize;

	public static PosEvent mFskEvent;
	
	private static int commMode=0;
	private static HashMap<String, fskPara> Mobiles=new HashMap(); 
	static HeadPhoneService mHeadPhoneService=null;
	private static HXPos _self=null;
	public FskFrameDecoder mFskDecode;
	private AudioRecord mDevRec;
	private AudioTrack mDevTrk;
	public static boolean debug=true;
	private int mRecBufSize;
	private short[] mRecvFskBuf;
	public static int PRE_BUF_SIZE=20;
	public static boolean resendFlag=false;
	public Context mCurActivity;

  public int readParaFromInternet()
  {
    HttpClient httpcifp = new DefaultHttpClient();
    HttpGet httpget = new HttpGet();
    URI uri;
    BufferedReader breader;
    HttpResponse response;
    // 0 means success, 2 means the first line was not "SUCC", and 1 means an exception.
    int ret=0;
  	try
    {
  		String urlFormat="%sLogIn?user=%s&pass=%s";
  		uri = new URI(String.format(urlFormat));
  		httpget.setURI(uri);
      response = httpcifp.execute(httpget);
      breader = 
                  new BufferedReader(new InputStreamReader(response
                      .getEntity().getContent()));
      System.getProperty("line.seperator");//取得系统的换行符
      
      String str=breader.readLine();
      if(str!=null&&str.equals("SUCC")) //登陆成功
      {
        // Each field takes two lines: the first is only tested for null and then dropped, and the
        // second is parsed. A non-numeric line throws and returns 1, and fields read before it
        // keep their new values.
        if(breader.readLine()!=null) fskPara.recHZ=Integer.parseInt(breader.readLine());
        if(breader.readLine()!=null) fskPara.playHZ=Integer.parseInt(breader.readLine());
        if(breader.readLine()!=null) fskPara.DevSendBit0Cnt=Integer.parseInt(breader.readLine());
        if(breader.readLine()!=null) fskPara.PhoneSendBit0Cnt=Integer.parseInt(breader.readLine());
        if(breader.readLine()!=null) fskPara.QdmLen=Integer.parseInt(breader.readLine());
        breader.readLine();//allPrb 先跳过
        breader.close();
      }
      else
      {
        breader.close();
        ret=2;
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      ret=1;
    }
		return ret;

	}
	public int saveParaToInternet()
	{
		HttpClient httpcifp = new DefaultHttpClient();
	    HttpGet httpget = new HttpGet();
	    URI uri;
	    BufferedReader breader;
	    HttpResponse response;
	    // Returns 0 only when the first reply line is "SUCC". Any other reply or an exception
	    // gives 1.
	    int ret=0;
		try
	    {
			String urlFormat="%sLogIn?user=%s&pass=%s";
			uri = new URI(String.format(urlFormat));
			httpget.setURI(uri);
			response = httpcifp.execute(httpget);
			breader = 
	                    new BufferedReader(new InputStreamReader(response
	                        .getEntity().getContent()));
	        System.getProperty("line.seperator");//取得系统的换行符
	        
	        String str=breader.readLine();
	        if(str!=null&&str.equals("SUCC")) 
	        {
	           breader.close();
	        }
	        else
	        {
	          breader.close();
	          ret=1;
	        }
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	      ret=1;
	    }
		return ret;
		
	}
	public boolean isPhoneInProgramTestList()
	{
		// The key joins upper-cased manufacturer and model with "_". Those fields are filled only
		// by getPhoneType or setTestedPhoneVocPara, so one of them must run first.
		if(Mobiles.get(mPhoneCmp+"_"+mPhoneMod)!=null)
			return true;
		return false;
	}
	private void logAutoTest(String txt)
	{
    	Message msg=new  Message();
    	msg.what=4;msg.obj=txt;
    	mHnd.sendMessage(msg);
	}
	public static  String getPhoneType()
	{
		mPhoneCmp=android.os.Build.MANUFACTURER.toUpperCase();
		mPhoneMod=android.os.Build.MODEL.toUpperCase();
		mAndroidVer=android.os.Build.VERSION.RELEASE;
		// Returns manufacturer~model~release, e.g. "XIAOMI~MI 3~<release>".
		return mPhoneCmp+"~"+mPhoneMod+"~"+mAndroidVer;
	}
	public boolean saveVocPara(String spara)
	{
		boolean ok=false;
		// Expects exactly 9 dash-separated numbers in this order, e.g. "24-8-1600-...-0.8". Any
		// other count changes nothing and returns false. A non-numeric field throws before the ini
		// is saved.
		String []param=spara.split("-");
		if(param.length==9)
		{
			fskPara.PhoneSendBit0Cnt=Integer.parseInt(param[0]);
			fskPara.DevSendBit0Cnt=Integer.parseInt(param[1]);
			fskPara.QdmLen=Integer.parseInt(param[2]);
			fskPara.wmLen=Integer.parseInt(param[3]);
			fskPara.posQDMLen=Integer.parseInt(param[4]);
			fskPara.posWMLen=Integer.parseInt(param[5]);
			fskPara.LBCnt=Integer.parseInt(param[6]);
			fskPara.MaxMinCnt=Integer.parseInt(param[7]);
			fskPara.volumn=(float) Double.parseDouble(param[8]);
			saveParaToIni();
			ok=true;
		}
		return ok;
	}
	//设置已经测试过的型号的发送参数
	public boolean setTestedPhoneVocPara()
	{
		mAndroidVer=android.os.Build.VERSION.RELEASE;
		dlog("voc", "android ver="+mAndroidVer);
		mPhoneCmp=android.os.Build.MANUFACTURER.toUpperCase();
		mPhoneMod=android.os.Build.MODEL.toUpperCase();
		dlog("voc", mPhoneCmp+"_"+mPhoneMod);
		boolean ok=true;
		if(mPhoneCmp.equals("MEIZU"))
		{
			if(mPhoneMod.equals("M030"))
			{
				fskPara.PhoneSendBit0Cnt=24;
				fskPara.DevSendBit0Cnt=8;
				fskPara.posQDMLen=1600;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("GIONEE"))
		{
			if(mPhoneMod.equals("GN709L"))
			{
				fskPara.PhoneSendBit0Cnt=12;
				fskPara.DevSendBit0Cnt=24;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("SAMSUNG"))
		{
			if(mPhoneMod.equals("SM-N9100"))
			{
				fskPara.QdmLen=800;
			}
			else if(mPhoneMod.length()>8&&mPhoneMod.substring(0, 8).equals("GT-I9082"))
			{
				fskPara.DevSendBit0Cnt=8;
			}
			else if(mPhoneMod.equals("SM-G7108"))
			{
				fskPara.PhoneSendBit0Cnt=24;
				fskPara.DevSendBit0Cnt=8;
			}
			else if(mPhoneMod.equals("SM-G9200"))
			{
				fskPara.PhoneSendBit0Cnt=16;
				fskPara.QdmLen=1600;
				fskPara.DevSendBit0Cnt=16;
				fskPara.posQDMLen=1200;
			}
			else if(mPhoneMod.length()>6&&mPhoneMod.substring(0, 6).equals("GT-N71"))
			{
				fskPara.QdmLen=1600;
				fskPara.DevSendBit0Cnt=12;
			}
			else if(mPhoneMod.length()>6&&mPhoneMod.substring(0, 6).equals("GT-I95"))
			{
				fskPara.QdmLen=1600;
				fskPara.PhoneSendBit0Cnt=24;
				fskPara.DevSendBit0Cnt=24;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("XIAOMI"))
		{
			// Set before the model checks, so every XIAOMI keeps 16 even when the model is
			// unlisted and false is returned.
			fskPara.DevSendBit0Cnt=16;
			if(mPhoneMod.equals("MI 3"))
			{
				fskPara.DevSendBit0Cnt=16;
				fskPara.PhoneSendBit0Cnt=16;
			}
			else if(mPhoneMod.equals("MI 3W"))
			{
				fskPara.DevSendBit0Cnt=16;
			}
			else if(mPhoneMod.length()>5&&mPhoneMod.substring(0, 5).equals("HM 1S"))
			{
				fskPara.DevSendBit0Cnt=24;
			}
			else if(mPhoneMod.equals("2014811")||mPhoneMod.equals("2014812")||mPhoneMod.equals("2014813"))
			{
				fskPara.DevSendBit0Cnt=24;
				fskPara.PhoneSendBit0Cnt=24;
				fskPara.QdmLen=1200;
				fskPara.posQDMLen=800;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("LENOVO"))
		{
			if(mPhoneMod.equals("LENOVO A560"))
			{
				fskPara.DevSendBit0Cnt=24;
			}
			else if(mPhoneMod.equals("LNV-LENOVO A780E"))
			{
				fskPara.PhoneSendBit0Cnt=12;
				fskPara.boxing=1;
			}
			else if(mPhoneMod.equals("LENOVO S650"))
			{
				fskPara.DevSendBit0Cnt=24;
			}
			else if(mPhoneMod.equals("LENOVO A770E"))
			{
				fskPara.DevSendBit0Cnt=24;
			}
			else if(mPhoneMod.length()>11)
			{
				mPhoneMod.substring(0,11).equals("LENOVO K30");
				ok=false;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("HTC"))
		{
			if(mPhoneMod.equals("HTC D516T"))
			{
				fskPara.QdmLen=300;
			}
			else if(mPhoneMod.equals("HTC T327T"))
			{
				fskPara.PhoneSendBit0Cnt=12;
			}
			else if(mPhoneMod.equals("HTC DESIRE CDMA"))
			{
				fskPara.DevSendBit0Cnt=8;
			}
			else if(mPhoneMod.equals("HTC M8SD")||mPhoneMod.equals("HTC M8W")||mPhoneMod.equals("HTC D816T"))
			{
				fskPara.QdmLen=1600;
				fskPara.posQDMLen=1200;
				fskPara.PhoneSendBit0Cnt=24;
				fskPara.DevSendBit0Cnt=24;
			}
			else if(mPhoneMod.equals("HTC M8ST"))
			{
				fskPara.QdmLen=800;
				fskPara.posQDMLen=800;
				fskPara.PhoneSendBit0Cnt=24;
				fskPara.DevSendBit0Cnt=24;
			}
			else //其余HTC型号
			{
				fskPara.QdmLen=1600;
				fskPara.posQDMLen=1200;
				fskPara.PhoneSendBit0Cnt=24;
				fskPara.DevSendBit0Cnt=24;
			}
		}
		else if(mPhoneCmp.equals("HUAWEI"))
		{
			if(mPhoneMod.equals("HUAWEI C8826D"))
			{
				fskPara.DevSendBit0Cnt=8;
				fskPara.posQDMLen=800;
			}
			else if(mPhoneMod.equals("HUAWEI G510-0010"))
			{
				fskPara.DevSendBit0Cnt=12;
				fskPara.PhoneSendBit0Cnt=6;
			}
			else if( mPhoneMod.length()>11&& mPhoneMod.substring(0,11).equals("HUAWEI P7-L"))
			{
				fskPara.PhoneSendBit0Cnt=16;
			}
			else if(mPhoneMod.equals("G620-L75")||mPhoneMod.equals("HUAWEI Y516-T00")||mPhoneMod.equals("HUAWEI C8816"))
			{
				fskPara.DevSendBit0Cnt=24;
			}
			else if(mPhoneMod.equals("HUAWEI HN3-U01"))
			{
				fskPara.PhoneSendBit0Cnt=12;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("YULONG"))
		{
			fskPara.DevSendBit0Cnt=16;
		}
		else if(mPhoneCmp.equals("COOLPAD"))
		{
			if(mPhoneMod.equals("COOLPAD 9976A"))
			{
				fskPara.DevSendBit0Cnt=16;
				fskPara.PhoneSendBit0Cnt=12;
				fskPara.volumn=(float) 0.8;
			}
			else if(mPhoneMod.equals("COOLPAD 8297"))
			{
				fskPara.DevSendBit0Cnt=16;
			}
			else if(mPhoneMod.equals("COOLPAD 8675-FHD"))
			{
				fskPara.DevSendBit0Cnt=24;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("ZTE"))
		{
			if(mPhoneMod.equals("ZTE N799D"))
			{
				fskPara.DevSendBit0Cnt=12;
				fskPara.PhoneSendBit0Cnt=6;
				fskPara.volumn=0.6666667F;
			}
			else if(mPhoneMod.equals("ZTE Q705U"))
			{
				fskPara.DevSendBit0Cnt=16;
				fskPara.PhoneSendBit0Cnt=12;
				fskPara.volumn=0.6666667F;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("NUBIA"))
		{
			if(mPhoneMod.equals("NX40X"))
			{
				fskPara.DevSendBit0Cnt=12;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("OPPO"))
		{
			if(mPhoneMod.equals("R809T"))
			{
				fskPara.DevSendBit0Cnt=16;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("BBK"))
		{
			fskPara.DevSendBit0Cnt=16;
			fskPara.posQDMLen=800;
		}
		else if(mPhoneCmp.equals("ALPS"))
		{
			fskPara.DevSendBit0Cnt=16;
			fskPara.posQDMLen=800;
		}
		else if(mPhoneCmp.equals("OPPO"))//OPPO已在上面处理，此分支不会执行
		{
			if(mPhoneMod.equals("R830"))
			{
				fskPara.DevSendBit0Cnt=8;
				fskPara.posQDMLen=300;
			}
		}
		else
		{
			ok=false;
		}
		return ok;
	}
	public static void logcat(String what)
	{
		if(!debug)return;
		Log.i("hxpos",what);
		String tmp=System.currentTimeMillis()+what;
	}
	public static void dlog(String where,String what)
	{
		if(!debug)return;
		Log.i("hxpos",what);
		String tmp=System.currentTimeMillis()+what;
    	Message msg=new  Message();
    	// Dropping the first 6 digits of the millisecond time and cutting at 46 leaves at most 40
    	// characters. With a 13-digit time, that is 7 time digits plus up to 33 characters of
    	// text.
    	msg.what=2;msg.obj=tmp.substring(6,tmp.length()>=46?46:tmp.length());
    	mHnd.sendMessage(msg);
	}

	public static void Log3(String where,String what)
	{
		if(!debug)return;
		Log.i(where,what);
    	Message msg=new  Message();
    	// Messages longer than 80 characters are cut to their first 80.
    	msg.what=2;msg.obj=what.substring(0,what.length()>=80?80:what.length());
    	mHnd.sendMessage(msg);
	}
	/**
	 * Unlike dlog and Log3, this ignores the debug flag and sends the text uncut.
	 */
	public static void info(String txt) {
    	Message msg=new  Message();
    	msg.what=2;msg.obj=txt;
    	mHnd.sendMessage(msg);
		
	}

	public void AdjustVolumn()
	{
    	if(!(getObj().mCurActivity!=null))
    		return;
		AudioManager mAudioManager = (AudioManager) getObj().mCurActivity.getSystemService(Context.AUDIO_SERVICE);
    	int vol=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	
		// Compound assignment multiplies in float and truncates back to int. A max of 15 with
		// volumn 0.6666667 gives 10.0000005, so 10; with 0.8 it gives 12.
		vol*=fskPara.volumn;
    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
	}
    public void MaxVolumn(Context ctx)
    {
		AudioManager mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		mLastVol=mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		dlog("voc", "phone's vol is "+mLastVol);
    	int vol=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    	dlog("voc", "phone's max vol is "+vol);
    	// Truncates like AdjustVolumn, so the stream is set to a fraction of its maximum, not the
    	// maximum itself. The earlier level is kept in mLastVol first.
    	vol*=fskPara.volumn;
    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
    }
	
	public void setWnd(Context ctx)
	{
		_self.mCurActivity=ctx;
		// ctx must implement PosEvent, or this cast throws ClassCastException. _self must already
		// exist, so init must run first.
		mFskEvent=(PosEvent)ctx;
		TPos.getObj().mCtx=ctx;
		if(getCommMode()==0)
		{
			hookMicPlugDetext(ctx);
		}
		else
		{
			BlueConn.getObj().setWnd(ctx);
		}
		
	}
	public static HXPos getObj()
	{

		return _self;
	}
    
	private void hookMicPlugDetext2(Context ctx,PosEvent ev) {
		if(mHeadPhoneService==null)
			mHeadPhoneService=new HeadPhoneService();
		if(!mHeadPhoneService.registed)
		{
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
	        // Registered on the application context with a flag, so repeated calls register the
	        // receiver only once.
	        ctx.getApplicationContext().registerReceiver(mHeadPhoneService,  intentFilter);
			mHeadPhoneService.registed=true;
		}
		
	}
	public static HXPos init2(PosEvent ev,Context ctx,int mode) {
		// One shared instance: default PBOC parameters are read only on first creation. Later
		// calls only rebind the context and reapply phone settings.
		if(_self==null)
		{
			_self=new HXPos();
			PBOC_DownPara.getObj().ReadDefaultPara();
		}
		_self.mCurActivity=ctx;
		_self.setTestedPhoneVocPara();
		_self.MaxVolumn(ctx);
		// commMode still holds the mode from an earlier call here; the new mode is stored only
		// further down.
		if(commMode==1)
			BlueConn.getObj().setWnd(ctx);
		
		getPhoneType();
		commMode=mode;
        mFskEvent=ev;
        _self.hookMicPlugDetext2(ctx,ev);
        return _self;
	}
	
	public static HXPos init(Context ctx,int mode) {
		logcat("init called");
		if(_self==null)
		{
			_self=new HXPos();
			PBOC_DownPara.getObj().ReadDefaultPara();
			TPos.getObj().mCtx=ctx;
		}
		_self.setWnd(ctx);
		_self.MaxVolumn(ctx);
		// The built-in model table wins. The saved config file is read only when this phone is not
		// listed.
		if(!_self.setTestedPhoneVocPara()&&fskPara.isCfgFileExists())
			fskPara.readCfgFile();//先看是不是有测试试参数，没有则采用保存的缺省参数
		
		getPhoneType();
		commMode=mode;
		if(commMode==1)
			BlueConn.getObj().setWnd(ctx);
		
        return _self;
	}

	public void ResetRecvStatus()
	{
		mFskDecode.recvData=1;
		
		resendFlag=false;
	}
    public int GetRecvStatus()
    {
    	return mFskDecode.recvData;
    }


    public void hookMicPlugDetext(Context ctx) {
		if(mHeadPhoneService==null)
		{
			mHeadPhoneService=new HeadPhoneService();
			mHeadPhoneService.registed=false;
		}
		if(!mHeadPhoneService.registed)
		{
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
	        
	        ctx.getApplicationContext().registerReceiver(mHeadPhoneService,  intentFilter);
			mHeadPhoneService.registed=true;
		}
		else
		{
            // When already registered, a second hook only re-sends message 20 if a headset is
            // plugged.
            if(getObj().headPhonePluged)
            	mHnd.sendEmptyMessage(20);	
		}
		
	}
	public void unHookMicPlugDetect() {
		if(mHeadPhoneService!=null)
		{
			if(mHeadPhoneService.registed)
			{
		        mCurActivity.getApplicationContext().unregisterReceiver(mHeadPhoneService);  
			}
			mHeadPhoneService=null;
			// The flag is reset so the next hook call registers a fresh receiver.
			HeadPhoneService.registed=false;
		}
	}
	private boolean openPlayDev()
	{
		boolean ok=true;
		
		// Rates are tried in this order. The first that initializes is stored in fskPara.playHZ.
		int[] try_lst=new int[]{44100,32000};
		int i=0;
		for(i=0;i<try_lst.length;i++)
		{
			{
				mOutBufSize=AudioTrack.getMinBufferSize(try_lst[i], AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
				dlog("voc", "FSK SEND BUF="+mOutBufSize);
				mDevTrk=new AudioTrack(AudioManager.STREAM_MUSIC,try_lst[i],AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,mOutBufSize,AudioTrack.MODE_STREAM);
			
				if(mDevTrk.getState()==AudioTrack.STATE_INITIALIZED)
				{
					fskPara.playHZ=try_lst[i];
					dlog("voc", "init play dev succ at "+try_lst[i]+" hz");
					break;
				}
			}
		}
		// The loop runs to the end only when no rate initialized.
		if(i==try_lst.length)
		{
			return false;
		}
		return ok;
	}
	private boolean OpenRecDev()
    {
		boolean ok=true;
		mRecBufSize=AudioRecord.getMinBufferSize(fskPara.recHZ, AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
		// Twice the minimum size. The sample array adds PRE_BUF_SIZE, so a minimum of 4096 gives
		// 8192 and an array of 8212 shorts.
		mRecBufSize=mRecBufSize*2;
		Log.d("FSK","Recorder buf size="+mRecBufSize);
		dlog("voc", "start init rec object");
		mDevRec=new AudioRecord(MediaRecorder.AudioSource.MIC,fskPara.recHZ,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,mRecBufSize);
		mRecvFskBuf=new short[mRecBufSize+PRE_BUF_SIZE];
		if(mDevRec.getState()==AudioRecord.STATE_INITIALIZED)
		{
			dlog("voc", "init rec succ at "+fskPara.recHZ+" hz");
		}
		else ok=false;
		return ok;
    }

    
    public void CloseDev()
    {
    	try
    	{
	        // Stops only while recording but always releases. Setting the fields to null makes a
	        // second call do nothing.
	        if (null != mDevRec) {
	            if (mDevRec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
	            {
	            	mDevRec.stop();
	            }
	            mDevRec.release();
	            mDevRec = null;
	        }
	        
	        if (null != mDevTrk) {
	            if (mDevTrk.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
	                mDevTrk.stop();
	            mDevTrk.release();
	            mDevTrk = null;
	             
	        }	   
    	}
    	catch(Exception e)
    	{
    		
    	}

    }
}
