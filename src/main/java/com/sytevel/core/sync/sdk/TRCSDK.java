/*
 * Shared protocol constants for a device reached over Bluetooth: a BLE service and its
 * characteristic UUIDs, the Serial Port Profile UUID used for the classic (EDR) link, one-byte LED
 * codes, and paired one-byte command and response opcodes for the EDR link. All members are
 * static; nothing here holds connection state apart from the mutable folder name.
 */
package com.sytevel.core.sync.sdk;

import java.util.UUID;

public class TRCSDK {

    /**
     * Unlike every other member this is not final, so any code can reassign the folder name at run
     * time and all later readers see the new value.
     */
    public static String TRACE_FOLDER = "TraceFiles";

    /**
     * The service and each characteristic share one 128-bit base and differ only in the 16-bit
     * field after the leading zeros, e.g. 0xA100 for the service and 0xA101 for recording.
     */
    final public static UUID TRACE_SERVICE_UUID         = UUID.fromString("0000A100-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_RECORDING_UUID = UUID.fromString("0000A101-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_STATUS_UUID    = UUID.fromString("0000A102-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_BATTERY_UUID    = UUID.fromString("0000a103-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_FILES_UUID    = UUID.fromString("0000a104-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_CLEAR_FILES_UUID    = UUID.fromString("0000a105-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_DISK_SPACE_UUID    = UUID.fromString("0000a106-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_BT21_STATUS_UUID    = UUID.fromString("0000a107-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_BT21_CONTROL_UUID    = UUID.fromString("0000a108-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_FIRMWARE_UUID = UUID.fromString("0000a109-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_REBOOT_UUID = UUID.fromString("0000a110-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_LED_CONTROL_UUID = UUID.fromString("0000a111-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_HARDWARE_UUID = UUID.fromString("0000a112-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_SESSION_LENGTH_UUID = UUID.fromString("0000a113-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_MAX_VELOCITY_UUID = UUID.fromString("0000a114-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_RESET_MAX_VELOCITY_UUID = UUID.fromString("0000a117-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_ALTITUDE_UUID = UUID.fromString("0000a118-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_GPS_SATELLITE_STATUS_UUID = UUID.fromString("0000a119-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_GPS_SATELLITE_LIST_UUID = UUID.fromString("0000a120-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_GPS_REQUEST_INFO_UUID = UUID.fromString("0000a121-8501-11e3-ba12-0002a5d5c51b");
    final public static UUID TRACE_CHAR_GPS_REQUEST_INFO_RESPONSE_UUID = UUID.fromString("0000a122-8501-11e3-ba12-0002a5d5c51b");


    //EDR characteristics
    final public static UUID TRACE_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Each LED state is a single byte code; the values are not in colour order (green blink is
     * 0x07, green solid 0x08, red blink 0x06), so look codes up by name rather than by arithmetic.
     */
    final public static byte TRACE_LED_NONE         = 0x00;
    final public static byte TRACE_LED_YELLOW_SOLID = 0x01;
    final public static byte TRACE_LED_YELLOW_BLINK = 0x03;
    final public static byte TRACE_LED_BLUE_BLINK   = 0x04;
    final public static byte TRACE_LED_BLUE_SOLID   = 0x05;
    final public static byte TRACE_LED_GREEN_SOLID  = 0x08;
    final public static byte TRACE_LED_GREEN_BLINK  = 0x07;
    final public static byte TRACE_LED_RED_BLINK    = 0x06;
    final public static byte TRACE_LED_OFF          = 0x09;

    //EDR Commands
    final public static byte SPP_CMD_TRANSFER           =	(byte)0xAA;
    /**
     * The opcodes are cast to byte, so values at or above 0x80 are negative in Java, e.g. 0xAA is
     * -86; comparing them with an int from a stream read (0 to 255) needs a cast or an 0xFF mask
     * on one side.
     */
    final public static byte SPP_CMD_LAST_FILE_INFO     =	(byte)0xA8;
    final public static byte SPP_CMD_FILE_LIST          =	(byte)0xA0;
    final public static byte SPP_CMD_SET_FILE_OFFSET    =	(byte)0xA2;
    final public static byte SPP_CMD_SELECT_FILE        =	(byte)0xA1;
    final public static byte SPP_CMD_STOP_DOWNLOAD      =	(byte)0xA7;
    final public static byte SPP_CMD_SEND_FILE          =	(byte)0xA6;
    final public static byte SPP_CMD_SET_UPFILE_NAME    =	(byte)0xA5;
    final public static byte SPP_CMD_CLOSE_UPFILE       =	(byte)0xA9;
    final public static byte SPP_CMD_REBOOT             =	(byte)0x0A;
    final public static byte SPP_CMD_FIRMWARE           =	(byte)0x09;
    final public static byte SPP_CMD_CLEAR_DATA          =	(byte)0x05;
    final public static byte SPP_CMD_BATTERY            =	(byte)0x03;
    final public static byte SPP_CMD_UPLOAD_LOCATION   = 	(byte)0x51;

    //EDR Responses
    final public static byte SPP_RES_TRANSFER           =	(byte)0xE4;
    /**
     * Most responses are their command plus 0x40: 0xA8 gives 0xE8, 0x0A gives 0x4A, 0x51 gives
     * 0x91. Transfer is the exception, because 0xAA plus 0x40 would be 0xEA but its response is
     * 0xE4.
     */
    final public static byte SPP_RES_LAST_FILE_INFO     =	(byte)0xE8;
    final public static byte SPP_RES_FILE_LIST	  		=	(byte)0xE0;
    final public static byte SPP_RES_SET_FILE_OFFSET	=	(byte)0xE2;
    final public static byte SPP_RES_SELECT_FILE		=	(byte)0xE1;
    final public static byte SPP_RES_STOP_DOWNLOAD	  	=	(byte)0xE7;
    final public static byte SPP_RES_SEND_FILE			=	(byte)0xE6;
    final public static byte SPP_RES_SET_UPFILE_NAME	=	(byte)0xE5;
    final public static byte SPP_RES_CLOSE_UPFILE		=	(byte)0xE9;
    final public static byte SPP_RES_REBOOT			    =	(byte)0x4A;
    final public static byte SPP_RES_FIRMWARE			=	(byte)0x49;
    final public static byte SPP_RES_BATTERY			=	(byte)0x43;
    final public static byte SPP_RES_CLEAR_DATA			=	(byte)0x45;
    final public static byte SPP_RES_UPLOAD_LOCATION    =	(byte)0x91;

}
