/*
 * Draws one clickable row of the feedback list, showing an icon and a caption for a single contact
 * channel. The constructor inflates the row layout into itself and binds the child views, so they
 * exist before any setter runs. Setting the type redraws the row through updateView, which maps
 * each FeedbackType to a tinted drawable and a string; NONE clears both. Clicks on the root layout
 * are forwarded to the optional listener, and setElementClickable can turn them off.
 */
package com.zenrenix.taxophone.ui.feedbacks.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.feedback.FeedbackType

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class FeedbackItemView constructor(context: Context, attrs: AttributeSet?) :
    OverScrollBaseView(context, attrs) {
  /**
   * Defaults to NONE, so a row with no type assigned shows neither an icon nor a title.
   */
  var feedbackType: FeedbackType = FeedbackType.NONE
  lateinit var iconImageView: ImageView
  lateinit var titleTextView: TextView
  lateinit var rootLayout: ConstraintLayout
  /**
   * Nullable, so a click with no listener set does nothing.
   */
  var listener: ClickListener? = null

  /**
   * Runs during construction, so the lateinit views are assigned before updateView or
   * setElementClickable can read them.
   */
  init {
    inflateLayout()
  }

  private fun inflateLayout() {
    val layoutInflater = LayoutInflater.from(context)
    // attachToRoot true puts the inflated children directly inside this view, which is why the
    // findViewById calls in bindViews find them.
    layoutInflater.inflate(R.layout.feedback_item_view, this, true)
    bindViews()
  }

  private fun bindViews() {
    iconImageView = findViewById(R.id.feedback_item_icon)
    titleTextView = findViewById(R.id.feedback_item_title)
    rootLayout = findViewById(R.id.feedback_root)
    // The listener is read when the click happens, so a listener set later through setListener
    // still receives clicks.
    rootLayout.setOnClickListener { listener?.onClick() }
  }

  /**
   * Each channel branch pairs its own drawable and caption with the shared feedback_icon_color
   * tint. For example, MAIL gives ic_back_mail with feedback_view_mail, and PHONE gives
   * ic_back_phone with feedback_view_call.
   */
  override fun updateView() {
    when (feedbackType) {
      FeedbackType.PHONE -> {
        iconImageView.setImageDrawable(
                BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_phone,
                        R.color.feedback_icon_color
                )
        )
        titleTextView.text = context.getText(R.string.feedback_view_call)
      }
      FeedbackType.MAIL -> {
        iconImageView.setImageDrawable(
                BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_mail,
                        R.color.feedback_icon_color
                )
        )
        titleTextView.text = context.getText(R.string.feedback_view_mail)
      }
      FeedbackType.WHATSAPP -> {
        iconImageView.setImageDrawable(
                BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_whatsapp,
                        R.color.feedback_icon_color
                )
        )
        titleTextView.text = context.getText(R.string.feedback_view_whatsapp)
      }
      FeedbackType.VIBER -> {
        iconImageView.setImageDrawable(
                BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_viber,
                        R.color.feedback_icon_color
                )
        )
        titleTextView.text = context.getText(R.string.feedback_view_viber)
      }
      FeedbackType.VK -> {
        iconImageView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_back_vk, R.color.feedback_icon_color))
        titleTextView.text = context.getText(R.string.feedback_view_vk)
      }
      FeedbackType.TELEGRAM -> {
        iconImageView.setImageDrawable(
                BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_telegram,
                        R.color.feedback_icon_color
                )
        )
        titleTextView.text = context.getText(R.string.feedback_view_telegram)
      }
      FeedbackType.OK -> {
        iconImageView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_back_ok, R.color.feedback_icon_color))
        titleTextView.text = context.getText(R.string.feedback_view_ok)
      }
      FeedbackType.INSTAGRAM -> {
        iconImageView.setImageDrawable(
                BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_instagram,
                        R.color.feedback_icon_color
                )
        )
        titleTextView.text = context.getText(R.string.feedback_view_instagram)
      }
      FeedbackType.FACEBOOK -> {
        iconImageView.setImageDrawable(
                BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_facebook,
                        R.color.feedback_icon_color
                )
        )
        titleTextView.text = context.getText(R.string.feedback_view_facebook)
      }
      FeedbackType.SITE -> {
        iconImageView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_back_site, R.color.feedback_icon_color))
        titleTextView.text = context.getText(R.string.feedback_view_site)
      }
      FeedbackType.MAX -> {
        iconImageView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_back_max, R.color.feedback_icon_color))
        titleTextView.text = context.getText(R.string.feedback_view_max)
      }
      // Clears both views, so the icon and text of a previously set channel do not stay visible.
      FeedbackType.NONE -> {
        iconImageView.setImageDrawable(null)
        titleTextView.text = null
      }
    }
  }

  /** The links screen's setter calls (a Kotlin property takes no setX call from Kotlin); the row is redrawn. */
  @JvmName("assignFeedbackType")
  fun setFeedbackType(type: FeedbackType) {
    // Assign first, then redraw, because updateView reads the field; the reverse order would draw
    // the old type.
    feedbackType = type
    updateView()
  }

  /**
   * The JVM name differs because the public listener property already generates a setListener
   * method with the same signature; Java callers see this one as assignListener.
   */
  @JvmName("assignListener")
  fun setListener(listener: ClickListener?) {
    this.listener = listener
  }

  /**
   * Toggles enabled, clickable and focusable together, on the root only. With false, the root
   * takes no clicks, so the listener is not called, but the stored listener is kept.
   */
  fun setElementClickable(clickable: Boolean) {
    rootLayout.isEnabled = clickable
    rootLayout.isClickable = clickable
    rootLayout.isFocusable = clickable
  }

  /**
   * Takes no arguments, so the receiver is not told the row's type and must know which row it was
   * registered on.
   */
  interface ClickListener {
    fun onClick()
  }
}
