package com.zenrenix.taxophone.view.camera

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import logging.ErrorLogger
import java.io.File
import java.io.FileOutputStream

/**
 * Takes a profile photo with the device camera and stores it as profile.jpg in the app's files
 * directory. The callback given to start hears whether a photo was saved; a cancelled capture tells it nothing.
 */
class CameraActivity : AppCompatActivity() {

    companion object {
        private const val REQUEST_CAPTURE = 731
        private const val PHOTO_FILE_NAME = "profile.jpg"

        private var callback: ((Boolean) -> Unit)? = null

        @JvmStatic
        fun start(context: Context, onCaptured: ((Boolean) -> Unit)?) {
            callback = onCaptured
            val intent = Intent(context, CameraActivity::class.java)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the capture request is already running.
        if (savedInstanceState == null) {
            try {
                startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE)
            } catch (e: ActivityNotFoundException) {
                ErrorLogger.getInstance().logException(e)
                finishWith(false)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CAPTURE) return
        // A cancelled capture saves nothing and is no failure: the callback is not told.
        if (resultCode == Activity.RESULT_CANCELED) callback = null
        val photo = data?.extras?.get("data") as? Bitmap
        finishWith(resultCode == Activity.RESULT_OK && photo != null && savePhoto(photo))
    }

    private fun savePhoto(photo: Bitmap): Boolean {
        return try {
            FileOutputStream(File(filesDir, PHOTO_FILE_NAME)).use { stream ->
                photo.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            }
        } catch (e: Exception) {
            ErrorLogger.getInstance().logException(e)
            false
        }
    }

    private fun finishWith(saved: Boolean) {
        val listener = callback
        callback = null
        listener?.invoke(saved)
        finish()
    }
}
