/*
 * Lets the user pick a tour from the server's list and switch the device to it. onCreate starts
 * loadTours once and shows the result in TourSelectionScreen. A tap stores the tour in
 * selectedTour and opens a confirm dialog. Confirming runs a chain of calls: updateTourRelation
 * sends the choice with a PUT, getCurrentTour reads the tour back and stores it, and
 * refreshDeviceConfigAfterTourSwitch reloads the device data and closes the activity. selectedTour
 * is the state these steps share, and the dialog and PUT read it at the time they run.
 */
package com.obrotro.ui.compose.screens

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.obrotro.R
import com.obrotro.data.DataManager
import com.obrotro.data.connection.TCJsonAsyncClient
import com.obrotro.data.connection.TCJsonHttpResponseHandler
import com.obrotro.data.model.chargingtypes.ChargingTypes
import com.obrotro.data.model.language.L
import com.obrotro.data.model.settings.SettingsFromDB
import com.obrotro.data.model.shipmentvars.ShipmentVars
import com.obrotro.data.userdata.KeyValueStorage
import com.obrotro.ui.base.TCActivity
import com.obrotro.ui.tour.Tour
import com.obrotro.utilities.alert.TCAlertListener

import org.apache.http.Header
import org.apache.http.entity.StringEntity
import org.apache.http.message.BasicHeader
import org.json.simple.JSONArray
import org.json.simple.JSONObject

class TourComposeActivity : TCActivity() {

    /**
     * Set by the auto-select in the load callback and by a tap on a tour. It is a plain field, not
     * Compose state, so changing it does not recompose the screen.
     */
    private var selectedTour: Tour? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // Starts empty so the screen can draw before the response arrives. Assigning it in the
            // load callback triggers a recomposition.
            var tours by remember { mutableStateOf<List<Tour>>(emptyList()) }

            // The Unit key runs the effect only when it first enters composition, so
            // recompositions do not reload the tours.
            LaunchedEffect(Unit) {
                loadTours { loadedTours ->
                    tours = loadedTours
                    // Auto-select current tour by ID
                    val currentTour = findCurrentTourInList(loadedTours)
                    if (currentTour != null) {
                        log("Auto-selecting current tour: " + currentTour.label)
                        selectedTour = currentTour
                    }
                }
            }

