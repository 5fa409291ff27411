/*
 * Lets the user type or camera-scan a loading-point ID, looks up the matching shipments through
 * DataManager, shows one list row per group reference and stores every match in the shared Scan
 * singleton. Each lookup first empties both the list and Scan, so only the latest lookup's
 * shipments remain. The Next button stays hidden until a lookup finds shipments; choosing submit
 * then runs readyOnDone. That step reads the shipments back from Scan and passes the barcodes that
 * fail the track-code check, together with the statusId taken from the launching intent, to
 * DirectStatus. It then opens JobsActivity filtered to pickup.
 */
package com.obrotro.ui.scan

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ListView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.obrotro.R
import com.obrotro.data.DataManager
import com.obrotro.data.model.language.L
import com.obrotro.data.model.shipment.Shipment
import com.obrotro.data.scan.DirectStatus
import com.obrotro.data.scan.Scan
import com.obrotro.scanner.CameraXScannerActivity
import com.obrotro.ui.base.TCActivity
import com.obrotro.ui.jobs.JobsActivity
import com.obrotro.ui.jobs.JobsAdapter
import com.obrotro.ui.jobs.JobsAdapter.OnJobItemClickListener
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler
import com.obrotro.ui.navbar.implementation.NavigationBar

class LadestellenScanActivity : TCActivity(), OnJobItemClickListener, NavigationBarButtonHandler {

    private lateinit var adapter: JobsAdapter

    private lateinit var lvShipments: ListView

    private lateinit var dataManager: DataManager

    private var statusId: Long? = null

    private lateinit var scanLauncher: ActivityResultLauncher<Intent>

