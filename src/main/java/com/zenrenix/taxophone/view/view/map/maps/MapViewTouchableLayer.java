package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

/**
 * Обёртка над картой, отслеживающая касания на уровне <code>ViewGroup</code>.
 */
public class MapViewTouchableLayer extends OverScrollBaseView {

    /** Время в мс, при котором считается, что нажатие произошло. */
    private static final int TAP_TIME = 200;
    /** Предельное расстояние между точками нажатий. */
    private static final double TAP_SLOP = 20;
    /**
     * Time in ms that a touch must stay within the slop before it counts as a long press.
     */
    private static final int LONG_PRESS_TIMEOUT = 1000;
    /** Вьюха, которая перехватывает события. */
    private View touchableView;
    /** Слушатель нажатий. */
    private MapViewTouchableLayer.MapTouchListener listener;
    /** Момент времени, при котором произошло нажатие. */
    private long downTime = -1;
    /** Координата X начального нажатия. */
    private double downX;
    /** Координата Y начального нажатия. */
    private double downY;
    /** Разрешение реагировать на долгие нажатия. */
    private boolean longPressEnabled;
    /** Последнее действие, которое пришло из обработчика касаний. */
    private int prevAction = -1;
    /** Разрешить взаимодействовать пользователю с картой. */
    private boolean mapUserInteractionEnabled;
    /** Отправлен ли начальный ACTION_DOWN. */
    private boolean isInitialDownSent;
    /** Отправляется ли ACTION_POINTER_DOWN. */
    private boolean isMultiTouchEventSent;

    /**
     * longPressHandler and longPressRunnable are set and cleared together; isLongPressPending
     * relies on both being non-null.
     */
    private Handler longPressHandler;
    private Runnable longPressRunnable;
    private boolean longPressPending;
    private boolean longPressed;

    // Получить ширину экрана.
    private static final int screenWidth = ScreenUtils.getScreenWidth();

    public MapViewTouchableLayer(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    /**
     * Does nothing to the handler when nothing is scheduled, but always clears longPressPending.
     */
    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        if (longPressHandler != null && longPressRunnable != null) {
            longPressHandler.removeCallbacks(longPressRunnable);
            longPressHandler = null;
            longPressRunnable = null;
        }

        longPressPending = false;
    }

    /**
     * Only one long press is scheduled per gesture, and later calls are ignored while it is
     * pending. The timer therefore counts from the first in-slop event, and the runnable keeps
     * a copy of that event, since the framework recycles the original after dispatch.
     */
    private void scheduleLongPress(final MotionEvent event) {
        if (longPressHandler != null || longPressRunnable != null) {
            return;
        }

        longPressPending = true;
        longPressHandler = new Handler();
        final MotionEvent eventCopy = MotionEvent.obtain(event);
        longPressRunnable = () -> fireLongPress(eventCopy);
        longPressHandler.postDelayed(longPressRunnable, LONG_PRESS_TIMEOUT);
    }

    /**
     * Moving past the slop or adding a finger cancels the pending long press. Otherwise one is
     * scheduled if none is pending yet.
     */
    private void updateLongPress(MotionEvent event) {
        if (!isWithinTapSlop(event)) {
            cancelLongPress();
            return;
        }

        scheduleLongPress(event);
    }

    /**
     * Reports only if still pending and a single pointer is down. The state is cleared either way
     * so the next gesture can schedule again.
     */
    private void fireLongPress(MotionEvent event) {
        if (longPressPending && listener != null && event.getPointerCount() == 1) {
            listener.onLongPress(event);
            longPressed = true;
        }

        longPressHandler    = null;
        longPressRunnable   = null;
        longPressPending    = false;
    }

    /**
     * Обработчик касаний.
     *
     * @param view  view
     * @param event touch event
     * @return всегда true
     */
    private boolean onTouchEvent(final View view, MotionEvent event) {
        // With interaction disabled, nothing reaches the listener. prevAction is still tracked so
        // isCancelAfterDown keeps working.
        if (!mapUserInteractionEnabled) {
            view.performClick();
            this.prevAction = event.getAction();
            return true;
        }

        // Without long press support, events go straight to the map and no tap detection runs.
        if (!longPressEnabled) {
            dispatchEvent(event);
            view.performClick();
            this.prevAction = event.getAction();
            return true;
        }

        // Otherwise events are held back while a long press may still fire. The map only sees the
        // gesture after the pending press is cancelled.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Resets the state for each gesture; downX and downY become the origin for slop
                // checks.
                downTime = System.currentTimeMillis();
                longPressed = false;
                isInitialDownSent = false;
                isMultiTouchEventSent = false;

                downX = event.getX();
                downY = event.getY();

                updateLongPress(event);
                break;

            case MotionEvent.ACTION_MOVE:
                updateLongPress(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelLongPress();

                // A recognised tap is consumed: it goes to onTap, and the up event is not
                // dispatched to the map.
                boolean tapped = handleTap(event);
                downX = -1;
                downY = -1;

                if (tapped) {
                    return true;
                }

                break;

            default:
                break;
        }

        // After a long press has fired, the rest of that gesture never reaches the map.
        if (!isLongPressPending() && !longPressed) {
            // The real down event was withheld while the timer ran, so a synthetic down is built
            // from the current event. The action is restored because the same event object is
            // dispatched again below.
            if (!isInitialDownSent) {
                isInitialDownSent = true;
                int originalAction = event.getAction();
                event.setAction(MotionEvent.ACTION_DOWN);
                dispatchEvent(event);
                event.setAction(originalAction);
            }

            // Likewise, a second-pointer down is synthesised once when several pointers are down
            // but none was forwarded.
            if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
                isMultiTouchEventSent = true;
            } else if (event.getPointerCount() > 1 && !isMultiTouchEventSent) {
                int originalAction = event.getAction();
                event.setAction(MotionEvent.ACTION_POINTER_2_DOWN);
                dispatchEvent(event);
                event.setAction(originalAction);
            }

            dispatchEvent(event);
        }

