/*
 * Builds a vertical stack of title, description, progress bar and two buttons, with both buttons
 * hidden until an action is given. showStep stores the content and step count and binds the
 * current step, which starts at 0. next moves forward while a later step exists. Past that it
 * calls the progress callback with the current index and leaves the page as it is.
 */
package com.zenrenix.taxophone.ui.guides

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.zenrenix.taxophone.R

/**
 * One page of the guide: title and description of the current step, a progress bar
 * while the step plays, and the skip and dismiss buttons. next() moves to the following step;
 * past the last one it reports the finished step through the progress callback.
 */
class GuidesViewImpl(context: Context) : LinearLayout(context), GuideStepView {

    private val titleView = TextView(context)
    private val descriptionView = TextView(context)
    private val progressBar = ProgressBar(context)
    private val skipButton = Button(context)
    private val dismissButton = Button(context)

    private var content: GuideStepView.StepContent? = null
    private var stepsCount = 0
    private var step = 0
    /**
     * Kept with erased types so it can be invoked with the Int step index.
     */
    private var onProgressFinished: Function1<Any?, Any?>? = null

    init {
        orientation = VERTICAL
        listOf(titleView, descriptionView, progressBar, skipButton, dismissButton).forEach {
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        skipButton.setText(R.string.button_next)
        dismissButton.setText(R.string.app_ok)
        skipButton.visibility = View.GONE
        dismissButton.visibility = View.GONE
    }

    override fun showStep(stepContent: GuideStepView.StepContent, fragmentManager: FragmentManager, stepsCount: Int) {
        content = stepContent
        this.stepsCount = stepsCount
        bindStep()
    }

    override fun next() {
        // With 3 steps, calls move the step from 0 to 1 to 2. At 2, 3 < 3 fails and the callback
        // gets 2. With 0 steps, the first call goes straight to the callback with 0.
        if (step + 1 < stepsCount) {
            step++
            bindStep()
        } else {
            // The step is not advanced, so each further call invokes the callback again with the
            // same index.
            onProgressFinished?.invoke(step)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun setProgressVisible(visible: Boolean, onProgressFinished: Function1<*, *>?) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
        // An unchecked cast: the given function must accept the Int passed by next.
        this.onProgressFinished = onProgressFinished as Function1<Any?, Any?>?
    }

    override fun setSkipAction(listener: Function0<*>?) {
        // A null listener hides the button; the click handler then does nothing.
        skipButton.visibility = if (listener != null) View.VISIBLE else View.GONE
        skipButton.setOnClickListener { listener?.invoke() }
    }

    override fun setDismissButton(listener: Function0<*>?) {
        dismissButton.visibility = if (listener != null) View.VISIBLE else View.GONE
        dismissButton.setOnClickListener { listener?.invoke() }
    }

    private fun bindStep() {
        // Before showStep nothing is bound, so the views keep their empty text.
        val stepContent = content ?: return
        stepContent.bindTitle(step, titleView)
        stepContent.bindDescription(step, descriptionView)
    }
}
