// Stand-in for the part of the WebView provider that Robolectric, the host here, lacks:
// WebChromeClient.FileChooserParams.parseResult answers the picked file's Uri for RESULT_OK, else null.
package com.valmeto.com.host

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, intent: Intent?): Array<Uri>? =
            intent?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
