/*
 * Builds the intent that opens CropImageActivity. The builder holds the source uri and the chosen
 * guidelines, and start puts both into the intent extras under the two keys that the activity
 * reads back.
 */
package com.zenrenix.taxophone.view.crop

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Entry to the crop screen: CropImage.activity(uri).setGuidelines(...).start(activity) crops the
 * picture at uri and writes the result back over it.
 */
object CropImage {

    internal const val EXTRA_SOURCE = "crop_source"
    internal const val EXTRA_GUIDELINES = "crop_guidelines"

    @JvmStatic
    fun activity(uri: Uri?): ActivityBuilder = ActivityBuilder(uri)

    class ActivityBuilder internal constructor(private val uri: Uri?) {

        private var guidelines = CropImageView.Guidelines.OFF

        fun setGuidelines(guidelines: CropImageView.Guidelines): ActivityBuilder {
            this.guidelines = guidelines
            return this
        }

        fun start(activity: Activity) {
            val intent = Intent(activity, CropImageActivity::class.java)
            intent.putExtra(EXTRA_SOURCE, uri)
            // The guideline is passed by its enum name, and the activity matches that name against
            // Guidelines.values().
            intent.putExtra(EXTRA_GUIDELINES, guidelines.name)
            activity.startActivity(intent)
        }
    }
}
