/*
 * Track encryption options. The constants carry no data or behaviour.
 */
package com.symevan.enums;

/**
 * 磁道加密模式
 */
public enum TrackEncryptedMode {
	TRACK_UNION_PAY, TRACK_ALL, TRACK_BBPOS
}
