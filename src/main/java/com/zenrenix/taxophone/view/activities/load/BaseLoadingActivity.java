/*
 * Splash and PIN gate activity; subclasses supply prepareData and startLoading. On creation it
 * goes fullscreen, builds the intro, PIN and code-reset views, may empty the public
 * Downloads/Taxophone folder, and then starts loading. showIntroScreen, showPinScreen and
 * showCodeResetScreen swap their view into contentContainer, while showContent brings back the
 * splash image or video. The screenActive flag shared by these methods decides whether a title
 * counts. Callbacks from the three views store or drop the PIN and end in openNextScreen, which
 * may start city or VTM selection and always finishes this activity.
 */
package com.zenrenix.taxophone.view.activities.load;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricPrompt;

import app.auth.AuthManager;
import app.favorite.model.ButtonStyle;

import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.application_provider.models.TaxophoneVideo;
import com.zenrenix.taxophone.provider.application_provider.models.VideoContainer;
import com.zenrenix.taxophone.utils.BiometricSupport;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.SelectVtmActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.TaxophoneVideoView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.core.Observable;
import bundles.BundleRequest;

import pincode.CodeResetView;
import pincode.IntroView;
import pincode.PinCodeView;

import location.LocationProvider;
import androidx.core.content.ContextCompat;