            // currentTour is computed again on every recomposition, and each time it reads the
            // tour from DataManager.
            TourSelectionScreen(
                tours = tours,
                onTourSelected = { tour ->
                    selectedTour = tour
                    commitDialog()
                },
                onDismiss = { finish() },
                currentTour = findCurrentTourInList(tours)
            )
        }
    }

    private fun findCurrentTourInList(tours: List<Tour>): Tour? {
        // Get current tour from DataManager
        val currentTourJson = DataManager.getInstance().getTour() ?: return null

        // If the stored tour has no "id" key, currentTourId is null. The find below then matches
        // only a tour whose id is also null.
        val currentTourId = currentTourJson["id"]?.toString()
        log("Looking for tour with ID: " + currentTourId)

        // Find tour with matching ID
        return tours.find { tour ->
            tour.id == currentTourId
        }
    }

    private fun loadTours(callback: (List<Tour>) -> Unit) {
        TCJsonAsyncClient().get("TOUR/CURRENT", null, object : TCJsonHttpResponseHandler(this) {
            public override fun onSuccess(statusCode: Int, headers: Array<Header>, response: JSONObject) {
                log("Tour loading response: " + response)
                val toursList = ArrayList<Tour>()

                // The result must be present and its text longer than 3 characters. For example,
                // "{}" has length 2 and is skipped, which leaves the list empty.
                if (response["result"] != null && response["result"].toString().length > 3) {
                    val result = response["result"] as JSONObject
                    log("Result: " + result)

                    // The safe cast means a missing or non-array "tour" entry gives an empty list
                    // instead of an exception.
                    val tourArray = result["tour"] as? JSONArray
                    log("Tour array: " + tourArray)
                    tourArray?.let { array ->
                        for (i in 0 until array.size) {
                            val tourJson = array[i] as JSONObject
                            val tour = Tour(tourJson)
                            // isValid is only logged here. The tour is added to the list either
                            // way.
                            log("Created tour: " + tour.label + ", valid: " + tour.isValid())
                            toursList.add(tour)
                        }
                    }
                }
                log("Final tours list size: " + toursList.size)

                // The callback writes Compose state, so it is posted to the UI thread.
                runOnUiThread {
                    callback(toursList)
                }
            }

            // On failure the screen gets an empty list and a toast shows the server's response
            // text.
            override fun onFailure(statusCode: Int, headers: Array<Header>, responseString: String, throwable: Throwable) {
                runOnUiThread {
                    toast("Fehler beim Laden der Touren: " + responseString)
                    callback(emptyList())
                }
            }
        })
    }

    /**
     * With no tour selected, only a toast is shown.
     */
    private fun commitDialog() {
        selectedTour?.let { tour ->
            showAlert(
                "Möchten Sie die Tour " + tour.label + " übernehmen?",
                arrayOf("Ja", "Nein", getString(R.string.cancel)),
                object : TCAlertListener {
                    override fun onClick(i: Int) {
                        // Only index 0, "Ja", acts. "Nein" and cancel just close the dialog.
                        when (i) {
                            0 -> {
                                updateTourRelation()
                            }
                        }
                    }
                }
            )
        } ?: run {
            toast("Es wurde keine Tour ausgewählt")
        }
    }

    private fun updateTourRelation() {
        selectedTour?.let { tour ->
            val httpClient = TCJsonAsyncClient()
            val params = JSONObject()
            // The request body is {"id": tour.id}. It is sent as UTF-8 with a JSON content type.
            params["id"] = tour.id

            val entity = StringEntity(params.toJSONString(), "UTF-8")
            entity.setContentType(BasicHeader("Content-Type", "application/json"))

            httpClient.put("TOUR/REL", entity, object : TCJsonHttpResponseHandler(this) {
                public override fun onStart() {
                }

                override fun onSuccess(statusCode: Int, headers: Array<Header>, response: JSONObject) {
                    // If the result fails the same length check, nothing happens: no toast appears
                    // and the activity stays open.
                    if (response["result"] != null && response["result"].toString().length > 3) {
                        log("get result, start new tour")
                        runOnUiThread {
                            toast("Tour erfolgreich übernommen")
                            // The current tour is fetched only after the server has accepted the
                            // new relation.
                            getCurrentTour()
                        }
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>, responseString: String, throwable: Throwable) {
                    runOnUiThread {
                        toast("Fehler beim Übernehmen der Tour: " + responseString)
                    }
                }

            })
        }
    }

    private fun getCurrentTour() {
        val httpClient = TCJsonAsyncClient()
        httpClient.get("TOUR/REL", null, object : TCJsonHttpResponseHandler(this) {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, response: JSONObject) {
                if (response["result"] != null && response["result"].toString().length > 3) {
                    val result = response["result"] as JSONObject
                    val tourArray = result["tour"] as? JSONArray
                    // The tour array is stored as its JSON text. If "tour" is missing, null is
                    // stored.
                    KeyValueStorage.getInstance().setTour(tourArray?.toString())
                    refreshDeviceConfigAfterTourSwitch()
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>, responseString: String, throwable: Throwable) {
                runOnUiThread {
                    toast("Fehler beim Laden der aktuellen Tour: " + responseString)
                }
            }
        })
    }

    private fun refreshDeviceConfigAfterTourSwitch() {
        // loadDevice runs on a separate thread. If it fails, the error is only logged and the
        // setup below still runs with whatever data DataManager already holds.
        Thread {
            try {
                DataManager.getInstance().loadDevice()
            } catch (e: Exception) {
                log("Tour switch: loadDevice failed: " + e.message)
            }
            runOnUiThread {
                try {
                    val dm = DataManager.getInstance()
                    // The setups run in order (language, settings, shipment variables, charging
                    // types), and then jobs start loading. An exception stops the remaining steps.
                    L.getInstance().setup(dm.getLanguageJson())
                    SettingsFromDB.getInstance().setup(dm.getSettingsJson())
                    ShipmentVars.getInstance().setup(dm.getShipmentVars())
                    ChargingTypes.getInstance().setup(dm.getChargingTypes())
                    dm.loadJobsInBackGround()
                } catch (e: Exception) {
                    log("Tour switch: setup failed: " + e.message)
                } finally {
                    // Because this is in finally, the activity closes even when a setup step
                    // throws.
                    finish()
                }
            }
        }.start()
    }
}
