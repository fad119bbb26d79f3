// Stand-in for ML Kit text recognition: the served play-services-mlkit-text-recognition-common
// has no getClient() without options, and no OCR engine is had here, so every recognition task
// fails with an UnsupportedOperationException.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

public class TextRecognition {

    private TextRecognition() {
    }

    public static TextRecognizer getClient() {
        return new TextRecognizer() {
            @Override
            public Task<Text> process(InputImage image) {
                return Tasks.forException(new UnsupportedOperationException(
                        "Text recognition is not available: no OCR engine in this build"));
            }

            @Override
            public void close() {
            }
        };
    }
}
