/*
 * Adapts RequirementsModule.provideRequirementsManager to Dagger's Factory interface, giving the
 * component a get() that yields a RequirementsManager.
 */
package modules;

import app.di2.RequirementsModule;
import requirements.RequirementsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the RequirementsManager held by RequirementsModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class RequirementsManagerFactory implements Factory<RequirementsManager> {
    private final RequirementsModule module;

    public RequirementsManagerFactory(RequirementsModule module) {
        this.module = module;
    }

    @Override
    public RequirementsManager get() {
        return provideRequirementsManager(module);
    }

    public static RequirementsManagerFactory create(RequirementsModule module) {
        // Equivalent to calling the constructor; it only wraps the given module.
        return new RequirementsManagerFactory(module);
    }

    public static RequirementsManager provideRequirementsManager(RequirementsModule instance) {
        // A null from the module fails here with a NullPointerException instead of reaching the
        // consumer; non-null results pass through unchanged.
        return Preconditions.checkNotNullFromProvides(instance.provideRequirementsManager());
    }
}
