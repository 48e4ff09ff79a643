/*
 * Reads one BLE characteristic through the manager and turns the reply bytes into a typed result.
 * The characteristic is set with setCharUUID before the job runs; run registers for events through
 * LEJob and asks the manager for the read. The read-completed callback ignores replies for any
 * other characteristic, picks a parser by UUID that fills one or more value fields, then completes
 * the job if any field was set and fails it otherwise. Callers check getResultType and then read
 * the matching getter.
 */
package com.sytevel.core.sync.sdk.jobs;

import android.util.Log;

import com.sytevel.core.sync.sdk.TRCBluetoothLEManager;
import com.sytevel.core.sync.sdk.TRCSDK;

import java.util.Locale;
import java.util.UUID;

/**
 * The LEReadJob class
 */
public class LEReadJob extends LEJob {

    /**
     * Codes returned by getResultType, chosen by which value field is non-null, not by the
     * characteristic that was read.
     */
    public final static int RESULT_TYPE_NONE = 0;
    public final static int RESULT_TYPE_STRING = 1;
    public final static int RESULT_TYPE_INT = 2;
    public final static int RESULT_TYPE_BOOL = 3;
    public final static int RESULT_TYPE_BYTEARRAY = 4;

	
	/*
	 * Members
	 */

	private UUID charUUID;
	
	/**
	 * All value fields stay null until a parser fills them, and a non-null field is what lets the
	 * job complete. Session length fills both int fields; the BT 2.1 status reply can fill both
	 * boolValue and stringValue.
	 */
	private String stringValue = null;
	private Integer firstIntValue = null;
	private Integer secondIntValue = null;
	private Boolean boolValue = null;
    private byte[] byteArrayValue = null;
	
	/**
	 * Instantiates the read job
	 * @param manager
	 */
	public LEReadJob(TRCBluetoothLEManager manager) {
		// Keeps the 5 second default timeout that LEJob sets.
		super("LEReadJob", manager);
	}
		
	@Override
	public void run() {
		super.run();
		
		logMessage("LEReadJob started");
        // charUUID must already be set, because the completion callback compares every reply
        // against it.
        leManager.readProperty(charUUID);
	}
	
	@Override
	public void bleManagerReadCompleted(UUID charUUID, byte[] data) {
		Log.d("LEReadJob", "bleManagerReadCompleted: UUID=" + charUUID.toString() + " dataLen=" + data.length);
		
		// A reply for a different characteristic is ignored and the job keeps running, waiting for
		// its own reply.
		if (this.charUUID.equals(charUUID)) {
			
			// parse reponse data based on read characteristic uuid
			try {

				// A UUID that matches no branch fills no field, so the job fails below.
				if (charUUID.equals(TRCSDK.TRACE_CHAR_STATUS_UUID)) {
					handleStatusResponse(data);					
				} else if (charUUID.equals(TRCSDK.TRACE_CHAR_BATTERY_UUID)) {
					handleBatteryLevelResponse(data);	
				} else if (charUUID.equals(TRCSDK.TRACE_CHAR_FILES_UUID)) {
					handleFilesAvailableResponse(data);	
				} else if (charUUID.equals(TRCSDK.TRACE_CHAR_DISK_SPACE_UUID)) {
					handleSpaceAvailableResponse(data);	
				} else if (charUUID.equals(TRCSDK.TRACE_CHAR_BT21_STATUS_UUID)) {
					handle21StatusResponse(data);	
				} else if (charUUID.equals(TRCSDK.TRACE_CHAR_FIRMWARE_UUID)) {
					handleFirmwareVersionResponse(data);			
				} else if (charUUID.equals(TRCSDK.TRACE_CHAR_HARDWARE_UUID)) {
					handleHardwareVersionResponse(data);
				} else if (charUUID.equals(TRCSDK.TRACE_CHAR_MAX_VELOCITY_UUID)) {
					handleMaximumVelocityResponse(data);
				} else if (charUUID.equals(TRCSDK.TRACE_CHAR_SESSION_LENGTH_UUID)) {
					handleSessionLengthResponse(data);
				} else if (charUUID.equals(TRCSDK.TRACE_CHAR_ALTITUDE_UUID)) {
					handleAltitudeResponse(data);	
				} else if (charUUID.equals(TRCSDK.TRACE_CHAR_GPS_SATELLITE_STATUS_UUID)) {
					handleGPSStatusResponse(data);			
				} else if (charUUID.equals(TRCSDK.TRACE_CHAR_GPS_SATELLITE_LIST_UUID)) {
					handleGPSSatelliteListResponse(data);	
				} else if (charUUID.equals(TRCSDK.TRACE_CHAR_GPS_REQUEST_INFO_RESPONSE_UUID)) {
					handleGPSRequestInfoResponse(data);	
				}
				
				
			} catch (Exception e) {
				// A parser exception is only printed; the job still ends below, based on whatever
				// fields were set before the throw.
				e.printStackTrace();
			}
		
			
			// complete/fail the job
			if (getResultType() == RESULT_TYPE_NONE) {
				// Nothing parsed, for example because the reply length didn't match what the
				// parser expects.
				logMessage("LEReadJob failed");
				failed();
			} else {
				logMessage("LEReadJob completed");
				completed();
			}
			
		}
	}
	
