/*
 * Declares the view for one guide step: showStep receives the content, a FragmentManager and the
 * total step count, while Kotlin function objects supply the skip, dismiss and progress-finished
 * actions.
 */
package com.zenrenix.taxophone.ui.guides;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface GuideStepView {

    void showStep(StepContent stepContent, FragmentManager fragmentManager, int stepsCount);

    void next();

    void setProgressVisible(boolean visible, Function1 onProgressFinished);

    void setSkipAction(Function0 listener);

    void setDismissButton(Function0 listener);

    /**
     * Binds one step's parts into the given widgets by step position; bindImage also takes the
     * progress bar shown for the image and a rounded flag.
     */
    interface StepContent {
        void bindTitle(int stepPosition, TextView titleView);

        String getText(int stepPosition);

        void bindDescription(int stepPosition, TextView descriptionView);

        void bindImage(String imageUrl, ImageView imageView, ProgressBar progressBar, boolean rounded);
    }
}
