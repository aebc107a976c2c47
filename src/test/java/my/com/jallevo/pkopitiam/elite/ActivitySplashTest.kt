/*
 * Checks the first-launch path under Robolectric. It starts whatever activity the manifest
 * declares as launcher, on a database with no setting row. It then checks that every table in
 * ActivitySplash.TABLES now exists, and that the next activity started is ActivityActivation.
 */
package my.com.jallevo.pkopitiam.elite

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ActivitySplashTest {

    @Test
    fun launcherCreatesTablesAndSendsNewDeviceToActivation() {
        val app = RuntimeEnvironment.getApplication()
        TestSupport.bindPresentationService()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Resolving the launcher from the manifest, rather than naming ActivitySplash, also checks
        // that it is the launch entry; single() fails unless exactly one activity matches.
        val launcher = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(launcher) as Class<BaseActivity>, launch).setup()
        // Runs whatever the activity posted to the main looper before the database and the started
        // intent are inspected.
        ShadowLooper.idleMainLooper()

        val db = SQLiteDatabase.openDatabase(app.getDatabasePath(app.getString(R.string.pos_db)).path, null, 0)
        val tables = db.rawQuery("select name from sqlite_master where type='table'", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }
        db.close()
        assertTrue(tables.containsAll(ActivitySplash.TABLES.keys))
        assertEquals(ActivityActivation::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
    }
}
