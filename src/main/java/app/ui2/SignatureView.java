/*
 * Captures a handwritten signature as a path drawn from touch input and exports it as a Base64
 * PNG. A touch down starts a new stroke at the finger. Move and up events extend the stroke
 * through every batched historical point, then invalidate only the area the new segment covers.
 * onDraw strokes the whole path with a 5-pixel black, round-joined paint, and clear empties it.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class SignatureView extends View {
    public Paint paint;
    public Path path;
    /**
     * Position of the previous event, used as one corner of the next dirty rectangle.
     */
    public float lastX;
    public float lastY;
    /**
     * Reused for every event, and each move or up event overwrites all four edges.
     */
    public final RectF bounds;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Do not draw a line from the last point,
                // just move to the new point.
                path.moveTo(eventX, eventY);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // Compute the dirty area, accounting for any
                // historical points that approximate the line.
                bounds.left = Math.min(lastX, eventX);
                bounds.right = Math.max(lastX, eventX);
                bounds.top = Math.min(lastY, eventY);
                bounds.bottom = Math.max(lastY, eventY);

                // Historical points are samples batched into this event since the previous one.
                // Adding each of them keeps fast strokes smooth and widens the box to include it.
                int n = event.getHistorySize();
                for (int i = 0; i < n; i++) {
                    float historicalX = event.getHistoricalX(i);
                    float historicalY = event.getHistoricalY(i);
                    // else-if is enough because the box starts from two points, so one value
                    // cannot lie both below left and above right.
                    if (historicalX < bounds.left) {
                        bounds.left = historicalX;
                    } else if (historicalX > bounds.right) {
                        bounds.right = historicalX;
                    }
                    if (historicalY < bounds.top) {
                        bounds.top = historicalY;
                    } else if (historicalY > bounds.bottom) {
                        bounds.bottom = historicalY;
                    }

                    path.lineTo(historicalX, historicalY);
                }

                path.lineTo(eventX, eventY);
                // The 2.5 margin is half the 5-pixel stroke width, so the stroke's outer edges are
                // repainted too.
                invalidate((int) (bounds.left - 2.5F), (int) (bounds.top - 2.5F),
                        (int) (bounds.right + 2.5F), (int) (bounds.bottom + 2.5F));
                break;
            default:
                // Other actions, such as cancel, are not handled, and lastX and lastY stay
                // unchanged.
                return false;
        }

        // Remember the updated position so it is ready
        // for the next event.
        lastX = eventX;
        lastY = eventY;

        return true;
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        path = new Path();
        bounds = new RectF();

        // Configure the painting mechanism
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5f);
    }

    public Bitmap scaleBitmap(Bitmap bitmap, int bottom) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float newWidth = bottom;
        // Both axes are scaled by the target width over the current width, which keeps the aspect
        // ratio: a 400×300 bitmap with target 200 becomes 200×150.
        float scale = newWidth / width;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, scaleMatrix, false);
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    /**
     * @return a base64 encoded PNG bitmap or null
     */
    public String getBase64Image() {
        this.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        String ret;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
            // draw renders the view, including the path from onDraw, into the bitmap made at the
            // view's current size.
            draw(canvas);
            Bitmap scaledBitmap = scaleBitmap(bitmap, 200);
            // PNG is lossless, so the quality value 90 has no effect.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
            outputStream.flush();
            byte[] bytes = outputStream.toByteArray();
            // NO_WRAP keeps the Base64 text on a single line.
            String pngBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            ret = pngBase64;
            outputStream.close();
        } catch (Exception ex) {
            // Any failure while drawing, scaling or compressing gives null.
            ret = null;
        }

        this.setDrawingCacheEnabled(false);
        return ret;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
