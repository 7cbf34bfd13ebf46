/*
 * Lazily builds and caches three checkbox drawables for list adapters: the plain checked icon, the
 * same icon tinted with the disabled accent color, and the unchecked icon tinted with the accent
 * color. Each getter creates its drawable on the first call and reuses it until releaseDrawables
 * drops all three, along with the two view-level drawable caches.
 */
package app.crew;

import attrs.AccelerationAttrText;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.special_transport_attrs.NumberRequirementView;

import adapter.BaseRecyclerAdapter;

public abstract class CheckableDrawableAdapter extends BaseRecyclerAdapter {

    protected Context context;
    protected Drawable uncheckedDrawable;
    protected Drawable checkedDrawable;
    protected Drawable checkedDisabledDrawable;

    /**
     * After this call, the next getter call rebuilds its drawable from context, so the adapter is
     * still usable after a release.
     */
    public void releaseDrawables() {
        uncheckedDrawable = null;
        checkedDrawable = null;
        checkedDisabledDrawable = null;
        AccelerationAttrText.clearCachedDrawables();
        NumberRequirementView.clearCachedDrawables();
    }

    @NonNull
    protected Drawable getCheckedDrawable() {
        // context is never assigned in this class, so a subclass must set it before the first
        // getter call.
        if (null == checkedDrawable) {
            checkedDrawable = BitmapUtils.getDrawable(context, R.drawable.ic_checkbox_checked);
        }
        return checkedDrawable;
    }

    @NonNull
    protected Drawable getCheckedDisabledDrawable() {
        if (null == checkedDisabledDrawable) {
            checkedDisabledDrawable = BitmapUtils.getTintedDrawable(context, R.drawable.ic_checkbox_checked, R.color.secondary_accent_disabled_color);
        }
        return checkedDisabledDrawable;
    }

    @NonNull
    protected Drawable getUncheckedDrawable() {
        if (null == uncheckedDrawable) {
            uncheckedDrawable = BitmapUtils.getTintedDrawable(context, R.drawable.ic_checkbox_unchecked, R.color.accent);
        }
        return uncheckedDrawable;
    }
}
