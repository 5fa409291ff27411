// Stand-in for compose-ui's Android resource readers (desktop Compose has only path-based ones):
// strings and drawables by the app's resource id, read through LocalContext.
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalContext
import org.jetbrains.skia.Image

@Composable
fun stringResource(id: Int): String = LocalContext.current.resources.getString(id)

/** Bitmap drawables only (PNG, JPEG, WebP): the encoded file is decoded by Skia. */
@Composable
fun painterResource(id: Int): Painter {
    val resources = LocalContext.current.resources
    return remember(id) {
        BitmapPainter(resources.openRawResource(id).use { Image.makeFromEncoded(it.readBytes()) }.toComposeImageBitmap())
    }
}
