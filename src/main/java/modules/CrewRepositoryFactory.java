package modules;

import app.di2.CrewModule;
import crews.CrewRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the CrewRepository held by CrewModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class CrewRepositoryFactory implements Factory<CrewRepository> {
    private final CrewModule module;

    public CrewRepositoryFactory(CrewModule module) {
        this.module = module;
    }

    @Override
    public CrewRepository get() {
        return provideCrewRepository(module);
    }

    public static CrewRepositoryFactory create(CrewModule module) {
        return new CrewRepositoryFactory(module);
    }

    public static CrewRepository provideCrewRepository(CrewModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideCrewRepository());
    }
}
