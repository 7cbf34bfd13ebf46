/*
 * Loads an image from a path into a PhotoView with Glide and reports busy state to the activity
 * through Callbacks. showPhoto stores the path, setViewObject stores the view and setCallbacks
 * stores the callbacks; load and setupTopBar read these fields, so the setters must run first.
 * Images are decoded at screen size with both the disk cache and the memory cache turned off.
 */
package com.zenrenix.taxophone.ui.photo_viewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.analytics.Analytics
import app.backpress.Callback
import app.photo.PhotoView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.Glide
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.utils.ScreenUtils
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import com.bumptech.glide.request.transition.Transition
import logging.ErrorLogger
import com.bumptech.glide.load.engine.DiskCacheStrategy

class PhotoViewerPresenter(private val context: Context) : PhotoViewerView {


    private var path: String? = null
    private var view: PhotoView? = null
    private var callback: PhotoViewerView.Callbacks? = null

    lateinit var analyticsProvider: Analytics
    lateinit var errorLogger: ErrorLogger




    /**
     * Injection runs at construction, so analyticsProvider and errorLogger are set before any method
     * reads them.
     */
    init {
        injectDependencies()
    }


    /**
     * A new target is created for each load. On success it sets the image and then hides the
     * indicator; on failure it only hides the indicator. Clearing the load does nothing, so the
     * view keeps whatever image it had.
     */
    private fun createImageTarget(): CustomTarget<Bitmap> {
        return object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                showBitmap(resource, transition)
            }



            override fun onLoadCleared(placeholder: Drawable?) {}

            override fun onLoadFailed(errorDrawable: Drawable?) {
                callback?.onVisibilityChanged(false)
            }




            fun showBitmap(resource: Bitmap, transition: Transition<in Bitmap>?) {

                // Hiding the indicator happens here, after a bitmap is delivered, or in onLoadFailed.
                view?.setImage(resource)
                callback?.onVisibilityChanged(false)
            }



        }
    }


    /**
     * Returns the text after the last slash, for example "dir/sub/pic.jpg" gives "pic.jpg". A path
     * with no slash, an empty path or a null path gives "".
     */
    private fun getFileName(): String {
        path?.let { s ->
            if(s.isNotEmpty())
                s.lastIndexOf("/")
                    .let {
                        when (it) {
                            -1 -> return ""
                            else -> return s.substring(it.inc())
                        }
                    }
        }


        return ""
    }


    /**
     * A null or empty path does nothing, so the indicator stays hidden. Otherwise the indicator is
     * shown first and stays up until the image target receives the bitmap or the load fails.
     */
    override fun load() {
        // it may be null here; isNullOrEmpty covers both null and "".
        path.let {
            if (!it.isNullOrEmpty()) {
                // it has a path
                callback?.onVisibilityChanged(true)

                Glide.with(context)
                        .asBitmap()
                        .override(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())
                        .load(path)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(createImageTarget())
            }
        }
    }



    /**
     * The activity uses this Analytics object to report the current screen.
     */
    override fun getPresenter(): Analytics {
        return analyticsProvider
    }



    override fun setCallbacks(callbacks: PhotoViewerView.Callbacks?) {
        callback = callbacks
    }


    override fun getCallbacks(): PhotoViewerView.Callbacks? {
        return callback
    }



    override fun setViewObject(view: PhotoView) {
        this.view = view
    }


    override fun setupTopBar(topBarView: TopBarView, backCallback: Callback) {
        // Does nothing if no view is set; the title comes from the path stored when this is
        // called.
        view?.showTopBar(topBarView, getFileName(), backCallback)
    }


    override fun clearImage() {
        Glide.get(context).clearMemory()
    }




    override fun showPhoto(path: String?) {
        this.path = path
    }



    override fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().injectPhotoViewerBinder(this)
    }



}
