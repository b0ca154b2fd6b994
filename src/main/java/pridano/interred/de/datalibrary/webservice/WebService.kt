/*
 * Retrofit interface for one POST request whose URL, headers and body are all given per call.
 */
package pridano.interred.de.datalibrary.webservice

import java.util.HashMap

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

interface WebService {

    @Headers("Accept: */*")
    @POST
    fun getJsonFromUrl(@Url url: String?, @HeaderMap headers: HashMap<String, String>?, @Body payload: String?): Call<String?>
}
