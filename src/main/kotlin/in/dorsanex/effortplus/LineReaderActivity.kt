/*
 * Runs a camera screen that photographs one line of text or a number and returns what ML Kit reads
 * from it. Callers build the launch intent with createNumericIntent or createTextIntent and read
 * the answer with getRecognizedText. Once camera permission is held, updateUiForRecognition sizes
 * a region-of-interest box over the preview and then calls startCamera, which sets imageCapture;
 * until then the read button does nothing. A capture is saved to recognitionFile, cropped to the
 * box, passed to LineTextRecognizer, and the resulting map becomes the activity result before the
 * screen finishes.
 */
package `in`.dorsanex.effortplus

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import `in`.dorsanex.siemens.R
import java.io.File
import java.io.FileOutputStream
import java.io.Serializable

class LineReaderActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView

    private lateinit var roiOuterLayout: View
    private lateinit var roiInnerLayout: View
    private lateinit var roi: View

    private lateinit var readButton: Button
    /**
     * Each capture overwrites this one file, and cropImage later rewrites it in place with the
     * cropped image.
     */
    private lateinit var recognitionFile: File
    private lateinit var outputDirectory: File
    /**
     * Stays null until the listener in startCamera builds the capture use case, and
     * capturePhotoForRecognition returns at once while it is null.
     */
    private var imageCapture: ImageCapture? = null

    /**
     * Assigned in startCamera before imageCapture is set, so onImageSaved can always rely on it.
     */
    private lateinit var cameraProvider: ProcessCameraProvider

    /**
     * Count of trailing digits placed after a decimal point in numeric results; 0 leaves the
     * number whole.
     */
    private var numberOfDecimals: Int = 0
    /**
     * Any value other than "numeric" skips the digit cleanup in RecognitionResultListener.
     */
    private var recognitionType: String = "numeric"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_line_reader)

        // These keys match the extras written by the companion factories; a text intent has no
        // decimals extra, so the count falls back to 0.
        numberOfDecimals = intent.getIntExtra("numberOfDecimals", 0)
        recognitionType = intent.getStringExtra("type") ?: "numeric"

        previewView = findViewById(R.id.preview_view)
        roiOuterLayout = findViewById(R.id.roi_outer_layout)
        roiInnerLayout = findViewById(R.id.roi_inner_layout)
        roi = findViewById(R.id.region_of_interest)
        readButton = findViewById(R.id.read_button)

        outputDirectory = getOutputDirectory()
        recognitionFile = File(outputDirectory, "card-for-recognition.jpg")

        // Request code 10 must match the check in onRequestPermissionsResult; if permission is
        // already held, the UI and camera start right away.
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 10)
        } else {
            updateUiForRecognition()
        }
        readButton.setOnClickListener {
            capturePhotoForRecognition()
        }
    }

    /**
     * Re-reads the live permission state rather than grantResults; a denial shows a toast and
     * closes the screen with no result set.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 10) {
            if (hasCameraPermission()) {
                updateUiForRecognition()
            } else {
                Toast.makeText(
                    this,
                    "Permissions not granted by the user.",
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }
    }

    /**
     * True only when every entry in PERMISSIONS, here just CAMERA, is granted.
     */
    private fun hasCameraPermission() = PERMISSIONS.all {
        ContextCompat.checkSelfPermission(
            baseContext, it
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Scales the box size from preview pixels to bitmap pixels, cuts a rectangle of that size
     * centered in the upright bitmap, and overwrites imagePath with it as a JPEG at quality 100.
     * Example: a 3000x4000 bitmap under a 1080x1440 preview gives factors of about 2.78, so a
     * 1016x254 box becomes about 2822x706 starting at left 89, top 1647.
     */
    private fun cropImage(imagePath: String, fullView: View, roiView: View) {
        val originalBitmap = BitmapFactory.decodeFile(imagePath)
        // Rotation happens first because the saved image may carry an EXIF rotation, while the
        // view sizes are measured in display orientation.
        val bitmap = correctOrientation(originalBitmap, imagePath)

        Log.d(TAG, "cropImage: bw: ${bitmap.width} fw: ${fullView.width} rw: ${roiView.width}")
        Log.d(TAG, "cropImage: bh: ${bitmap.height} fh: ${fullView.height} rh: ${roiView.height}")

        val wFactor = bitmap.width.toDouble() / fullView.width
        val hFactor = bitmap.height.toDouble() / fullView.height

        val wf = wFactor * roiView.width
        val hf = hFactor * roiView.height
        val lf = (bitmap.width - wf) / 2.0
        val tf = (bitmap.height - hf) / 2.0

        Log.d(TAG, "cropImage: wf: $wf hf: $hf lf: $lf tf: $tf")

        val croppedBitmap = Bitmap.createBitmap(bitmap, lf.toInt(), tf.toInt(), wf.toInt(), hf.toInt())
        FileOutputStream(imagePath).use { fos ->
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
        }
    }

    /**
     * Pinch gestures on the preview drive camera zoom through ScaleListener; the touch listener
     * only forwards events to the detector.
     */
    private fun attachZoomGesture(cameraControl: CameraControl, cameraInfo: CameraInfo) {
        val listener = ScaleListener(cameraInfo, cameraControl)
        val scaleGestureDetector = ScaleGestureDetector(this, listener)

        previewView.setOnTouchListener(ScaleTouchListener(scaleGestureDetector))
    }

    /**
     * The box width is the preview width less 64 pixels and its height is a quarter of that,
     * truncated; a 1080-wide preview gives 1016x254.
     */
    private fun calculateDesiredDimensions(width: Int): Pair<Int, Int> {
        val rWidth = width - 64
        val rHeight = (rWidth * 0.25).toInt()
        return Pair(rWidth, rHeight)
    }

    /**
     * Prefers a folder named after the app in the first external media directory, and falls back
     * to internal filesDir when there is none or it could not be created.
     */
    private fun getOutputDirectory(): File {
        val mediaDir = externalMediaDirs.firstOrNull()?.let {
            File(it, resources.getString(R.string.app_name)).apply { mkdirs() }
        }
        return if (mediaDir != null && mediaDir.exists()) mediaDir else filesDir
    }

    /**
     * The source bitmap is recycled, so callers must use only the returned rotated copy.
     */
    private fun rotateBitmap(bitmap: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        bitmap.recycle()
        return result
    }

    /**
     * Only the three plain rotation tags are handled; any other orientation value, including
     * mirrored ones or a missing tag, returns the bitmap unchanged.
     */
    private fun correctOrientation(bitmap: Bitmap, photoPath: String): Bitmap {
        val exif = ExifInterface(photoPath)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(bitmap, 90)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(bitmap, 180)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(bitmap, 270)
            else -> bitmap
        }
    }

    /**
     * The provider future completes asynchronously, and its listener runs on the main thread,
     * where it builds the preview and capture use cases.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)

            imageCapture = ImageCapture.Builder().build()

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Clearing earlier bindings first leaves only this preview and capture bound.
                cameraProvider.unbindAll()

                // Binding to this activity's lifecycle lets CameraX start and stop the camera with
                // it; if binding throws, the exception is only logged.
                val camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)

                val cameraControl = camera.cameraControl
                val cameraInfo = camera.cameraInfo
                attachZoomGesture(cameraControl, cameraInfo)
            } catch (exc: Exception) {
                Log.e(TAG, "Use case binding failed", exc)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * On a failed capture the error is only logged and the screen stays open for another try.
     */
    private fun capturePhotoForRecognition() {
        val imageCapture = imageCapture ?: return
        val outputOptions = ImageCapture.OutputFileOptions.Builder(recognitionFile).build()
        imageCapture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onError(exc: ImageCaptureException) {
                    Log.e(TAG, "Photo capture for recognition failed: ${exc.message}", exc)
                }

                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    Log.d(TAG, "Photo capture for recognition succeeded: ${recognitionFile.absolutePath}")
                    // Unbinding here stops the preview, so the camera stays off while the photo is
                    // cropped and recognized.
                    cameraProvider.unbindAll()

                    //Crop image if user sees a Region of Interest.
                    //Try to recognize text ONLY from the Region of Interest.
                    if (roiOuterLayout.visibility == View.VISIBLE) {
                        cropImage(recognitionFile.absolutePath, previewView, roi)
                    }

                    // The callback runs only when recognition succeeds; the map, keyed "text",
                    // becomes the activity result that getRecognizedText reads.
                    val textRecognizer = LineTextRecognizer(this@LineReaderActivity)
                    val imageUri = Uri.fromFile(recognitionFile)
                    textRecognizer.recognizeText(imageUri, recognitionType, numberOfDecimals) { result ->
                        val data = Intent()
                        data.putExtra("result", result as Serializable)
                        setResult(RESULT_OK, data)
                        finish()
                    }
                }
            }
        )
    }

    /**
     * Runs once permission is held, called either from onCreate or after the permission prompt.
     */
    private fun updateUiForRecognition() {
        title = "Read Line"
        // The sizing is posted 50 ms later on the main looper instead of running now; it reads
        // previewView.width, and a width of 0 would give a box of -64 by -16.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                Log.i(TAG, "updateUIForRecognition: previewView width: " + previewView.width)
                val desiredDimensions = calculateDesiredDimensions(previewView.width)
                Log.i(TAG, "updateUIForRecognition: desired dimensions: $desiredDimensions")

                // Show RegionOfInterest (ROI)
                roiOuterLayout.setVisibility(View.VISIBLE)

                // Update inner layout size to match RegionOfInterest
                val innerLayoutParams = roiInnerLayout.layoutParams
                // The inner layout only takes the box's height; its width is left as laid out.
                innerLayoutParams.height = desiredDimensions.second
                roiInnerLayout.layoutParams = innerLayoutParams

                // Update RegionOfInterest size to desired size
                val layoutParams = roi.getLayoutParams()
                layoutParams.width = desiredDimensions.first
                layoutParams.height = desiredDimensions.second
                roi.setLayoutParams(layoutParams)

                // Show Read button
                readButton.setVisibility(View.VISIBLE)

                // The camera starts last, so the read button is shown before imageCapture exists,
                // and presses in that gap are ignored.
                startCamera()
            },
            50
        )
    }

    companion object {
        private const val TAG = "LineReaderActivity"
        private val PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

        /**
         * Returns null when the activity ended without result data, such as after a back press or
         * a permission denial; otherwise it returns the "text" entry of the map set in
         * onImageSaved.
         */
        fun getRecognizedText(data: Intent?): String? {
            //Read the text from the result only if data is not null.
            if (data == null) return null
            val result = data.getSerializableExtra("result") as Map<String, String>
            return result["text"]
        }

        /**
         * Builds an intent for digit-only reading in which the last numberOfDecimals digits become
         * the fraction.
         */
        fun createNumericIntent(context: Context, numberOfDecimals: Int): Intent {
            val intent = Intent(context, LineReaderActivity::class.java)
            intent.putExtra("type", "numeric")
            intent.putExtra("numberOfDecimals", numberOfDecimals)
            return intent
        }

        /**
         * Adds no decimals extra; the text type returns the first recognized line without digit
         * cleanup.
         */
        fun createTextIntent(context: Context): Intent {
            val intent = Intent(context, LineReaderActivity::class.java)
            intent.putExtra("type", "text")
            return intent
        }
    }
}
