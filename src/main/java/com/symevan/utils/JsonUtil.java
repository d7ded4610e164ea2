/*
 * Wraps one shared Gson that writes any BluetoothDevice as its MAC address and rebuilds it from
 * that address through the default adapter, so beans holding devices can be saved and restored as
 * JSON. parseList builds an ArrayList<T> type at runtime from an array class.
 */
package com.symevan.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.symevan.GenericTypes;
import com.symevan.ParameterizedTypeImpl;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON 工具 (Gson)。BluetoothDevice 以其 MAC 地址保存, 读回时由本机适配器按地址取得设备。
 */
public final class JsonUtil {

	/**
	 * A hierarchy adapter, so subclasses of BluetoothDevice use the same address mapping.
	 */
	private static final Gson GSON = new GsonBuilder()
			.registerTypeHierarchyAdapter(BluetoothDevice.class, new DeviceAdapter())
			.create();

	private JsonUtil() {
	}

	public static String format(Object obj) {
		return GSON.toJson(obj);
	}

	/**
	 * @param json  JSON 数组
	 * @param clazz 元素的数组类型, 如 BluetoothBean[].class
	 * @return 可修改的列表
	 */
	public static <T> List<T> parseList(String json, Class<T[]> clazz) {
		// Builds ArrayList<Bean> from Bean[].class, so Gson creates elements of the right class
		// rather than generic maps.
		Type listType = new ParameterizedTypeImpl(null, ArrayList.class,
				GenericTypes.getArrayComponentType(clazz));
		List<T> list = GSON.fromJson(json, listType);
		// Gson returns null for empty input; an empty list is returned in that case.
		return list == null ? new ArrayList<T>() : list;
	}

	private static final class DeviceAdapter extends TypeAdapter<BluetoothDevice> {
		@Override
		public void write(JsonWriter out, BluetoothDevice device) throws IOException {
			if (device == null) {
				out.nullValue();
			} else {
				out.value(device.getAddress());
			}
		}

		@Override
		public BluetoothDevice read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			// Needs a device with Bluetooth. getRemoteDevice throws on an address that is not well
			// formed.
			return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(in.nextString());
		}
	}
}
