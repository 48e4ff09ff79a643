/*
 * Finer-grained steps within a task, such as listing, selecting, transferring and clearing files,
 * upload stages, reboot, location and satellite upload, and individual characteristic reads and
 * writes.
 */
package com.sytevel.core.sync.sdk;

public enum TRCTaskSubType {

    kTRCTaskSubTypeStopDownload,
    kTRCTaskSubTypeListFiles,
    kTRCTaskSubTypeSelectFile,
    kTRCTaskSubTypeTransferFile,
    kTRCTaskSubTypeGetFileInfo,
    kTRCTaskSubTypeClearFile,
    kTRCTaskSubTypeSetUploadFile,
    kTRCTaskSubTypeUploadFile,
    kTRCTaskSubTypeCompleteUpload,
    kTRCTaskSubTypeCloseUploadFile,
    kTRCTaskSubTypeReboot,
    kTRCTaskSubTypeUploadLocation,
    kTRCTaskSubTypeUploadSatellite,
    /**
     * The CharRead and CharWrite entries name single characteristic operations, while the entries
     * above name file and upload steps.
     */
    kTRCTaskSubTypeCharReadStatus,
    kTRCTaskSubTypeCharReadFiles,
    kTRCTaskSubTypeCharReadBattery,
    kTRCTaskSubTypeCharReadFirmware,
    kTRCTaskSubTypeCharReadEDR,
    kTRCTaskSubTypeCharWriteEDR,
    kTRCTaskSubTypeCharWriteRecording,
    kTRCTaskSubTypeCharWriteClearFiles

}
