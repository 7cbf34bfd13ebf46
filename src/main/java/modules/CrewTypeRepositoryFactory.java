/*
 * Supplies a CrewTypeRepository from the CrewTypeModule held in its one field. The instance get
 * and the static provideCrewTypeRepository share one path into the module.
 */
package modules;

import app.di2.CrewTypeModule;
import app.settings.CrewTypeRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the CrewTypeRepository held by CrewTypeModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class CrewTypeRepositoryFactory implements Factory<CrewTypeRepository> {
    private final CrewTypeModule module;

    public CrewTypeRepositoryFactory(CrewTypeModule module) {
        this.module = module;
    }

    /**
     * Each call repeats the module call, so whether the repository is shared depends on
     * CrewTypeModule and on whatever wraps this factory.
     */
    @Override
    public CrewTypeRepository get() {
        return provideCrewTypeRepository(module);
    }

    public static CrewTypeRepositoryFactory create(CrewTypeModule module) {
        return new CrewTypeRepositoryFactory(module);
    }

    public static CrewTypeRepository provideCrewTypeRepository(CrewTypeModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideCrewTypeRepository());
    }
}
