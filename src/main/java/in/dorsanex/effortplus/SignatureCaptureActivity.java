/*
 * Takes a signature drawn with the finger and writes it as a PNG to the Uri in
 * MediaStore.EXTRA_OUTPUT. Save returns RESULT_OK (the caller reads the file it named); Clear
 * starts over; leaving returns RESULT_CANCELED.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

import in.dorsanex.siemens.R;

public class SignatureCaptureActivity extends BaseActivity {

    /**
     * Item id of the Clear action.
     */
    private static final int MENU_CLEAR = 1;
    /**
     * Item id of the Save action.
     */
    private static final int MENU_SAVE = 2;

    /**
     * Created in onCreate and added into the signaturePad container.
     */
    private SignaturePad pad;

    /** The strokes drawn on the pad, in black on white. */
    static class SignaturePad extends View {
        /**
         * Package-visible so the activity can reset the path on Clear and check it for emptiness
         * on Save.
         */
        final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignaturePad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            // Converts 5 dp to pixels; at a density of 2 the stroke is 10 px wide.
            paint.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Fills white before drawing the path, so the saved PNG has a white background, not a
            // transparent one.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // ACTION_DOWN starts a new stroke and ACTION_MOVE extends it; other actions add
            // nothing but still redraw.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Returning true claims the gesture, so the later MOVE events reach this view.
            return true;
        }

        Bitmap toBitmap() {
            // At least 1 px per side, since createBitmap rejects a width or height of 0, as a pad
            // not yet laid out would have.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            // draw() runs onDraw into the bitmap, so it gets the same white background and strokes
            // as the screen.
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_capture);
        showToolbar("Signature");
        // Set at the start so that leaving by back, or a failed save, reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        pad = new SignaturePad(this);
        ((ViewGroup) findViewById(R.id.signaturePad)).addView(pad);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, "Clear").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CLEAR) {
            // Clears every stroke; invalidate then redraws a blank pad.
            pad.path.reset();
            pad.invalidate();
            return true;
        }
        if (item.getItemId() == MENU_SAVE) {
            // Path.isEmpty is true for a path with no lines, so a tap without any movement still
            // counts as unsigned.
            if (pad.path.isEmpty()) {
                Toast.makeText(this, "Please sign first", Toast.LENGTH_SHORT).show();
                return true;
            }
            // The Uri named by the caller; the caller reads the PNG back from it.
            Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                // PNG is lossless, so the quality value 100 has no effect.
                pad.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                // Set only after compress returns without throwing; on any exception the result
                // stays RESULT_CANCELED.
                setResult(RESULT_OK);
            } catch (IOException | RuntimeException e) {
                Toast.makeText(this, "Could not save the signature", Toast.LENGTH_LONG).show();
            }
            // Finishes even after a failed write, once the toast has shown.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
