/*
 * Shows the website in a full-screen WebView inside a navigation-drawer activity and keeps the
 * app's push-topic subscription in step with a stored preference. Page loads come from the fixed
 * home URL, from drawer and options-menu items, and from a "webURL" intent extra, which is loaded
 * only when it points at the site's own domain. The WebView's client decides which links stay
 * inside the view and which go to other apps. Downloads, file-chooser uploads and
 * storage-permission requests each save a callback in a field, and the matching activity callback
 * later finishes the step and clears that field. Connectivity changes reach
 * onNetworkConnectionChanged through a receiver that is registered only on a fresh start.
 */
package com.valmeto.com.main

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat

import com.valmeto.com.MyApplication
import com.valmeto.com.R
import com.valmeto.com.about.AboutActivity
import com.valmeto.com.databinding.ActivityMainBinding
import com.valmeto.com.net.ConnectivityReceiver
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging

import java.io.File

/**
 * The suppression covers the deprecated platform calls used below, such as NetworkInfo,
 * startActivityForResult, the no-argument Handler constructor, onBackPressed and Toast.view.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity(),
    ConnectivityReceiver.ConnectivityReceiverListener,
    NavigationView.OnNavigationItemSelectedListener {
    private lateinit var binding: ActivityMainBinding
    /**
     * Set by the first tap on the Exit menu item, and cleared again 3000 ms later, so only a
     * second tap inside that window finishes the activity.
     */
    private var exitPressedOnce = false
    /**
     * Becomes true at the first onPageFinished and is never set back to false; requestForWebview
     * reads it.
     */
    private var mLoaded = false
    private var coordinatorLayout: CoordinatorLayout? = null
    private var mWebView: WebView? = null
    private var mPrg: ProgressBar? = null
    private var mSnackBar: Snackbar? = null
    private var mView: View? = null
    private var mTextView: TextView? = null
    private var currentPageUrl: String? = null
    /**
     * Holds the WebView's file-chooser callback from onShowFileChooser until onActivityResult
     * delivers the picked files.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>?>? = null
    /**
     * A download saved while the storage permission is being requested; onRequestPermissionsResult
     * runs it at most once and then clears it whether or not the permission was granted.
     */
    private var pendingDownload: (() -> Unit)? = null
    /**
     * Created only when savedInstanceState is null, so onDestroy unregisters it only when this
     * instance registered it.
     */
    private var connectivityReceiver: ConnectivityReceiver? = null
    /**
     * Reads the current network type from the application's ConnectivityManager. A connection
     * dismisses any offline snackbar and shows a toast only for Wi-Fi or mobile data. Losing the
     * connection builds a new accent-coloured snackbar over the WebView.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        val cm = MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo

        if (isConnected) {
            mSnackBar?.dismiss()
            // Other network types, for example Ethernet, are connected but get no toast.
            if (activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI)
                Toast.makeText(
                    baseContext,
                    "أخى الكريم..الأتصال بالأنترنت من خلال WIFI",
                    Toast.LENGTH_SHORT
                ).show()
            if (activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_MOBILE) {
                Toast.makeText(
                    baseContext,
                    "أخى الكريم..الأتصال بالأنترنت من خلال الباقة",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            mSnackBar = Snackbar.make(
                findViewById(R.id.webview),
                "يرجى توصيل الجهاز بالنت", Snackbar.LENGTH_LONG
            )
            mView = mSnackBar!!.view
            mTextView = mView!!.findViewById(R.id.snackbar_text)
            mView?.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
            mTextView?.textAlignment = View.TEXT_ALIGNMENT_CENTER
            // The duration is changed from LENGTH_LONG to indefinite, so the bar stays on screen
            // until a later connected call dismisses it through mSnackBar.
            mSnackBar?.duration = Snackbar.LENGTH_INDEFINITE
            mSnackBar?.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // This value is overwritten by every link that goes through shouldOverrideUrlLoading.
        if (intent.extras != null) {
            currentPageUrl = intent.getStringExtra("webURL")
        }
        mWebView = findViewById(R.id.webview)
        mPrg = findViewById(R.id.progressBar)
        coordinatorLayout = findViewById(R.id.main_content)
        val sharedPreferences = getSharedPreferences(SETTINGS, MODE_PRIVATE)
        // The default is true, so a preference that was never written counts as notifications on
        // and subscribes to the topic.
        val sharedIsChecked = sharedPreferences.getBoolean(IS_CHECKED, true)
        if (sharedIsChecked) {
            FirebaseMessaging.getInstance().subscribeToTopic("valmeto")
                .addOnCompleteListener { task ->
                    var msg: String = getString(R.string.msg_subscribed)
                    if (!task.isSuccessful) {
                        msg = getString(R.string.msg_subscribe_failed)
                    }
                    Log.d(ContentValues.TAG, msg)
                }
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("valmeto")
                .addOnCompleteListener { task ->
                    var msg: String = getString(R.string.msg_unsubscribed)
                    if (!task.isSuccessful) {
                        msg = getString(R.string.msg_unsubscribe_failed)
                    }
                    Log.d(ContentValues.TAG, msg)
                }
        }
        // Routing the launch intent through onNewIntent applies the same isSiteUrl check to a
        // "webURL" extra that a later intent would get.
        onNewIntent(intent)
        // On re-creation the receiver is not registered again and the home page is not reloaded,
        // because onRestoreInstanceState brings back the WebView's own history.
        if (savedInstanceState == null) {
            connectivityReceiver = ConnectivityReceiver()
            baseContext.registerReceiver(
                connectivityReceiver,
                IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
            )
            MyApplication.getInstance().setConnectionListener(this)
            mWebView?.loadUrl(getString(R.string.website_url))
        }
        mWebView?.requestFocus()
        mWebView?.settings?.javaScriptEnabled = true
        mWebView?.settings?.allowFileAccess = false
        mWebView?.settings?.builtInZoomControls = true
        mWebView?.settings?.displayZoomControls = true
        mWebView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        // disable support multiple windows (ie "target=_blank")
        mWebView?.settings?.setSupportMultipleWindows(false)
        // With this mode a cached copy of a page is used whenever one exists, even an expired one;
        // the network is used only when nothing is cached.
        mWebView?.settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // For example, on API 28 without the permission, the call is saved in pendingDownload and
        // request code 1 is sent; on API 23 with the permission already granted, or on API 29 and
        // above, the dialog opens at once.
        mWebView?.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            // From Android 10 the DownloadManager writes to Downloads without the storage permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    downloadDialog(url, userAgent, contentDisposition, mimetype)
                } else {
                    //requesting permission; the download goes on once it is granted
                    pendingDownload = { downloadDialog(url, userAgent, contentDisposition, mimetype) }
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1
                    )
                }
            } else {
                downloadDialog(url, userAgent, contentDisposition, mimetype)
            }
        })

        // Shows the progress bar while a page loads and hides it when loading finishes; mLoaded
        // records the first finished load.
        mWebView?.setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (mPrg?.visibility == View.GONE) {
                    mPrg?.visibility = View.VISIBLE
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                mLoaded = true
                if (mPrg?.visibility == View.VISIBLE) {
                    mPrg?.visibility = View.GONE
                }
            }

            // Returning false lets the WebView load the URL itself. Any URL that starts with
            // "http", which includes https, stays in the WebView. Every other scheme is handed to
            // another app, and the method returns true so the WebView does not try to load it.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                currentPageUrl = url
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        if (url.startsWith("whatsapp:") || url.startsWith("tg:") || url.startsWith(
                                "tel:"
                            ) || url.startsWith(
                                "intent:"
                            )
                        ) {
                            // For "tel:123" the parsed intent carries action VIEW and data
                            // tel:123. Only the action, the data and the package are copied into a
                            // new intent, so any component or extras in an "intent:" URL are not
                            // passed on.
                            val mIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            val intent = Intent(mIntent.action)
                            intent.data = mIntent.data
                            intent.setPackage(mIntent.getPackage())
                            startActivity(intent)
                        } else {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(intent)
                        }
                        return true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // This point is reached only when starting the activity threw, for example
                    // because no app handles the scheme. A URL on the site's own domain is then
                    // left for the WebView to load.
                    val uri = Uri.parse(url)
                    if (uri.host == getString(R.string.website_domain)) {
                        return false
                    }
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }
                return false
            }
        })

        mWebView?.setWebChromeClient(object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView?,
                filePath: ValueCallback<Array<Uri>?>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // The callback is kept until onActivityResult. Request code 1 is also used for the
                // storage permission, but permission results arrive through a different callback.
                mUploadMessage = filePath
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"
                startActivityForResult(i, 1)
                return true
            }
        })
        //Set Toolbar and Toggle
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The toggle links the drawer to the toolbar's navigation button, and syncState sets the
        // icon to match whether the drawer is open.
        val toggle = ActionBarDrawerToggle(
            this,
            binding.drawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_menu)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        binding.navView.setNavigationItemSelectedListener(this)
        // Runs after every onCreate, so after re-creation a page that has already loaded is shown
        // without the delay.
        requestForWebview()
    }

    //Downloads
    private fun downloadDialog(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String
    ) {
        //getting file name from url
        val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
        //alertdialog
        val builder = AlertDialog.Builder(this)
        // The dialog names the file that URLUtil guessed from the URL, Content-Disposition and
        // MIME type. Only the positive button queues the download, and the file goes to the public
        // Downloads folder under that guessed name.
        builder.setTitle("تحميل الملف")
        builder.setMessage("أخى الكريم..سيتم تحميل ملف$filename")
        builder.setPositiveButton("نعم") { _, _ ->
            //DownloadManager
            val request = DownloadManager.Request(Uri.parse(url))
            //adding some info
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
            // The WebView's cookies for this URL and its user agent are sent with the request, so
            // a download that needs the browsing session is fetched as that session.
            request.addRequestHeader("User-Agent", userAgent)
            request.allowScanningByMediaScanner()
            //notification for after download
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            //Downloading by Environment
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            // The download id returned by enqueue is not kept; the system notification and the
            // Downloads item in the options menu are the only ways to follow the download.
            manager.enqueue(request)
        }
        builder.setNegativeButton("لا") { dialog, _ -> dialog.cancel() }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Only request code 1 with the first result granted runs the saved download. Any other result
     * drops it, so the user has to start the download again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            pendingDownload?.invoke()
        }
        pendingDownload = null
    }

    /**
     * An extra that fails isSiteUrl is ignored. Because setIntent is not called here, onStart
     * keeps reading the intent the activity was first started with.
     */
    override fun onNewIntent(intent: Intent) {
        if (intent.getStringExtra("webURL") != null) {
            val mWebURL = intent.getStringExtra("webURL")
            if (isSiteUrl(mWebURL)) {
                mWebView!!.loadUrl(mWebURL!!)
            }
        }
        super.onNewIntent(intent)
    }

    /**
     * Loads the start intent's "webURL" extra if it is a site URL, then removes it.
     */
    override fun onStart() {
        if (intent.getStringExtra("webURL") != null) {
            val mWebViewURL = intent.getStringExtra("webURL")
            if (isSiteUrl(mWebViewURL)) {
                mWebView!!.loadUrl(mWebViewURL!!)
            }
            // Loaded once: coming back to the app keeps the page the user is on.
            intent.removeExtra("webURL")
        }
        super.onStart()
    }

    /**
     * Accepts only http or https URLs whose host is the configured domain or a subdomain of it.
     * With domain "d", hosts "d" and "news.d" pass, while "xd" fails because the dot is required;
     * a null, scheme-less or host-less URL gives false.
     */
    private fun isSiteUrl(url: String?): Boolean {
        val uri = Uri.parse(url ?: return false)
        val scheme = uri.scheme ?: return false
        val host = uri.host ?: return false
        val domain = getString(R.string.website_domain)
        return (scheme.equals("https", true) || scheme.equals("http", true)) &&
            (host.equals(domain, true) || host.endsWith(".$domain", true))
    }

    /**
     * Before the first finished load, both views are shown 10 ms later on the main thread.
     * Otherwise the page is shown at once with the progress bar hidden.
     */
    private fun requestForWebview() {
        if (!mLoaded) {
            //Not loaded yet..show the progress bar and the WebView after a short delay.
            Handler().postDelayed({
                mPrg?.visibility = View.VISIBLE
                mWebView?.visibility = View.VISIBLE
            }, 10)
        } else {
            //if loaded..so just Show It.
            mWebView?.visibility = View.VISIBLE
            mPrg?.visibility = View.GONE
        }
    }

    /**
     * Separate from exitPressedOnce, so the back-key window and the Exit menu window do not affect
     * each other.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Back first closes an open drawer. It leaves the app only when the fragment back stack is
     * empty and back was pressed within 3000 ms of an earlier press. With fragments on the back
     * stack, nothing happens here.
     */
    public override fun onBackPressed() {
        val fm = supportFragmentManager
        val count = fm.backStackEntryCount
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START))
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        else if (count == 0) {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed()
                return
            }
            this.doubleBackToExitPressedOnce = true
            val toast = Toast.makeText(
                this,
                " .. أخى الكريم .. \n..أضغط مرة أخرى للخروج من التطبيق .. \n  .. دمتم فى رعاية الله ..   ",
                Toast.LENGTH_SHORT
            )
            // Text toasts may have no view on newer Android versions
            val v = toast.view?.findViewById<TextView>(android.R.id.message)
            v?.gravity = Gravity.CENTER
            toast.show()
            // Example: presses at 0 ms and 2500 ms exit; presses at 0 ms and 3500 ms only show the
            // toast again.
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 3000)
        }
    }

    /**
     * Back first goes to the WebView's previous page when the drawer is closed and there is
     * history, so onBackPressed only runs when there is no history or the drawer is open.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView!!.canGoBack() && !binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                mWebView!!.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each drawer item loads a fixed URL into the same WebView, or opens the About screen. Every
     * item, known or not, closes the drawer and counts as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        //Handle Drawer Navigation clicks for Navigation Menu
        when (item.itemId) {
            R.id.nav_1 -> mWebView?.loadUrl("https://site.example/radio")
            R.id.nav_2 -> mWebView?.loadUrl("https://site.example/kh")
            R.id.nav_3 -> mWebView?.loadUrl("https://site.example/mu")
            R.id.nav_4 -> mWebView?.loadUrl("https://site.example/dr")
            R.id.nav_5 -> mWebView?.loadUrl("https://site.example/ta")
            R.id.nav_6 -> mWebView?.loadUrl("https://site.example/ft")
            R.id.nav_7 -> mWebView?.loadUrl("https://site.example/mq")
            R.id.nav_8 -> mWebView?.loadUrl("https://site.example/fw")
            R.id.nav_9 -> mWebView?.loadUrl("https://site.example/ku")
            R.id.nav_10 -> mWebView?.loadUrl("https://site.example/df")
            R.id.nav_11 -> mWebView?.loadUrl("https://site.example/14375")
            R.id.nav_12 -> mWebView?.loadUrl("https://site.example/14500")
            R.id.nav_13 -> mWebView?.loadUrl("https://www.facebook.com/examplesite/")
            R.id.nav_14 -> mWebView?.loadUrl("https://twitter.com/examplesite")
            R.id.nav_15 -> mWebView?.loadUrl("https://t.me/examplesite2")
            R.id.nav_16 -> mWebView?.loadUrl("https://site.example/wa")
            R.id.nav_17 -> mWebView?.loadUrl("https://m.site.example/")
            R.id.nav_18 -> mWebView?.loadUrl("https://site.example/bb")
            R.id.nav_19 -> {
                mWebView?.loadUrl("https://site.example/aman")
                val navView = findViewById<NavigationView>(R.id.nav_view)
                val menu = navView.menu
                val nav19 = menu.findItem(R.id.nav_19)
                // Only the menu item's title changes; the item keeps loading the same URL on later
                // taps.
                nav19.title = "تسجيل الخروج"
                navView.setNavigationItemSelectedListener(this)
            }
            R.id.nav_20 -> mWebView?.loadUrl("https://site.example/privacy_policy")

            R.id.about -> {
                val intent = Intent(this@MainActivity, AboutActivity::class.java)
                startActivity(intent)
            }
        }
        binding.drawerLayout.closeDrawer(GravityCompat.START) // Close Drawer Layout
        return true
    }

    /**
     * The checkable notification item starts from the same stored preference that onCreate used to
     * choose subscribe or unsubscribe.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.option_menu, menu)
        val sharedPreferences = getSharedPreferences(SETTINGS, MODE_PRIVATE)
        val sharedIsChecked = sharedPreferences.getBoolean(IS_CHECKED, true)
        val mSwitch = menu.findItem(R.id.notification)
        mSwitch.isChecked = sharedIsChecked
        return true
    }

    /**
     * Ids not listed return false. Handled ids go on to the superclass, which can still handle the
     * home button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mSearch -> mWebView?.loadUrl("https://site.example/search")
            R.id.nav_0 -> mWebView?.loadUrl("https://site.example")
            R.id.downloads -> {
                val downloadsIntent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                startActivity(downloadsIntent)
            }
            // This item opens the app's store listing; it does not touch any cache.
            R.id.clearCashe -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data =
                    Uri.parse("https://play.google.com/store/apps/details?id=com.valmeto.com")
                startActivity(intent)
            }
            R.id.notification -> {

                // The checked state is flipped first, and the new value is both saved and used to
                // choose subscribe or unsubscribe, so the menu, the preference and the topic stay
                // in step. Each result is logged and shown in a toast.
                item.isChecked = !item.isChecked
                val myPref = getSharedPreferences(SETTINGS, MODE_PRIVATE)
                val editor = myPref.edit()
                editor.putBoolean(IS_CHECKED, item.isChecked).apply()
                if (item.isChecked) {
                    FirebaseMessaging.getInstance().subscribeToTopic("valmeto")
                        .addOnCompleteListener { task ->
                            var msg: String = getString(R.string.msg_subscribed)
                            if (!task.isSuccessful) {
                                msg = getString(R.string.msg_subscribe_failed)
                            }
                            Log.d(ContentValues.TAG, msg)
                            Toast.makeText(baseContext, msg, Toast.LENGTH_SHORT).show()
                        }
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("valmeto")
                        .addOnCompleteListener { task ->
                            var msg: String = getString(R.string.msg_unsubscribed)
                            if (!task.isSuccessful) {
                                msg = getString(R.string.msg_unsubscribe_failed)
                            }
                            Log.d(ContentValues.TAG, msg)
                            Toast.makeText(baseContext, msg, Toast.LENGTH_SHORT).show()
                        }
                }
            }
            R.id.mRefresh -> {
                // Deletes the files in the app's cache directory before reloading the current
                // page.
                clearAppData(baseContext)
                mWebView?.reload()
            }
            R.id.mExit -> {
                // The second tap within 3000 ms finishes the activity; the first only arms
                // exitPressedOnce and shows a confirming toast.
                if (exitPressedOnce) {
                    this.finish()
                } else {
                    this.exitPressedOnce = true
                    Toast.makeText(
                        this,
                        " ... سيتم الخروج من التطبيق ... \n  ... للتأكيد أضغط مرة أخرى ...   ",
                        Toast.LENGTH_SHORT
                    ).show()
                    Handler().postDelayed({ exitPressedOnce = false }, 3000)
                }
            }
            else -> return false
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Unregisters only the receiver this instance registered in onCreate.
        connectivityReceiver?.let { baseContext.unregisterReceiver(it) }
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The WebView's history is saved into the same bundle and restored from it in
        // onRestoreInstanceState, which matches onCreate skipping the home-page load when the
        // bundle is not null.
        mWebView?.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        mWebView?.restoreState(savedInstanceState)
    }

    private fun clearAppData(context: Context) {
        // Errors while deleting are only printed, so a failed clear still lets the reload go
        // ahead.
        try {
            // clearing the app's cache
            val cacheDir = context.cacheDir
            deleteDir(cacheDir)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes depth first and stops at the first failure. For a folder holding file a and
     * subfolder b with file c, it deletes a, c, b and then the folder; if c cannot be deleted, b
     * and the folder are left and false is returned. A path that does not exist returns false.
     */
    private fun deleteDir(dir: File): Boolean {
        return if (dir.isDirectory) {
            val children = dir.list()
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
            dir.delete()
        } else if (dir.isFile) {
            dir.delete()
        } else {
            false
        }
    }

    /**
     * A RESULT_OK result passes the chosen URIs to the held callback, which is then cleared so it
     * is used only once. A cancel sends null to the callback, and any other result code does
     * nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (resultCode) {
            RESULT_OK -> {
                mUploadMessage ?: return
                mUploadMessage!!.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(
                        resultCode,
                        intent
                    )
                )
                mUploadMessage = null
            }
            Activity.RESULT_CANCELED -> {
                mUploadMessage?.onReceiveValue(null)
                return
            }
        }
    }

    companion object {
        /**
         * The preference file name and key are shared by onCreate, onCreateOptionsMenu and the
         * notification toggle, so all three read and write the same stored flag.
         */
        const val SETTINGS = "settings"
        const val IS_CHECKED = "isChecked"
    }
}
