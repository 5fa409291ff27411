/*
 * Hosts the Compose screen TrackCodeBasicApp as this activity's whole content, with no views or
 * state of its own.
 */
package com.obrotro.ui.scan

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.obrotro.ui.compose.screens.TrackCodeBasicApp

class OutgoingGoodsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TrackCodeBasicApp()
        }
    }
}