	/*
	 * P U B L I C
	 */

	public UUID getCharUUID() {
		return charUUID;
	}
	public void setCharUUID(UUID commandcode) {
		this.charUUID = commandcode;
	}
	
	/**
	 * Fields are checked in a fixed order: string, int, bool, byte array. A BT 2.1 status reply
	 * with an address sets both bool and string, so it reports RESULT_TYPE_STRING, and the caller
	 * must also read getBoolValue.
	 */
	public int getResultType () {
		if (stringValue != null) {
			return RESULT_TYPE_STRING;
		} else if (firstIntValue != null) {
			return RESULT_TYPE_INT;
		} else if (boolValue != null) {
			return RESULT_TYPE_BOOL;
		} else if (byteArrayValue != null) {
            return RESULT_TYPE_BYTEARRAY;
        }
		
		return RESULT_TYPE_NONE;
	}
	
	public String getStringValue() {
		return stringValue;
	}
	
	public Integer getFirstIntValue() {
		return firstIntValue;
	}

	public Integer getSecondIntValue() {
		return secondIntValue;
	}
	
	public Boolean getBoolValue() {
		return boolValue;
	}

    public byte[] getByteArrayValue() {
        return byteArrayValue;
    }

    /*
	 * P R I V A T E
	 */
	
	private void handleStatusResponse (byte[] data) {
		try {
			if (data.length > 0) {
				// Java bytes are signed, so the cast yields -128..127; a byte of 0xC8 becomes -56.
				firstIntValue = (int) data[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleBatteryLevelResponse (byte[] data) {
		try {
			if (data.length > 0) {
				firstIntValue = (int) data[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleFilesAvailableResponse (byte[] data) {
		try {
			if (data.length > 0) {
				firstIntValue = (int) data[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleSpaceAvailableResponse (byte[] data) {
		// parse int from 4 bytes contained in response data (little endian)
		try {
			if (data.length > 2) {
				// Little endian, with & 0xFF stopping sign extension: bytes {0x10, 0x27, 0x00,
				// 0x00} give 0x2710 = 10000.
				firstIntValue = ((data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handle21StatusResponse (byte[] data) { 
		// parse bool / address from BT 2.1 status
		// response [status][mac 6][mac 5][mac 4][mac 3][mac 2][mac 1]
		try {
			if (data.length > 0) {
				// Any positive first byte is true; zero, and bytes 0x80 to 0xFF (negative as
				// signed), are false.
				boolValue = (data[0] > 0) ? true : false;
			}
			if (data.length > 1) {
				// parse address from the remaining response bytes, last byte first
				String addr = "";
				// Walks from the last byte down to index 1, with a colon between bytes: {1, 0x11,
				// 0x22, 0x33, 0x44, 0x55, 0x66} gives "66:55:44:33:22:11".
				for (int b = (data.length - 1); b >= 1; b--) {
					addr += String.format(Locale.US, "%02X",  data[b]);
					
					if (b != 1) {
						addr += ":";
					}
				}
				stringValue = addr;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * No length check, so an empty reply still yields a non-null string and counts as a STRING
	 * result.
	 */
	private void handleHardwareVersionResponse (byte[] data) {
		// parse hardware version string
		stringValue = new String(data);
	}
	
	private void handleFirmwareVersionResponse (byte[] data) { 
		// parse firmware version string
		try {
			if (data.length > 2) {
				int major = (int) data[0];
				int minor = (int) data[1];
				int build = (int) data[2];
				
				// Each part is a signed byte printed in decimal: {2, 5, 17} gives "2.5.17".
				stringValue = String.format("%s.%s.%s", major, minor, build);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleMaximumVelocityResponse (byte[] data) {
		// parse int from 4 bytes contained in response data (little endian)
		try {
			// Exactly 4 bytes are accepted; any other length leaves the field null, and the job
			// fails.
			if (data.length == 4) {
				firstIntValue = ((data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleSessionLengthResponse (byte[] data) {
		// parse 2 ints from 8 bytes contained in response data (little endian)
		try {
			// Bytes 0 to 3 form the first int and bytes 4 to 7 the second, each little endian.
			if (data.length == 8) {
				firstIntValue = ((data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24);
				secondIntValue = ((data[4] & 0xFF) | (data[5] & 0xFF) << 8 | (data[6] & 0xFF) << 16 | (data[7] & 0xFF) << 24);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleAltitudeResponse (byte[] data) {
		// parse int from 4 bytes contained in response data (little endian)
		try {
			if (data.length == 4) {
				firstIntValue = ((data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleGPSStatusResponse (byte[] data) {
		// keep raw byte array for later parsing (4 bytes)
		try {
			if (data.length == 4) {
				// Keeps the reply array itself, not a copy, for the caller to decode.
				byteArrayValue = data;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleGPSSatelliteListResponse (byte[] data) {
		// keep raw byte array for later parsing (8 bytes)
		try {
			if (data.length == 8) {
				byteArrayValue = data;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleGPSRequestInfoResponse (byte[] data) {
		// keep raw byte array for later parsing (6 bytes)
		try {
			if (data.length == 6) {
				byteArrayValue = data;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
