/*
 * Wraps Gson to turn objects into JSON and back, and turns every failure into a logged fallback
 * instead of an exception: an empty string when serializing, null for a typed object, and an empty
 * map for a map. Each call builds its own Gson instance, so calls share no state.
 */
package com.cloud.lts.util

import com.cloud.lts.util.log.CommonLog
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import java.io.StringReader

object JsonHelper {
    private val TAG = "JsonHelper"

    fun toJson(any: Any): String {
        var json: String?
        try {
            // Only fields marked with Gson's @Expose annotation are written, and null fields are
            // written as explicit nulls instead of being left out.
            json = GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create().toJson(any);
        } catch (e : Exception) {
            CommonLog.debug(TAG, "json serialize failed " + e.message);
            return ""
        }
        if(json == null) {
            return ""
        }
        return json;
    }

    fun <T> jsonToObject(json : String, classOfT : Class<T>) : T? {
        try {
            return GsonBuilder().serializeNulls().create().fromJson(json, classOfT);
        } catch (e : Exception) {
            CommonLog.warning(TAG, "json deserialize to $classOfT failed " + e.message);
            return null;
        }
    }

    fun <T> jsonToMap(json : String) : HashMap<String, T> {
        try {
            // The result is a raw HashMap cast without checking its value types, so values keep
            // whatever types Gson chose while parsing.
            val mMap = GsonBuilder().serializeNulls().setLenient().setPrettyPrinting().create().fromJson(StringReader(json),HashMap::class.java)
            return mMap as HashMap<String, T>
        }catch (e: JsonSyntaxException) {
            CommonLog.debug(TAG, "json deserialize failed " + e.message);
        }catch (e: JsonIOException) {
            CommonLog.debug(TAG, "json deserialize failed " + e.message);
        }catch (e: Exception) {
            CommonLog.debug(TAG, "json deserialize failed " + e.message);
        }
        // Any parse failure gives back a new empty map, which a caller cannot tell apart from
        // parsing an empty JSON object.
        return HashMap<String, T>()
    }
}
