/*
 * The activity reads the uri and guideline name from its intent and decodes the picture through
 * the content resolver. It shows the picture in a CropImageView above a row with Cancel and OK
 * buttons. The two listeners are stored in the companion object, so they are set before the screen
 * starts, and any running instance shares them. OK writes a JPEG of the view's centre square at
 * quality 90. If any step fails, a toast appears and the screen closes.
 */
package com.zenrenix.taxophone.view.crop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenrenix.taxophone.R
import logging.ErrorLogger
import java.io.File
import java.io.FileOutputStream

/**
 * Crops the picture handed through CropImage to the square the screen shows and writes it back
 * over the source file. The saved listener runs after a crop is written; the finish listener runs
 * whenever the screen closes.
 */
class CropImageActivity : AppCompatActivity() {

    companion object {
        private var onImageSaved: (() -> Unit)? = null
        private var onFinish: (() -> Unit)? = null

        @JvmStatic
        fun setOnImageSavedListener(listener: (() -> Unit)?) {
            onImageSaved = listener
        }

        @JvmStatic
        fun setOnFinishListener(listener: (() -> Unit)?) {
            onFinish = listener
        }
    }

    private lateinit var cropView: CropImageView
    private var source: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE)

        cropView = CropImageView(this)
        // A missing or unknown name falls back to OFF instead of throwing. For example, "on" in
        // lower case matches no value.
        cropView.guidelines = intent.getStringExtra(CropImage.EXTRA_GUIDELINES)
            ?.let { name -> CropImageView.Guidelines.values().firstOrNull { it.name == name } }
            ?: CropImageView.Guidelines.OFF
        // A missing uri, an unreadable stream or a failed decode each give null. The view then
        // stays empty, and a later OK takes the error branch.
        cropView.setSourceBitmap(loadSource())

        val cancelButton = Button(this).apply {
            setText(R.string.app_cancel)
            setOnClickListener { finish() }
        }
        val okButton = Button(this).apply {
            setText(R.string.app_ok)
            setOnClickListener { saveCrop() }
        }
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            addView(cancelButton)
            addView(okButton)
        }
        val root = FrameLayout(this)
        root.addView(cropView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        root.addView(buttons, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)
    }

    private fun loadSource(): Bitmap? {
        val uri = source ?: return null
        return try {
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            ErrorLogger.getInstance().logException(e)
            null
        }
    }

    private fun saveCrop() {
        val cropped = cropView.getCroppedImage()
        // Only the path part of the uri is used, so the crop is written to a plain file at that
        // path.
        val path = source?.path
        if (cropped == null || path == null || !writeBitmap(cropped, File(path))) {
            Toast.makeText(this, R.string.image_picker_saving_error, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // This runs before finish, so the saved listener is told before onDestroy calls the finish
        // listener.
        onImageSaved?.invoke()
        finish()
    }

    private fun writeBitmap(bitmap: Bitmap, file: File): Boolean {
        return try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: Exception) {
            ErrorLogger.getInstance().logException(e)
            false
        }
    }

    override fun onDestroy() {
        // A configuration change skips this block, so the listeners survive it. The finish
        // listener is read and cleared before it is invoked, so it runs once.
        if (isFinishing) {
            val listener = onFinish
            onFinish = null
            onImageSaved = null
            listener?.invoke()
        }
        super.onDestroy()
    }
}
