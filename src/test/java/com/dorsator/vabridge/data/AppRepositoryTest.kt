/*
 * Checks that AppRepository persists settings and saved credentials. One instance writes, and a
 * fresh instance on the same application context reads them back. Clearing credentials then
 * removes them for later instances too.
 */
package com.dorsator.vabridge.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dorsator.vabridge.core.AppColorSchemePreference
import com.dorsator.vabridge.core.AppLanguagePreference
import com.dorsator.vabridge.core.Credentials
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.GPSCoordinateTransformMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Android application Context, so the repository's storage runs in a JVM
 * test.
 */
@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun settingsAndCredentialsSurviveANewInstance() {
        val repository = AppRepository(context)
        repository.update {
            it.copy(
                legalTermsAccepted = true,
                automaticLoginEnabled = false,
                languagePreference = AppLanguagePreference.English,
                colorSchemePreference = AppColorSchemePreference.Light,
                corosCoordinateTransformMode = GPSCoordinateTransformMode.AlwaysConvert
            )
        }
        repository.saveCredentials(ExternalPlatform.Coros, Credentials("rider@example.com", "secret"))

        // A separate instance proves the values come from storage rather than the first instance's
        // memory.
        val reloaded = AppRepository(context)
        val state = reloaded.state.value
        assertTrue(state.legalTermsAccepted)
        assertFalse(state.automaticLoginEnabled)
        assertEquals(AppLanguagePreference.English, state.languagePreference)
        assertEquals(AppColorSchemePreference.Light, state.colorSchemePreference)
        assertEquals(GPSCoordinateTransformMode.AlwaysConvert, state.corosCoordinateTransformMode)
        assertEquals(Credentials("rider@example.com", "secret"), reloaded.loadCredentials(ExternalPlatform.Coros))
        // Saving credentials must also be reflected in the platform status that the reloaded state
        // reports.
        assertTrue(state.corosStatus.hasSavedCredentials)

        reloaded.clearCredentials(ExternalPlatform.Coros)
        // This checks a third instance, so the clear must reach storage and not just the reloaded
        // instance.
        assertNull(AppRepository(context).loadCredentials(ExternalPlatform.Coros))
    }
}
