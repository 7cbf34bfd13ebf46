/*
 * Writes the given services straight into ApiClient's two fields for a caller outside that class;
 * the private constructor stops the injector itself from being instantiated.
 */
package api;

import com.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

/** Sets ApiClient's two services from the app component. */
public final class ApiClientInjector {

    private ApiClientInjector() {
    }

    public static void injectTaxophoneApiService(ApiClient instance, TaxophoneApiService service) {
        instance.taxophoneApiService = service;
    }

    public static void injectTaxophoneDataApiService(ApiClient instance, TaxophoneApiService service) {
        instance.taxophoneDataApiService = service;
    }
}
