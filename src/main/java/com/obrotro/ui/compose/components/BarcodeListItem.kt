/*
 * Renders one row of a barcode list: a gray quantity and "x", a name taken from the barcode
 * string, and a red button at the right end. It holds no state; the caller passes the count and
 * the callback, and the button only invokes onDelete, with its icon chosen by the count.
 */
package com.obrotro.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrotro.R
import com.obrotro.ui.theme.TCLightGray
import com.obrotro.ui.theme.TextBlack

@Composable
fun BarcodeListItem(
    barcode: String,
    onDelete: () -> Unit,
    amount: Int
) {
    // The bottom padding comes before the background, so it leaves an uncolored gap between
    // stacked rows, while the 12dp after it pads inside the gray area.
    Row(
        modifier = Modifier
            .fillMaxWidth() // Breite für die Listen Cards
            .padding(bottom = 4.dp)
            .background(TCLightGray)
            .padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Fixed width with right alignment keeps the "x" in the same column for one- and
            // two-digit counts.
            Text(
                text = amount.toString(),
                modifier = Modifier.width(24.dp),
                color = Color.Gray,
                fontSize = 18.sp,
                textAlign = TextAlign.Right,
                maxLines = 1
            )
            Text(
                text = "x",
                modifier = Modifier.width(20.dp),
                color = Color.Gray,
                fontSize = 18.sp
            )

            // Takes the third underscore-separated part. "a_b_c" and "a_b_c_d" both give "c",
            // while the preview's "1_Jinko Solar 445W" has only two parts and shows "Unbekannt".
            val displayName = barcode.split("_").getOrNull(2) ?: "Unbekannt"
            Text(
                text = displayName,
                color = TextBlack,
                fontSize = 18.sp)
        }
        IconButton(onClick = onDelete) {
            // Above one the remove icon is shown (amount 3 → remove, amount 1 → trash), but both
            // call the same onDelete.
            if (amount > 1) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_remove),
                    contentDescription = "Entfernen",
                    tint = Color.Red
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Entfernen",
                    tint = Color.Red
                )
            }
        }
    }
}

/**
 * Preview with a count above one, so it shows the remove icon.
 */
@Preview
@Composable
fun PreviewBarcodeListItem() {
    BarcodeListItem(
        barcode = "1_Jinko Solar 445W",
        onDelete = {},
        amount = 3

    )
}
