package io.telvitor.qrcodegen;

/** Thrown when the supplied data does not fit any QR code version. */
public class DataTooLongException extends IllegalArgumentException {
    public DataTooLongException() { super(); }
    public DataTooLongException(String message) { super(message); }
}
