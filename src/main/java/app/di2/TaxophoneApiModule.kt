/*
 * Returns the TaxophoneApiService supplied at construction, and every call yields that one service
 * instance.
 */
package app.di2

import com.zenrenix.taxophone.api.zenrenix.TaxophoneApiService

class TaxophoneApiModule(private val taxophoneService : TaxophoneApiService) {

    fun provideTaxophoneApiService() : TaxophoneApiService {
        return taxophoneService
    }
}
