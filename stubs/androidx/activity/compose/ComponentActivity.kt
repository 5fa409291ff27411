// Stand-in for androidx.activity:activity-compose (ComponentActivity.setContent): the content view
// becomes a ComposeView that runs the composition for this Activity.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    // Never reuses an existing ComposeView, unlike the library.
    setContentView(ComposeView(this).apply { setContent(content) })
}
