/*
 * Performs the app's HTTP work from one shared object: JSON requests, bitmap and SVG downloads,
 * and streaming a response body into a file. Each request opens an HttpURLConnection wrapped by
 * FirebasePerfUrlConnection and sets common client headers. Most requests also send a Basic
 * Authorization header, built either from credentials taken out of the caller's payload map or
 * from the object-wide htAccessUsername/htAccessPassword. For POST, a JSON body from
 * buildJsonRequestString is written before the status is read. The credentials and theToken are
 * mutable object state read at request time, so they must be set before any request that depends
 * on them.
 */
package elnevo.interred.de.apppublishing.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import elnevo.interred.de.apppublishing.exceptions.ServerErrorException
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.Locale
import java.util.Scanner
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

object NetworkUtils {
    private val TAG = NetworkUtils::class.java.simpleName

    /**
     * Byte count for each read in writeFromRemoteToFile; it is used both as the buffer length and
     * as the maximum per read, so the two always agree.
     */
    private var BYTE_WINDOW_SIZE = 4096

    /**
     * Sent as the "version" header by every loader except the three-argument loadJsonFromRemote
     * and loadSvgStringFromRemote.
     */
    private var VERSION_CODE = "3"

    /** HTTP basic auth credentials used when a request supplies none of its own */
    private var HT_ACCESS_USERNAME = ""

    /**
     * Paired with HT_ACCESS_USERNAME. Both are joined as "user:password", encoded as UTF-8 and
     * then Base64 with NO_WRAP whenever a request has no credentials of its own.
     */
    private var HT_ACCESS_PASSWORD = ""

    /** Token sent as "authtoken" with requests once set */
    @JvmField
    var theToken: String? = null

    fun getTheToken(): String? = theToken

    /**
     * Public view of HT_ACCESS_USERNAME. A new value only affects requests that build their
     * Authorization header after the assignment.
     */
    var htAccessUsername: String
        get() = HT_ACCESS_USERNAME
        set(username) {
            HT_ACCESS_USERNAME = username
        }

    var htAccessPassword: String
        get() = HT_ACCESS_PASSWORD
        set(password) {
            HT_ACCESS_PASSWORD = password
        }

    /**
     * Builds the JSON request body with device and OS information.
     */
    private fun buildJsonRequestString(isChecksumRequest: Boolean): String {
        // For a checksum request the result has the shape
        // {"header":{"device":{"type":MODEL,"app_time":millis},"os":{"version":RELEASE,"type":"android","sdk_version":SDK_INT},"app_version":…},"data":{"response_type":"checksum"}}.
        val jsonRequest: JSONObject = JSONObject()
        val jsonHeader: JSONObject = JSONObject()
        val jsonDeviceInfo: JSONObject = JSONObject()
        val jsonSystemInfo: JSONObject = JSONObject()
        val jsonData: JSONObject = JSONObject()

        val deviceInfo = Build.MODEL
        // Epoch milliseconds as a string, taken when the body is built, so two calls normally
        // produce different bodies.
        val appTimeString = "" + System.currentTimeMillis()
        val osVersionString = Build.VERSION.RELEASE

        if (isChecksumRequest) {
            jsonData.put("response_type", "checksum")
        } else {
            jsonData.put("response_type", "data")
        }

        jsonSystemInfo.put("version", osVersionString)
        jsonSystemInfo.put("type", "android")
        jsonSystemInfo.put("sdk_version", Build.VERSION.SDK_INT)

        jsonDeviceInfo.put("type", deviceInfo)
        jsonDeviceInfo.put("app_time", appTimeString)

        jsonHeader.put("device", jsonDeviceInfo)
        jsonHeader.put("os", jsonSystemInfo)
        jsonHeader.put("app_version", "102.201912040932")

        jsonRequest.put("header", jsonHeader)
        jsonRequest.put("data", jsonData)

        return jsonRequest.toString()
    }

