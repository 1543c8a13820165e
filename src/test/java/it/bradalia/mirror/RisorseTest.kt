/*
 * Loads the app's resources under Robolectric and checks each R field whose resource exists
 * against the id the runtime assigns it, plus the app name.
 */
package it.bradalia.mirror

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RisorseTest {

    /** Each resource that res/ defines answers to the id that the hand-written R.java gives it. */
    @Test
    fun definedResourcesKeepTheirRJavaIds() {
        val res = RuntimeEnvironment.getApplication().resources
        var trovate = 0
        for (tipo in R::class.java.declaredClasses) for (campo in tipo.declaredFields) {
            // Resource names with dots appear in R with underscores, so both spellings are tried.
            // A lookup that returns 0 means the name is undefined, and that field is skipped.
            val nomi = listOf(campo.name, campo.name.replace('_', '.'))
            val id = nomi.map { res.getIdentifier(it, tipo.simpleName, BuildConfig.APPLICATION_ID) }.firstOrNull { it != 0 } ?: continue
            assertEquals("${tipo.simpleName}/${campo.name}", campo.getInt(null), id)
            trovate++
        }
        // At least one match is required, so the loop can't pass by finding nothing.
        assertTrue(trovate > 0)
        assertEquals("Mirror", res.getString(R.string.app_name))
    }
}
