/*
 * Hosts the Compose UI and routes incoming share and view intents to the view model. The launch
 * intent is handled only on first creation, and later intents arrive through onNewIntent. Content
 * and file URIs go to FIT import, and every other result, including null, goes to deep-link
 * handling. The theme is rebuilt from the view model's state whenever its colour scheme preference
 * changes.
 */
package com.dorsator.vabridge

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.core.content.IntentCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorsator.vabridge.ui.VaBridgeApp
import com.dorsator.vabridge.ui.VaBridgeTheme
import com.dorsator.vabridge.ui.VaBridgeViewModel

class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the view model to this activity, so it and its state survive
     * configuration changes.
     */
    private val viewModel: VaBridgeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // 仅在首次创建时处理启动 Intent；之后的新 Intent 统一走 onNewIntent。
        if (savedInstanceState == null) handleIncomingIntent(intent)
        setContent {
            // Collection pauses while the lifecycle is below STARTED, so the theme only updates
            // while the UI is visible.
            val state by viewModel.state.collectAsStateWithLifecycle()
            VaBridgeTheme(colorSchemePreference = state.colorSchemePreference) {
                VaBridgeApp(viewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent return the newest one, not the
        // launch intent.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    /**
     * Intent.ACTION_SEND 从 EXTRA_STREAM 或 ClipData 的第一项取 URI，
     * Intent.ACTION_VIEW 取 intent.data。
     * content/file URI 交给 FIT 导入，其余交给 deep link 处理。
     */
    private fun handleIncomingIntent(intent: Intent?) {
        // A null intent or any action other than SEND or VIEW yields a null uri.
        val uri = if (intent == null) null else when (intent.action) {
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(
                intent,
                Intent.EXTRA_STREAM,
                Uri::class.java
            ) ?: intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            Intent.ACTION_VIEW -> intent.data
            else -> null
        }
        if (uri?.scheme == ContentResolver.SCHEME_CONTENT || uri?.scheme == ContentResolver.SCHEME_FILE) {
            viewModel.fitImport.receive(uri)
        } else {
            viewModel.handleDeepLink(uri)
        }
    }
}
