/*
 * Runs as a worker that pulls queued APDU commands from the shared EMVHandler, turns each into a
 * hex string, sends it through the handler's settings object and hands the parsed reply back with
 * setApduResult. The loop runs only while whileFlag is set, cancelFlag is clear and the reader
 * reports power on. A missing reply or a failed checkResponse sets status to EMV_TIME_OUT, calls
 * finishProcess and ends the thread. sendFlag is raised only for the span of each exchange, so
 * other code can see that a command is in flight.
 */
package com.symevan;

import android.util.Log;

import com.symevan.emv.Apdu_Resp;
import com.symevan.emv.Apdu_Send;
import com.symevan.emv.EMVConstants;
import com.symevan.emv.EMVHandler;
import com.symevan.utils.StringUtils;

public final class ApduLoop implements Runnable {
	
    private EMVHandler emvHandler;

    public ApduLoop(EMVHandler emvHandler) {
        this.emvHandler = emvHandler;
    }

	@Override
	public void run() {
		
		while (emvHandler.whileFlag && !emvHandler.cancelFlag
                && emvHandler.isPowerOn()) {

            String responseMsg;
            // A null command means nothing is queued yet, so the loop sleeps 4 ms and polls again;
            // an interrupt only restarts the poll.
            Apdu_Send apduSend = emvHandler.getApduCommand();
            Apdu_Resp apduResp = null;
            if (apduSend == null) {
                try {
                    Thread.sleep(4L);
                } catch (Exception exc) {
                    continue;
                }
                continue;
            }
            short cmdLen = apduSend.getLC();
            byte[] command = apduSend.getCommand();

            // A header of four zero bytes is dropped without being sent.
            if (command[0] == 0 && command[1] == 0 && command[2] == 0
                    && command[3] == 0)
                continue;

            StringBuffer sendBuf = new StringBuffer();
            sendBuf.append(StringUtils.convertBytesToHex(command));
            // Lc is written as one byte, followed by exactly cmdLen bytes of data; with cmdLen 3
            // the text grows by "03" plus six hex digits.
            if (cmdLen > 0) {
                if (cmdLen <= 0xff) {
                    byte[] lc = new byte[1];
                    lc[0] = (byte) cmdLen;
                    sendBuf.append(StringUtils.convertBytesToHex(lc));
                } else {
                    byte[] lc = new byte[1];
                    lc[0] = (byte) 0xff;
                    sendBuf.append(StringUtils.convertBytesToHex(lc));
                }
                byte[] dataIn = new byte[cmdLen];
                System.arraycopy(apduSend.getDataIn(), 0, dataIn, 0, cmdLen);
                sendBuf.append(StringUtils.convertBytesToHex(dataIn));
            }
            // A trailing Le of 00 is appended to every command except one starting with 002000
            // while verfityFlag is set.
            if (!emvHandler.verfityFlag
                    || !sendBuf.toString().startsWith("002000"))
                sendBuf.append("00");

            if (emvHandler.isShowAPDU()) {
                Log.d("EMVHandler", "Send => " + sendBuf.toString());
            }
            emvHandler.sendFlag = true;
            // replaceAll puts a space after every two hex digits, so "00A4" goes out as "00 A4 ".
            // The reply's spaces are stripped below before it is parsed.
            responseMsg = emvHandler.settings.getDataWithAPDU(sendBuf.toString().replaceAll
                    ("..", "$0 "));
            emvHandler.sendFlag = false;
            if (responseMsg == null) {

                if (emvHandler.isShowAPDU()) {
                    Log.d("EMVHandler", "Response <= [null] (Timeout)");
                }

                if (emvHandler.isBlueTooth)
                    emvHandler.isBleDisconnect = true;

                emvHandler.status = EMVConstants.EMV_TIME_OUT;
                emvHandler.finishProcess();
                break;
            }
            responseMsg = responseMsg.replaceAll(" ", "");
            if (emvHandler.isShowAPDU()) {
                Log.d("EMVHandler", "Response <= " + responseMsg);
            }

            if (!emvHandler.checkResponse(responseMsg)) {
                emvHandler.status = EMVConstants.EMV_TIME_OUT;
                emvHandler.finishProcess();
                break;
            }
            // For links other than Bluetooth and USB OTG, the last 16 hex digits (8 bytes) are cut
            // off before decoding.
            if (!emvHandler.isBlueTooth && !emvHandler.isUsbOTG) {
                responseMsg = responseMsg.substring(0,
                        responseMsg.length() - 16);
            }


            byte[] aduByte = StringUtils.convertHexToBytes(responseMsg);
            apduResp = new Apdu_Resp();
            // Data is copied into a fresh 512-byte buffer, and the last two reply bytes are always
            // taken as SW1 and SW2.
            byte[] result = new byte[512];
            apduResp.setDataOut(result);
            // A reply led by FF carries its own length byte plus 255, with data from index 2. For
            // example, "FF02" + data + "9000" gives lenOut 257 and copies every byte except the
            // first two and the status word.
            if (responseMsg.toLowerCase().startsWith("ff")) {
                short len = (short) (aduByte[1] & 0xff);
                len += 255;
                apduResp.setLenOut(len);
                for (int i = 0; i < aduByte.length - 4; i++) {
                    apduResp.getDataOut()[i] = aduByte[i + 2];
                }
            } else if (!responseMsg.toLowerCase().startsWith("00")) {
                short len = (short) (aduByte[0] & 0xff);
                apduResp.setLenOut(len);
                for (int i = 0; i < aduByte.length - 3; i++) {
                    apduResp.getDataOut()[i] = aduByte[i + 1];
                }
            }
            apduResp.setSWA(aduByte[aduByte.length - 2]);
            apduResp.setSWB(aduByte[aduByte.length - 1]);
            emvHandler.setApduResult(apduResp);
        }
	}

}
