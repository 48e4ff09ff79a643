/*
 * Manages one Bluetooth serial (RFCOMM) link to a Trace GPS device: it opens the socket, sends
 * framed commands and parses framed replies, and reports events to registered listeners. connect()
 * works on a short-lived thread and, once the socket is open, starts a reader thread that decodes
 * incoming frames byte by byte with a small state machine and passes each complete frame to every
 * listener through handleCommand. Command methods build a TRCBluetoothSPPCommand and write it
 * synchronously on the caller's thread through writeCommand. The socket, its two streams and the
 * connected device are shared between these threads; they are set together on success and cleared
 * together by disconnect().
 */
package com.sytevel.core.sync.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;

import com.sytevel.core.util.ExLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("NewApi")
public class TRCBluetoothSPPManager {
    private static final String TAG = "SPPManager";
	private Context context;
	/**
	 * Listeners are notified in registration order, synchronously on whichever thread raised the
	 * event: the connect thread, the reader thread, or the caller of a command method.
	 */
	private List<TRCBluetoothSPPManagerDelegate> listeners;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothDevice btDevice;
	/**
	 * The socket, the two streams below and btDevice are set together only after a successful
	 * connect, and disconnect() nulls them together.
	 */
	private BluetoothSocket btSocket;
	private OutputStream outStream;
	private InputStream inputStream;
	private FileCRC fileCRC;
	private BackgroundThread backgroundThread;
    private BluetoothManager bluetoothManager;
    private Thread workerThread;
    /**
     * Set while a connect attempt is running so that overlapping connect() calls are ignored;
     * every outcome of the attempt clears it.
     */
    private boolean connecting;
	/**
	 * agpsTaskCount is only ever set to zero here, so the first successful upload-location reply
	 * already meets the completion test.
	 */
	private int agpsTaskCount;
    private int agpsTasksProcessed;

