// Stand-in for two pieces of the phone's hardware path that Robolectric does not carry on its own (part of the
// HX reader stand-in): AudioTrack.write(short[]) handed to ShadowAudioTrack's audio data listeners, and an own
// RFCOMM socket for the HX reader's Bluetooth device. Add both to @Config(shadows = ...).
package stubs.huixing;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.media.AudioTrack;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class HxShadows {
	public static final Class<?>[] ALL = { Track.class, Device.class };

	/** 16-bit writes go to the listeners as little-endian bytes, like byte writes do. */
	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
			byte[] b = new byte[size * 2];
			for (int i = 0; i < size; i++) {
				b[2 * i] = (byte) data[off + i];
				b[2 * i + 1] = (byte) (data[off + i] >> 8);
			}
			int n = native_write_byte(b, 0, b.length, format, blocking);
			return n < 0 ? n : n / 2;
		}
	}

	/** The HX reader's device hands out its own socket; other devices keep Robolectric's shared one. */
	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		@RealObject
		BluetoothDevice real;

		/**
		 * The uuid is ignored for the HX reader's address, which gets a bare shadow socket, unlike
		 * Android, whose RFCOMM socket connects to the service that uuid names.
		 */
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws java.io.IOException {
			HxReader r = HxReader.current;
			if (r == null || !HxReader.ADDRESS.equals(real.getAddress()))
				return super.createRfcommSocketToServiceRecord(uuid);
			BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
			r.socket = s;
			return s;
		}
	}
}
