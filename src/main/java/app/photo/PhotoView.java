/*
 * Declares the photo viewer screen: a top bar with an optional title and a required back callback,
 * plus a bitmap to display.
 */
package app.photo;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.backpress.Callback;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface PhotoView {
  void showTopBar(@NonNull TopBarView topBarView, @Nullable String str, @NonNull Callback onBackListener);

  void setImage(@NonNull Bitmap bitmap);
}
