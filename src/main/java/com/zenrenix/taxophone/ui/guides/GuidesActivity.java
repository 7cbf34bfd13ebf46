/*
 * onCreate gets the step view and the router from GuidesModule. It sets the router's mode from the
 * manual extra. It starts the router with callbacks whose onFinished closes the activity, then
 * gives the view the pages and wires its buttons. The OK button, passing the last page and Back
 * all end through router.finish(), which calls onFinished and so finish(). Page texts come from
 * two parallel resource arrays, read by position in the inner Steps class.
 */
package com.zenrenix.taxophone.ui.guides;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.R;

import app.di2.GuidesModule;
import kotlin.Unit;

/**
 * The walk-through of the main screen: a few pages on how an order is made, stepped through with
 * the next button and closed with OK or after the last page.
 */
public class GuidesActivity extends AppCompatActivity {

    private static final String EXTRA_FROM_MAIN_SCREEN = "FROM_MAIN_SCREEN";
    private static final String EXTRA_MANUAL = "MANUAL";

    /**
     * TITLES and TEXTS are parallel and must stay the same length. TITLES.length is the step
     * count, so a page needs an entry in both.
     */
    private static final int[] TITLES = {
            R.string.guides_step_address_title,
            R.string.guides_step_crew_title,
            R.string.guides_step_order_title
    };
    private static final int[] TEXTS = {
            R.string.guides_step_address_text,
            R.string.guides_step_crew_text,
            R.string.guides_step_order_text
    };

    /**
     * Kept as a field because onBackPressed also ends the guide through it.
     */
    private GuidesView router;

    /**
     * fromMainScreen: opened by the main screen on the first run; manual: the client asked for the
     * guides and steps through them alone.
     */
    public static void start(Context context, boolean fromMainScreen, boolean manual) {
        Intent intent = new Intent(context, GuidesActivity.class);
        intent.putExtra(EXTRA_FROM_MAIN_SCREEN, fromMainScreen);
        intent.putExtra(EXTRA_MANUAL, manual);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GuidesModule module = new GuidesModule(this);
        GuideStepView stepView = module.createGuidesView();
        // The module's step view is added as the whole content, so it must also be a View.
        setContentView((View) stepView);

        router = module.createGuidesRouter();
        // A missing manual extra counts as false, which selects AUTO mode.
        router.setMode(getIntent().getBooleanExtra(EXTRA_MANUAL, false)
                ? GuidesView.GuideMode.MANUAL : GuidesView.GuideMode.AUTO);
        // The router must be started before the buttons are wired, since the skip and dismiss
        // actions call into it.
        router.setCallbacksAndStart(new GuidesView.Callbacks() {
            @Override
            public void onFinished() {
                finish();
            }

            @Override
            public FragmentManager getFragmentManager() {
                return getSupportFragmentManager();
            }
        });

        // Three pages here, since both arrays hold three entries.
        stepView.showStep(new Steps(), getSupportFragmentManager(), TITLES.length);
        // The router counts first, then the view turns the page. On the last page the view instead
        // fires the progress callback. For example, with three pages, a tap on page index 2 raises
        // the router's step to 3, and the view then calls the lastStep callback, which finishes
        // the guide.
        stepView.setSkipAction(() -> {
            router.showNext();
            stepView.next();
            return Unit.INSTANCE;
        });
        stepView.setDismissButton(() -> {
            router.finish();
            return Unit.INSTANCE;
        });
        // Passing the last page ends the guide.
        stepView.setProgressVisible(false, lastStep -> {
            router.finish();
            return Unit.INSTANCE;
        });
    }

    /** Back leaves the guide. */
    @Override
    public void onBackPressed() {
        // super is not called; the activity closes only through router.finish() and the onFinished
        // callback.
        router.finish();
    }

    /** The pages' texts, by position. */
    private final class Steps implements GuideStepView.StepContent {

        @Override
        public void bindTitle(int stepPosition, TextView titleView) {
            // stepPosition must be below TITLES.length, or the array read throws.
            titleView.setText(TITLES[stepPosition]);
        }

        @Override
        public String getText(int stepPosition) {
            return getString(TEXTS[stepPosition]);
        }

        @Override
        public void bindDescription(int stepPosition, TextView descriptionView) {
            descriptionView.setText(getText(stepPosition));
        }

        @Override
        public void bindImage(String imageUrl, ImageView imageView, ProgressBar progressBar, boolean rounded) {
            // The spinner is hidden at once because Glide draws the image itself. A null or empty
            // URL hides the image view too.
            progressBar.setVisibility(View.GONE);
            if (imageUrl == null || imageUrl.isEmpty()) {
                imageView.setVisibility(View.GONE);
                return;
            }
            imageView.setVisibility(View.VISIBLE);
            if (rounded) {
                // circleCrop draws the rounded variant as a circle.
                Glide.with(imageView).load(imageUrl).circleCrop().into(imageView);
            } else {
                Glide.with(imageView).load(imageUrl).into(imageView);
            }
        }
    }
}
