/*
 * Downloads one file over SPP into memory and then saves it to the downloads directory. run starts
 * the transfer, and handleCommand passes each file-transfer response to
 * handleFileTransferResponse. Each non-null chunk is added to the CRC, copied into a buffer sized
 * from the file's size, and reported as a progress event. A null payload marks the end: the buffer
 * is written to disk after a check that the path stays inside the downloads directory, and the job
 * completes. setTotalFileSize and setTotalDownloaded must be called before chunks arrive, since
 * progress is computed from them.
 */
package com.sytevel.core.sync.sdk.jobs;

import com.sytevel.core.sync.sdk.FileCRC;
import com.sytevel.core.sync.sdk.TRCBluetoothSPPManager;
import com.sytevel.core.sync.sdk.TRCFile;
import com.sytevel.models.TraceSyncEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The SPPDownloadFileJob class
 */
public class SPPDownloadFileJob extends SPPJob {
	
	/*
	 * Members
	 */
	
	private TRCFile file;
	
	/**
	 * Set by the caller, and used only for the progress percentage and events.
	 */
	private Long totalFileSize;
	private Long totalDownloaded;

	private FileCRC fileCRC;
	private byte[] fileData;
	private int fileDataOffset;
	private String downloadsDirectory;
	/**
	 * Used only for the time, speed and size figures in the completion log.
	 */
	private double startTime;
	private double bytesTransferred;
	private int totalSessions;
	private int sessionsRemaining;
	private int lastProgress;

	/**
	 * Start of the current stall-check window: its time, and the buffer offset reached at that
	 * time.
	 */
	private long lastDownloadTime = 0;
	private long lastfileOffset = 0;

	
	/**
	 * Instantiates a spp download job
	 * @param sppManager
	 * @param file
	 */
	public SPPDownloadFileJob(TRCBluetoothSPPManager sppManager, TRCFile file, String downloadsDirectory) {
		super("SPPDownloadFileJob", sppManager);
		
		this.file = file;
		this.fileDataOffset = 0;
		this.lastProgress = 0;
		// The whole file is held in memory; a chunk that runs past this size makes arraycopy
		// throw, which fails the job.
		this.fileData = new byte[file.getSize().intValue()];
		this.fileCRC = new FileCRC();
		this.fileCRC.resetCRC();
		this.bytesTransferred = 0;
		this.downloadsDirectory = downloadsDirectory;
		
		// set no timeout (in ms)
		setTimeout(-1);
	}
	
	@Override
	public void run() {
		// unlock sits in finally so the lock is released even when starting the download throws.
		lock();
        try {
		    super.run();

            startTime = lastDownloadTime = System.currentTimeMillis();
            lastfileOffset = 0;

            // download the file - persist data in handleFileTransferRespnse
            sppManager.downloadSelectedFile();
        } catch (Exception e) {
            failed();
        } finally {
            unlock();
        }
	}
	
	/*
	 * O V E R R I D E S
	 */
		
	@Override
	public void handleCommand(byte cmdCode, byte[] params, byte[] rxBuffer) {
		// file transfer response
		if (cmdCode == -28) {
			handleFileTransferResponse(params);
		}
	}
	
	/*
	 * P R I V A T E
	 */
	
	private void handleFileTransferResponse(byte[] data) {
		try {
			if (data == null) {
				// write the completed file data to a local file
				File dataFile = new File(downloadsDirectory, file.getName());
				
				try {
					if (!isInsideDownloadsDirectory(dataFile)) {
						throw new IOException("Invalid file name: " + file.getName());
					}
					// Deleted and recreated so the append-mode stream below writes into an empty
					// file.
					if (dataFile.exists()) {
						dataFile.delete();
					}
					dataFile.createNewFile();
					
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(dataFile, true));
					bos.write(fileData);
					bos.flush();
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
					failed();
					return;
				}
				
				// Example: 512000 bytes in 4 s gives time 4.0 s, speed 128 kb/s and size 512 kb.
				double time = (System.currentTimeMillis() - startTime) / 1000;
				double speed = ((bytesTransferred * .001) / time);
				double size = bytesTransferred * .001;
				StringBuilder sb = new StringBuilder("\n\nSPPDownloadFileJob completed download of " + file.getName() + "\n\n");
				sb.append("  time:  ");
				sb.append(time);
				sb.append(" s\n");
				sb.append("  speed: ");
				sb.append(speed);
				sb.append(" kb/s\n");
				sb.append("  size:  ");
				sb.append(size);
				sb.append(" kb");
                logMessage(sb.toString());
				
				completed();
			} else {
				fileCRC.updateFileCRC(data, data.length);
				
				file.addTransferredBytes((long) data.length);
				totalDownloaded = totalDownloaded + data.length;
				bytesTransferred = bytesTransferred + data.length;
				
				// Example: 300 of 1200 bytes gives 25; an event is posted only when this integer
				// percentage changes.
				int progress = (int) (((double)totalDownloaded/(double)totalFileSize) * 100);
				
				if (progress != lastProgress) {
					// transfer progress event
					EventBus.getDefault().post(new TraceSyncEvent(2, progress, 
							totalFileSize, totalDownloaded, sessionsRemaining, totalSessions));
					lastProgress = progress;
				}
				System.arraycopy(data, 0, fileData, fileDataOffset, data.length);
				fileDataOffset += data.length;


                //check for slow downloads and write a ping
                long now = System.currentTimeMillis();
                long delta = now - lastDownloadTime;

                // After a gap of more than 2 s the device is pinged and the rate since the last
                // check is measured: 8000 bytes over 2.5 s is 3200 bytes/s, which falls between 10
                // and 10000, so discovery is stopped.
                if (delta > 2000) {
                    sppManager.pingDevice();

                    float spd = (float)(fileDataOffset - lastfileOffset) / ((float)delta / 1000.0f);
                    if (spd > 10.0f && spd < 10000.0f) {
                        logMessage("Warn! Low speed detected: " + spd);
                        sppManager.stopDiscovery();
                    }
                    lastDownloadTime = System.currentTimeMillis();
                    lastfileOffset = fileDataOffset;
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
			failed();
		}
	}
	
	private boolean isInsideDownloadsDirectory(File dataFile) throws IOException {
		// Canonical paths resolve ".." and links, and the trailing separator keeps a sibling such
		// as "downloads2" from matching "downloads".
		String basePath = new File(downloadsDirectory, ".").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return dataFile.getCanonicalPath().startsWith(basePath);
	}
	
	/*
	 * P U B L I C
	 */
	
	public void setFile(TRCFile file) {
		this.file = file;
	}
	public TRCFile getFile() {
		return this.file;
	}
	
	/**
	 * Running CRC over every chunk received so far; it covers the whole file only after
	 * completion.
	 */
	public FileCRC getFileCRC () {
		return fileCRC;
	}

	public void setTotalFileSize(Long totalFileSize) {
		this.totalFileSize = totalFileSize;
	}
	public long getTotalFileSize() {
		// Returns 0 while no size has been set.
		return (totalFileSize != null) ? totalFileSize : 0;
	}
	
	public void setTotalDownloaded(Long totalDownloaded) {
		this.totalDownloaded = totalDownloaded;
	}
	public long getTotalDownloaded() {
		return totalDownloaded;
	}
	
	public int getTotalSessions () {
		return totalSessions;
	}
	
	public void setTotalSessions (int totalSessions) {
		this.totalSessions = totalSessions;
	}
	
	public int getSessionsRemaining () {
		return sessionsRemaining;
	}
	
	public void setSessionsRemaining (int sessionsRemaining) {
		this.sessionsRemaining = sessionsRemaining;
	}
}
