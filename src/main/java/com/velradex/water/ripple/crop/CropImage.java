/*
 * Lets the user frame part of a picture and overwrites the picture with that part. onCreate
 * decodes the file named in the intent and hands it to CropView, which keeps the frame in picture
 * pixels, shades everything outside it and moves it as the user drags. onSave cuts the framed
 * rectangle out and writes it as a JPEG at quality 95. The result is RESULT_OK only when that
 * write succeeds; an unreadable file, a failed write or Cancel give RESULT_CANCELED.
 */
package com.velradex.water.ripple.crop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velradex.water.ripple.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the picture at "image-path" under a frame of the "aspectX":"aspectY" shape that the user
 * moves over it; Save writes the framed part back to the same path.
 */
public class CropImage extends Activity {

    private String imagePath;
    private Bitmap bitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);
        imagePath = getIntent().getStringExtra("image-path");
        bitmap = BitmapFactory.decodeFile(imagePath);
        // A path that is missing or does not decode ends the activity before any view is set up.
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropView = (CropView) findViewById(R.id.crop_view);
        // The frame is square when the caller gives no aspect.
        cropView.setImage(bitmap, getIntent().getIntExtra("aspectX", 1), getIntent().getIntExtra("aspectY", 1));
    }

    public void onSave(View view) {
        Rect frame = cropView.frame;
        // frame is in the decoded picture's pixels and moveFrame keeps it on the picture, so the
        // cut stays inside the bitmap.
        Bitmap cropped = Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
        try (FileOutputStream out = new FileOutputStream(imagePath)) {
            // The file is written as JPEG whatever format the path had before, replacing the
            // original.
            cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
            setResult(RESULT_OK);
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    public void onCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /** The picture fitted to the view, with the frame over it in the picture's pixels. */
    public static class CropView extends View {
        /**
         * The frame is held in picture pixels, not view pixels, which is what lets onSave use it
         * as it is.
         */
        final Rect frame = new Rect();
        private final Paint shade = new Paint();
        private final Paint border = new Paint();
        private Bitmap image;
        /**
         * View pixels per picture pixel, set in onDraw; it is 0 until the first draw, and until
         * then touches move nothing.
         */
        private float scale;
        private float lastX;
        private float lastY;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            shade.setColor(0x99000000);
            border.setColor(Color.WHITE);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(4);
        }

        /** The largest frame of the given shape that fits, centred. */
        void setImage(Bitmap image, int aspectX, int aspectY) {
            this.image = image;
            // Integer division: for a 300 x 400 picture at 2:5, width = min(300, 400 * 2 / 5) =
            // 160 and height = 400, so the frame runs from (70, 0) to (230, 400); rounding down
            // can leave the height a pixel off the exact shape.
            int width = Math.min(image.getWidth(), image.getHeight() * aspectX / aspectY);
            int height = width * aspectY / aspectX;
            frame.set(0, 0, width, height);
            frame.offset((image.getWidth() - width) / 2, (image.getHeight() - height) / 2);
            invalidate();
        }

        /** Moves the frame by the given picture pixels, keeping it on the picture. */
        void moveFrame(int dx, int dy) {
            // The left edge stays between 0 and the picture width less the frame width, so the
            // frame never leaves the picture; the top edge is held the same way.
            int x = Math.max(0, Math.min(image.getWidth() - frame.width(), frame.left + dx));
            int y = Math.max(0, Math.min(image.getHeight() - frame.height(), frame.top + dy));
            frame.offsetTo(x, y);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (image == null) {
                return;
            }
            // Fits the whole picture in the view while keeping its shape, drawn from the top-left
            // corner rather than centred.
            scale = Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
            canvas.save();
            canvas.scale(scale, scale);
            canvas.drawBitmap(image, 0, 0, null);
            // Four bands shade everything outside the frame: above it, below it, then to its left
            // and right.
            canvas.drawRect(0, 0, image.getWidth(), frame.top, shade);
            canvas.drawRect(0, frame.bottom, image.getWidth(), image.getHeight(), shade);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
            canvas.drawRect(frame.right, frame.top, image.getWidth(), frame.bottom, shade);
            canvas.drawRect(new RectF(frame), border);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_MOVE && image != null && scale > 0) {
                // The drag in view pixels is divided by scale to get picture pixels: at scale 0.5
                // a 10-pixel drag moves the frame by 20.
                moveFrame(Math.round((event.getX() - lastX) / scale), Math.round((event.getY() - lastY) / scale));
            }
            // The position is stored on every event, including the first touch, so the first move
            // is measured from where the finger landed.
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
    }
}
