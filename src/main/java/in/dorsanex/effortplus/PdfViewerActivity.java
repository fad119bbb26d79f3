/*
 * Activity that shows a local PDF file under a toolbar with a title and an up button. Callers
 * build the launch intent with createIntent, whose two extra keys are the ones onCreate reads
 * back. The file path is turned into a File and loaded into the PDFView with vertical swipe,
 * double-tap, the first page as default and no password.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.barteksc.pdfviewer.PDFView;

import in.dorsanex.siemens.R;

import java.io.File;

public class PdfViewerActivity extends AppCompatActivity {
    private PDFView pdfView;
    private Toolbar toolbar;

    public static Intent createIntent(Context context, String pdfFilePath, String pdfTitle) {
        Intent intent = new Intent(context, PdfViewerActivity.class);
        // These keys must match the getStringExtra keys in onCreate, or the activity reads null
        // for the path and title.
        intent.putExtra("pdf_file_path_extra", pdfFilePath);
        intent.putExtra("title_extra", pdfTitle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        String pdfFilePath = getIntent().getStringExtra("pdf_file_path_extra");
        // Initialize the PDFView from the layout
        pdfView = findViewById(R.id.pdfView);

        String pdfTitle = getIntent().getStringExtra("title_extra");
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setTitle(pdfTitle);
        // The up arrow is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // File at the given path
        File pdfFile = new File(pdfFilePath);

        // Load the PDF file in PDFView
        pdfView.fromFile(pdfFile)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .enableAnnotationRendering(false)
                .password(null)
                .scrollHandle(null)
                .enableAntialiasing(true)
                .spacing(0)
                .load();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation acts as back
        if (item.getItemId() == android.R.id.home) onBackPressed();
        // The home id triggers onBackPressed, and the call still falls through to super, whose
        // result is returned for every item.
        return super.onOptionsItemSelected(item);
    }
}
