/*
 * Fetches app data over HTTP with OkHttp, returns the response text to callers and caches it in
 * the default SharedPreferences under AA-prefixed keys. The three suspend functions wrap an
 * enqueued call in suspendCoroutine. They resume with the parsed JSON text, or with "{}" when the
 * request fails or the body is not valid JSON. getCover instead takes a callback and runs it on
 * the UI thread. The callbacks read MainApplication.appContext, so MainApplication.onCreate must
 * have run first.
 */
package com.selrilia.hitmaghreb.service

import android.content.Context
import androidx.preference.PreferenceManager
import com.facebook.react.bridge.UiThreadUtil
import com.selrilia.hitmaghreb.MainApplication
import com.selrilia.hitmaghreb.R
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class Api {


    companion object {

        /**
         * Returns the app's lastmod status as re-serialized JSON text and caches the same text
         * under AAstatus, so a failure overwrites any earlier status with "{}".
         */
        suspend fun checkStatus(context: Context): String {
            // The caller stays suspended until one of the callbacks below calls resume.
            return suspendCoroutine { continuation ->
                val client: OkHttpClient = OkHttpClient()
                // With app_id 7 this requests <mobile_api>/app/7/lastmod?key=<mobile_api_key>;
                // none of the parts is URL-encoded.
                val _GET_STATUS = URL(context.getString(R.string.mobile_api) + "/app/" + context.getString(R.string.app_id) + "/lastmod?key=" + context.getString(R.string.mobile_api_key))

                val request: Request = Request.Builder().url(_GET_STATUS).build()

                // enqueue runs the request on OkHttp's own threads, so both callbacks run off the
                // calling thread.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        val sharedData = PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext).edit()
                        sharedData.putString("AAstatus", "{}")
                        sharedData.apply()
                        println("Request Failure.")
                        continuation.resume("{}")
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val data = response.body?.string()

                        val sharedData = PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext).edit()
                        try {
                            // A null body skips parsing, and json.toString() then stores and
                            // returns the text null rather than an empty object.
                            val json = data?.let { JSONObject(it) }

                            // Caching json.toString() rather than the raw body stores compact JSON
                            // with the body's whitespace dropped.
                            sharedData.putString("AAstatus", json.toString())
                            sharedData.apply()
                            continuation.resume(json.toString())
                        } catch (e: JSONException) {
                            sharedData.putString("AAstatus", "{}")
                            sharedData.apply()
                            e.printStackTrace()
                            continuation.resume("{}")
                        }


                    }

                })
            }
        }

        /**
         * Follows the same flow as checkStatus, but fetches the react/android configuration and
         * caches it under AAconfig.
         */
        suspend fun getConfiguration(context: Context): String {
            return suspendCoroutine { continuation ->
                val client: OkHttpClient = OkHttpClient()
                val _GET_CONFIG = URL(context.getString(R.string.mobile_api) + "/app/" + context.getString(R.string.app_id) + "/react/android?key=" + context.getString(R.string.mobile_api_key))

                val request: Request = Request.Builder().url(_GET_CONFIG).build()

                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        val sharedData = PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext).edit()
                        sharedData.putString("AAconfig", "{}")
                        sharedData.apply()
                        println("Request Failure.")
                        continuation.resume("{}")
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val data = response.body?.string()

                        val sharedData = PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext).edit()

                        try {
                            val json = data?.let { JSONObject(it) }
                            sharedData.putString("AAconfig", json.toString())
                            sharedData.apply()
                            continuation.resume(json.toString())
                        } catch (e: JSONException) {
                            sharedData.putString("AAconfig", "{}")
                            sharedData.apply()
                            e.printStackTrace()
                            continuation.resume("{}")
                        }


                    }

                })
            }
        }


        /**
         * Returns the current title of a stream, but only when the response's code field equals
         * "success". Any other code, a null body or invalid JSON returns "{}" and caches it.
         */
        suspend fun getTitration(context: Context, streamId: String): String {
            return suspendCoroutine { continuation ->
                val client: OkHttpClient = OkHttpClient()

                // streamId is appended without encoding, so it must already be valid URL text.
                val _GET_TITRE: URL = URL(context.getString(R.string.selrilia_api) + "/getcurrenttitle?appid=" + context.getString(R.string.app_id) + "&app=android&flux_id=" + streamId)

                val request: Request = Request.Builder().url(_GET_TITRE).build()

                client.newCall(request).enqueue(object : Callback {
                    // A network failure here leaves the cached AAtitration as it was, unlike the
                    // other two fetches.
                    override fun onFailure(call: Call, e: IOException) {
                        println("Request Failure.")
                        continuation.resume("{}")
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val data = response.body?.string()

                        val sharedData = PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext).edit()

                        try {
                            val json = data?.let { JSONObject(it) }

                            // getString throws JSONException when code is missing. So
                            // {"code":"error"} takes the else branch, while {} reaches the catch;
                            // both yield "{}".
                            if (json != null && json.getString("code") == "success") {
                                sharedData.putString("AAtitration", json.toString())
                                // commit() writes synchronously on this OkHttp thread, so
                                // AAtitration is on disk before the caller resumes.
                                sharedData.commit()
                                continuation.resume(json.toString())
                            } else {
                                sharedData.putString("AAtitration", "{}")
                                sharedData.commit()
                                continuation.resume("{}")
                            }
                        } catch (e: JSONException) {
                            sharedData.putString("AAtitration", "{}")
                            sharedData.commit()
                            e.printStackTrace()
                            continuation.resume("{}")
                        }

                    }
                })
            }
        }

        /**
         * Looks up the cover for a title and artist on a stream. It passes the results string to
         * successFunction and caches it under AAcurrentCover. On any other code or on invalid
         * JSON, it passes and caches an empty string instead. A network failure calls nothing.
         */
        fun getCover(context: Context, streamId: String, title: String, artist: String, successFunction: (cover: String) -> Unit) {
            val client: OkHttpClient = OkHttpClient()
            // Form encoding turns spaces into + and & into %26; for example, the artist "A & B" is
            // sent as A+%26+B.
            val encodedArtist = URLEncoder.encode(artist, "UTF-8")
            val encodedTitle = URLEncoder.encode(title, "UTF-8")
            val _GET_COVER: URL = URL(context.getString(R.string.selrilia_api) + "/getcover?appid=" + context.getString(R.string.app_id) + "&app=android&flux_id=" + streamId + "&title=" + encodedTitle + "&artist=" + encodedArtist)
            val request: Request = Request.Builder().url(_GET_COVER).build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    println("Request Failure.")
                }

                override fun onResponse(call: Call, response: Response) {
                    val data = response.body?.string()


                    // Parsing, caching and the callback all run on the main thread rather than on
                    // OkHttp's thread.
                    UiThreadUtil.runOnUiThread {
                        var res: String = ""
                        val sharedData = PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext).edit()
                        try {
                            val json = data?.let { JSONObject(it) }

                            if (json != null && json.getString("code") == "success") {
                                // If results is missing, getString throws and the catch passes the
                                // still-empty res.
                                sharedData.putString("AAcurrentCover", json.getString("results"))
                                sharedData.apply()
                                res = json.getString("results")
                                successFunction(res)
                            } else {
                                sharedData.putString("AAcurrentCover", "")
                                sharedData.apply()
                                successFunction(res)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            sharedData.putString("AAcurrentCover", "")
                            sharedData.apply()
                            successFunction(res)
                        }
                    }
                }

            })
        }
    }


}
