/*
 * Returns the DoubleGisApiService supplied at construction, and every call shares that one service
 * instance.
 */
package app.di2

import com.zenrenix.taxophone.api.double_gis.DoubleGisApiService

class DoubleGisModule(private val doubleGisService : DoubleGisApiService) {

    fun provideDoubleGisApiService() : DoubleGisApiService {
        return doubleGisService
    }
}
