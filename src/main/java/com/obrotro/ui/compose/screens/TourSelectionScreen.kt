/*
 * A full-screen list with a back arrow that calls onDismiss and one row per tour. Tapping the row
 * or its radio button calls onTourSelected with that tour. The screen holds no selection state:
 * the mark comes only from currentTour, so it moves only when the caller passes a new one.
 */
package com.obrotro.ui.compose.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrotro.ui.tour.Tour

/** The tours to choose from, the current one marked; a tap on a tour hands it to onTourSelected. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TourSelectionScreen(
    tours: List<Tour>,
    onTourSelected: (Tour) -> Unit,
    onDismiss: () -> Unit,
    currentTour: Tour?
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Tour wählen") },
                navigationIcon = {
                    IconButton(onClick = onDismiss) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                }
            )
        }
    ) { innerPadding ->
        LazyColumn(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
            // No key is given, so rows are tracked by position in the list.
            items(tours) { tour ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onTourSelected(tour) }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tours are compared by id, so a different object with the same id is still
                    // marked; with currentTour null, no row is marked.
                    RadioButton(selected = tour.id == currentTour?.id, onClick = { onTourSelected(tour) })
                    Text(tour.label)
                }
            }
        }
    }
}
