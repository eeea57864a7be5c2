/*
 * Each accessor opens the same private preferences file when called, so callers need only a
 * Context and no setup call. Saves use apply(), which writes to disk in the background while reads
 * in the same process see the new value at once.
 */
package com.example.testproia

import android.content.Context
import com.google.gson.Gson

/**
 * Keeps the agenda (as JSON) and the active key and provider in the app's SharedPreferences.
 */
object SecurityUtils {
    private fun prefs(context: Context) = context.getSharedPreferences("testproia", Context.MODE_PRIVATE)

    /**
     * If no agenda has been saved yet, this gives an empty list.
     */
    fun getApiAgenda(context: Context): List<ApiProfile> =
        prefs(context).getString("agenda", null)?.let { Gson().fromJson(it, Array<ApiProfile>::class.java).toList() } ?: emptyList()

    fun saveApiAgenda(context: Context, agenda: List<ApiProfile>) =
        prefs(context).edit().putString("agenda", Gson().toJson(agenda)).apply()

    fun getApiKey(context: Context): String? = prefs(context).getString("api_key", null)

    fun saveApiKey(context: Context, key: String) = prefs(context).edit().putString("api_key", key).apply()

    fun getProvider(context: Context): String? = prefs(context).getString("provider", null)

    fun saveProvider(context: Context, provider: String) = prefs(context).edit().putString("provider", provider).apply()
}
