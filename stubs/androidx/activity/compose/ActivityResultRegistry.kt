// Stand-in for androidx.activity:activity-compose's rememberLauncherForActivityResult: registers the
// contract once with the ComponentActivity of LocalContext; the result goes to the latest onResult.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ActivityResultLauncher<I> {
    val current = rememberUpdatedState(onResult)
    val activity = LocalContext.current as ComponentActivity
    // Unlike the library, this registration is never unregistered when the call leaves the
    // composition.
    return remember(contract) { activity.registerForActivityResult(contract) { current.value(it) } }
}
