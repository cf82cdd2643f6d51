/*
 * Drives MainActivity from the launcher intent through Robolectric and checks its behaviour. The
 * tests cover the toolbar, site loading and topic subscription, then notification links,
 * connectivity notices and the WebView's clients. They also cover downloads, file picking, back
 * handling, both menus and saved state. Small helpers launch the activity, advance the paused main
 * looper's clock, reach the WebView and its shadow, press back, let the drawer settle and search
 * the log. Robolectric gives each test a fresh application, so preferences, toasts and logs do not
 * carry from one test to the next.
 */
package com.valmeto.com.main

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.valmeto.com.R
import com.valmeto.com.about.AboutActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The !! fails every test at construction if the manifest declares no launcher activity.
     */
    private val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /**
     * setup() runs create, start, postCreate, resume and visible, so the activity's views and
     * menus exist before any test touches them.
     */
    private fun launch(intent: Intent = launcher) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Advances the looper's clock by millis and runs every task due by then. With the default 0,
     * only tasks already due run.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun web(activity: Activity) = activity.findViewById<WebView>(R.id.webview)

    private fun loaded(activity: Activity) = shadowOf(web(activity)).lastLoadedUrl

    /**
     * Sends DOWN then UP, the pair a real key press makes, so the activity's handling fires
     * whichever phase it reacts to.
     */
    private fun back(activity: Activity) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
        .forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }

    /**
     * One second covers the close animation. computeScroll applies the drag helper's final
     * position, and a last idle runs what that posts, so isDrawerOpen then reflects the settled
     * state.
     */
    private fun settled(drawer: DrawerLayout) = drawer.apply { idle(1000); computeScroll(); idle() }

    /**
     * True if any ContentValues log line's text equals the given string resource exactly.
     */
    private fun logged(message: Int) = ShadowLog.getLogsForTag("ContentValues").any { it.msg == app.getString(message) }

    @Test
    fun startShowsToolbarAndLoadsTheSiteAndSubscribes() {
        val activity = launch().get()
        // Lets tasks posted shortly after start run, such as the result of the subscription,
        // before the log is checked.
        idle(10)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertTrue(toolbar.navigationIcon != null && toolbar.title.isNullOrEmpty())
        assertEquals(activity.getString(R.string.website_url), loaded(activity))
        assertTrue(web(activity).settings.javaScriptEnabled)
        // Still visible, because Robolectric's WebView never reports the page as finished.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertTrue(logged(R.string.msg_subscribed))
    }

    @Test
    fun startUnsubscribesWhenNotificationsAreOff() {
        // commit writes synchronously, so IS_CHECKED is false before launch reads it.
        app.getSharedPreferences(MainActivity.SETTINGS, 0).edit().putBoolean(MainActivity.IS_CHECKED, false).commit()
        launch()
        idle()
        // Checks both parts: start must log unsubscribed and must never subscribe first.
        assertTrue(logged(R.string.msg_unsubscribed) && !logged(R.string.msg_subscribed))
    }

    @Test
    fun notificationLinkLoadsOnlyTheSiteAndItsSubdomains() {
        // A webURL extra on the starting intent is loaded instead of the default site.
        val controller = launch(Intent(launcher).putExtra("webURL", "https://m.site.example/post"))
        assertEquals("https://m.site.example/post", loaded(controller.get()))
        // Each of these must be rejected, leaving the last loaded URL unchanged. They are a host
        // that only begins with the site's name, a host that ends with it without a dot before it,
        // a non-http scheme, and a string that is not a URL.
        for (url in listOf("https://site.example.evil.test/", "https://evilsite.example/", "ftp://site.example/", "x")) {
            controller.newIntent(Intent().putExtra("webURL", url))
            assertEquals("https://m.site.example/post", loaded(controller.get()))
        }
        // Accepted: plain http is allowed, the host comparison ignores case, and the URL is loaded
        // exactly as given.
        controller.newIntent(Intent().putExtra("webURL", "http://SITE.example/a"))
        assertEquals("http://SITE.example/a", loaded(controller.get()))
        web(controller.get()).loadUrl("https://site.example/kh")
        // Stopping, restarting and resuming must not reload the notification link or the start
        // page over the page the user moved to.
        controller.pause().stop().restart().resume()
        assertEquals("https://site.example/kh", loaded(controller.get()))
    }

    @Test
    fun connectivityLossShowsNoticeAndReturnDismissesIt() {
        val activity = launch().get()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With no active network, ConnectivityReceiver reports false.
        connectivity.setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Five seconds gives the broadcast handling and the snackbar's appearance time to finish.
        idle(5000)
        val text = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("يرجى توصيل الجهاز بالنت", text.text.toString())
        assertEquals(View.TEXT_ALIGNMENT_CENTER, text.textAlignment)
        // A connected Wi-Fi network turns the report back to true.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle(5000)
        // A null lookup shows the snackbar's view was removed from the hierarchy, not only hidden.
        assertNull(activity.findViewById(com.google.android.material.R.id.snackbar_text))
        assertEquals("أخى الكريم..الأتصال بالأنترنت من خلال WIFI", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun progressBarShowsWhilePageLoads() {
        val activity = launch().get()
        // The client is called directly because Robolectric's WebView loads nothing and fires no
        // page callbacks itself.
        val client = shadowOf(web(activity)).webViewClient
        val progress = activity.findViewById<View>(R.id.progressBar)
        client.onPageStarted(web(activity), "https://site.example/a", null)
        assertEquals(View.VISIBLE, progress.visibility)
        client.onPageFinished(web(activity), "https://site.example/a")
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun appLinksOpenTheirAppOnceAndWebLinksStay() {
        val activity = launch().get()
        val client = shadowOf(web(activity)).webViewClient
        // An intent: URL that names a package. The VIEW intent the client starts must carry that
        // package.
        val intentLink = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"
        for (url in listOf(intentLink, "mailto:a@site.example")) {
            assertTrue(client.shouldOverrideUrlLoading(web(activity), url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            // A second null read proves exactly one activity was started for each link.
            assertNull(shadowOf(activity).nextStartedActivity)
            if (url == intentLink) assertEquals("com.example.scanner", started.`package`)
        }
        // Web links return false, so the WebView loads them itself, and they start nothing.
        assertFalse(client.shouldOverrideUrlLoading(web(activity), "https://site.example/a"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // From here on, startActivity throws ActivityNotFoundException when nothing resolves the
        // intent. The client must catch it and still return true for the unknown scheme.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web(activity), "nosuchapp:a"))
    }

    @Test
    fun downloadDialogEnqueuesOnYesAndClosesOnNo() {
        val activity = launch().get()
        val listener = shadowOf(web(activity)).downloadListener
        // The arguments are URL, user agent, an empty content disposition, MIME type and content
        // length.
        listener.onDownloadStart("https://site.example/a.pdf", "UA", "", "application/pdf", 1)
        // From Android 10 no storage permission is asked for.
        assertNull(shadowOf(activity).lastRequestedPermission)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("تحميل الملف", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The dialog names the file taken from the URL's last path segment.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.endsWith("a.pdf"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the positive button queues before the DownloadManager is inspected.
        idle()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(0))
        // The user agent passed to the listener must be copied into the request's headers.
        assertTrue(android.util.Pair("User-Agent", "UA") in request.requestHeaders)
        // The file is saved in the public Downloads directory under the same name.
        assertTrue(request.destination.path!!.endsWith("${Environment.DIRECTORY_DOWNLOADS}/a.pdf"))
        listener.onDownloadStart("https://site.example/b.pdf", "UA", "", "application/pdf", 1)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // Still one request: No only closes the dialog.
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun fileInputGetsThePickedFileOrNullWhenCancelled() {
        val activity = launch().get()
        val chrome = shadowOf(web(activity)).webChromeClient
        // Starts as an empty array rather than null, so the final assertNull proves the callback
        // was called with null, not skipped.
        var answer: Array<Uri>? = emptyArray()
        val callback = ValueCallback<Array<Uri>?> { answer = it }
        chrome.onShowFileChooser(web(activity), callback, null)
        // The chooser is started for a result with GET_CONTENT. receiveResult later hands the
        // result to the activity's onActivityResult.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val file = Uri.parse("content://files/1")
        // RESULT_OK with a data URI must reach the callback as a one-element array.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), answer)
        // The same callback is used again. A cancelled pick must still be answered, with null.
        chrome.onShowFileChooser(web(activity), callback, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(answer)
    }

    @Test
    fun backClosesDrawerThenGoesBackThenLeavesOnSecondPress() {
        val activity = launch().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opens without animation, so the drawer is fully open at once.
        drawer.openDrawer(GravityCompat.START, false)
        shadowOf(web(activity)).setCanGoBack(true)
        back(activity)
        // With the drawer open, the first back press only closes it and does not navigate the
        // WebView.
        assertFalse(settled(drawer).isDrawerOpen(GravityCompat.START))
        assertEquals(0, shadowOf(web(activity)).goBackInvocations)
        back(activity)
        // Once the drawer is closed and history exists, back calls goBack exactly once.
        assertEquals(1, shadowOf(web(activity)).goBackInvocations)
        shadowOf(web(activity)).setCanGoBack(false)
        // With no history, the first back press only shows the press-again toast. The second press
        // finishes the activity.
        back(activity)
        assertFalse(activity.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("أضغط مرة أخرى للخروج"))
        back(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backAndExitLeaveOnlyOnSecondPressWithinThreeSeconds() {
        val activity = launch().get()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // A back press followed by Exit does not finish the activity, so the two presses do not
        // count together as a pair.
        back(activity)
        menu.performIdentifierAction(R.id.mExit, 0)
        // Advancing exactly 3000 ms must close the window, so each later press counts as a first
        // press again.
        idle(3000)
        back(activity)
        menu.performIdentifierAction(R.id.mExit, 0)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun drawerItemsLoadTheirPagesAndRenameLogin() {
        val activity = launch().get()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        // Selecting a drawer item loads its page and closes the drawer.
        menu.performIdentifierAction(R.id.nav_1, 0)
        assertEquals("https://site.example/radio", loaded(activity))
        assertFalse(settled(drawer).isDrawerOpen(GravityCompat.START))
        menu.performIdentifierAction(R.id.nav_20, 0)
        assertEquals("https://site.example/privacy_policy", loaded(activity))
        menu.performIdentifierAction(R.id.nav_19, 0)
        assertEquals("https://site.example/aman", loaded(activity))
        // After nav_19 is selected, its title changes to the expected text.
        assertEquals("تسجيل الخروج", menu.findItem(R.id.nav_19).title)
    }

    @Test
    fun aboutOpensFromTheDrawerAndShowsTheAboutText() {
        val activity = launch().get()
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.about, 0)
        // Robolectric does not start the next activity itself, so the recorded intent is given to
        // a new controller.
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals(app.getString(R.string.about_text), about.findViewById<TextView>(R.id.about_text).text.toString())
    }

    @Test
    fun optionsMenuItemsDoTheirJobs() {
        val activity = launch().get()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.mSearch, 0)
        assertEquals("https://site.example/search", loaded(activity))
        menu.performIdentifierAction(R.id.nav_0, 0)
        // nav_0 from the options menu loads the site root with no trailing slash.
        assertEquals("https://site.example", loaded(activity))
        menu.performIdentifierAction(R.id.downloads, 0)
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).nextStartedActivity.action)
        menu.performIdentifierAction(R.id.clearCashe, 0)
        // clearCashe starts a VIEW of this package's store listing.
        assertEquals("https://play.google.com/store/apps/details?id=com.valmeto.com", shadowOf(activity).nextStartedActivity.dataString)
        val cached = File(activity.cacheDir, "page").apply { writeText("x") }
        menu.performIdentifierAction(R.id.mRefresh, 0)
        // A file placed in cacheDir must be gone after Refresh, which also reloads the WebView
        // exactly once.
        assertFalse(cached.exists())
        assertEquals(1, shadowOf(web(activity)).reloadInvocations)
        menu.performIdentifierAction(R.id.mExit, 0)
        // The first Exit press only warns. The second press, within the window, finishes the
        // activity.
        assertFalse(activity.isFinishing)
        menu.performIdentifierAction(R.id.mExit, 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationSwitchShowsSavesAndToastsTheSubscription() {
        val activity = launch().get()
        val switch = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.notification)
        // Checked at start, since IS_CHECKED defaults to true when it is absent.
        assertTrue(switch.isChecked)
        // Each call toggles the switch and saves the new state.
        activity.onOptionsItemSelected(switch)
        idle()
        // Both the item and the saved IS_CHECKED must now be false. The default true in the read
        // makes a missing value fail the check.
        assertFalse(switch.isChecked || activity.getSharedPreferences(MainActivity.SETTINGS, 0).getBoolean(MainActivity.IS_CHECKED, true))
        assertEquals(app.getString(R.string.msg_unsubscribed), ShadowToast.getTextOfLatestToast())
        activity.onOptionsItemSelected(switch)
        idle()
        assertEquals(app.getString(R.string.msg_subscribed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun webViewStateIsSavedAndRestored() {
        val controller = launch()
        // Adds a history entry only in the shadow. recreate() must carry it through the
        // saved-state bundle into the new WebView.
        shadowOf(web(controller.get())).pushEntryToHistory("https://site.example/kh")
        controller.recreate()
        assertEquals("https://site.example/kh", web(controller.get()).copyBackForwardList().currentItem?.url)
    }
}