    private lateinit var navBar: NavigationBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ladestellen_scan)

        lvShipments = findViewById(R.id.lvShipments)
        navBar = findViewById(R.id.navBar)

        adapter = JobsAdapter(this, this)
        lvShipments.adapter = adapter

        dataManager = DataManager.getInstance()

        // Long-Wert aus dem Intent-Extra abrufen
        val extras = intent.extras
        if (extras != null) {
            // If the extras exist but hold no "statusId" key, getLong returns 0, so statusId is
            // then 0 rather than null.
            statusId = extras.getLong("statusId")
        }

        // The launcher is registered in onCreate because registerForActivityResult must be called
        // before the activity is started; the scanner result is handled here.
        scanLauncher =
            registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
                Log.d("ScanResult", "ResultCode: ${result.resultCode}")
                if (result.data == null) {
                    Log.d("ScanResult", "Result data is null")
                }
                if (result.resultCode == RESULT_OK) {
                    // loadShipments returns Unit, which is non-null, so the toast after the elvis
                    // shows only when the result intent or its SCAN_RESULT extra is missing.
                    result.data?.getStringExtra("SCAN_RESULT")?.let { loadShipments(it) }
                        ?: Toast.makeText(
                            this@LadestellenScanActivity,
                            "Kein Scan-Ergebnis",
                            Toast.LENGTH_LONG
                        ).show()
                } else {
                    Toast.makeText(this@LadestellenScanActivity, "Scan abgebrochen", Toast.LENGTH_SHORT)
                        .show()
                }
            }

        val trackingInputLayout =
            findViewById<TextInputLayout>(R.id.barcode_input_layout)
        val trackingInput = findViewById<TextInputEditText>(R.id.barcode_input)

        // Im endIconOnClickListener die Scan-Activity starten
        trackingInputLayout.setEndIconOnClickListener {
            val intent =
                Intent(this@LadestellenScanActivity, CameraXScannerActivity::class.java)
            scanLauncher.launch(intent)
        }

        // On the Done action with non-blank text, the trimmed text is looked up, the field is
        // cleared and the keyboard hidden. Done is consumed even when the text is blank; other
        // actions return false so default handling continues.
        trackingInput.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Wenn etwas eingetragen ist
                if (trackingInput.getText().toString().isNotBlank()) {
                    loadShipments(trackingInput.getText().toString().trim())
                    // Eingabefeld zurücksetzen
                    trackingInput.setText("")
                    val imm =
                        this@LadestellenScanActivity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
                return@setOnEditorActionListener true
            }
            false
        }

        navBar.setButtonHandler(this)
        // Next stays hidden until loadShipments finds at least one shipment.
        navBar.disableEnableNextButton(false, View.GONE)
        navBar.setTitle(getString(R.string.ladestellenScanTitle))
    }

    override fun onResume() {
        super.onResume()

        Log.d("LadestellenScanActivity", "onResume aufgerufen")
    }

    /**
     * The adapter and Scan are cleared before the query, so a lookup that finds nothing leaves
     * both empty.
     */
    private fun loadShipments(ladestellenID: String) {
        adapter.clear()

        Scan.getInstance().removeShipments()

        // Jobs aus der Datenbank holen
        val ladestellenIDShipments = dataManager.getShipmentsByLadestellenID(ladestellenID)

        if (!ladestellenIDShipments!!.isEmpty()) {
            navBar.disableEnableNextButton(true, View.VISIBLE)

            // Alle Shipments abarbeiten, je Gruppenreferenz einmal in der Liste im UI anzeigen und alle dann in der Scan-Klasse abspeichern
            val groupIdSet: MutableSet<String> = LinkedHashSet()
            for (s in ladestellenIDShipments) {
                if (!groupIdSet.contains(s.groupReference)) {
                    adapter.addItem(s)
                    groupIdSet.add(s.groupReference)
                }
            }

            adapter.notifyDataSetChanged()

            Scan.getInstance().addAllShipments(ladestellenIDShipments)

            Toast.makeText(
                this,
                "Scan-Ergebnis: " + ladestellenID + " hat " + ladestellenIDShipments.size + " Einträge in der lokalen DB gefunden",
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(
                this,
                "Keine Einträge für $ladestellenID gefunden",
                Toast.LENGTH_LONG
            ).show()

            // The dialog is shown in addition to the toast, with the searched ID put into the
            // string resource.
            showDispoDialog(ladestellenID)
        }
    }

    private fun showDispoDialog(ladestellenID: String?) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Hinweis")
        builder.setMessage(this.getString(R.string.ladestellenID_not_found, ladestellenID))
        builder.setPositiveButton(
            "OK"
        ) { dialog, which -> dialog.dismiss() }

        val alertDialog = builder.create()
        alertDialog.show()
    }

    override fun onNotAcceptedItemClicked() {
    }

    override fun onLongClick(shipment: Shipment?) {
        Toast.makeText(
            this@LadestellenScanActivity,
            "Shipment ausgewählt: " + shipment?.shipmentId,
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onAcceptedItemClicked(shipment: Shipment?) {
        Toast.makeText(
            this@LadestellenScanActivity,
            "Shipment ausgewählt: " + shipment?.shipmentId,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Delegates to the activity's normal back handling.
     */
    override fun navigationBarBackButtonClicked() {
        this.onBackPressed()
    }

    override fun navigationBarNextButtonClicked() {
        val choiceItems: MutableList<String?> = ArrayList()
        choiceItems.add(this.getString(R.string.ladestellenScanSubmit))
        choiceItems.add(this.getString(R.string.back))

        // The callback matches the chosen label against the resource strings rather than the
        // index, so only these two labels trigger an action.
        this@LadestellenScanActivity.showAlert(
            L.get("tcl_choice"),
            choiceItems
        ) { index ->
            if (choiceItems[index] == this.getString(R.string.ladestellenScanSubmit)) {
                this.readyOnDone()
            } else if (choiceItems[index] == this.getString(R.string.back)) {
                this.rejectAlert()
            }
        }
    }

    override fun navigationBarExtraButtonClicked() {
        TODO("Not yet implemented")
    }

    /**
     * Runs after the user picks submit in the Next-button dialog and works on the shipments that
     * the last successful lookup placed in Scan.
     */
    override fun readyOnDone() {
        // Barcodes der Shipments sammeln, die nicht Status 7 haben und deren Tracking-Code die Prüfung nicht besteht
        val barcodes: MutableList<String> = ArrayList()

        for (shipment in Scan.getInstance().shipmentList) {
            // Shipments with no status or with any status other than 7 are checked; the others are
            // skipped.
            if (shipment.statusId == null || shipment.statusId != 7) {
                if (!shipment.checkTrackCode(shipment.barcodeLabel)) {
                    barcodes.add(shipment.barcodeLabel)
                }
            }
        }

        // Without a statusId, the collected barcodes are not used and the screen stays open.
        if (statusId != null) {
            // The status and barcodes are set before ready() so that the call sees both. toInt
            // keeps only the low 32 bits of the Long.
            DirectStatus.getInstance().setStatus(statusId!!.toInt())
            DirectStatus.getInstance().setBarcodes(barcodes)

            DirectStatus.getInstance().ready()

            // Zurück zur JobsActivity mit dem Filter "pickup"
            val intent = Intent(
                applicationContext,
                JobsActivity::class.java
            )

            // Titel des "Zurück"-Buttons
            intent.putExtra(
                "backButtonTitle",
                this.getString(R.string.back)
            )

            // Filter auf "pickup" setzen
            intent.putExtra("filter", "pickup")

            // JobsActivity receives the back-button title and the "pickup" filter as extras.
            this.startActivity(intent)
        }
    }
}
