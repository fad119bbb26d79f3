/*
 * Shows a captured image whose file path arrives in the launching intent's "path" extra and lets
 * the user keep or discard it. Cancel and the back button both delete the file and return
 * RESULT_CANCELED, while OK leaves the file on disk and returns RESULT_OK. Neither result carries
 * data, so the caller has to keep track of the path it passed in.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import in.dorsanex.siemens.R;

import java.io.File;

public class CaptureImageViewerActivity extends AppCompatActivity
{
        /**
         * Set from the "path" extra in onCreate and read again by both delete handlers; a launch
         * without that extra leaves it null.
         */
        private String imagePath;

      @Override
        public void onBackPressed()
    {
        //If user cancels image to be deleted
        File file=new File(imagePath);
        if(file.exists())
        {
            // Deleting here keeps a discarded capture from staying on disk; a file that is already
            // gone is skipped rather than treated as an error.
            file.delete();
        }

        Intent intent =new Intent();
        setResult(RESULT_CANCELED,intent);      //Result cancelled because any image need not be saved
        finish();
        super.onBackPressed();
    }

@Override
protected void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_capture_image_viewer);

    getIntent().getFloatExtra("rotate",0);
    imagePath = getIntent().getStringExtra("path");

    ImageView imageView = (ImageView)findViewById(R.id.imageView);

    AppUtils.prepareImageFile(imagePath,this);
    Bitmap bitmap= AppUtils.decodeImage(imagePath,this);

    imageView.setImageBitmap(bitmap);

    Button cancel = (Button)findViewById(R.id.cancel);
    Button ok = (Button)findViewById(R.id.ok);

    cancel.setOnClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            File file=new File(imagePath);
            if(file.exists())
            {
                file.delete();
            }

            Intent intent =new Intent();
            setResult(RESULT_CANCELED,intent);      //Result cancelled because any image need not be saved
            finish();
        }
    });

    ok.setOnClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            try
            {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
            catch (Exception e)
            {

            }
        }
    });
}
}
