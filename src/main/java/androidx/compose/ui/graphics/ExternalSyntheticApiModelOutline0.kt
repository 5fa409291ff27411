/*
 * Static helpers that each build or read one platform object from their arguments: a color filter,
 * an autofill id taken from a compose view, or a translation request builder.
 */
package androidx.compose.ui.graphics

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.view.autofill.AutofillId
import android.view.translation.ViewTranslationRequest
import androidx.compose.ui.platform.AndroidComposeView

/** Outlined calls to platform APIs that are not present on every API level. */
object `Api26Bitmap$$ExternalSyntheticApiModelOutline0` {
    /**
     * Returns a new filter on every call, holding the given color and blend mode.
     */
    @JvmStatic
    fun m(color: Int, blendMode: BlendMode): BlendModeColorFilter {
        return BlendModeColorFilter(color, blendMode)
    }

    @JvmStatic
    fun m(androidComposeView: AndroidComposeView): AutofillId? {
        // The result is nullable, so callers must handle a missing id.
        return androidComposeView.autofillId
    }

    @JvmStatic
    fun m(autofillId: AutofillId, j: Long): ViewTranslationRequest.Builder {
        // The j value is passed unchanged as the builder's second argument.
        return ViewTranslationRequest.Builder(autofillId, j)
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun `m$1`() {
    }

    @JvmStatic
    fun `m$2`() {
    }
}
