/*
 * Supplies one Retrofit client and the WebService created from it; provideWebService receives that
 * Retrofit, so every service call shares its base address and converter.
 */
package pridano.interred.de.datalibrary.dagger

import pridano.interred.de.datalibrary.webservice.WebService
import dagger.Module
import dagger.Provides
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

@Module
class NetModule @Inject constructor() {

    @Provides
    @Singleton
    fun provideRetrofit(): Retrofit = Retrofit.Builder()
        .baseUrl("https://www.publisher.example/")
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()

    @Provides
    @Singleton
    fun provideWebService(retrofit: Retrofit): WebService = retrofit.create(WebService::class.java)
}
