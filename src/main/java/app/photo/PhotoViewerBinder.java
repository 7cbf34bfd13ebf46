/*
 * Static helpers that write a presenter and a view into a PhotoViewerActivity's fields; the
 * presenter slot receives a PhotoViewerView, assigned as given.
 */
package app.photo;

import com.zenrenix.taxophone.ui.photo_viewer.PhotoViewerActivity;
import com.zenrenix.taxophone.ui.photo_viewer.PhotoViewerView;

public abstract class PhotoViewerBinder {
  public static void setPresenter(PhotoViewerActivity photoViewerActivity, PhotoViewerView photoViewerView) {
    photoViewerActivity.presenter = photoViewerView;
  }

  public static void setView(PhotoViewerActivity photoViewerActivity, PhotoView photoView) {
    photoViewerActivity.view = photoView;
  }
}
