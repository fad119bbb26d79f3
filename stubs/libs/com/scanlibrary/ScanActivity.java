/*
 * Stand-in for the scan library's document scanner, whose camera and edge-detection engine no
 * registry serves. It keeps the contract DocumentField relies on: it asks for a picture of the
 * document (any image the device offers), writes it as a one-page PDF to the path in the
 * "DESTINATION_FILE_PATH" extra (with PDFBox for Android, which needs no native PDF support) and
 * answers RESULT_OK with that path in "scannedResult".
 */
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.IOException;
import java.io.InputStream;

public class ScanActivity extends Activity {

    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String destination = getIntent().getStringExtra("DESTINATION_FILE_PATH");
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null
                || destination == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            writePdf(data, destination);
            setResult(RESULT_OK, new Intent().putExtra("scannedResult", destination));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void writePdf(Intent data, String destination) throws IOException {
        Bitmap page;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            page = BitmapFactory.decodeStream(in);
        }
        if (page == null) {
            throw new IOException("Not an image: " + data.getData());
        }
        try (PDDocument document = new PDDocument()) {
            PDPage pdfPage = new PDPage(new PDRectangle(page.getWidth(), page.getHeight()));
            document.addPage(pdfPage);
            PDImageXObject image = LosslessFactory.createFromImage(document, page);
            try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
                content.drawImage(image, 0, 0, page.getWidth(), page.getHeight());
            }
            document.save(destination);
        }
    }
}
