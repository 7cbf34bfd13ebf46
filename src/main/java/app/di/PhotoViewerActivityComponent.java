/*
 * Builds a PhotoViewerInjector that sets a PhotoViewerActivity's presenter and view from a
 * PhotoViewerModule. The builder needs photoViewerModule before build(). After that, every inject
 * call reruns both factories with the stored module.
 */
package app.di;

import com.zenrenix.taxophone.ui.photo_viewer.PhotoViewerActivity;
import dagger.internal.Preconditions;
import app.di2.PhotoViewerModule;
import modules.PhotoViewerPresenterFactory;
import modules.PhotoViewerViewFactory;
import app.photo.PhotoViewerBinder;

public abstract class PhotoViewerActivityComponent {
    public static Builder builder() {
        return new Builder();
    }

    private static final class PhotoViewerActivityComponentImpl implements PhotoViewerInjector {
        private final PhotoViewerActivityComponentImpl self = this;
        private final PhotoViewerModule module;

        private PhotoViewerActivityComponentImpl(PhotoViewerModule photoViewerModule) {
            this.module = photoViewerModule;
        }

        private PhotoViewerActivity injectPhotoViewerActivity(PhotoViewerActivity photoViewerActivity) {
            // The presenter is set first, then the view. Nothing provided is cached, so two
            // injected activities each trigger their own provide calls.
            PhotoViewerBinder.setPresenter(photoViewerActivity, PhotoViewerPresenterFactory.provide(this.module));
            PhotoViewerBinder.setView(photoViewerActivity, PhotoViewerViewFactory.provide(this.module));
            return photoViewerActivity;
        }

        @Override
        public void inject(PhotoViewerActivity photoViewerActivity) {
            injectPhotoViewerActivity(photoViewerActivity);
        }
    }

    public static final class Builder {
        private PhotoViewerModule module;

        private Builder() {
        }

        /**
         * Each call returns a new injector; later module-setter calls do not change injectors already
         * built.
         */
        public PhotoViewerInjector build() {
            // Throws when the module is still unset, so no injector without a module can exist.
            Preconditions.checkBuilderRequirement(this.module, PhotoViewerModule.class);
            return new PhotoViewerActivityComponentImpl(this.module);
        }

        public Builder photoViewerModule(PhotoViewerModule photoViewerModule) {
            // Null is rejected immediately, and the builder is returned so the setter and build()
            // chain.
            this.module = (PhotoViewerModule) Preconditions.checkNotNull(photoViewerModule);
            return this;
        }
    }
}
