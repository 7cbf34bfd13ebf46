/*
 * Supplies the sharing screen's content and click behaviour. Dependencies come from the
 * application component in init, and the view must be set through setView or attachView before
 * bindView, since view is lateinit. bindView pushes the referral code with a copy action, a link
 * button shown only for an http or https link, the share handler, and four promotion lines. The
 * action field starts as "referral_close", becomes "referral_share" once share is tapped, and
 * trackReferralShown reports it under an event picked by startMode.
 */
package com.zenrenix.taxophone.ui.sharing

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ParseException
import android.net.Uri
import android.os.Bundle
import app.analytics.Analytics
import app.payments.PaymentManager
import rating.AppRatingManager
import views.SharingView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.ui.sharing.SharingActivity.StartMode
import com.zenrenix.taxophone.utils.StringUtils
import com.zenrenix.taxophone.utils.UrlOpener
import logging.ErrorLogger
import java.util.Date
import javax.inject.Inject

class SharingPresenterImpl(
    private val context: Context
) : SharingPresenter {
    @Inject
    lateinit var analyticsProvider: Analytics

    @Inject
    lateinit var promotionProvider: AppRatingManager

    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    private lateinit var view: SharingView

    private val instagramPackage: String = "com.instagram.android"
    private var startMode: StartMode = StartMode.UNKNOWN
    /**
     * This is the analytics label sent by trackReferralShown. Only the share action changes it, so
     * it never returns to "referral_close" for the life of one presenter.
     */
    private var action: String = "referral_close"
    override var listener: SharingPresenter.Callback? = null

    init {
        injectDependencies()
    }

    /**
     * Builds a plain-text ACTION_SEND that carries the share message from the AppRatingManager
     * singleton, and it returns a non-null intent on every path.
     */
    private fun createSendIntent(): Intent? {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(
            Intent.EXTRA_TEXT,
            AppRatingManager.getInstance().getShareMessage()
        )
        sendIntent.type = "text/plain"
        return sendIntent
    }

    /**
     * Wraps the send intent in a titled chooser. If the package in instagramPackage has a launch
     * intent, that intent gets CATEGORY_LAUNCHER and is added through EXTRA_INITIAL_INTENTS, so it
     * appears as an extra target beside the text-sharing apps.
     */
    private fun createChooserIntent(): Intent? {
        val sendIntent = createSendIntent()
        if (sendIntent != null) {
            val manager: PackageManager = context.packageManager
            var instagramIntent: Intent? = manager.getLaunchIntentForPackage(instagramPackage)
            val title =
                context.getString(R.string.activity_referral_sharing_text_title)
            val chooser = Intent.createChooser(sendIntent, title)
            if (instagramIntent != null && chooser != null) {
                instagramIntent = instagramIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(instagramIntent))
            }
            return chooser
        }

        return null
    }

    /**
     * A missing referral code becomes an empty string, which bindView displays and which makes the
     * copy action do nothing.
     */
    private fun getShareText(): String {
        return promotionProvider.getReferralCode() ?: ""
    }

    /**
     * Inserts the copied code into the localized resource pattern with String.format, and the
     * result goes to the listener's snackbar.
     */
    private fun formatCopyText(copiedText: String): String {
        val pattern =
            context.resources.getString(R.string.code_sharing_copy_btn_text)
        return String.format(pattern, copiedText)
    }

    /**
     * A ParseException is logged and turned into null, so the open-link action stops quietly
     * instead of throwing out of the click handler.
     */
    private fun parseUriSafely(text: String): Uri? {
        return try {
            Uri.parse(text)
        } catch (exception: ParseException) {
            loggingProvider.logException(exception)
            null
        }
    }

    /**
     * The code is read when the click happens, not when bindView ran.
     */
    private fun createCopyAction(): () -> Unit {
        return {
            val textToCopy = getShareText()
            if (textToCopy.isNotEmpty()) {
                StringUtils.copyToClipboard(context, textToCopy)
                listener?.showMessage(formatCopyText(textToCopy))
            }
        }
    }

    /**
     * The link is read again on each click. A URI that some activity resolves is launched
     * directly. Otherwise only a string starting with "http", which covers https too, goes to
     * UrlOpener, and any other scheme with no handler does nothing.
     */
    private fun createOpenLinkAction(): () -> Unit {
        return {
            val link = promotionProvider.getPromotionLink() ?: ""
            if (link.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                val uri = parseUriSafely(link)
                if (uri != null) {
                    intent.data = uri

                    val packageManager: PackageManager = context.packageManager
                    if (intent.resolveActivity(packageManager) != null) {
                        context.startActivity(intent)
                    } else {
                        if (uri.toString().startsWith("http")) {
                            UrlOpener.openHttpUrl(context, link, loggingProvider)
                        }
                    }
                }
            }
        }
    }

    /**
     * The steps run in order: the analytics label flips to "referral_share", the share time is
     * stored in epoch milliseconds, and the click is logged. Then the chooser is launched, the
     * share-code event is logged with an empty bundle, and the analytics map counters are reset.
     */
    private fun createShareAction(): () -> Unit {
        return {
            action = "referral_share"
            promotionProvider.setLastShareTime(Date().time)
            analyticsProvider.logEventName("share_clicked")
            context.startActivity(createChooserIntent())
            logShareCodeEvent()
            analyticsProvider.resetMapCounters()
        }
    }

    private fun logShareCodeEvent() {
        val bundle: Bundle = Bundle()
        analyticsProvider.logEventWithParams(
            "on_referral_code_share",
            bundle
        )
    }

    // Each line shows the fixed amount if set, otherwise the percentage
    private fun bindPromotionLines() {
        // An empty first-line text leaves whatever the view already showed, while the second to
        // fourth lines are cleared when they have nothing to show.
        val line1 = AppRatingManager.getInstance().getFirstLineText()!!
        if (line1.isNotEmpty()) {
            view.setFirstLineValue(line1)
        }

        val line2Value = promotionProvider.getSecondLineValue()
        val line2Percent = promotionProvider.getSecondLinePercent()
        // The fixed value wins when both are positive. For example, value 0 and percent 15 formats
        // 15.0 with the payment floatFormat and appends "%", while both at 0 or below clear the
        // line.
        if (line2Value > 0) {
            val text = paymentProvider.floatFormat
            val text2 = java.lang.String.format(text, line2Value.toDouble())
            view.setSecondLineValue(text2)
        } else if (line2Percent > 0) {
            val text = paymentProvider.floatFormat
            val text2 = java.lang.String.format(text, line2Percent.toDouble())
            view.setSecondLineValue("$text2%")
        } else {
            view.setSecondLineValue("")
        }

        val line3Value = promotionProvider.getThirdLineValue()
        val line3Percent = promotionProvider.getThirdLinePercent()
        if (line3Value > 0) {
            val text = paymentProvider.floatFormat
            val text2 = java.lang.String.format(text, line3Value.toDouble())
            view.setThirdLineValue(text2)
        } else if (line3Percent > 0) {
            val text = paymentProvider.floatFormat
            val text2 = java.lang.String.format(text, line3Percent.toDouble())
            view.setThirdLineValue("$text2%")
        } else {
            view.setThirdLineValue("")
        }

        val line4Value = promotionProvider.getFourLineValue()
        val line4Percent = promotionProvider.getFourLinePercent()
        if (line4Value > 0) {
            val text = paymentProvider.floatFormat
            val text2 = java.lang.String.format(text, line4Value.toDouble())
            view.setFourLineValue(text2)
        } else if (line4Percent > 0) {
            val text = paymentProvider.floatFormat
            val text2 = java.lang.String.format(text, line4Percent.toDouble())
            view.setFourLineValue("$text2%")
        } else {
            view.setFourLineValue("")
        }
    }

    override fun onViewReady() {}

    /**
     * Called from the activity's onStop. A MENU start mode selects the menu variant of the shown
     * event, and every other mode, including UNKNOWN, uses the general one.
     */
    override fun trackReferralShown() {
        val bundle: Bundle = Bundle()
        bundle.putString("action", if (action.isNotEmpty()) action else "referral_close")
        if (startMode == StartMode.MENU) {
            analyticsProvider.logEventWithParams(
                "on_referral_from_menu_show",
                bundle
            )
        } else {
            analyticsProvider.logEventWithParams(
                "on_referral_show",
                bundle
            )
        }
    }

    fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().injectSharingBinder(this)
    }

    /**
     * Runs on every resume, so each binding is rebuilt from the current provider values.
     */
    override fun bindView() {
        view.setCodeValue(getShareText(), createCopyAction())
        val link = promotionProvider.getPromotionLink() ?: ""
        val haveLink = link.isNotEmpty() &&
                (link.startsWith("http://") || link.startsWith("https://"))
        view.setLinkButton(haveLink, createOpenLinkAction())
        view.setShareClickHandler(createShareAction())
        bindPromotionLines()
    }

    override fun onPaused() {}
    override fun setView(view: SharingView) {
        this.view = view
    }

    /**
     * The cast is unchecked, so passing anything other than a SharingView throws
     * ClassCastException.
     */
    override fun attachView(view: Any) {
        setView(view as SharingView)
    }

    override fun setStartMode(source: StartMode) {
        startMode = source
    }

    override fun getAnalytics(): Analytics {
        return analyticsProvider
    }
}
