package com.adventnet.me.opmanager.wmi;

/**
 * Raised when WMI data can't be fetched: the native library is not loaded or the query failed.
 */
public class WMIDataException extends Exception {

    private String message;
    private String errorCode;

    public WMIDataException(String message) {
        super(message);
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the field, so a message given to setMessage replaces the one given to the
     * constructor.
     */
    @Override
    public String getMessage() {
        return message;
    }
}
