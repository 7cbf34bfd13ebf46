/*
 * Renders selectable news items as expandable cards in a RecyclerView. Each card shows a title, a
 * Glide-loaded picture with rounded top corners and a wait bar, a short localized date, an unread
 * star, and a body in a WebView that is visible only while the item is selected. The locale
 * provider and error logger are injected in the init block, so they are ready before any holder
 * binds. Tapping a card's clickable area notifies the listener when the item is collapsed, then
 * toggleSelection flips the selection and calls notifyItemChanged, and the rebind redraws the
 * arrow, star and body. Links tapped inside the body are routed by URL scheme to UrlOpener.
 */
package com.zenrenix.taxophone.ui.news

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.ScreenUtils
import com.zenrenix.taxophone.utils.StringUtils
import com.zenrenix.taxophone.utils.ThemeUtils
import com.zenrenix.taxophone.utils.UrlOpener
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils
import com.zenrenix.taxophone.view.view.EllipsizedTextView

import adapter.BaseRecyclerAdapter
import locale.LocaleProvider
import logging.ErrorLogger
import model.SelectableNewsItem

import java.text.DateFormat
import java.util.regex.Matcher
import java.util.regex.Pattern

import javax.inject.Inject

class NewsAdapter(private var context: Context) : BaseRecyclerAdapter<RecyclerView.ViewHolder>() {

    /**
     * Stays null until setItems; getItemCount then reports 0, but bindHolder dereferences it with
     * !!. toggleSelection changes isSelected on these entries in place.
     */
    private var items: List<SelectableNewsItem>? = null
    /**
     * Called only when a collapsed item is tapped. If it is null, taps still expand and collapse
     * cards.
     */
    var listener: OnNewsActionListener? = null

    /**
     * Both lateinit fields are filled by injectNewsBinder in init and are read during binding and
     * link handling.
     */
    @Inject
    lateinit var localeProvider: LocaleProvider
    @Inject
    lateinit var loggingProvider: ErrorLogger

    /**
     * Matches "http" or "https" followed by non-whitespace. It only decides whether a tag-free
     * body goes through linkifyUrls.
     */
    private val urlRegex by lazy { Regex("(https?\\S+)") }
    /**
     * A body containing anything shaped like a tag is treated as ready-made HTML.
     */
    private val tagRegex by lazy { Regex("<[^>]+>") }
    /**
     * Format string that receives the linkified body as its single argument.
     */
    private val htmlWrapper: String = StringUtils.createHtmlWrapper().trimIndent()
    private val maxLines = 2
    /**
     * These initializers run at construction, in declaration order and before init. They read the
     * display width and dimension resources once per adapter.
     */
    private val imageWidth: Int = computeImageWidth()
    private val imageHeight: Int = computeImageHeight()
    private val imageRadius: Float = computeImageRadius()
    /**
     * Center-crops to the requested size, then rounds only the top-left and top-right corners,
     * because the bottom two radii are 0.
     */
    private val transformation: RequestOptions =
        RequestOptions().transform(CenterCrop(), GranularRoundedCorners(imageRadius, imageRadius, 0.0f, 0.0f))

    init {
        TaxophoneApplication.getInstance().getAppComponent().injectNewsBinder(this)
    }

    private fun computeImageWidth(): Int {
        return ScreenUtils.getDisplayWidth()
    }

    private fun computeImageHeight(): Int {
        return context.resources.getDimension(R.dimen.news_item_image_height).toInt()
    }

    private fun computeImageRadius(): Float {
        return context.resources.getDimension(R.dimen.news_item_image_radius)
    }

    /**
     * Only stores the reference. The RecyclerView picks up the new list on its next notification.
     */
    fun setItems(items: List<SelectableNewsItem>?) {
        this.items = items
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates only NewsViewHolder.
        val holder = holder as NewsViewHolder
        bindHolder(holder, position)
    }

