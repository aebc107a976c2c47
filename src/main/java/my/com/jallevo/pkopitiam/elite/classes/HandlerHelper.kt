/*
 * Gives callers one entry point to the handler objects. It builds one of each from the same
 * activity and context. It also keeps a per-name cache of HandlerDatabase instances, so repeated
 * getDatabase calls share one object until closeDatabase releases it.
 */
package my.com.jallevo.pkopitiam.elite.classes

import android.app.Activity
import android.content.Context

class HandlerHelper(var activity: Activity, var context: Context) {
    private var permission: HandlerPermission = HandlerPermission(activity, context)
    /**
     * Renaming the generated getters to api(), image(), files() and utilities() frees the JVM
     * names getApi() and the others for the explicit functions below, which would otherwise clash
     * with the property getters.
     */
    @get:JvmName("api") var api: HandlerApi = HandlerApi(activity, context)
    @get:JvmName("image") var image: HandlerImage = HandlerImage(activity, context)
    @get:JvmName("files") var files: HandlerFiles = HandlerFiles(activity, context)
    @get:JvmName("utilities") var utilities: HandlerUtilities = HandlerUtilities(activity, context)
    /**
     * Holds at most one HandlerDatabase per name; LinkedHashMap keeps the names in insertion
     * order.
     */
    private val databases: MutableMap<String, HandlerDatabase> = LinkedHashMap()

    // Java-style getters for the screens that call getApi(), getImage(), getFiles() and getUtilities().
    fun getApi() = api
    fun getImage() = image
    fun getFiles() = files
    fun getUtilities() = utilities

    fun checkPermission() {
        permission.getAllNeededPermission(1)
    }

    /**
     * Creates the database on the first request for a name and returns that same cached instance
     * on later requests; each distinct name gets its own instance.
     */
    fun getDatabase(databaseName: String): HandlerDatabase {
        val database: HandlerDatabase
        if (!databases.containsKey(databaseName)) {
            database = HandlerDatabase(this.context, databaseName)
            databases[databaseName] = database
        } else {
            database = databases[databaseName]!!
        }
        return database
    }

    /**
     * Closes and forgets the named instance, so the next getDatabase for that name builds a new
     * one. Unknown names are ignored.
     */
    fun closeDatabase(databaseName: String) {
        if (databases.containsKey(databaseName)) {
            val database = databases[databaseName]
            database?.close()
            databases.remove(databaseName)
        }
    }
}