    /**
     * Same body as the single-argument overload, plus each payload entry as a top-level string
     * field next to "header" and "data".
     */
    private fun buildJsonRequestString(isChecksumRequest: Boolean, theOtherPayload: HashMap<String, String>): String {

        val jsonRequest: JSONObject = JSONObject()
        val jsonHeader: JSONObject = JSONObject()
        val jsonDeviceInfo: JSONObject = JSONObject()
        val jsonSystemInfo: JSONObject = JSONObject()
        val jsonData: JSONObject = JSONObject()

        val deviceInfo = Build.MODEL
        val appTimeString = "" + System.currentTimeMillis()
        val osVersionString = Build.VERSION.RELEASE

        if (isChecksumRequest) {
            jsonData.put("response_type", "checksum")
        } else {
            jsonData.put("response_type", "data")
        }

        jsonSystemInfo.put("version", osVersionString)
        jsonSystemInfo.put("type", "android")
        jsonSystemInfo.put("sdk_version", Build.VERSION.SDK_INT)

        jsonDeviceInfo.put("type", deviceInfo)
        jsonDeviceInfo.put("app_time", appTimeString)

        jsonHeader.put("device", jsonDeviceInfo)
        jsonHeader.put("os", jsonSystemInfo)
        jsonHeader.put("app_version", "102.201912040932")

        jsonRequest.put("header", jsonHeader)
        jsonRequest.put("data", jsonData)

        // JSONObject.put replaces existing keys, so a payload key named "header" or "data"
        // overwrites the object built above.
        theOtherPayload.forEach { (k, v) ->
            jsonRequest.put(k, v)
        }

        return jsonRequest.toString()
    }

