package com.sytevel.core.sync.sdk.jobs;

import com.sytevel.core.sync.sdk.TRCBluetoothSPPManager;

import java.io.File;

/**
 * The SPPCompleteFileUploadJob class
 */
public class SPPCompleteFileUploadJob extends SPPJob {
	
	/*
	 * Members
	 */
	
	private long fileLength;
	private short crc;
	private File file;

	/**
	 * Instantiates the job
	 * @param sppManager
	 * @param file
	 */
	public SPPCompleteFileUploadJob (TRCBluetoothSPPManager sppManager, File file) {
		super("SPPCompleteFileUploadJob", sppManager);
		
		this.file = file;
	}
	
	@Override
	public void run() {
        super.run();

        // fileLength and crc stay 0 unless setFileLength and setCrc are called before run.
        sppManager.closeUploadFile(fileLength, crc);
	}
	
	/*
	 * P R I V A T E
	 */
	
	private void handleCloseUploadFileResponse(byte[] data) {
		try {
			logMessage("SPPManager receiving response: SPP_RES_CLOSE_UPFILE");
						
			// response is 1 byte 0 for failure, 1 for success
			if (data == null || data.length != 1 || data[0] != 1) {
                failed();
			} else {
				completed();
			}
		} catch (Exception e) {
			e.printStackTrace();
            failed();
		}
	}
	
	@Override
	public void handleCommand(byte cmdCode, byte[] params, byte[] rxBuffer) {
		// close upload file response
		if (cmdCode == -23) {
			handleCloseUploadFileResponse(params);
		}
	}
	
	/*
	 * P U B L I C
	 */
	
	/**
	 * Sets the file length.  This is used in the command data which is written to the device
	 * @param fileLength the fileLength to set
	 */
	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	/**
	 * Sets the crc run for the completed file.  This is used in the command data which is written to the device
	 * @param crc the crc to set
	 */
	public void setCrc(short crc) {
		this.crc = crc;
	}
}