    /** constructor */
	public TRCBluetoothSPPManager(final Context context, final TRCBluetoothSPPManagerDelegate listener) {
        bluetoothAdapter = null;
        btDevice = null;
        btSocket = null;
        outStream = null;
        inputStream = null;
        workerThread = null;
        connecting = false;
        agpsTaskCount = 0;
		agpsTasksProcessed = 0;
		this.context = context;
		// The copy-on-write list lets the worker threads iterate over listeners while other
		// threads add or remove them, without locking.
		listeners = new CopyOnWriteArrayList<TRCBluetoothSPPManagerDelegate>();
		if (listener != null) {
			listeners.add(listener);
		}
		fileCRC = new FileCRC();

        // The field is still null at this point, so the system service lookup always runs; if the
        // service or adapter is missing, bluetoothAdapter stays null.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
            	logMessage("Unable to initialize BluetoothManager.");
            }
        }

        bluetoothAdapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;
        if (bluetoothAdapter == null) {
        	logMessage("Unable to obtain a BluetoothAdapter.");
        }
        
        backgroundThread = new BackgroundThread();
        backgroundThread.start();
	}
	
	/** Register a listener that will receive delegate callbacks for this class */
	public void addListener(final TRCBluetoothSPPManagerDelegate listener) {
		
		// The contains check keeps one listener from being registered twice and so notified twice
		// per event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		logMessage("TRCBluetoothSPPManager.addListener has " + String.valueOf(listeners.size()) + " listeners");
	}
	
	/** Unregister a listener that was previously registered to receive delegate callbacks from this class */
	public void removeListener(final TRCBluetoothSPPManagerDelegate listener) {
		
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
		logMessage("TRCBluetoothSPPManager.removeListener has " + String.valueOf(listeners.size()) + " listeners");		
	}

	/** Connect to to GPS device specified by address */
	public void connect(final String address) {

		try {
			
			// A null or empty address skips the attempt and reports disconnected straight away
			// (the else branch below).
			if ((address != null) && !address.isEmpty()) {

				logMessage("connect msg received for " + address);
				
				// A call made while another attempt is in progress is logged and dropped, and its
				// caller gets no callback.
				if (!connecting) {
				
					connecting = true;
					logMessage("connecting to " + address);

					(new Thread(new Runnable() {

						// Runs off the caller's thread because the socket connect below blocks,
						// along with the two-second pause before it.
						public void run() {
							
							boolean success = false;
							// if we are already connected
							if (null != btDevice) {
								// An existing btDevice means a link is already open, so listeners
								// just hear connected again and no new socket is made.
								connecting = false;
								for (TRCBluetoothSPPManagerDelegate listener : listeners) {
									listener.sppManagerConnected();
								}
							} else {								
								BluetoothDevice dev = null;
								
								// An address that fails the platform check (six uppercase hex
								// pairs separated by colons) is not treated as an error; the code
								// falls back to the bonded device list.
								boolean isValidAddress = BluetoothAdapter.checkBluetoothAddress(address);
								if (!isValidAddress) {
									// fall back to the first bonded device named "Trace"
									Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
									// The first bonded device whose name matches "Trace", ignoring
									// case, is chosen; if there is none, dev stays null and the
									// attempt is reported as disconnected.
									for (BluetoothDevice d : devices) {
										if ("Trace".equalsIgnoreCase(d.getName())) {
											dev = d;
											break;
										}
									}
								} else {
									dev = bluetoothAdapter.getRemoteDevice(address);	
								}
								
								if (dev == null) {
									logMessage("SPP Connection failed no bluetooth device found");
									connecting = false;
									for (TRCBluetoothSPPManagerDelegate listener : listeners) {
										listener.sppManagerDisconnected();
									}
								} else {
									try	{
										// Discovery is cancelled first because an active scan
										// slows down RFCOMM connections; the two-second sleep
										// gives the adapter time to settle before the connection
										// is opened.
										bluetoothAdapter.cancelDiscovery();
										try {
											Thread.sleep(2000);
										} catch (Exception e) {}
										// Opens an insecure RFCOMM socket, with the channel found
										// by an SDP lookup of the Trace service UUID, and then
										// blocks in connect() until it succeeds or throws.
										btSocket = dev.createInsecureRfcommSocketToServiceRecord(TRCSDK.TRACE_SPP_UUID);
										btSocket.connect();
										if (btSocket.isConnected()) {
											outStream = btSocket.getOutputStream();
											inputStream = btSocket.getInputStream();
											success = true;
											btDevice = dev;
											logMessage("SPPManager connected");
										}
									} catch (Exception ex) {
										// Any failure, including a timeout or refusal from
										// connect(), leaves success false, so the code after this
										// block only clears the flag again.
										connecting = false;
										ex.printStackTrace();
										for (TRCBluetoothSPPManagerDelegate listener : listeners) {
											listener.sppManagerDisconnected();
										}
										logMessage("SPPManager connection failed " + ex.getMessage());
									}
		
									connecting = false;
									if (success) {
										// The reader thread is started before listeners hear
										// connected, so a reply to a command sent from inside
										// sppManagerConnected is already being parsed.
										startListeningForMessages();	
										for (TRCBluetoothSPPManagerDelegate listener : listeners) {
											listener.sppManagerConnected();
										}
									}
								}
							}
						}
					})).start();
				}
			} else {
				// Listeners get a disconnected callback for a bad argument and also for any
				// exception raised while setting up the attempt.
				for (TRCBluetoothSPPManagerDelegate listener : listeners) {
					listener.sppManagerDisconnected();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			for (TRCBluetoothSPPManagerDelegate listener : listeners) {
				listener.sppManagerDisconnected();
			}
		}
	}

	/** disconnect from GPS device */
	public void disconnect() {
		
		try {
			logMessage("SPPManager disconnect");
			connecting = false;
			if (workerThread != null) {
				// The interrupt ends the read loop at its next check; closing the socket below
				// also makes a read that is blocked on it throw at once.
				workerThread.interrupt();
			}
			if (btSocket != null) {
				// The socket is closed before its streams; all three references are then nulled so
				// a later connect builds a fresh socket.
				btSocket.close();
				if (outStream != null) {
					outStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				outStream = null;
				inputStream = null;
				btSocket = null;
			}
			if (btDevice != null) {
				btDevice = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Listeners are told disconnected even when no link was open or closing threw.
		for (TRCBluetoothSPPManagerDelegate listener : listeners) {
			listener.sppManagerDisconnected();
		}
	}
	
	/** Tell the Trace device to stop downloading events */
    private void stopDownload() {

		logMessage("SPPManager sending command: SPP_CMD_STOP_DOWNLOAD");
		// A command with a null payload sends just the code, with no parameter bytes.
		TRCBluetoothSPPCommand cmd = new TRCBluetoothSPPCommand((byte) -89, null);
		writeCommand(cmd);
	}
	
	/** Request the list of files from the Trace device */
	public void getFileList() {
	
		try {

			logMessage("SPPManager sending command: SPP_CMD_FILE_LIST");
			TRCBluetoothSPPCommand cmd = new TRCBluetoothSPPCommand((byte) -96, null);
			writeCommand(cmd);
		} catch (Exception e) {
			e.printStackTrace();
			
			ExLog.logEx("SPPManager CMD_FILE_LIST", e);

			for (TRCBluetoothSPPManagerDelegate listener : listeners) {
				byte[] payload = new byte[0];
				// If the request cannot be sent, each listener gets a made-up reply with empty
				// params and buffer, so a caller waiting for the file list still gets a response.
				listener.handleCommand((byte) -32, payload, payload);
			}
		}
	}
	
	/** Get upload GPS event file selected via the selectFile msg */
	public void downloadSelectedFile() {
		
		try {
			logMessage("SPPManager sending command: SPP_CMD_TRANSFER");
			TRCBluetoothSPPCommand cmd = new TRCBluetoothSPPCommand((byte) -86, null);
			writeCommand(cmd);
		} catch (Exception e) {
			ExLog.logEx("SPPManager:downloadSelectedFile", e);
			// Unlike most command methods, a failure here is logged and then thrown again to the
			// caller.
			throw e;
		}
	}
	
    /** Set Firmware Upload file name */
	public void setUploadFileName(final String fileName) {

		try {
			// Payload is the name's bytes followed by one trailing byte that is always zero; for
			// example "FW.BIN" becomes seven bytes ending in 0.
			byte[] payload = new byte[fileName.length() + 1];
			byte[] fNameBytes = fileName.getBytes();
			int crc8 = 0;
			System.arraycopy(fNameBytes, 0, payload, 0, fNameBytes.length);
			payload[payload.length - 1] = (byte) crc8;
			logMessage("SPPManager sending command: SPP_CMD_SET_UPFILE_NAME (" + fileName + ")");
			TRCBluetoothSPPCommand cmd = new TRCBluetoothSPPCommand((byte) -91, payload);
			writeCommand(cmd);
		} catch (Exception e) {
			ExLog.logEx("SPPManager:setUploadFileName", e);
			for (TRCBluetoothSPPManagerDelegate listener : listeners) {
				listener.sppManagerFirmwareUpdateCompleted(false);
			}
		}
	}
	
	/** upload a part of the trace firmware file */
	public void uploadFilePart(byte[] filePart) {
	    
		// Nothing is caught here; only an IOException is handled, inside writeCommand, and any
		// other exception reaches the caller.
		TRCBluetoothSPPCommand cmd = new TRCBluetoothSPPCommand((byte) -90, filePart);
        writeCommand(cmd);      
      }

	/** tell trace device to return info about last event file uploaded */
	public void getLastFileInfo() {
		
		try {
			logMessage("SPPManager sending command: SPP_CMD_LAST_FILE_INFO");
			TRCBluetoothSPPCommand cmd = new TRCBluetoothSPPCommand((byte) -88, null);
			writeCommand(cmd);
		} catch (Exception e) {
			ExLog.logEx("SPPManager:getLastFileInfo", e);
			throw e;
		}
	}
	
	/**
	 * Packs the size as four bytes and the CRC as two, lowest byte first; for example size 70000
	 * (0x00011170) and crc 0x1234 give 70 11 01 00 34 12.
	 */
	public void closeUploadFile(final long fileSize, final short crc) {
		
		try {
	        byte[] crcBytes = new byte [6];
	        crcBytes[0] = (byte)(fileSize);
	        crcBytes[1] = (byte)(fileSize >> 8);
	        crcBytes[2] = (byte)(fileSize >> 16);
	        crcBytes[3] = (byte)(fileSize >> 24);
	        crcBytes[4] = (byte)(crc);
	        crcBytes[5] = (byte)(crc >> 8);
			logMessage("SPPManager sending command: SPP_CMD_CLOSE_UPFILE (Measured Length = " + String.valueOf(fileSize) + " Measured CRC = " + String.valueOf((int) fileCRC.getCRC()) + ")");
			TRCBluetoothSPPCommand cmd = new TRCBluetoothSPPCommand((byte) -87, crcBytes);
			writeCommand(cmd);
		} catch (Exception e) {
			ExLog.logEx("SPPManager:closeUploadFile", e);
		}
	}
	
	/** tell trace device to reboot */
	public void rebootTrace() {
		
		try {
			
			logMessage("SPPManager sending command: SPP_CMD_REBOOT");
	        byte[] payLoad = new byte [1];
	        payLoad[0] = (byte)1;          
            // The reboot command carries a one-byte payload of 1.
            TRCBluetoothSPPCommand cmd = new TRCBluetoothSPPCommand((byte) 10, payLoad);
    		writeCommand(cmd);
		} catch (Exception e) {
			ExLog.logEx("SPPManager:rebootTrace", e);
		}
	}
	
	/** tell trace device which log file to upload */
	public void selectFile(final String fileName) {

		try {
			// Same layout as the upload name: file name bytes followed by a single zero byte.
			byte[] payload = new byte[fileName.length() + 1];
			byte[] fNameBytes = fileName.getBytes();
			int crc8 = 0;
			System.arraycopy(fNameBytes, 0, payload, 0, fNameBytes.length);
			payload[payload.length - 1] = (byte) crc8;
			logMessage("SPPManager sending command: SPP_CMD_SELECT_FILE (" + fileName + ")");
			TRCBluetoothSPPCommand cmd = new TRCBluetoothSPPCommand((byte) -95, payload);
			writeCommand(cmd);
		} catch (Exception e) {
			ExLog.logEx("SPPManager:selectFile", e);
		}
	}
	
	public void removeFile(final String file) {
		try {
			// The file name is followed by a zero byte, the same layout used by selectFile.
			byte[] payload = new byte[file.length() + 1];
			byte[] fileNameBytes = file.getBytes();
			System.arraycopy(fileNameBytes, 0, payload, 0, fileNameBytes.length);
			payload[payload.length - 1] = 0;
			logMessage("SPPManager sending command: SPP_CMD_CLEAR_DATA");
			TRCBluetoothSPPCommand cmd = new TRCBluetoothSPPCommand((byte) 5, payload);
			writeCommand(cmd);
		} catch (Exception e) {
			ExLog.logEx("SPPManager:removeFile", e);
		}
		
	}

	/**
	 * Requires a connected outStream; only IOException is caught here, reporting the link as
	 * disconnected, and any other exception, such as a null stream before connect, reaches the
	 * caller.
	 */
	private void writeCommand(final TRCBluetoothSPPCommand command) {
		
		try {
			outStream.write(command.toBytes());
			outStream.flush();
		} catch (IOException e) {
			ExLog.logEx("SPPManager:writeCommand", e);
			for (TRCBluetoothSPPManagerDelegate listener : listeners) {
				listener.sppManagerDisconnected();
			}
		}
	}
	
	/** process messages from the GPNS device */
	private void startListeningForMessages() {

		logMessage("SPPManager startListeningForMessages");
		try {
			// The reader keeps its parser state in locals that survive across reads, so a frame
			// split over several read calls is still put together correctly.
			workerThread = (new Thread(new Runnable() {
	
		        public void run() {
							
					// Frame layout: two header bytes, one command code, a two-byte parameter
					// length, that many parameter bytes, then two checksum bytes, each multi-byte
					// field lowest byte first.
					RxState state = RxState.WaitHeaderByte1;
					int headerVal = 0;
					int checkSum = 0;
					byte cmdCode = 0;
					int paramsLen = 0;
					int paramsIndex = 0;
					byte[] params = null;
					byte[] rxBuffer = new byte[2048];
					int bytesAvailable = 0;
					
					Looper.prepare();
					
					// while disconnect was not requested
					while (!Thread.currentThread().isInterrupted()) {

						try {
							// read from input stream
							
							bytesAvailable = inputStream.read(rxBuffer);
							// The read blocks until data arrives and fills at most 2048 bytes;
							// each byte then moves the state machine forward by exactly one step.
							if (bytesAvailable > 0) {

								for (int i = 0; i < bytesAvailable; ++i) {
									
									switch (state) {
									case WaitHeaderByte1:
										// Masking with 0xFF keeps a negative byte from
										// sign-extending into the high bits of the value.
										headerVal = rxBuffer[i] & 0xFF;
										state = RxState.WaitHeaderByte2;
										break;
										
									case WaitHeaderByte2:
										// The high byte is shifted without masking, so a negative
										// byte sets every upper bit; the 0xFFFF mask trims the
										// value back to 16 bits.
										headerVal |= (rxBuffer[i] << 8);
										headerVal = headerVal & 0xFFFF;
										// On a mismatch both header bytes are dropped and matching
										// restarts with the next incoming byte, which lets the
										// parser find the next frame after garbage.
										if (headerVal == 25269) {
											// state = read cmdCode state
											state = RxState.WaitCommandCode;
										} else {
											// reset state to wait header 1
											state = RxState.WaitHeaderByte1;
										}
										break;
										
									case WaitCommandCode:
										cmdCode = rxBuffer[i];
										state = RxState.WaitParamsLenByte1;
										break;
										
									case WaitParamsLenByte1:
										paramsLen = rxBuffer[i] & 0xFF;
										state = RxState.WaitParamsLenByte2;
										break;
										
									case WaitParamsLenByte2:
										// Example: length bytes 0x10 then 0x01 give paramsLen
										// 0x0110 = 272, so the next 272 bytes are collected as
										// parameters.
										paramsLen |= (rxBuffer[i] << 8);
										paramsLen = paramsLen & 0xFFFF;
										// A zero length skips ReadParams and leaves params null,
										// so listeners can receive a null params array.
										if (paramsLen > 0) {
											state = RxState.ReadParams;
											paramsIndex = 0;
											params = new byte[paramsLen];
										} else {
											state = RxState.WaitCheckSumByte1;
											params = null;
										}
										break;
										
									case ReadParams:
										// Because params is sized to paramsLen, this state is left
										// exactly when the array is full.
										params[paramsIndex++] = rxBuffer[i];
										if (paramsIndex == paramsLen) {
											state = RxState.WaitCheckSumByte1;
										}
										break;
										
									case WaitCheckSumByte1:
										checkSum = rxBuffer[i] & 0xFF;
										state = RxState.WaitCheckSumByte2;
										break;
										
									case WaitCheckSumByte2:
										// The frame is handed to listeners as soon as the second
										// checksum byte arrives, on the reader thread.
										checkSum |= (rxBuffer[i] << 8);
										checkSum = checkSum & 0xFFFF;
										handleCommand(cmdCode, params, rxBuffer);
										state = RxState.WaitHeaderByte1;
										break;
									}
								}
							} 						

						} catch (Exception e) {
							// Any read or parse failure, including the IOException raised when
							// disconnect closes the socket, tears down the link and ends this
							// thread.
							ExLog.logEx("SPPManager:worker thread", e);
							disconnect();
							
							break;
						}	
					}		
		        }
		    }));
			workerThread.start();
		} catch (Exception e) {
			ExLog.logEx("SPPManager:worker thread 2", e);
			disconnect();
		}
	}
	
	/**
	 * rxBuffer is the raw read buffer, which the next read overwrites, so a listener must copy any
	 * bytes it needs after returning.
	 */
	private void handleCommand(final byte cmdCode, final byte[] params, final byte[] rxBuffer) {
		
		for (TRCBluetoothSPPManagerDelegate listener : listeners) {
			listener.handleCommand(cmdCode, params, rxBuffer);
		}
	}

	/** Handle the stopDownloadListResponse comand received from the Trace device */
	private void handleStopDownloadListResponse(final byte[] data) {

		try {
        	logMessage("SPPManager receiving response: SPP_RES_STOP_DOWNLOAD");
		} catch (Exception e) {
			ExLog.logEx("SPPManager:handleStopDonwloadListResponse", e);
		}
	}
	
	/** Handle the handleSetFileOffsetResponse comand received from the Trace device */
	private void handleSetFileOffsetResponse(final byte[] data) {
		
		
		logMessage("SPPManager receiving response: SPP_RES_SET_FILE_OFFSET");
	}
	
	/** Handle the handleSetUploadFileNameResponse comand received from the Trace device */
	private void handleSetUploadFileNameResponse(final byte[] data) {

		try {
        	logMessage("SPPManager receiving response: SPP_RES_SET_UPFILE_NAME");

		} catch (Exception e) {
			ExLog.logEx("SPPManager:handleSetUploadFileNameResponse", e);
		}
	}

	/** Handle the handleCloseUploadFileResponse comand received from the Trace device */
	private void handleCloseUploadFileResponse(final byte[] data) {

		try {
        	logMessage("SPPManager receiving response: SPP_RES_CLOSE_UPFILE");
			if ((data != null) && (data.length == 1)) {
				byte packetStatus = data[0];
			}

		} catch (Exception e) {
			ExLog.logEx("SPPManager:handleCloseUploadFileResponse", e);
		}
	}

	/** Handle the handleRebootResponse comand received from the Trace device */
	private void handleRebootResponse(final byte[] data) {

		try {
        	logMessage("SPPManager receiving response: SPP_RES_REBOOT");
			// A reboot reply is reported to listeners as a successful firmware update.
			for (TRCBluetoothSPPManagerDelegate listener : listeners) {
				listener.sppManagerFirmwareUpdateCompleted(true);
			}
		} catch (Exception e) {
			ExLog.logEx("SPPManager:handleRebootResponse", e);
		}
	}

	/** Handle the handleUploadLocationResponse comand received from the Trace device */
	private void handleUploadLocationResponse(final byte[] data) {
		try {
			logMessage("SPPManager receiving response: SPP_RES_UPLOAD_LOCATION");
			if ((data != null) && (data.length == 1)) {
				byte packetStatus = data[0];
                // A status of 1 counts one more processed task and reports success once the count
                // reaches agpsTaskCount; any other status, or a reply that is not exactly one byte
                // long, reports failure.
                if (packetStatus == 0x01) {
    		    	agpsTasksProcessed++;
    		    	if (agpsTasksProcessed >= agpsTaskCount) {
    	    			for (TRCBluetoothSPPManagerDelegate listener : listeners) {
    	    				listener.sppManagerAGPSComplete(true);
    	    			}
    		    	}
                } else {
					for (TRCBluetoothSPPManagerDelegate listener : listeners) {
						listener.sppManagerAGPSComplete(false);
					}
                }
            } else {
				for (TRCBluetoothSPPManagerDelegate listener : listeners) {
					listener.sppManagerAGPSComplete(false);
				}
            }
		} catch (Exception e) {
			ExLog.logEx("SPPManager:handleUploadLocationResponse", e);
		}
	}

	/** Write a diagnostics log message */
	private void logMessage(final String msg) {

		try {
			
			// Every message gets an "SPPManager: " prefix, and a failure inside logging is only
			// printed, never passed on.
			ExLog.log.info( "SPPManager: " + msg);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** write a diagnostics command message */
	private void logCommand(final byte cmdCode, final byte[] params, final int checkSum) {
		
		// Example: code 0x05 with no params and checksum 0x00ab logs "Cmd Code: 0x05, Check Sum:
		// 0x00ab".
		if (params != null) {
			String msg = String.format("Cmd Code: 0x%02x, Parameters: ", cmdCode);
			String msg2 = String.format(", Check Sum: 0x%04x", checkSum);
			msg += hexStringFromBytes(params) + msg2;
			logMessage(msg);
		} else {
			String msg = String.format("Cmd Code: 0x%02x, Check Sum: 0x%04x", cmdCode, checkSum);
			logMessage(msg);
		}
	}
	
	/** convert a byte array to a displayable string */
	private String hexStringFromBytes(final byte[] bytes) {
		
		String value = "";
		// Each byte is rendered as two hex digits followed by " : ".
		for (int i = 0; i < bytes.length; i ++) {
			byte b = bytes[i];
			String hex = Integer.toHexString(b);
			// Integer.toHexString sign-extends negative bytes, so leading f's are removed one at a
			// time: -128 gives "ffffff80", which becomes "80"; 5 gives "5", which is padded to
			// "05".
			while (hex.length() > 2) {
				hex = hex.replaceAll("^f", "");
			}
			while (hex.length() < 2) {
				hex = "0" + hex;
			}
			value += hex + " : ";
		}
		
		return value;
	}

	/** Cancel Bluetooth device discovery */
	public void stopDiscovery() {
		// Uses the adapter found by the constructor without a null check.
		bluetoothAdapter.cancelDiscovery();
	}

	public void pingDevice() {
		try {
			logMessage("SPPManager sending ping command: SPP_CMD_BATTERY");
			// The battery command is sent with no payload as a keep-alive check; an IOException is
			// reported through writeCommand as a disconnect.
			TRCBluetoothSPPCommand cmd = new TRCBluetoothSPPCommand((byte) 3, null);
			writeCommand(cmd);
		} catch ( Exception e) {
			e.printStackTrace();
		}
	}

}
