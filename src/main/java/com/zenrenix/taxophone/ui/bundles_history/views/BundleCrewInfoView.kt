/*
 * Shows a status line above a pager of per-order crew pages with a tab indicator, and reports
 * which order the user pages to. Construction inflates the layout, finds the child views, attaches
 * overscroll to the pager, then builds the adapter and a page-change listener. Callers give it
 * orders through setOrders, which feeds the adapter and collapses or expands the pager height.
 * updatePager rebuilds the pages and rewires the indicator and listener. The listener turns a
 * selected page position into that order's id.
 */
package com.zenrenix.taxophone.ui.bundles_history.views

import app.crew.CrewInfoPagerAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.TransitionManager
import androidx.transition.Fade
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils
import com.zenrenix.taxophone.view.view.CustomViewPager
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class BundleCrewInfoView(context: Context) : OverScrollBaseView(context) {

    /**
     * Receives the id of the order whose page becomes selected; while null, page changes are not
     * reported.
     */
    private var listener: OnOrderSelectedListener? = null
    /**
     * Order list last passed to setOrders; page positions index into it, so it must line up with
     * the pages the adapter shows.
     */
    private var orders: List<JaldaToOrder>? = null
    private lateinit var pagerAdapter: CrewInfoPagerAdapter
    private lateinit var pageChangeListener: ViewPager.OnPageChangeListener

    lateinit var statusTextView: TextView
    lateinit var ordersPager: CustomViewPager
    lateinit var ordersIndicator: TabLayout

    init {
        initView()
    }

    private fun hidePager() {
        ViewLayoutUtils.collapseHeight(ordersPager)
    }

    private fun initView() {
        // Inflating with attachToRoot true puts the layout's children under this view, so
        // findViews must run after this and before configureOverScroll, which needs ordersPager.
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_crew_info_view, this, true)
        findViews()
        configureOverScroll(ordersPager)
        initListeners()
    }

    private fun animateLayoutChange() {
        // Transitions only start when this view and its ancestors are visible; changes made while
        // hidden apply at once without a fade.
        if (isShown) {
            TransitionManager.beginDelayedTransition(findViewById<ViewGroup>(R.id.root_view), Fade())
        }
    }

    private fun initListeners() {
        if (context is AppCompatActivity) {
            // The adapter is built only when the context is an AppCompatActivity, because it needs
            // that activity's support fragment manager.
            pagerAdapter = CrewInfoPagerAdapter((context as AppCompatActivity).supportFragmentManager)
        }

        pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) = Unit

            override fun onPageSelected(position: Int) {
                val listener = listener
                // Positions past the end of the list are dropped, e.g. with 3 orders a selection
                // at position 3 is not reported.
                if (listener != null && position < orders!!.size) {
                    listener.onOrderSelected(orders!![position].id)
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
        }
    }

    private fun findViews() {
        statusTextView = findViewById(R.id.status)
        ordersPager = findViewById(R.id.pager)
        ordersIndicator = findViewById(R.id.indicator)
    }

    private fun applyIndicatorVisibility(view: BundleCrewInfoView, visible: Boolean) {
        // INVISIBLE rather than GONE keeps the indicator's space, so hiding it does not shift the
        // pager.
        view.ordersIndicator.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun updateView() = onRefresh()

    fun onRefresh() {
        // Null fragment entries are skipped.
        pagerAdapter.fragments.forEach { it?.refresh() }
    }

    // Open methods

    fun updatePager() {
        // Does nothing until an order list has been set.
        orders?.let { orders ->
            pagerAdapter.clearFragments()
            pagerAdapter.setWorkOrders(orders)

            ordersIndicator.setupWithViewPager(ordersPager, true)
            // Removing before adding keeps a single copy of the listener, so repeated updatePager
            // calls do not report each selection more than once.
            ordersPager.removeOnPageChangeListener(pageChangeListener)
            ordersPager.setAdapter(pagerAdapter)
            ordersPager.addOnPageChangeListener(pageChangeListener)
            pagerAdapter.notifyDataSetChanged()
        }
    }

    fun setIndicatorVisibleAnimated(visible: Boolean) {
        animateLayoutChange()
        // Posting applies the visibility change after the current message, once the transition
        // from animateLayoutChange has begun.
        ordersIndicator.post { applyIndicatorVisibility(this@BundleCrewInfoView, visible) }
    }

    fun setListener(listener: OnOrderSelectedListener?) {
        this.listener = listener
    }

    fun setOrders(orders: List<JaldaToOrder>?) {
        this.orders = orders
        pagerAdapter.setWorkOrders(orders)
        // Null and empty lists both collapse the pager; any non-empty list restores wrap-content
        // height and requests layout so the pager can grow again.
        if (orders == null || orders.isEmpty()) {
            hidePager()
        } else {
            ViewLayoutUtils.setWrapContentHeight(ordersPager)
            ordersPager.requestLayout()
        }
        pagerAdapter.notifyDataSetChanged()
    }

    fun setSingleLine(singleLine: Boolean) {
        // setLines fixes the text height at one or two lines, while maxLines and isSingleLine
        // control wrapping.
        if (singleLine) {
            statusTextView.setLines(1)
            statusTextView.maxLines = 1
            statusTextView.isSingleLine = true
        } else {
            statusTextView.setLines(2)
            statusTextView.maxLines = 2
            statusTextView.isSingleLine = false
        }
    }

    fun setStatusText(status: String?) {
        animateLayoutChange()
        statusTextView.text = status
    }

    // Inner class/interface declaration

    interface OnOrderSelectedListener {
        fun onOrderSelected(orderId: Long)
    }
}
