package com.dorsator.vabridge.services

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.stubs.StravaStub
import com.dorsator.vabridge.stubs.StubServer
import okhttp3.OkHttpClient
import okhttp3.Request

/** The app's services as PlatformServices builds them, with the stand-ins started. */
internal fun newServices(): Pair<AppRepository, PlatformServices> {
    StubServer.start()
    val context = ApplicationProvider.getApplicationContext<Context>()
    val repository = AppRepository(context)
    return repository to PlatformServices(context, repository)
}

/** The browser's part of Strava OAuth: opens the authorize URL as the given athlete and returns the redirect. */
internal fun approveInBrowser(authorizeUrl: Uri, athlete: StravaStub.Athlete): Uri {
    StravaStub.signedIn = athlete
    val browser = OkHttpClient.Builder().followRedirects(false).build()
    return browser.newCall(Request.Builder().url(authorizeUrl.toString()).build()).execute()
        .use { Uri.parse(it.header("Location")) }
}

/** Connects Strava as the user does: authorize in the browser, deep-link callback, token exchange. */
internal suspend fun PlatformServices.connectStrava(athlete: StravaStub.Athlete) {
    check(strava.handleOAuthCallback(approveInBrowser(strava.beginOAuth(), athlete)))
    strava.exchangeCapturedCodeForToken()
}
