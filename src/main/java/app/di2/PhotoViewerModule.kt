/*
 * Creates photo-viewer objects from the stored Context, a new instance on every call.
 */
package app.di2

import android.content.Context
import app.photo.PhotoRepositoryImpl
import app.photo.PhotoView
import com.zenrenix.taxophone.ui.photo_viewer.PhotoViewerPresenter
import com.zenrenix.taxophone.ui.photo_viewer.PhotoViewerView

class PhotoViewerModule(private val context: Context) {

    /**
     * A PhotoViewerPresenter is built here and exposed as PhotoViewerView.
     */
    fun createPhotoViewerRouter() : PhotoViewerView {
        return PhotoViewerPresenter(context)
    }

    /**
     * PhotoRepositoryImpl is returned typed as PhotoView, so callers see only that interface.
     */
    fun createPhotoRepository() : PhotoView {
        return PhotoRepositoryImpl(context)
    }
}
