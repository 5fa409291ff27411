/*
 * Collects scanned codes into a counted map keyed by item number and sends them to a server as
 * negative shipping quantities. The scanner screen changes the map through the addBarcode and
 * removeBarcode lambdas. The top bar's check button opens a confirm dialog that calls
 * sendBarcodeList, and a successful, non-empty reply navigates to "success", whose screen finishes
 * the activity. State is held with rememberSaveable, and going back with a non-empty map asks
 * before leaving.
 */
package com.obrotro.ui.compose.screens

import android.app.Activity
import android.util.Log
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.obrotro.data.QRCodeItem
import com.obrotro.data.connection.Connection
import com.obrotro.data.network.RetrofitInstance
import com.obrotro.data.network.ShippingDto
import com.obrotro.data.network.ShippingResponse
import com.obrotro.ui.theme.White as white
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrackCodeBasicApp(navController: NavHostController = rememberNavController()) {
    val context = LocalContext.current
    // Null when the context is not an Activity; every activity?.finish() below then does nothing.
    val activity = context as? Activity

    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    // A route such as "success/x" is cut to "success". With no back stack entry, null.toString()
    // gives "null", which is not "success", so the top bar stays visible.
    val currentRoute = currentBackStackEntry?.destination?.route?.substringBefore("/").toString()

    // States mit rememberSaveable → überleben Screen Changes
    var showConfirmDialog by rememberSaveable { mutableStateOf(false) }
    var showCancelDialog by rememberSaveable { mutableStateOf(false) }
    // Keyed by the item number part of the code, not the full code, so codes differing only in
    // type or variant share one entry.
    var barcodeMap by rememberSaveable { mutableStateOf<Map<String, QRCodeItem>>(emptyMap()) }
    // While true the top bar is hidden; the scanner screen sets it through the last two lambdas.
    var shouldScan by rememberSaveable { mutableStateOf(false) }

    fun addBarcode(barcode: String) {
        // barcode: A_35126_WEISS
        // barcodeValues: [A, 35126, WEISS]
        // type: A
        // itemNumber: 35126
        // vartype: WEISS
        val barcodeValues = barcode.split("_")
        // Codes without an underscore, of a type other than "A" or "G" (invisible characters
        // removed) or whose item number is no Int once its non-digits are stripped can't be sent:
        // they are logged and ignored; the map stays unchanged.
        if (barcodeValues.size < 2
            || barcodeValues[0].replace(Regex("[\uFEFF\u200B\u200C\u200D\u2060]"), "") !in listOf("A", "G")
            || barcodeValues[1].replace(Regex("[^0-9]"), "").toIntOrNull() == null) {
            Log.e("MANUEL", "Ungültiger QR-Code Format: $barcode")
            return
        }
        // Only used in the log; unlike the check above, it keeps any invisible characters.
        val type = barcodeValues[0]
        val itemNumber = barcodeValues[1]
        // Empty for a two-part code such as "A_35126".
        val vartype = if (barcodeValues.size > 2) barcodeValues[2] else ""
        // A fresh copy is assigned back so Compose sees a new state value; changing the held map
        // in place would not trigger recomposition.
        val updatedMap = barcodeMap.toMutableMap()

        val existing = updatedMap[itemNumber]

        // Example: A_35126_WEISS gives count 1. A_35126 then makes it count 2 but keeps the WEISS
        // code. G_35126_ROT makes it count 3 and stores the G code.
        if (existing != null) {
            if (vartype.isNotEmpty()) {
                updatedMap[itemNumber] = existing.copy(qrCodeValue = barcode, count = existing.count + 1)
            } else {
                updatedMap[itemNumber] = existing.copy(count = existing.count + 1)
            }
        } else {
            updatedMap[itemNumber] = QRCodeItem(barcode, 1)
        }

        barcodeMap = updatedMap

        Log.d(
            "MANUEL",
            "barcode: $barcode, type: $type, itemNumber: $itemNumber, barcodeMap: $barcodeMap"
        )
    }

    // The argument is matched against map keys, so it must be the item number key. A count of 2
    // drops to 1, a count of 1 removes the entry, and an unknown key leaves the contents
    // unchanged.
    fun removeBarcode(barcode: String) {
        val updatedMap = barcodeMap.toMutableMap()
        val existing = updatedMap[barcode]
        if (existing != null) {
            if (existing.count > 1) {
                updatedMap[barcode] = existing.copy(count = existing.count - 1)
            } else {
                updatedMap.remove(barcode)
            }
        }
        barcodeMap = updatedMap
    }

    fun sendBarcodeList(barcodeMapIn: Map<String, QRCodeItem>) {
        val api = RetrofitInstance.api

        // One timestamp, in the pattern year-month-day hour:minute:second, is shared by every
        // entry of this send.
        val formattedDate = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.getDefault()
        ).format(Date())

        val shippingData = barcodeMapIn.map { (key, value) ->
            val barcodeValues = value.qrCodeValue.split("_")
            // The type comes from the stored code, so a merged entry is sent with the type of
            // whichever code was kept; addBarcode lets in only "A" and "G". Invisible characters
            // (byte order mark, zero-width marks) are removed before matching "A" or "G".
            val safeCode = barcodeValues[0]
                .replace("\uFEFF", "")
                .replace("\u200B", "")
                .replace("\u200C", "")
                .replace("\u200D", "")
                .replace("\u2060", "")

            // Non-digits are stripped from the key; addBarcode lets in only keys that give an Int.
            val itemNumber = key.replace(Regex("[^0-9]"), "").toInt()
            val isElectroNumeric = when (safeCode) {
                "A" -> false
                "G" -> true
                else -> throw IllegalArgumentException("Ungültiger QR-Code Typ: $safeCode")
            }
            // The sign is forced negative: a count of 3 is sent as -3.
            val quantity = -1 * abs(value.count) // Minus-Wert

            ShippingDto(
                itemNumber = itemNumber,
                quantity = quantity,
                datetime = formattedDate,
                isElectroNumeric = isElectroNumeric
            )
        }

        // A token must already be stored in Connection before sending; a null token throws here
        // before any request is made.
        val token = Connection.getInstance().token!!
        // The request runs asynchronously. These callbacks fire after the confirm dialog has
        // already closed.
        api.sendShippingData(token, shippingData).enqueue(object : Callback<ShippingResponse> {
            override fun onResponse(call: Call<ShippingResponse>, response: Response<ShippingResponse>) {
                // Only a successful response with a body leads to the success screen. The map is
                // not cleared, so it stays as sent.
                if (response.isSuccessful) {
                    response.body()?.let {
                        navController.navigate("success")
                    } ?: Toast.makeText(context, "Leere Antwort", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "Fehler: ${response.code()}", Toast.LENGTH_SHORT).show()
                }
            }

            // On network failure the map is kept, so the user can press send again.
            override fun onFailure(call: Call<ShippingResponse>, t: Throwable) {
                Toast.makeText(context, "Netzwerkfehler: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }

    // TopBar Logik
    Scaffold(
        topBar = {
            if (!shouldScan && currentRoute != "success") {
                // Hidden during scanning and on the success screen, so back and send are only
                // reachable from the list view.
                TopAppBar(
                    title = { },
                    navigationIcon = {
                        IconButton(
                            onClick = {
                                if (barcodeMap.isEmpty()) {
                                    // With nothing scanned there is nothing to lose, so the app
                                    // closes without asking.
                                    activity?.finish()
                                } else {
                                    showCancelDialog = true
                                }
                            }
                        ) {
                            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                        }
                    },
                    actions = {
                        if (barcodeMap.isNotEmpty()) {
                            // Shown only for a non-empty map, so the UI never sends an empty list.
                            IconButton(onClick = { showConfirmDialog = true }) {
                                Icon(imageVector = Icons.Default.Check, contentDescription = "Senden")
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = white)
                )
            }
        },
    ) { innerPadding ->
        // ---------------- Navigation ----------------
        NavHost(navController = navController, startDestination = "scan") {
            // The argument order is: padding, map, add, remove, the scan flag, the lambda setting
            // it false, then the one setting it true.
            composable("scan") {
                BarcodeScannerScreen(innerPadding, barcodeMap,
                    { addBarcode(it) },
                    { removeBarcode(it) },
                    shouldScan,
                    { shouldScan = false },
                    { shouldScan = true }
                )
            }
            composable("success") {
                // Finishing the activity ends the flow after a successful send.
                SuccessScreen { activity?.finish() }
            }
        }
    }

    // ---------------- Dialoge ----------------
    if (showConfirmDialog) {
        // Sends the map as it is at the moment of the click, then closes at once without waiting
        // for the reply.
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    sendBarcodeList(barcodeMap)
                    showConfirmDialog = false
                }) {
                    Text("Senden")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialog = false }) {
                    Text("Abbrechen")
                }
            },
            title = { Text("Lieferschein erstellen") },
            text = { Text("Möchtest du den Lieferschein erstellen?") }
        )
    }

    if (showCancelDialog) {
        // Confirming finishes the activity and discards the scanned map.
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    activity?.finish()
                    showCancelDialog = false
                }) {
                    Text("Ja")
                }
            },
            dismissButton = {
                TextButton(onClick = { showCancelDialog = false }) {
                    Text("Abbrechen")
                }
            },
            title = { Text("App wirklich verlassen?") },
            text = { Text("Möchtest du die App wirklich verlassen?") }
        )
    }
}
