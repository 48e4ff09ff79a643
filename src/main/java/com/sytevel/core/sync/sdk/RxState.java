/*
 * Enumerates eight receiver states in order: two header bytes, command code, two length bytes,
 * parameters, then two checksum bytes.
 */
package com.sytevel.core.sync.sdk;

public enum RxState
{
	WaitHeaderByte1,
	WaitHeaderByte2,
	WaitCommandCode,
	WaitParamsLenByte1,
	WaitParamsLenByte2,
	ReadParams,
	WaitCheckSumByte1,
	WaitCheckSumByte2;
}