public abstract class BaseLoadingActivity
        extends BaseActivity
        implements PinCodeView.PinCodeListener,
        IntroView.IntroListener,
        CodeResetView.CodeResetListener {

    protected FrameLayout contentContainer;
    protected TopBarView topBar;

    protected ImageView splashImage;
    protected TextView messageText;
    protected ProgressBar progressBar;
    protected ProgressBar secondaryProgressBar;

    protected View placeholderView;

    protected TaxophoneVideoView videoView;
    protected FrameLayout videoContainer;

    /**
     * True while the intro, PIN or reset screen is in front, and false after showContent. While it
     * is true, isInputEnabled returns false and hasValidTitle rejects every title.
     */
    private boolean screenActive;
    private IntroView introView;
    private PinCodeView pinCodeView;
    private CodeResetView codeResetView;

    /**
     * Runs as a field initializer, so it executes during construction, before onCreate. It is null
     * when video is turned off, when there is no container, or when no listed video has a raw
     * resource.
     */
    protected TaxophoneVideo[] videos = loadUsedVideos();

    /**
     * Keeps the videos whose file name matches a raw resource in the app package, since
     * getIdentifier returns 0 when nothing matches. Returns null, not an empty list, both for
     * empty input and for no matches. For example, names a and b with only b present as a raw
     * resource give a list holding just b.
     */
    private List<TaxophoneVideo> filterExistingVideos(List<TaxophoneVideo> videos) {
        if (CollectionUtils.isEmpty(videos)) return null;

        String packageName = TaxophoneApplication.getApplication().getPackageName();
        int size = videos.size();
        List<TaxophoneVideo> usedVideos = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            String name = videos.get(i).getFileName();
            int resId = TaxophoneApplication.getApplication().getResources().getIdentifier(name, "raw", packageName);
            if (resId != 0) {
                usedVideos.add(videos.get(i));
            }
        }
        if (CollectionUtils.isEmpty(usedVideos)) return null;
        return usedVideos;
    }

    /**
     * Deletes the contents of Downloads/Taxophone and then the folder itself. Any error while
     * listing or deleting the children is swallowed, and the final delete still runs. File.delete
     * removes a directory only once it is empty, so a partly cleared folder stays.
     */
    private void clearTaxophoneDownloads() {
        File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File taxophoneFolder = new File(downloadFolder, "Taxophone");

        if (taxophoneFolder.exists() && taxophoneFolder.isDirectory()) {
            try {
                File[] nestedFiles = taxophoneFolder.listFiles();
                for (File nestedFile : nestedFiles) {
                    deleteRecursively(nestedFile);
                }
            } catch (Throwable ignored) {
            }
        }
        taxophoneFolder.delete();
    }

    /**
     * True when at least one array entry resolves to a raw resource. Null entries go to
     * getVideoResId, which answers 0 for them.
     */
    protected boolean hasPlayableVideo() {
        if (videos == null) return false;

        for (TaxophoneVideo video : videos) {
            if (getVideoResId(video) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A title counts only when no gate screen is up and its first element is non-empty. For
     * example, Pair("City", null) is valid after showContent, but Pair("", "x") or null is not.
     */
    protected boolean hasValidTitle(@Nullable Pair<String, String> titleData) {
        if (titleData == null || !isInputEnabled()) {
            return false;
        }
        return titleData.first != null && !titleData.first.isEmpty();
    }

    protected boolean isInputEnabled() {
        return !screenActive;
    }

    /**
     * Returns 0 for a null video, a null or empty package name, or a file name with no raw
     * resource; otherwise it returns the resource id.
     */
    protected int getVideoResId(@Nullable TaxophoneVideo video) {
        if (video != null) {
            String packageName = TaxophoneApplication.getApplication().getPackageName();
            if (packageName != null && !packageName.isEmpty()) {
                int toReturn = TaxophoneApplication.getApplication().getResources().getIdentifier(video.getFileName(), "raw", packageName);
                if (toReturn != 0) {
                    return toReturn;
                }
            }
        }
        return 0;
    }

    /**
     * This and isIntroVisible use views built in createChildViews, so they may be called only
     * after onCreate has run.
     */
    protected boolean isPinViewAttached() {
        return pinCodeView.isAttachedToWindow();
    }

    protected boolean isIntroVisible() {
        return introView.isShowingIntro();
    }

    private TaxophoneVideo[] loadUsedVideos() {
        if (!ApplicationProvider.getInstance().isVideoEnabled()) {
            return null;
        }

        List<TaxophoneVideo> usedVideos;
        VideoContainer videoContainer = ApplicationProvider.getInstance().getVideoContainer();

        if (videoContainer == null) {
            return null;
        }

        usedVideos = videoContainer.getUsedVideos();
        usedVideos = filterExistingVideos(usedVideos);

        if (CollectionUtils.isEmpty(usedVideos)) {
            return null;
        }
        // A slot is filled only when its resource still resolves; a slot that fails the check
        // stays null, and hasPlayableVideo and getVideoResId tolerate that.
        TaxophoneVideo[] toReturn = new TaxophoneVideo[usedVideos.size()];
        for (int i = 0; i < toReturn.length; i++) {
            if (getVideoResId(usedVideos.get(i)) != 0) {
                toReturn[i] = usedVideos.get(i);
            }
        }
        return toReturn;
    }

    private boolean hasStoragePermissions() {
        // Below API 33, both read and write external storage must be granted. From API 33 on the
        // check is skipped and the answer is true, so the Downloads cleanup always runs there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            boolean hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean hasReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            return hasWritePermission && hasReadPermission;
        }
        return true;
    }

    protected CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Depth-first, so children are removed before their directory, because File.delete fails on a
     * non-empty directory.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    private void enableFullscreen() {
        Window mWindow = getWindow();
        if (mWindow != null) {
            View decorView = mWindow.getDecorView();
            int flags = decorView.getSystemUiVisibility();

            // Flags are ORed onto the current visibility so unrelated bits survive;
            // disableFullscreen clears exactly this set.
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
            decorView.setSystemUiVisibility(flags);
        }
    }

    private void disableFullscreen() {
        Window mWindow = getWindow();
        if (mWindow != null) {
            View decorView = mWindow.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            flags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            flags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE;
            flags &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
            flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(flags);
        }
    }

    private void setupTopBar(String title) {
        topBar.setShouldShowTitle(true);
        topBar.setTitle(title);
        topBar.resetButtons();
        topBar.setBackButtonState(true, false);
        topBar.setBackgroundType(ButtonStyle.WHITE);
        topBar.setBackBackgroundType(ButtonStyle.WHITE);
        topBar.setClickListener(this::onTopBarClick);
        topBar.refresh();
    }

    private void onTopBarClick(View view) {
        handleBackAction();
    }

    /**
     * Back goes one step up the gate. An optional PIN screen clears the typed digits and returns
     * to the intro, and the reset screen returns to the PIN screen. A mandatory PIN screen with no
     * intro showing lets the activity handle back normally. In any other state back does nothing.
     */
    private void handleBackAction() {
        if (pinCodeView.isAttachedToWindow() && !pinCodeView.isMandatory()) {
            pinCodeView.clearInput();
            pinCodeView.refresh();
            showIntroScreen(IntroView.IntroMode.INTRO);
        } else if (codeResetView.isAttachedToWindow()) {
            showPinScreen();
        } else if (pinCodeView.isAttachedToWindow() && !introView.isShowingIntro()) {
            super.onBackPressed();
        }
    }

    /**
     * Each view is created once and reused, with this activity as its listener, so their callbacks
     * land in the methods below. The PIN mode set here changes later only in onIntroPinSelected
     * and onCodeResetConfirmed.
     */
    private void createChildViews() {
        introView = new IntroView(this);
        introView.setMode(IntroView.IntroMode.INTRO);
        introView.setListener(this);

        pinCodeView = new PinCodeView(this);
        pinCodeView.setListener(this);
        pinCodeView.setWorkMode(getPinWorkMode());

        codeResetView = new CodeResetView(this);
        codeResetView.setListener(this);
    }

    /**
     * Returns NONE unless the user is authorized and the PIN feature is on. In that case it
     * returns SET when the stored code is null or empty and CHECK otherwise. For example,
     * authorized, enabled and a stored "1234" give CHECK.
     */
    private PinCodeView.PinWorkMode getPinWorkMode() {
        PinCodeView.PinWorkMode toReturn = PinCodeView.PinWorkMode.NONE;

        if (AuthManager.getInstance().isAuthorized() && ApplicationProvider.getInstance().isPinCodeEnabled()) {
            String storedCode = ApplicationProvider.getInstance().getPinCode();
            toReturn = storedCode == null || storedCode.isEmpty() ? PinCodeView.PinWorkMode.SET : PinCodeView.PinWorkMode.CHECK;
        }
        return toReturn;
    }

    @Override
    public void onBackPressed() {
        handleBackAction();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableFullscreen();
        // Child views must exist before loading starts, because the show methods and back handling
        // use them; prepareData always runs before startLoading.
        createChildViews();
        setContentView(R.layout.layout_splash);
        if (hasStoragePermissions()) {
            clearTaxophoneDownloads();
        }
        prepareData();
        startLoading();
    }

    @Override
    protected void onDestroy() {
        // Pending Rx subscriptions are cleared and the field is nulled. Video playback stops,
        // Glide's memory cache is emptied and the system bars are restored, all before the
        // superclass tears down.
        if (disposable != null) {
            disposable.clear();
            disposable = null;
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }
        Glide.get(this).clearMemory();
        disableFullscreen();
        super.onDestroy();
    }

    protected void showIntroScreen(IntroView.IntroMode mode) {
        screenActive = true;

        introView.setMode(mode);
        introView.refresh();

        splashImage.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        videoView.stopPlayback();
        videoContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        topBar.setVisibility(View.GONE);

        contentContainer.setVisibility(View.VISIBLE);
        // The intro replaces whatever contentContainer held, and the top bar stays hidden here,
        // unlike on the PIN and reset screens.
        replaceViewById(contentContainer.getId(), introView);

        pinCodeView.refresh();
    }

    protected void showPinScreen() {
        screenActive = true;
        // The bar gets an empty title but keeps its back button, whose clicks go to
        // handleBackAction.
        setupTopBar("");
        splashImage.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        videoView.stopPlayback();
        videoContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        topBar.setVisibility(View.VISIBLE);

        contentContainer.setVisibility(View.VISIBLE);
        replaceViewById(contentContainer.getId(), pinCodeView);
        // Fingerprint entry is offered only when BiometricSupport reports it available, and this
        // is checked again each time the screen opens.
        pinCodeView.setCanUseFingerPrint(BiometricSupport.isAvailable());
        pinCodeView.refresh();
    }

    protected void showContent(Pair<String, String> titleData) {
        // Cleared first so that hasValidTitle below can accept the title. Video wins over the
        // splash image when any entry has a raw resource. The progress bar is hidden only for a
        // valid title, so showContent(null) shows it.
        screenActive = false;

        topBar.setVisibility(View.GONE);
        contentContainer.setVisibility(View.GONE);

        boolean shouldShowVideo = hasPlayableVideo();

        splashImage.setVisibility(shouldShowVideo ? View.GONE : View.VISIBLE);
        videoView.setVisibility(shouldShowVideo ? View.VISIBLE : View.GONE);
        videoContainer.setVisibility(shouldShowVideo ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(hasValidTitle(titleData) ? View.GONE : View.VISIBLE);
    }

    protected void setPinInputEnabled(boolean enable) {
        pinCodeView.setInputEnabled(enable);
    }

    protected void showCodeResetScreen() {
        screenActive = true;
        setupTopBar(getString(R.string.code_reset_top_bar_title));

        splashImage.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        videoContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        topBar.setVisibility(View.VISIBLE);

        contentContainer.setVisibility(View.VISIBLE);
        replaceViewById(contentContainer.getId(), codeResetView);
    }

    @Override
    public void onIntroPinSelected() {
        // Choosing a PIN on the intro always means creating one, whatever mode getPinWorkMode
        // picked.
        pinCodeView.setWorkMode(PinCodeView.PinWorkMode.SET);
        showPinScreen();
    }

    @Override
    public void onIntroSkipped() {
        ApplicationProvider.getInstance().setPinEnabled(false);
        openNextScreen();
    }

    @Override
    public void onPinCodeSet(@NonNull String code) {
        // The code is saved before the feature is switched on, and then the gate is left.
        ApplicationProvider.getInstance().setPin(code);
        ApplicationProvider.getInstance().setPinEnabled(true);
        openNextScreen();
    }

    @Override
    public void onPinCodeChecked() {
        openNextScreen();
    }

    @Override
    public void onPinCodeForgotten() {
        showCodeResetScreen();
    }

    /** The fingerprint stands for the code: a recognised finger opens the next screen. */
    @Override
    public void onFingerprintRequested() {
        BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        openNextScreen();
                    }
                });
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.pin_fingerprint_title))
                .setNegativeButtonText(getString(android.R.string.cancel))
                .build());
    }

    /** A reset signs the client out and turns the code off; loading starts again without it. */
    @Override
    public void onCodeResetConfirmed() {
        ApplicationProvider.getInstance().setPinEnabled(false);
        ApplicationProvider.getInstance().logout();
        // The mode is recomputed from the state left by the reset and logout. showContent(null)
        // returns to the splash with the progress bar visible before loading restarts.
        pinCodeView.setWorkMode(getPinWorkMode());
        showContent(null);
        startLoading();
    }

    /** The runtime permissions the app needs, asked for while loading, as one answer for all. */
    protected Observable<BundleRequest> requestBundles() {
        return createPermissionsRequest().toObservable();
    }

    public abstract void startLoading();

    public abstract void prepareData();

    public void openNextScreen() {
        // City selection takes precedence over VTM selection, and at most one of them is started.
        // This activity finishes in every case, even when neither is needed.
        if (LocationProvider.getInstance().isCitySelectionRequired()) {
            SelectCityActivity.startSelectionReset(this);
        } else if (LocationProvider.getInstance().isVtmSelectionRequired()) {
            SelectVtmActivity.start(this);
        }
        finish();
    }
}