    /**
     * Sends a JSON request with the caller's payload merged in and returns the response body as
     * one string. This overload changes postParamPayload: it adds "authtoken" when theToken is
     * set, always sets "appid", removes the two HT_ACCESS_* entries and trims every value. A
     * caller reusing the map sees these changes. Statuses 200, 400, 402 and 502 return a body; any
     * other status disconnects and throws ServerErrorException with that code.
     */
    @Throws(IOException::class, ServerErrorException::class, SocketException::class, SocketTimeoutException::class)
    fun loadJsonFromRemote(
        url: String, requestMethod: String, isChecksumRequest: Boolean,
        postParamPayload: HashMap<String, String>
    ): String {

        var urlConnection: HttpURLConnection

        val response = StringBuilder()
        var line : String?

        val fullUrl = URL(url)

        Log.d("NETDEBUG", "opening Network connection")
        // The cast fails for URL schemes whose connection is not an HttpURLConnection. A
        // plain-HTTP connection only logs a warning and continues.
        urlConnection = FirebasePerfUrlConnection.instrument(fullUrl.openConnection()) as HttpURLConnection
        if (urlConnection !is HttpsURLConnection) {
            Log.w(TAG, "Connection is not secure!")
        }

        urlConnection.instanceFollowRedirects = true
        // Both timeouts are in milliseconds, so 30 seconds to connect and 30 seconds for each
        // blocking read.
        urlConnection.connectTimeout = 30000
        urlConnection.readTimeout = 30000

        var post_data = ""

        // The token goes into the JSON body here and is also sent as the "authtoken" header
        // further down.
        if (theToken != null) {
            postParamPayload["authtoken"] = theToken as String
        }

        // Set unconditionally, so any "appid" the caller supplied is replaced.
        postParamPayload["appid"] = "4711"

        // The per-request credentials are read before they are removed, so they reach the
        // Authorization header but not the JSON body built below.
        val webviewPayloadUsername = postParamPayload["HT_ACCESS_USERNAME"]
        val webviewPayloadPassword = postParamPayload["HT_ACCESS_PASSWORD"]

        postParamPayload.remove("HT_ACCESS_USERNAME")
        postParamPayload.remove("HT_ACCESS_PASSWORD")

        // Trims characters <= ' ' from both ends of every value
        postParamPayload.forEach { (k, v) ->
            val len = v.length

            var st = 0
            var off = 0

            val `val` = v.toCharArray()
            var firstNonspaceCharFound = false
            // Scans forward with st until a char above ' ' is found, then backward with off. For "
            // ab " (len 5), st stops at 2, off becomes 1 and the kept part is substring(2, 4) =
            // "ab". For "   ", st reaches 3 and the loop ends with substring(3, 3) = "". For "",
            // the loop never runs.
            while (st <= len - 1 - off) {
                // The front scan reads index st. Once a non-space char has been found, the back
                // scan reads len - 1 - off.
                val index = if (!firstNonspaceCharFound) st else len - 1 - off
                val isSpace = `val`[index] <= ' '

                if(!firstNonspaceCharFound) {
                    if (!isSpace) {
                        firstNonspaceCharFound = true
                    } else {
                        st++
                    }
                }
                else {
                    if(!isSpace) {
                        break
                    }
                    else {
                        off++
                    }
                }
            }

            // Replacing the value of an existing key is not a structural change, so the HashMap
            // iteration in forEach continues normally.
            postParamPayload[k] = v.substring(st, len - off)
        }

        // On JSONException, post_data stays "", so a POST then sends an empty body with
        // Content-Length 0.
        try {
            post_data = buildJsonRequestString(isChecksumRequest, postParamPayload)
        } catch (e: JSONException) {/* NOP */}

        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.setRequestProperty("Content-Type", "application/json")
        urlConnection.setRequestProperty("x-client", "wrapper-app")
        urlConnection.setRequestProperty("HTTP-X-CLIENT", "wrapper-app")
        urlConnection.setRequestProperty("source-type", "grid")
        urlConnection.setRequestProperty("version", VERSION_CODE)
        urlConnection.setRequestProperty("os", "android")

        postParamPayload.remove("HT_ACCESS_USERNAME")
        postParamPayload.remove("HT_ACCESS_PASSWORD")

        // Both entries must be present. If only one was supplied, the object-wide credentials are
        // used instead, e.g. "user" with "pw" yields "Basic " + Base64 of "user:pw".
        if(webviewPayloadUsername != null && webviewPayloadPassword != null) {

            urlConnection.setRequestProperty(
                "Authorization",
                "Basic " + Base64.encodeToString(
                    (webviewPayloadUsername + ":" + webviewPayloadPassword).toByteArray(
                        charset(
                            "UTF-8"
                        )
                    ), Base64.NO_WRAP
                )
            )
        }
        else {
            urlConnection.setRequestProperty(
                "Authorization",
                "Basic " + Base64.encodeToString(
                    (HT_ACCESS_USERNAME + ":" + HT_ACCESS_PASSWORD).toByteArray(charset("UTF-8")),
                    Base64.NO_WRAP
                )
            )
        }
        // The header is set only when a token exists. Without one, no authtoken header is sent.
        if(theToken != null) {
            urlConnection.setRequestProperty("authtoken", theToken)
        }

        urlConnection.instanceFollowRedirects = true

        // The comparison is case-sensitive. Any other value leaves the connection on its default
        // GET, and post_data is never sent.
        if (requestMethod == "POST") {
            try {
                urlConnection.requestMethod = requestMethod
                urlConnection.doOutput = true

                // The length is the UTF-8 byte count, not the character count; for example, "ä"
                // counts as 2.
                urlConnection.setRequestProperty(
                    "Content-Length",
                    ("" + post_data.toByteArray(Charset.forName("UTF-8")).size)
                )

                val o = DataOutputStream(urlConnection.outputStream)
                o.write(post_data.toByteArray(Charset.forName("UTF-8")))
                o.close()
            } catch (e: SocketTimeoutException) {
                throw ServerErrorException()
            } catch (e: UnknownHostException) {
                throw ServerErrorException()
            }
        }

        // Reading responseCode sends the request if it has not gone out yet, which is the case for
        // GET.
        val responseCode: Int = urlConnection.responseCode

        if (responseCode == HttpsURLConnection.HTTP_OK ||
            responseCode == HttpsURLConnection.HTTP_BAD_REQUEST ||
            responseCode == 402 ||
            responseCode == HttpsURLConnection.HTTP_BAD_GATEWAY) {

            // HttpURLConnection delivers the body of a non-200 status through errorStream, so the
            // accepted error codes are read from there.
            val inputStream: InputStream = if (responseCode != HttpsURLConnection.HTTP_OK) {
                urlConnection.errorStream
            } else {
                urlConnection.inputStream
            }

            // readLine drops line terminators, so a body of "a\nb" is returned as "ab".
            val bufferedReaderLocal = BufferedReader(InputStreamReader(inputStream))

            line = bufferedReaderLocal.readLine()

            while (line != null) {
                response.append(line)
                line = bufferedReaderLocal.readLine()
            }
            bufferedReaderLocal.close()

        } else {
            // The connection is released before the exception leaves this method.
            urlConnection.disconnect()
            throw ServerErrorException(responseCode)
        }
        urlConnection.disconnect()

        return response.toString()
    }

