package dm.zbar.android.scanner;

/**
 * Marks the camera scanners of this package. They answer with RESULT_OK and the scanned value in
 * the "SCAN_RESULT" extra, or with RESULT_CANCELED and an "ERROR_INFO" extra.
 */
public interface ZBarConstants {
}
