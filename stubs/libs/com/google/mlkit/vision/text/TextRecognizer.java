// Stand-in for ML Kit text recognition: the served play-services-mlkit-text-recognition-common
// has no getClient() without options, and no OCR engine is had here.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface TextRecognizer {
    Task<Text> process(InputImage image);

    void close();
}
