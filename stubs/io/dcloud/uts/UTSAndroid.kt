// Stand-in for the app framework's runtime (io.dcloud.uts): the host hands in the application
// context and the current activity when it starts the module.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null

    fun setAppContext(context: Context?) {
        appContext = context?.applicationContext ?: context
    }

    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity
}
