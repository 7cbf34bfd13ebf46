package touch2;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

/**
 * A snapshot of the crew screen's panel for one animation or touch: its views, the order's state
 * and the heights, taken when the animation starts. Every field is public and starts at its
 * default (null, false, 0).
 */
public class AnimationOrder {

    // The crew screen's views.
    public ViewGroup rootView;
    public ViewGroup mainContainer;
    public ViewGroup dragLayout;
    public ViewGroup contentContainer;
    public View overlayView;
    public View alphaAnimatedView;
    public View controlsView;
    public OrderContentView orderContentView;
    public OrderStatusView orderStatusView;
    public MotionEvent motionEvent;

    // The order.
    public String orderState;
    public boolean hasCreatedOrder;
    public boolean hasSelectedCrew;
    public boolean hasSelection;
    public boolean orderAccepted;
    public boolean hasBottomCorner;
    public boolean showCrewNotice;
    public boolean hasActiveTrip;
    public boolean isPriorOrder;
    public boolean expandAuction;
    public boolean collapseAuction;
    public boolean showAuctionDetails;

    // Heights in px.
    public int bottomPanelHeight;
    public int contentHeight;
    public int containerHeight;
    public int screenHeight;
    public int usableHeight;

    // What the container drag animator reads.
    public ViewGroup container;
    public OrderContentView contentView;
    public View bottomView;
    public View footerView;
    public View cornerView;
    public MotionEvent event;
    public String mode;
    public boolean isItemMode;
    public boolean useStateHeight;
    public boolean showItem;
    public boolean keepHeight;
    public boolean addMargin;
    public boolean addCornerRadius;
    public int minBottomHeight;
    public int topPosition;
    public int bottomPosition;
}
