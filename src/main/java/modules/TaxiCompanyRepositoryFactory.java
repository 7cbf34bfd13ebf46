/*
 * Supplies TaxiCompanyRepository to the component through Factory.get(), each time by calling
 * TaxiCompanyModule.provideTaxiCompanyRepository.
 */
package modules;

import app.di2.TaxiCompanyModule;
import app.radius.TaxiCompanyRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the TaxiCompanyRepository held by TaxiCompanyModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class TaxiCompanyRepositoryFactory implements Factory<TaxiCompanyRepository> {
    private final TaxiCompanyModule module;

    public TaxiCompanyRepositoryFactory(TaxiCompanyModule module) {
        this.module = module;
    }

    @Override
    public TaxiCompanyRepository get() {
        // Nothing is cached in this class; two get() calls mean two module calls.
        return provideTaxiCompanyRepository(module);
    }

    public static TaxiCompanyRepositoryFactory create(TaxiCompanyModule module) {
        return new TaxiCompanyRepositoryFactory(module);
    }

    public static TaxiCompanyRepository provideTaxiCompanyRepository(TaxiCompanyModule instance) {
        // The static form lets callers skip creating a factory; it keeps the same null check,
        // which throws a NullPointerException.
        return Preconditions.checkNotNullFromProvides(instance.provideTaxiCompanyRepository());
    }
}