    /**
     * Unlike the payload-only overload, this one does not add authtoken or appid to the map and
     * does not trim values. It sends no Content-Type header, accepts only 200, and lets every
     * network exception propagate. The JSON body is built from the map as given, before the
     * credential entries are taken out of it.
     */
    @Throws(IOException::class, ServerErrorException::class)
    fun loadJsonFromRemote(
        url: String, requestMethod: String, isChecksumRequest: Boolean,
        postParamPayload: HashMap<String, String>, additionalHeaders: HashMap<String, String>
    ): String {

        var urlConnection: HttpURLConnection

        val response = StringBuilder()
        var line : String?

        val fullUrl = URL(url)
        urlConnection = FirebasePerfUrlConnection.instrument(fullUrl.openConnection()) as HttpURLConnection
        if (urlConnection !is HttpsURLConnection) {
            Log.w(TAG, "Connection is not secure!")
        }

        urlConnection.instanceFollowRedirects = true
        urlConnection.connectTimeout = 30000
        urlConnection.readTimeout = 30000

        var post_data = ""
        try {
            post_data = buildJsonRequestString(isChecksumRequest, postParamPayload)
        } catch (e: JSONException) {/* NOP */}

        val webviewPayloadUsername = postParamPayload["HT_ACCESS_USERNAME"]
        val webviewPayloadPassword = postParamPayload["HT_ACCESS_PASSWORD"]

        postParamPayload.remove("HT_ACCESS_USERNAME")
        postParamPayload.remove("HT_ACCESS_PASSWORD")

        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.setRequestProperty("x-client", "wrapper-app")
        urlConnection.setRequestProperty("HTTP-X-CLIENT", "wrapper-app")
        urlConnection.setRequestProperty("version", VERSION_CODE)
        urlConnection.setRequestProperty("source-type", "grid")
        urlConnection.setRequestProperty("os", "android")

        if(webviewPayloadUsername != null && webviewPayloadPassword != null) {

            urlConnection.setRequestProperty(
                "Authorization",
                "Basic " + Base64.encodeToString(
                    (webviewPayloadUsername + ":" + webviewPayloadPassword).toByteArray(
                        charset(
                            "UTF-8"
                        )
                    ), Base64.NO_WRAP
                )
            )
        }
        else {
            urlConnection.setRequestProperty(
                "Authorization",
                "Basic " + Base64.encodeToString(
                    (HT_ACCESS_USERNAME + ":" + HT_ACCESS_PASSWORD).toByteArray(charset("UTF-8")),
                    Base64.NO_WRAP
                )
            )
        }

        // These are applied after Authorization, so a caller's "Authorization" entry replaces the
        // computed one. An "authtoken" entry is replaced in turn when theToken is set.
        additionalHeaders.forEach { (k,v) ->
            urlConnection.setRequestProperty(k, v)
        }

        if(theToken != null) {
            urlConnection.setRequestProperty("authtoken", theToken)
        }
        urlConnection.instanceFollowRedirects = true


        if (requestMethod == "POST") {
            urlConnection.requestMethod = requestMethod
            urlConnection.doOutput = true

            urlConnection.setRequestProperty(
                "Content-Length",
                ("" + post_data.toByteArray(Charset.forName("UTF-8")).size)
            )

            val o = DataOutputStream(urlConnection.outputStream)
            o.write(post_data.toByteArray(Charset.forName("UTF-8")))
            o.close()
        }

        val responseCode: Int = urlConnection.responseCode

        if (responseCode == HttpsURLConnection.HTTP_OK) {

            val bufferedReaderLocal = BufferedReader(InputStreamReader(urlConnection.inputStream))
            line = bufferedReaderLocal.readLine()

            while (line != null) {
                response.append(line)
                line = bufferedReaderLocal.readLine()
            }

            bufferedReaderLocal.close()

        } else {
            urlConnection.disconnect()
            throw ServerErrorException(responseCode)
        }
        urlConnection.disconnect()

        return response.toString()
    }

