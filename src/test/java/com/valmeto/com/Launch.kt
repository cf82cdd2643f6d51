/*
 * Runs MainActivity under Robolectric with native graphics, starting it from the launcher intent.
 * It then drains the main looper and prints the WebView's last loaded URL and the titles of the
 * drawer and toolbar menus. Finally it writes a PNG of the whole window for a person to look at;
 * nothing is asserted.
 */
package com.valmeto.com

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.navigation.NavigationView
import com.valmeto.com.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: opens the app as the launcher does, prints what the screen shows and saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // Without this, work posted during setup would not have run when the WebView and menus are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        println("Loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        val drawer = activity.findViewById<NavigationView>(R.id.nav_view).menu
        println("Drawer: " + (0 until drawer.size()).joinToString(" | ") { drawer.getItem(it).title })
        val options = activity.findViewById<Toolbar>(R.id.toolbar).menu
        println("Options menu: " + (0 until options.size()).joinToString(" | ") { options.getItem(it).title })
        val screen = activity.window.decorView
        // Drawing the decor view captures the toolbar, drawer and WebView together. NATIVE
        // graphics mode makes the canvas produce real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value 100 has no effect. The path is relative to the
        // working directory, and FileOutputStream fails if target does not exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
