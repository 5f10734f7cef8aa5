// Stand-in for the Expo modules runtime's AppContext: the React Native host that loads the module
// is not built here. It carries only the two members the module reads.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity? = null,
)
