/*
 * Loads the XnMiniPosSdk native library when the class is first used, and declares native calls
 * that return a version string, parse a received message into a string, and build an outgoing
 * message into a caller's buffer.
 */
package com.renlario.minipos;

public class XnSDKJNI {

    static {
        System.loadLibrary("XnMiniPosSdk");
    }
    //jni c方法
    public static native String _GetVersion();

    public static native String _ParseMessage(byte[] message);

    public static native int _CreateMessage(int iCmd, byte iParametersNumber, byte[] parameters, int dataLength, byte[] outByteBuf);
    
}
