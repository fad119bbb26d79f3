/*
 * Records a voice note (AMR) into the file named by the "audioPath" extra. The button starts and
 * then stops the recording; a finished recording returns RESULT_OK, and leaving before that
 * returns RESULT_CANCELED. The caller reads the file at the path it gave.
 */
package in.dorsanex.effortplus;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import in.dorsanex.siemens.R;

public class AudioCaptureActivity extends BaseActivity {

    private MediaRecorder recorder;
    private TextView statusText;
    private Button recordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_capture);
        showToolbar("Record audio");
        setResult(RESULT_CANCELED);
        statusText = findViewById(R.id.recordingStatusText);
        recordButton = findViewById(R.id.recordButton);
        styleButton(recordButton);
        recordButton.setText("Start recording");
        recordButton.setOnClickListener(v -> {
            if (recorder == null) {
                startRecording();
            } else if (stopRecording()) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(getIntent().getStringExtra("audioPath"));
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
            Toast.makeText(this, "Could not start recording", Toast.LENGTH_LONG).show();
            return;
        }
        statusText.setText("Recording...");
        recordButton.setText("Stop recording");
    }

    /** False when nothing was recorded (stopped at once). */
    private boolean stopRecording() {
        try {
            recorder.stop();
            return true;
        } catch (RuntimeException e) {
            statusText.setText(null);
            recordButton.setText("Start recording");
            return false;
        } finally {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (recorder != null) {
            stopRecording();
        }
        super.onDestroy();
    }
}
