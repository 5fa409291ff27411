// Stand-in for androidx.camera.view.PreviewView (CameraX): a plain view that shows the picture of
// the camera its Preview is bound to.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    private final ImageView picture;

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        picture = new ImageView(context);
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(picture);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return picture::setImageBitmap;
    }
}
