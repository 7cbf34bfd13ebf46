/*
 * Returns the TaxiCompanyRepository given at construction, and every call shares that instance.
 */
package app.di2

import app.radius.TaxiCompanyRepository

class TaxiCompanyModule(private val taxiCompanyRepository : TaxiCompanyRepository) {

    fun provideTaxiCompanyRepository() : TaxiCompanyRepository {
        return taxiCompanyRepository
    }
}
