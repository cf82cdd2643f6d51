package com.valmeto.com.databinding

import android.view.LayoutInflater
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.valmeto.com.R

/** What view binding makes of res/layout/activity_main.xml, written by hand with the members in use. */
class ActivityMainBinding private constructor(
    val root: DrawerLayout,
    val drawerLayout: DrawerLayout,
    val navView: NavigationView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout
            return ActivityMainBinding(root, root, root.findViewById(R.id.nav_view))
        }
    }
}