    fun bindHolder(holder: NewsViewHolder, position: Int) {
        holder.bind(items!![position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_news_actions, parent, false)
        return NewsViewHolder(view)
    }

    override fun getItemCount(): Int = items?.size ?: 0

    interface OnNewsActionListener {
        fun onItemClick(position: Int, newsItem: NewsItem)
    }

    /**
     * Inner so it can reach the adapter's items, context, regexes, image sizes and
     * notifyItemChanged.
     */
    inner class NewsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val rootView: View = itemView.findViewById(R.id.root_view)
        private val imageView: ImageView = itemView.findViewById(R.id.news_item_image)
        private val titleView: EllipsizedTextView = itemView.findViewById(R.id.news_item_title)
        private val openIcon: ImageView = itemView.findViewById(R.id.news_item_open)
        private val unreadIcon: ImageView = itemView.findViewById(R.id.news_item_unread)
        private val webView: WebView = itemView.findViewById(R.id.web_view)
        private val clickableZero: View = itemView.findViewById(R.id.news_item_clickable_0)
        private val clickableOne: View = itemView.findViewById(R.id.news_item_clickable_1)
        private val dateView: TextView = itemView.findViewById(R.id.news_item_date)
        private val imageWaitBar: ProgressBar = itemView.findViewById(R.id.news_item_image_wait_bar)

        fun bind(item: SelectableNewsItem, position: Int) {
            setItemAnimation(rootView, position)

            bindTitle(item)
            bindImage(item)
            bindDate(item)
            bindOpenButton(item, position)
            bindUnread(item)
            bindBody(item)
        }

        private fun bindTitle(item: SelectableNewsItem) {
            titleView.text = item.header

            titleView.maxLines = maxLines
        }

        private fun bindImage(item: SelectableNewsItem) {
            if (!item.pictureUrl.isNullOrEmpty()) {
                // INVISIBLE keeps the image's layout space while the wait bar shows. Clearing the
                // bitmap removes a recycled holder's previous picture.
                imageView.visibility = View.INVISIBLE
                imageWaitBar.visibility = View.VISIBLE
                imageView.setImageBitmap(null)

                loadImage(item)
            } else {
                // Cancels any earlier request on this view so a late result cannot fill a recycled
                // row that has no picture.
                Glide.with(context).clear(imageView)
                imageWaitBar.visibility = View.GONE
                imageView.visibility = View.GONE
            }
        }

        private fun loadImage(item: SelectableNewsItem) {
            // DATA caches the downloaded source, not the transformed bitmap. The override decodes
            // at display width by item height, and the transformation crops to that size.
            Glide
                .with(context)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .load(item.pictureUrl)
                .override(imageWidth, imageHeight)
                .apply(transformation)
                .listener(createImageListener())
                .into(imageView)
        }

        /**
         * Both callbacks return false, so Glide keeps its default handling, including setting the
         * bitmap on the target.
         */
        private fun createImageListener() = object : RequestListener<Bitmap> {
            override fun onResourceReady(
                resource: Bitmap?,
                model: Any,
                target: Target<Bitmap>?,
                dataSource: DataSource,
                isFirstResource: Boolean,
            ): Boolean {
                return try {
                    // Shows the image and hides the wait bar. Any exception is logged and the
                    // result is still false.
                    imageView.visibility = View.VISIBLE
                    imageWaitBar.visibility = View.GONE
                    false
                } catch (e: Exception) {
                    loggingProvider.logException(e)
                    false
                }
            }

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>?,
                isFirstResource: Boolean,
            ): Boolean {
                // A failed load collapses the whole image area.
                imageView.visibility = View.GONE
                imageWaitBar.visibility = View.GONE
                return false
            }
        }

        private fun bindDate(item: SelectableNewsItem) {
            // A new SHORT-style formatter is built on each bind from the injected locale.
            val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, localeProvider.getLocale())

