package net.ralnevo.installtv.ui

import android.app.Activity
import android.os.Bundle

/**
 * The launcher activity; it shows the main menu.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(android.R.id.content, MainFragment()).commit()
        }
    }
}
