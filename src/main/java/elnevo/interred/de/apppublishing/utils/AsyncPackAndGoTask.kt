package elnevo.interred.de.apppublishing.utils

import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message

import elnevo.interred.de.apppublishing.exceptions.ServerErrorException

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.ResponseObject
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard
import pridano.interred.de.datalibrary.database.standard.entity.EntityContent
import pridano.interred.de.datalibrary.database.standard.entity.EntityUrl

import java.io.IOException

/**
 * Starts from the url stored under "navigation" and recursively downloads every JSON document
 * reachable from its leaf items, storing each body in the content table keyed by its full url.
 * After each document it sends a 501 message, and when the whole walk ends it sends an empty
 * message.
 */
class AsyncPackAndGoTask(
        private val mProgressHandler: Handler,
        private val serverAppOutputParamKey: String,
        private val serverAppOutputParamValue: String,
        private val preferredRequestMethod: String,
        private val database: DatabaseStandard,
        mBaseUrl: String) : AsyncTask<Any, Any, Any>() {

    private var baseUrl: String = mBaseUrl
    private val cancelled: Boolean
        get() = isCancelled
    private var fetchedData: Int = 0

    override fun doInBackground(vararg params: Any?): Any? {
        var json: String? = null
        // A "base" entry in the url table overrides the base url passed to the constructor.
        val baseUrlEntity = database.daoUrlTable().getUrlWithKey("base")
        if (baseUrlEntity != null)
            baseUrl = baseUrlEntity.value
        // get the navigation url stored in the database
        var navUrl: String? = null
        val entityNav: EntityUrl? = database.daoUrlTable().getUrlWithKey("navigation")
        if (entityNav != null)
            navUrl = entityNav.value
        // A "navigation" entry must exist in the url table; without one, navUrl is null and this
        // line throws.
        val navUri = NetworkUtils.buildNetworkUri(baseUrl, navUrl!!)
                .buildUpon()
                .appendQueryParameter(serverAppOutputParamKey, serverAppOutputParamValue)
                .build()
        try {
            json = NetworkUtils.loadJsonFromRemote(navUri.toString(), preferredRequestMethod, false)
        } catch (eNetwork: IOException) {

        } catch (eHttpError: ServerErrorException) {

        }

        // On a network or server error json stays null, so nothing is stored and only the final
        // empty message is sent.
        if (json != null) {
            var response: ResponseObject? = null
            response = JSONParser.transformJsonToDataObject(json)
            if (response != null) {
                database.daoContentTable().insertEntityContent(listOf(EntityContent(null, navUri.toString(), json)))
                val navigationApp = response.dataObject
                // load all data from all apps in navigation to be available later maybe when offline...
                // if there are sub navs or categories they will be fetched too
                startTaskByNavigation(navigationApp)
            }
        }

        return null
    }

    override fun onPostExecute(result: Any?) {
        mProgressHandler.sendMessage(Message())
    }

    private fun startTaskByNavigation(navigation: DataObjectRefactored) {
        // The navigation object must have a children list. Items that have children are walked
        // into, and only leaf items trigger a download.
        for (aNavItem in navigation.children!!) {
            if (((aNavItem.children != null) && (aNavItem.children!!.size > 0))) {
                startTaskByNavigation(aNavItem)
            } else {
                // Navigation item without children loads the data behind its own url
                if ((aNavItem.meta != null) && (aNavItem.meta!!.url != null))
                    // Each navigation leaf starts its own walk at depth 0.
                    Uri.parse(aNavItem.meta!!.url!!)?.let { startTask(it, 0) }
            }
        }
    }

    private fun publishProgress() {
        if (cancelled) return
        val message = Message()
        message.what = 501
        val bundle = Bundle()
        bundle.putInt("progress", fetchedData)

        message.data = bundle
        mProgressHandler.sendMessage(message)
    }

    private fun startTask(url: Uri?, startDepth: Int) {
        if (cancelled) return

        var depth = startDepth

        // Depth 0 loads the leaf itself, 1 its children and 2 their children, so at most three
        // levels are fetched below each leaf.
        if (depth < 3) {

            val baseUrl = this.baseUrl

            var completeUrl: Uri? = null

            // Relative urls are resolved against the base url. Absolute urls are followed only
            // when they start with the base url; any other url returns without counting.
            if (!url.toString().startsWith("http")) {
                completeUrl = NetworkUtils.buildNetworkUri(baseUrl, url.toString())
            } else if (url.toString().startsWith(baseUrl)) {
                completeUrl = url
            } else {
                return
            }

            // Incremented before the loop, so children are fetched at depth + 1.
            depth++

            // the loaded json is stored in the content table
            var json: String? = null
            try {
                json = NetworkUtils.loadJsonFromRemote(completeUrl!!.toString(), preferredRequestMethod, false)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ServerErrorException) {
                e.printStackTrace()
            }

            if (json != null) {
                val responseObject: ResponseObject? = JSONParser.transformJsonToDataObject(json)
                if (responseObject != null) {
                    database.daoContentTable().insertEntityContent(listOf(EntityContent(null, completeUrl!!.toString(), json)))

                    val data = responseObject.dataObject
                    // if there are children the next level will be called
                    // in any case the start task has been fetched data and there for the counter can be counted up
                    if (data!=null && data.children!=null && data.children!!.size > 0) {
                        // there are children so another loop in recursive mode has to started
                        for (dataObjectRefactored in data.children!!) {
                            if (dataObjectRefactored.meta != null) {
                                var aUrlStr: String? = null

                                if (dataObjectRefactored.meta!!.url != null) {
                                    aUrlStr = dataObjectRefactored.meta!!.url
                                    if (aUrlStr != null) {
                                        var aUrl: Uri? = Uri.parse(aUrlStr)
                                        val outputParamValue = aUrl!!.getQueryParameter(serverAppOutputParamKey)

                                        if (outputParamValue == null || outputParamValue == "") {
                                            // child urls without the output parameter get it appended
                                            aUrl = aUrl.buildUpon().appendQueryParameter(serverAppOutputParamKey, serverAppOutputParamValue).build()
                                        }
                                        startTask(aUrl, depth)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Counted for every accepted url, even when the download or parsing failed.
            fetchedData++
            // The counter only counts the fetched json documents, so it is an indicator of progress,
            // not a real percentage
            publishProgress()
        }
    }
}