            if (item.createTime != null) {
                val date = dateFormat.format(item.createTime)
                dateView.text = date
                dateView.visibility = View.VISIBLE
            } else {
                // Clears text left by a recycled row. The view stays VISIBLE in both branches.
                dateView.text = null
                dateView.visibility = View.VISIBLE
            }
        }

        private fun bindOpenButton(item: SelectableNewsItem, position: Int) {
            // Only items with a non-empty body get handlers, so only they can be expanded from a
            // card. A selected item shows the arrow rotated 180 degrees.
            if (!item.body.isNullOrEmpty()) {
                openIcon.rotation = if (item.isSelected) 180f else 0f
                openIcon.visibility = View.VISIBLE
                openIcon.setImageResource(R.drawable.ic_arrow)

                // Both areas share the same expand and collapse logic. The lambdas capture the
                // position at bind time, and each rebind replaces them.
                clickableZero.setOnClickListener { onOpenClick(item, this@NewsAdapter, position, this) }
                clickableOne.setOnClickListener { onUnreadClick(item, this@NewsAdapter, position, this) }
            } else {
                // Removing the handlers stops a recycled row from keeping the previous item's
                // clicks.
                openIcon.setImageBitmap(null)
                openIcon.visibility = View.GONE
                clickableZero.setOnClickListener(null)
                clickableOne.setOnClickListener(null)
            }
        }

        /**
         * The listener runs before the toggle, while the item is still unselected, so it fires on
         * expand and never on collapse.
         */
        private fun onOpenClick(item: SelectableNewsItem, adapter: NewsAdapter, position: Int, holder: NewsViewHolder) {
            if (!item.isSelected) {
                adapter.listener?.onItemClick(position, item)
            }

            holder.toggleSelection(item)
        }

        /**
         * Behaves the same as onOpenClick.
         */
        private fun onUnreadClick(
            item: SelectableNewsItem,
            adapter: NewsAdapter,
            position: Int,
            holder: NewsViewHolder,
        ) {
            if (!item.isSelected) {
                adapter.listener?.onItemClick(position, item)
            }
            holder.toggleSelection(item)
        }

        private fun bindUnread(item: SelectableNewsItem) {
            // The star shows only for an unread, collapsed item, so expanding one hides the star
            // on the rebind.
            if (!item.isWasRead && !item.isSelected) {
                unreadIcon.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_multi_star))
                unreadIcon.visibility = View.VISIBLE
            } else {
                unreadIcon.setImageDrawable(null)
                unreadIcon.visibility = View.GONE
            }
        }

        /**
         * Chooses one of three renderings. A tagged body goes through prepareHtml. A body with an
         * http URL gets its color styles replaced, its URLs linkified and the result wrapped in
         * htmlWrapper. Any other body is wrapped in a theme-colored font tag. Every branch loads
         * with a null base URL and a 12px default font.
         */
        private fun bindBody(item: SelectableNewsItem) {
            var html: String

            // For a null body nothing is loaded into the WebView.
            if (item.body != null) {
                if (item.body!!.contains(tagRegex)) {
                    html = StringUtils.prepareHtml(item.body)

                    // The alpha is 1 out of 255, so the background is white and almost fully
                    // transparent.
                    webView.setBackgroundColor(Color.argb(1, 255, 255, 255))

                    webView.settings.defaultFontSize = 12

                    webView.settings.standardFontFamily = "Roboto-Regular"

                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                    webView.webChromeClient = WebChromeClient()
                    // Taps on links in this page go through the scheme routing in
                    // createWebViewClient.
                    webView.webViewClient = createWebViewClient()
                } else if (item.body!!.contains(urlRegex)) {
                    html =
                        String.format(htmlWrapper, linkifyUrls(StringUtils.replaceIntegratedColorStyles(item.body)))

                    webView.setBackgroundColor(Color.argb(1, 255, 255, 255))

                    webView.settings.defaultFontSize = 12

                    webView.settings.standardFontFamily = "Roboto-Regular"

                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                    webView.webChromeClient = WebChromeClient()
                    webView.webViewClient = createWebViewClient()
                } else {
                    // Plain text body: only the text color follows the theme
                    val colorHex = if (!ThemeUtils.isDarkTheme()) "#333333" else "#BDBDBD"
                    html = "<font color='$colorHex'>" + item.body + "</font>"

                    webView.setBackgroundColor(Color.argb(1, 255, 255, 255))

                    webView.settings.defaultFontSize = 12

                    webView.settings.standardFontFamily = "Roboto-Regular"

                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                }
            }
            // Height is reset on every bind because body length differs between items.
            ViewLayoutUtils.setWrapContentHeight(webView)

            // Visibility depends only on isSelected, so the notifyItemChanged calls in
            // toggleSelection are what expand and collapse the body.
            webView.visibility = if (item.isSelected) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // Collapses every other expanded item and toggles the clicked one
        fun toggleSelection(item: SelectableNewsItem) {
            // Entries are compared by itemId. For example, with item 2 expanded, tapping item 5
            // sets item 2 to false and notifies index 2, then flips item 5 to true and notifies
            // index 5. Tapping item 5 again collapses only item 5. If several entries share the
            // clicked itemId, the passed item is flipped once per match.
            items?.forEachIndexed { index, i ->
                if (i.itemId != item.itemId) {
                    if (i.isSelected) {
                        i.isSelected = false
                        notifyItemChanged(index)
                    }
                } else {
                    item.isSelected = !item.isSelected
                    notifyItemChanged(index)
                }
            }
        }
    }

    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            /**
             * Prefixes are checked in order; "mailto" is matched without a colon, and "http" also
             * covers https. Returning true stops the WebView from navigating. A null, empty or
             * unlisted URL returns false and is left to the WebView.
             */
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                when {
                    url.isNullOrEmpty() -> {

                    }

                    url.startsWith("tel:") -> {
                        // For example, "tel:123" goes to the dialer helper.
                        UrlOpener.dialPhone(context, url)
                        return true
                    }

                    url.startsWith("mailto") -> {
                        UrlOpener.sendEmail(context, url)
                        return true
                    }

                    url.startsWith("callto:") -> {
                        UrlOpener.openCallto(context, url, loggingProvider)
                        return true
                    }

                    url.startsWith("intent") || url.startsWith("market") -> {
                        UrlOpener.openParsedIntent(context, url, loggingProvider)
                        return true
                    }

                    url.startsWith("http") -> {
                        UrlOpener.openHttpUrl(context, url, loggingProvider)
                        return true
                    }
                }

                return false
            }
        }
    }

    // Wraps every distinct URL found in the text into an HTML link
    private fun linkifyUrls(text: String): String {
        // Collects distinct URL strings first, then replaces them all in one regex pass so the
        // inserted anchors are never scanned again.
        val extractedUrls = ArrayList<String>()

        val matcher: Matcher = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                    + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.DOTALL or Pattern.MULTILINE or Pattern.CASE_INSENSITIVE
        ).matcher(text)

        while (matcher.find()) {
            val url = text.substring(matcher.start(1), matcher.end())

            // Removes duplicates so each URL appears only once in the alternation.
            if (!extractedUrls.contains(url)) {
                extractedUrls.add(url)
            }
        }

        // If no URL is found, the text is returned unchanged.
        var newText = text

        if (!extractedUrls.isEmpty()) {
            val alternation = extractedUrls.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }
            newText = Regex(alternation).replace(newText) { "<a href=\"${it.value}\">${it.value}</a>" }
        }

        return newText
    }
}
