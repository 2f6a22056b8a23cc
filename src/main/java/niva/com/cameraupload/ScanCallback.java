/*
 * Declares the callbacks through which scan and copy work reports messages, per-file progress,
 * history changes and the start and end of each phase.
 */
package niva.com.cameraupload;

public interface ScanCallback {
        void showMessage(String message);
        void onFileProgress(String uploaded, String totalSize, String fileUploaded, String fileSize, String fileNumber, String filesTotal);
        void onHistoryChanged();
        void onScanFinished();
        void onCopyStarted();
        void onCopyProgress();
}
