package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Host stand-in for a SurfaceView's surface under Robolectric. On a device lockCanvas() gives a
 * canvas the size of the surface, or null while there is no surface yet, where Robolectric's own
 * holder always gives null: this holder gives a canvas over a Bitmap of the view's size once the
 * view has one, and keeps the frame posted last, with the shapes drawn on it (Robolectric's legacy
 * canvas does not record points, nor ovals given by their edges).
 */
@Implements(SurfaceView.class)
public class SurfaceStandIn extends ShadowSurfaceView {

    @RealObject private SurfaceView view;
    private final Holder holder = new Holder();

    @Override
    @Implementation
    public SurfaceHolder getHolder() {
        return holder;
    }

    /** The frame last posted to the surface, or null. */
    public Frame posted() {
        return holder.posted;
    }

    class Holder extends FakeSurfaceHolder {
        Frame posted;

        @Override
        public Canvas lockCanvas() {
            if (view.getWidth() == 0 || view.getHeight() == 0) return null;
            return new Frame(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Any Frame is kept, locked or not, where Android's Surface throws
            // IllegalArgumentException for a canvas other than the one it locked.
            posted = (Frame) canvas;
        }
    }

    /** One shape drawn on a frame: "points" or "oval", its colour and its coordinates. */
    public record Shape(String kind, int color, float[] coordinates) { }

    public static class Frame extends Canvas {
        public final List<Shape> shapes = new ArrayList<>();

        Frame(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void drawPoints(float[] points, Paint paint) {
            shapes.add(new Shape("points", paint.getColor(), points.clone()));
            super.drawPoints(points, paint);
        }

        @Override
        public void drawOval(float left, float top, float right, float bottom, Paint paint) {
            shapes.add(new Shape("oval", paint.getColor(), new float[] {left, top, right, bottom}));
            super.drawOval(left, top, right, bottom, paint);
        }
    }
}
