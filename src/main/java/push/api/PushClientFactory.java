/*
 * Supplies the OkHttp builder for push API calls. It sets a connect timeout from the base
 * factory's getTimeout, read as milliseconds, and retries on connection failure. It adds error,
 * logging and "PUSH_API" source interceptors in that order, so the error interceptor is the
 * outermost.
 */
package push.api;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import okhttp3.OkHttpClient;

import ga.LoggingInterceptor;

import java.util.concurrent.TimeUnit;

import t9.BaseHttpClientFactory;

import u9.SourceInterceptor;

import ca.ErrorInterceptor;

public class PushClientFactory extends BaseHttpClientFactory {

    private static final String keyHeader = TaxophoneApiParamsKeeper.keyHeader();
    private static final String requestAlgHeader = TaxophoneApiParamsKeeper.requestAlgHeader();
    private static final String requestAlgHeaderValue = TaxophoneApiParamsKeeper.requestAlgHeaderValue();
    private static final String groupKeyHeader = TaxophoneApiParamsKeeper.groupKeyHeader();
    /**
     * Reading this resource at class initialisation needs the application instance to exist before
     * the class is first used.
     */
    private static final String virtualServicesListKey = TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);

    @Override
    public OkHttpClient.Builder createHttpClient() {

        return new OkHttpClient.Builder()
                .connectTimeout(getTimeout(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new ErrorInterceptor())
                .addInterceptor(new LoggingInterceptor())
                .addInterceptor(new SourceInterceptor("PUSH_API"));
    }
}
