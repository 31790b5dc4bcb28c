/*
 * Keeps received notifications as string maps and stores them as JSON in the app cache directory.
 * The constructor loads the file into memory, and each addNotification call stamps times and an
 * id, appends the entry and rewrites the whole file. Instances do not share their list, so the
 * last instance to save decides the file contents.
 */
package io.solbedor.development

import android.content.Context

import java.io.File
import java.util.UUID

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class NotificationsCacheManager(context: Context) {

    private val cacheFile = File(context.cacheDir, "notifications_cache.json")
    private var notificationsList: MutableList<Map<String, String>> = mutableListOf()

    init {
        loadCache()
    }

    /**
     * A missing, blank or unparseable file leaves the list empty; errors are printed, not thrown.
     */
    private fun loadCache() {
        try {
            if (cacheFile.exists()) {
                val jsonString = cacheFile.readText()
                if (jsonString.isNotBlank()) {
                    val loadedList = Json.decodeFromString<List<Map<String, String>>>(jsonString)
                    notificationsList.clear()
                    notificationsList.addAll(loadedList)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun addNotification(notification: Map<String, Any>) {
        // Every value is flattened with toString, so a nested JSONObject is stored as its JSON
        // text.
        val stringMap = notification.mapValues { it.value.toString() }.toMutableMap()
        stringMap["receivedAt"] = System.currentTimeMillis().toString()
        stringMap["createdOn"] = System.currentTimeMillis().toString()
        stringMap["updatedOn"] = System.currentTimeMillis().toString()
        
        // An incoming id is kept; only entries without one get a random UUID.
        val id = stringMap["id"] ?: UUID.randomUUID().toString()
        stringMap["id"] = id

        notificationsList.add(stringMap)
        saveCache()
    }

    private fun saveCache() {
        // Write failures here reach the caller, unlike read failures during loading.
        val jsonString = Json.encodeToString(notificationsList)
        cacheFile.writeText(jsonString) 
    }
}
