/*
 * Round-trips values through DartSide.store and PreferencesManager; a key never stored reads as a
 * null handle and an empty data map.
 */
package locator

import com.ixmenia.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesManagerTest {
    @Test
    fun readsWhatDartStoredOrNothing() {
        val context = RuntimeEnvironment.getApplication()
        DartSide.store(context, "handle" to 42L, "data" to """{"a":1,"b":"x"}""")
        assertEquals(42L, PreferencesManager.getCallbackHandle(context, "handle"))
        // JSON 1 reads back as Int 1, so it equals the Kotlin literal map.
        assertEquals(mapOf("a" to 1, "b" to "x"), PreferencesManager.getDataMap(context, "data"))
        assertNull(PreferencesManager.getCallbackHandle(context, "other"))
        assertEquals(emptyMap<String, Any>(), PreferencesManager.getDataMap(context, "other"))
    }
}
