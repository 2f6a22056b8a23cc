package niva.com.cameraupload.a;

/**
 * Exception that carries an ErrorInfo built from an error code and extra text; all four
 * constructors lead to the last one, which uses the ErrorInfo's message as the exception message.
 */
public class CameraUploadException extends Exception {

    ErrorInfo errorInfo;

    public CameraUploadException(int errorCode, String extraInfo) {
        this(new ErrorInfo(errorCode, extraInfo));
    }

    public CameraUploadException(int errorCode, String extraInfo, Exception cause) {
        this(new ErrorInfo(errorCode, extraInfo), cause);
    }

    public CameraUploadException(ErrorInfo errorInfo) {
        this(errorInfo, null);
    }

    public CameraUploadException(ErrorInfo errorInfo, Exception cause) {
        // The errorInfo argument must not be null, since its message is read here.
        super(errorInfo.getMessage(), cause);
        this.errorInfo = errorInfo;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }
}
