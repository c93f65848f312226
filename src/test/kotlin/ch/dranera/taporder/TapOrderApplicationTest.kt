/*
 * Checks under Robolectric that starting the application hands its context to AppPrefs, that the
 * standard preferences write and read back a value, and that string, color and drawable resources
 * resolve.
 */
package ch.dranera.taporder

import androidx.test.core.app.ApplicationProvider
import ch.dranera.taporder.core.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TapOrderApplicationTest {
    @Test
    fun onCreateSetsUpPrefsAndResourcesResolve() {
        val app = ApplicationProvider.getApplicationContext<TapOrderApplication>()
        assertSame(app, AppPrefs.context)
        // commit() writes before returning, so the read on the next line sees the value.
        AppPrefs.standard.edit().putString("k", "v").commit()
        assertEquals("v", AppPrefs.standard.getString("k", null))
        assertEquals("TapOrder", app.getString(R.string.app_name))
        assertEquals("Abbrechen", app.getString(R.string.cancel))
        // toInt() keeps the ARGB bits of the Long literal so it can equal the Int that getColor
        // returns.
        assertEquals(0xFF0A5BD3.toInt(), app.getColor(R.color.brand_blue))
        app.getDrawable(R.drawable.sym_archivebox)!!
    }
}
