/*
 * A stateless screen: the list and the scan flag come from the caller, and every change goes back
 * through the callbacks. A tap on the button calls onScanStarted and launches the camera activity
 * for a result, but only while shouldScan is false. The result callback always calls
 * onScanStopped, then passes the SCAN_RESULT string to onAdd on RESULT_OK.
 */
package com.obrotro.ui.compose.screens

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obrotro.data.QRCodeItem
import com.obrotro.scanner.CameraXScannerActivity
import com.obrotro.ui.compose.components.BarcodeListItem
import com.obrotro.ui.theme.PrimaryGreen

/**
 * The scanned items (one row per item number, removed one at a time by the row's button) and a button
 * that opens the camera scanner; a scanned code goes to onAdd.
 */
@Composable
fun BarcodeScannerScreen(
    innerPadding: PaddingValues,
    barcodeMap: Map<String, QRCodeItem>,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit,
    shouldScan: Boolean,
    onScanStopped: () -> Unit,
    onScanStarted: () -> Unit
) {
    val context = LocalContext.current
    // onScanStopped also runs on cancel or when no code comes back, so the caller can clear its
    // flag whatever the outcome.
    val scanner = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onScanStopped()
        val code = result.data?.getStringExtra("SCAN_RESULT")
        if (result.resultCode == Activity.RESULT_OK && code != null) onAdd(code)
    }

    Column(modifier = Modifier.padding(innerPadding).fillMaxSize().padding(12.dp)) {
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Rows are keyed by map key so they keep their identity as entries are removed. The
            // key, not the shown value, goes to onRemove.
            items(barcodeMap.entries.toList(), key = { it.key }) { (key, item) ->
                BarcodeListItem(barcode = item.qrCodeValue, onDelete = { onRemove(key) }, amount = item.count)
            }
        }
        Button(
            onClick = {
                if (!shouldScan) {
                    // shouldScan guards against a second launch while the scanner is already open.
                    onScanStarted()
                    scanner.launch(Intent(context, CameraXScannerActivity::class.java))
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryGreen)
        ) {
            Text("Scannen")
        }
    }
}
