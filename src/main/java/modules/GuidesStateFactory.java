package modules;

import app.di2.GuidesStateModule;
import guides.GuidesState;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the GuidesState held by GuidesStateModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class GuidesStateFactory implements Factory<GuidesState> {
    private final GuidesStateModule module;

    public GuidesStateFactory(GuidesStateModule module) {
        this.module = module;
    }

    @Override
    public GuidesState get() {
        return provideGuidesState(module);
    }

    public static GuidesStateFactory create(GuidesStateModule module) {
        return new GuidesStateFactory(module);
    }

    public static GuidesState provideGuidesState(GuidesStateModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideGuidesState());
    }
}
