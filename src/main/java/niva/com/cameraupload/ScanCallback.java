package niva.com.cameraupload;

public interface ScanCallback {
        void onMessage(String message);
        void onFileEvent(String filename, String subfolder, String sizeTxt, String duratTxt, String speedTxt, String warnings);
        void onScanStarted();
        void onScanFinished();
        void onCopyStarted();
        void onCopyFinished();
}
