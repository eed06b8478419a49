/*
 * Displays in a WebView the page whose URL arrives as an intent extra, loaded once when the
 * activity is created.
 */
package it.cydenia.app.activities

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import it.cydenia.app.R

/**
 * Shows the page of a dynamic menu item, passed as "cydenia_web_view_url".
 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // loadUrl takes a non-null String, so an absent extra is passed on as an empty string
        // rather than as null.
        findViewById<WebView>(R.id.web_view).loadUrl(intent.getStringExtra("cydenia_web_view_url") ?: "")
    }
}
