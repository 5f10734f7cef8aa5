package com.filefly.app

import android.app.Activity

/**
 * The app's launcher activity. Its screens are the JavaScript app's; the notification opens it
 * with a filefly:// deep link.
 */
class MainActivity : Activity()
