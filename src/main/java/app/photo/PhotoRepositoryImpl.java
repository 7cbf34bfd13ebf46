package app.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.backpress.Callback;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The photo viewer's content: the photo fitted into the screen. The top bar shows the file name and
 * a back button that runs the back callback.
 */
public class PhotoRepositoryImpl extends FrameLayout implements PhotoView {

    private final ImageView imageView;

    public PhotoRepositoryImpl(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void showTopBar(@NonNull TopBarView topBarView, @Nullable String str, @NonNull Callback onBackListener) {
        topBarView.setTitle(str);
        topBarView.setButtonsVisibility(true, false);
        topBarView.setClickListener(v -> onBackListener.call());
    }

    @Override
    public void setImage(@NonNull Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