    /**
     * Builds a form-encoded string in HashMap iteration order, not insertion order; e.g. {a="x y"}
     * becomes "a=x+y". The "&" goes before every pair except the first.
     */
    @Throws(UnsupportedEncodingException::class)
    private fun getPostDataString(params: HashMap<String, String>): String {
        val result = StringBuilder()
        var first = true

        params.forEach { (key, value) ->
            if (first)
                first = false
            else
                result.append("&")

            result.append(URLEncoder.encode(key, "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(value, "UTF-8"))
        }

        return result.toString()
    }

    /**
     * Sends the bare device/OS body with no payload, uses only the object-wide credentials, and
     * sends neither "version" nor "os" headers. Timeouts are 10 seconds instead of 30. A non-200
     * status throws ServerErrorException with the code.
     */
    @Throws(IOException::class, ServerErrorException::class)
    fun loadJsonFromRemote(
        url: String,
        requestMethod: String,
        isChecksumRequest: Boolean
    ): String {

        var urlConnection: HttpURLConnection

        val response = StringBuilder()
        var line : String?

        val fullUrl = URL(url)

        urlConnection = FirebasePerfUrlConnection.instrument(fullUrl.openConnection()) as HttpURLConnection
        if (urlConnection !is HttpsURLConnection) {
            Log.w(TAG, "Connection is not secure!")
        }

        urlConnection.instanceFollowRedirects = true
        urlConnection.connectTimeout = 10000
        urlConnection.readTimeout = 10000

        var post_data : String = ""

        // The try is used as an expression, so a JSONException yields an empty body instead of
        // leaving the previous value.
        post_data = try {
            buildJsonRequestString(isChecksumRequest)
        } catch (e: JSONException) { /* NOP */ "" }

        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.setRequestProperty("x-client", "wrapper-app")
        urlConnection.setRequestProperty("source-type", "grid")
        urlConnection.setRequestProperty("HTTP-X-CLIENT", "wrapper-app")
        urlConnection.setRequestProperty(
            "Authorization",
            "Basic " + Base64.encodeToString(
                (HT_ACCESS_USERNAME + ":" + HT_ACCESS_PASSWORD).toByteArray(charset("UTF-8")),
                Base64.NO_WRAP
            )
        )

        urlConnection.instanceFollowRedirects = true

        if (requestMethod == "POST") {

            urlConnection.requestMethod = requestMethod
            urlConnection.doOutput = true

            urlConnection.setRequestProperty(
                "Content-Length",
                ("" + post_data.toByteArray(charset("UTF-8")).size)
            )

            val o = DataOutputStream(urlConnection.outputStream)
            o.write(post_data.toByteArray(charset("UTF-8")))
            o.close()
        }

        // The catch below matches only java.lang.Error and its subclasses. Exceptions thrown while
        // reading the status or body still reach the caller.
        try {
            val responseCode: Int = urlConnection.responseCode
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                val bufferedReaderLocal = BufferedReader(InputStreamReader(urlConnection.inputStream))
                line = bufferedReaderLocal.readLine()
                while (line != null) {
                    response.append(line)
                    line = bufferedReaderLocal.readLine()
                }
                bufferedReaderLocal.close()
            } else {
                urlConnection.disconnect()
                throw ServerErrorException(responseCode)
            }
            urlConnection.disconnect()
        }
        catch (Ex : Error) {
            // After such an error the method returns whatever was appended so far, which may be an
            // empty string.
            Log.d("NETDEBUG", "Response Error loading JSON: $Ex")
        }
        return response.toString()
    }

    /**
     * Like the three-argument loader, but with optional extra headers applied after Authorization,
     * 30-second timeouts and the "version"/"os" headers. Failures are reduced to a status code: if
     * the output stream cannot be opened, the body is skipped. If reading the status fails, the
     * code becomes -1 or 417, and every non-200 code ends in ServerErrorException.
     */
    @Throws(IOException::class, ServerErrorException::class)
    fun loadJsonFromRemote(
        url: String, requestMethod: String, additionalHeaders: HashMap<String, String>?,
        isChecksumRequest: Boolean
    ): String {

        var urlConnection: HttpURLConnection

        val response = StringBuilder()
        var line: String?

        val fullUrl = URL(url)

        urlConnection = FirebasePerfUrlConnection.instrument(fullUrl.openConnection()) as HttpURLConnection
        if (urlConnection !is HttpsURLConnection) {
            Log.w(TAG, "Connection is not secure!")
        }

        urlConnection.instanceFollowRedirects = true
        urlConnection.connectTimeout = 30000
        urlConnection.readTimeout = 30000

        var post_data = ""
        try {
            post_data = buildJsonRequestString(isChecksumRequest)
        } catch (e: JSONException) {/* NOP */
        }

        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.setRequestProperty("x-client", "wrapper-app")
        urlConnection.setRequestProperty("HTTP-X-CLIENT", "wrapper-app")
        urlConnection.setRequestProperty("version", VERSION_CODE)
        urlConnection.setRequestProperty("os", "android")
        urlConnection.setRequestProperty("source-type", "grid")

        urlConnection.setRequestProperty(
            "Authorization",
            "Basic " + Base64.encodeToString(
                (HT_ACCESS_USERNAME + ":" + HT_ACCESS_PASSWORD).toByteArray(charset("UTF-8")),
                Base64.NO_WRAP
            )
        )
        if (additionalHeaders != null) {
            for ((key1, value1) in additionalHeaders.entries) {
                urlConnection.setRequestProperty(key1, value1)
            }
        }

        urlConnection.instanceFollowRedirects = true

        if (requestMethod == "POST") {
            
            urlConnection.requestMethod = requestMethod
            urlConnection.doOutput = true

            urlConnection.setRequestProperty(
                "Content-Length",
                ("" + post_data.toByteArray(charset("UTF-8")).size)
            )

            // Failure to open the stream is only printed. The request then continues without a
            // body, and the status read below decides the outcome.
            var o : DataOutputStream? = null
            try {
                o = DataOutputStream(urlConnection.outputStream)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (o != null) {
                o.write(post_data.toByteArray(charset("UTF-8")))
                o.close()
            }
        }

        // Stays -1 when reading the status throws without a cause chain like the one checked
        // below.
        var responseCode = -1

        try {
            responseCode = urlConnection.responseCode
        }
        catch (e : Exception) {
            // An exception whose cause's cause has a non-empty message, e.g. "x", maps to 417. Any
            // other exception leaves -1. Both values then take the non-200 branch.
            if(e.cause != null && e.cause?.cause != null && e.cause?.cause?.localizedMessage != null && e.cause?.cause?.localizedMessage?.length!! > 0)
                responseCode = 417
        }

        if (responseCode == HttpsURLConnection.HTTP_OK) {
            val bufferedReaderLocal = BufferedReader(InputStreamReader(urlConnection.inputStream))
            line = bufferedReaderLocal.readLine()
            while (line != null) {
                response.append(line)
                line = bufferedReaderLocal.readLine()
            }
            bufferedReaderLocal.close()
        } else {
            urlConnection.disconnect()

            throw ServerErrorException(responseCode)
        }
        urlConnection.disconnect()
        return response.toString()
    }

    fun buildNetworkUri(base: String, vararg mPathSegments: String): Uri {
        var parameters = mPathSegments.toCollection(ArrayList())
        // Only one leading slash, and only on the first segment, is removed. Later segments are
        // appended exactly as given.
        if (parameters.size > 0 && parameters[0] != null && parameters[0].startsWith("/")) {
            parameters[0] = parameters[0].substring(1)
        }
        var baseUri = Uri.parse(base)
        for (parameter in parameters) {
            baseUri = baseUri.buildUpon().appendEncodedPath(parameter).build()
        }

        // A "?" that arrived inside an appended segment is part of the path until this block moves
        // the text after the first "?" into real query parameters.
        if (baseUri.toString().contains("?")) {
            var paramsAsList = baseUri.toString()
                .substring(baseUri.toString().indexOf('?') + 1)
                .split("&".toRegex())
                .dropLastWhile { it.isEmpty() }

            val noBaseQueryUriBuilder = Uri.parse(
                baseUri.toString().substring(0, baseUri.toString().indexOf("?"))
            ).buildUpon()

            baseUri = noBaseQueryUriBuilder.let { uriBuilder ->
                paramsAsList.forEach {
                    // limit = 2 keeps later "=" in the value, e.g. "t=a=b" gives key "t" and value
                    // "a=b". Items without "=", such as "flag", are dropped.
                    val keyVal = it.split("=", limit = 2)
                    if (keyVal.size == 2) {
                        uriBuilder.appendQueryParameter(
                            Uri.decode(keyVal[0]),
                            Uri.decode(keyVal[1])
                        )
                    }
                }
                return@let uriBuilder.build()
            }
        }

        return baseUri
    }

    /**
     * The payload is used only for the per-request credentials. The body sent for POST is always
     * the bare data request, and no timeouts are set, so the connection defaults apply. No status
     * code is checked here; HttpURLConnection's inputStream throws an IOException for error
     * statuses.
     */
    @Throws(IOException::class, ServerErrorException::class)
    fun loadBitmapFromRemote(
        url: String, requestMethod: String,
        postParamPayload: HashMap<String, String>
    ): Bitmap {

        var image: Bitmap? = null
        val fullUrl = URL(url)

        val urlConnection: HttpURLConnection = FirebasePerfUrlConnection.instrument(fullUrl.openConnection()) as HttpURLConnection
        if (urlConnection !is HttpsURLConnection) {
            Log.w(TAG, "Connection is not secure!")
        }

        var post_data = ""
        try {
            post_data = buildJsonRequestString(false)
        } catch (e: JSONException) {/* NOP */}

        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.setRequestProperty("version", VERSION_CODE)
        urlConnection.setRequestProperty("os", "android")
        urlConnection.instanceFollowRedirects = true

        val webviewPayloadUsername = postParamPayload["HT_ACCESS_USERNAME"]
        val webviewPayloadPassword = postParamPayload["HT_ACCESS_PASSWORD"]

        postParamPayload.remove("HT_ACCESS_USERNAME")
        postParamPayload.remove("HT_ACCESS_PASSWORD")

        if(webviewPayloadUsername != null && webviewPayloadPassword != null) {
            urlConnection.setRequestProperty(
                "Authorization",
                "Basic " + Base64.encodeToString(
                    (webviewPayloadUsername + ":" + webviewPayloadPassword).toByteArray(
                        charset(
                            "UTF-8"
                        )
                    ), Base64.NO_WRAP
                )
            )
        }
        else {
            urlConnection.setRequestProperty(
                "Authorization",
                "Basic " + Base64.encodeToString(
                    (HT_ACCESS_USERNAME + ":" + HT_ACCESS_PASSWORD).toByteArray(charset("UTF-8")),
                    Base64.NO_WRAP
                )
            )
        }

        if (requestMethod == "POST") {
            urlConnection.requestMethod = requestMethod
            urlConnection.doOutput = true

            urlConnection
                .setRequestProperty(
                    "Content-Length",
                    ("" + post_data.toByteArray(charset("UTF-8")).size)
                )

            val o = DataOutputStream(urlConnection.outputStream)
            o.write(post_data.toByteArray(charset("UTF-8")))
            o.close()
        }

        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving decoded memory;
        // e.g. 1000×1000 needs about 2 MB instead of 4 MB. inPurgeable is set only below LOLLIPOP.
        val optionsSmallBitmap = BitmapFactory.Options()
        optionsSmallBitmap.inPreferredConfig = Bitmap.Config.RGB_565
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            optionsSmallBitmap.inPurgeable = true

        val inputStream = urlConnection.inputStream
        try
        {
            // An OutOfMemoryError here is printed and leaves image null, which the check below
            // turns into ServerErrorException.
            image = BitmapFactory.decodeStream(inputStream, null, optionsSmallBitmap)
        }
        catch (e: OutOfMemoryError)
        {
            e.printStackTrace()
        }

        // A null result also covers data that BitmapFactory could not decode. Both streams are
        // closed before the exception is thrown.
        if (image == null) {
            inputStream.close()
            urlConnection.disconnect()
            throw ServerErrorException()
        }
        inputStream.close()
        urlConnection.disconnect()
        return image
    }

    /**
     * Same flow as the payload overload, but always with the object-wide credentials in the
     * Authorization header.
     */
    @Throws(IOException::class, ServerErrorException::class)
    fun loadBitmapFromRemote(url: String, requestMethod: String): Bitmap {

        var image: Bitmap? = null
        val fullUrl = URL(url)

        val urlConnection: HttpURLConnection = FirebasePerfUrlConnection.instrument(fullUrl.openConnection()) as HttpURLConnection
        if (urlConnection !is HttpsURLConnection) {
            Log.w(TAG, "Connection is not secure!")
        }

        var post_data = ""
        try {
            post_data = buildJsonRequestString(false)
        } catch (e: JSONException) {/* NOP */}

        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.setRequestProperty("version", VERSION_CODE)
        urlConnection.setRequestProperty("os", "android")
        urlConnection.instanceFollowRedirects = true

        urlConnection.setRequestProperty(
            "Authorization",
            "Basic " + Base64.encodeToString(
                (HT_ACCESS_USERNAME + ":" + HT_ACCESS_PASSWORD).toByteArray(charset("UTF-8")),
                Base64.NO_WRAP
            )
        )

        if (requestMethod == "POST") {
            urlConnection.requestMethod = requestMethod
            urlConnection.doOutput = true

            urlConnection
                .setRequestProperty(
                    "Content-Length",
                    ("" + post_data.toByteArray(charset("UTF-8")).size)
                )

            val o = DataOutputStream(urlConnection.outputStream)
            o.write(post_data.toByteArray(charset("UTF-8")))
            o.close()
        }

        val optionsSmallBitmap = BitmapFactory.Options()
        optionsSmallBitmap.inPreferredConfig = Bitmap.Config.RGB_565
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            optionsSmallBitmap.inPurgeable = true

        val inputStream = urlConnection.inputStream
        try
        {
            image = BitmapFactory.decodeStream(inputStream, null, optionsSmallBitmap)
        }
        catch (e: OutOfMemoryError)
        {
            e.printStackTrace()
        }

        if (image == null) {
            inputStream.close()
            urlConnection.disconnect()
            throw ServerErrorException()
        }
        inputStream.close()
        urlConnection.disconnect()

        return image
    }

    /**
     * Streams the body of a GET into outputFile in BYTE_WINDOW_SIZE chunks and reports progress
     * after each chunk unless the publisher reports cancellation. A missing file is created first,
     * and a failed creation throws ServerErrorException(-100). An existing file is overwritten
     * from the start, because FileOutputStream opens it in non-append mode. No Authorization
     * header is sent.
     */
    @Throws(IOException::class, ServerErrorException::class)
    fun writeFromRemoteToFile(
        url: String,
        outputFile: File,
        progressPublisher: ProgressPublisher?
    ) {

        val urlConnection: HttpURLConnection = FirebasePerfUrlConnection.instrument(URL(
            url
        ).openConnection()) as HttpURLConnection

        if (urlConnection !is HttpsURLConnection) {
            Log.w(TAG, "Connection is not secure!")
        }

        if (!outputFile.exists()) {
            val res = outputFile.createNewFile()

            if (!res) {
                throw ServerErrorException(-100)
            }
        }

        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.setRequestProperty("version", VERSION_CODE)
        urlConnection.setRequestProperty("os", "android")
        urlConnection.instanceFollowRedirects = true

        // No status check is made; an error status makes this inputStream access throw an
        // IOException before the output file is opened.
        val inputStream = urlConnection.inputStream

        val outputStream = DataOutputStream(FileOutputStream(outputFile))
        try {
        val buffer = ByteArray(BYTE_WINDOW_SIZE)

        var totalReadSoFar: Long = 0
        var bytes_read_once = 0
        val totalLength : Long
        var progressTagUsedOnes = false
        var cancelTransmission = false

        // contentLengthLong is used only on API levels above M; older levels fall back to the Int
        // value. Either one is -1 when the server sends no length.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            totalLength = urlConnection.contentLengthLong
        }
        else {
            totalLength = urlConnection.contentLength.toLong()
        }

        // read runs before the cancellation flag is tested. The chunk read in the iteration that
        // detects cancellation is still written. The next chunk is then read but discarded as the
        // loop exits; end of stream (-1) also ends the loop.
        while (inputStream.read(buffer, 0, BYTE_WINDOW_SIZE).also { bytes_read_once = it } > -1 && !cancelTransmission) {

            cancelTransmission = if(progressPublisher != null) {
                progressPublisher.hasBeenCancelled()
            } else {
                false
            }

            outputStream.write(buffer, 0, bytes_read_once)
            outputStream.flush()
            totalReadSoFar += bytes_read_once.toLong()

            if(progressPublisher != null && !cancelTransmission) {
                // Locale.GERMAN gives a comma decimal separator, e.g. 2048 of 8192 bytes produces
                // "25,00 %". The boolean is true only for the first published update.
                progressPublisher.publishProgress(
                    String.format(
                        Locale.GERMAN,
                        "%.2f",
                        totalReadSoFar * 100f / totalLength
                    ) + " %", !progressTagUsedOnes
                )

                if (!progressTagUsedOnes) {
                    progressTagUsedOnes = true
                }
            }
        }

        } finally {
            // Both streams are closed even when reading or writing throws.
            inputStream.close()
            outputStream.close()
        }
    }

    /**
     * Returns the whole response body as text with line breaks kept, or "" for an empty body. No
     * credentials, version headers or timeouts are set.
     */
    @Throws(IOException::class)
    fun loadSvgStringFromRemote(url: String): String {

        val urlConnection: HttpURLConnection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection

        if (urlConnection !is HttpsURLConnection) {
            Log.w(TAG, "Connection is not secure!")
        }

        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.instanceFollowRedirects = true
        val resultSVGString: String

        val inputStream = urlConnection.inputStream

        // The delimiter "\\A" matches only at the start of input, so the first token is the entire
        // stream.
        val s : Scanner = Scanner(inputStream).useDelimiter("\\A")
        resultSVGString = if (s.hasNext()) s.next() else ""

        inputStream.close()
        s.close()

        return resultSVGString
    }
}