        view.performClick();
        this.prevAction = event.getAction();
        return true;
    }

    private void dispatchEvent(MotionEvent event) {
        if (listener != null) {
            listener.onDispatchEvent(event);
        }
    }

    /**
     * A tap lasts at most TAP_TIME ms from the down event, moves less than TAP_SLOP on each axis
     * and uses exactly one pointer.
     */
    private boolean handleTap(MotionEvent event) {
        // Поймать нажатие.
        boolean isTap = (System.currentTimeMillis() - downTime) <= TAP_TIME;
        // Проверка на маленькое перемещение, чтобы поймать не свайп, а именно нажатие.
        boolean isTapDistance = Math.abs(downX - event.getX()) < TAP_SLOP
                && Math.abs(downY - event.getY()) < TAP_SLOP && event.getPointerCount() == 1;

        if (isTap && isTapDistance && listener != null) {
            listener.onTap(event);
        }

        return isTap && isTapDistance;
    }

    private void setupTouchListener() {
        touchableView.setOnTouchListener(this::onTouchEvent);
    }

    /**
     * An origin of exactly 0 on either axis counts as within the slop.
     */
    private boolean isWithinTapSlop(MotionEvent event) {
        if (downX == 0 || downY == 0) {
            return true;
        }

        return Math.abs(downX - event.getX()) < TAP_SLOP
                && Math.abs(downY - event.getY()) < TAP_SLOP
                && event.getPointerCount() == 1;
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_touchable_layer, this, true);
        this.touchableView = findViewById(R.id.map_view_touchable_layer);
    }

    @Override
    public void onViewReady() {
        // The touch listener is attached only after initialisation, not when inflating in
        // initView.
        if (isInitialized()) {
            setupTouchListener();
        }
    }

    /**
     * Проверяем, пришло ли ACTION_CANCEL сразу после ACTION_DOWN.
     *
     * @param event событие ACTION_CANCEL
     * @return true, если предыдущим действием было ACTION_DOWN, а текущее событие - ACTION_CANCEL
     */
    public boolean isCancelAfterDown(MotionEvent event) {
        return prevAction == MotionEvent.ACTION_DOWN && event.getAction() == MotionEvent.ACTION_CANCEL;
    }

    /**
     * Проверяем, пришлось ли нажатие на край экрана на устройствах с Android 10+,
     * где реализован жест назад.
     *
     * @param event событие ACTION_DOWN
     * @return true, если нажатие пришлось на край экрана
     */
    public boolean isEdgeTouch(MotionEvent event) {
        // Only down events on API 29 and above are checked. screenWidth is read once when the
        // class loads. Example: width 1080, raw x 1010 gives a gap of 70, which is below 80, so it
        // is an edge touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            float x = event.getRawX();
            float gap = screenWidth - x;

            return x < 80 || gap < 80;
        }

        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending runnable so no long press fires after the view leaves the window.
        cancelLongPress();
        super.onDetachedFromWindow();
    }

    /**
     * True from scheduling until the long press fires or is cancelled.
     */
    public boolean isLongPressPending() {
        return longPressHandler != null && longPressRunnable != null;
    }

    public boolean wasLongPressed() {
        return longPressed;
    }

    public MapViewTouchableLayer.MapTouchListener getListener() {
        return listener;
    }

    public void setListener(MapViewTouchableLayer.MapTouchListener listener) {
        this.listener = listener;
    }

    public void setLongPressable(boolean enabled) {
        this.longPressEnabled = enabled;
    }

    /**
     * Установить разрешение взаимодействовать пользователю с картой. При этом дополнительно
     * проверяется специальный конфиг через resource.
     *
     * @param interactable true, если разрешено взаимодействовать
     */
    public boolean isMapUserInteractionEnabled() {
        return mapUserInteractionEnabled;
    }

    public void setMapUserInteractionEnabled(boolean interactable) {
        // When R.bool.interactable is true, interaction stays enabled even if false is passed.
        this.mapUserInteractionEnabled = interactable || getResources().getBoolean(R.bool.interactable);
    }

    /**
     * Интерфейс для получения событий касаний карты.
     */
    public interface MapTouchListener {
        void onTap(MotionEvent event);

        void onDispatchEvent(MotionEvent event);

        void onLongPress(MotionEvent event);
    }
}
