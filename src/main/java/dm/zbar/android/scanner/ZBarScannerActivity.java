package dm.zbar.android.scanner;

import com.obrotro.scanner.CameraXScannerActivity;

/**
 * The camera scanner under its older name: the same job as {@link CameraXScannerActivity} (scan
 * with the back camera, return the value in "SCAN_RESULT").
 */
public class ZBarScannerActivity extends CameraXScannerActivity implements ZBarConstants {
}
