package niva.com.cameraupload.a;

/**
 * An error code with its extra information; the message joins both.
 */
public class ErrorInfo {
    final int errorCode;
    final String extraInfo;

    public ErrorInfo(int errorCode, String extraInfo) {
        this.errorCode = errorCode;
        this.extraInfo = extraInfo;
    }

    /**
     * A null extra gives only the code, e.g. "Error 6". Otherwise it gives "Error 6: text".
     */
    public String getMessage() {
        return "Error " + errorCode + (extraInfo == null ? "" : ": " + extraInfo);
    }
}
