// Stand-in for compose-ui's Android ComposeView: a View that runs its composition in JetBrains'
// ImageComposeScene (desktop Compose) on the main thread, renders a frame from Choreographer while the
// scene has work, draws the last frame in onDraw and hands touches to the scene as pointer events.
package androidx.compose.ui.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.Dispatchers

class ComposeView(context: Context) : View(context) {
    private var content: @Composable () -> Unit = {}
    /**
     * Restores nothing and is never asked to save, so saveable state is lost when the activity is
     * recreated, unlike the library.
     */
    private val saveableRegistry = SaveableStateRegistry(null) { true }
    private val main = Handler(Looper.getMainLooper())
    private var framePosted = false
    private var applyObserver: ObserverHandle? = null
    private var image: org.jetbrains.skia.Image? = null

    /** The scene, made at the view's first size. */
    var scene: ImageComposeScene? = null
        private set

    fun setContent(content: @Composable () -> Unit) {
        this.content = content
        scene?.setContent { Provide() }
        scheduleFrame()
    }

    @Composable
    private fun Provide() {
        // The owners come from casting the context, so a context that is not the activity throws
        // ClassCastException; the library reads them from the view tree.
        CompositionLocalProvider(
            LocalContext provides context,
            LocalLifecycleOwner provides context as LifecycleOwner,
            LocalViewModelStoreOwner provides context as ViewModelStoreOwner,
            LocalSaveableStateRegistry provides saveableRegistry,
            content = content
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (w == 0 || h == 0) return
        val current = scene
        if (current == null) {
            scene = ImageComposeScene(w, h, Density(resources.displayMetrics.density), Dispatchers.Main) { Provide() }
            applyObserver = Snapshot.registerApplyObserver { _, _ -> main.post { scheduleFrame() } }
        } else {
            current.constraints = Constraints.fixed(w, h)
        }
        scheduleFrame()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        applyObserver?.dispose()
        applyObserver = null
        image?.close()
        image = null
        // After detach, only a later size change builds the scene again, where the library
        // composes again on reattach.
        scene?.close()
        scene = null
    }

    private fun scheduleFrame() {
        if (framePosted || scene == null) return
        framePosted = true
        Choreographer.getInstance().postFrameCallbackDelayed({ frame(it) }, FRAME_MS)
    }

    private fun frame(frameTimeNanos: Long) {
        framePosted = false
        val current = scene ?: return
        image?.close()
        image = current.render(frameTimeNanos)
        invalidate()
        if (current.hasInvalidations()) scheduleFrame()
    }

    override fun onDraw(canvas: Canvas) {
        val pixels = image?.toComposeImageBitmap()?.toPixelMap() ?: return
        canvas.drawBitmap(Bitmap.createBitmap(pixels.buffer, pixels.width, pixels.height, Bitmap.Config.ARGB_8888), 0f, 0f, null)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val current = scene ?: return false
        // Only the first pointer is sent; multi-touch pointer actions return false.
        val type = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> PointerEventType.Press
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> PointerEventType.Release
            MotionEvent.ACTION_MOVE -> PointerEventType.Move
            else -> return false
        }
        current.sendPointerEvent(type, Offset(event.x, event.y), timeMillis = event.eventTime, type = PointerType.Touch)
        scheduleFrame()
        return true
    }

    private companion object {
        const val FRAME_MS = 16L
    }
}
