// Stand-in for ML Kit text recognition: the served play-services-mlkit-text-recognition-common
// has no getClient() without options, and no OCR engine is had here. The recognized text.
package com.google.mlkit.vision.text;

public class Text {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
