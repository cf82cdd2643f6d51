/*
 * Shows the about screen by inflating the activity_about layout, with no other logic.
 */
package com.valmeto.com.about

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valmeto.com.R

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
    }
}
