/*
 * Prints what each screen shows while a user goes from LaunchActivity through the browser sign-in
 * and the content download to the home screen, a category, a file viewer and each app bar item,
 * and then starts the app a second time. Each step waits for the intent the previous activity
 * started and builds that activity with Robolectric; blocking helpers poll through
 * StandIns.waitFor. settle() idles the main looper before every print. lists() and texts() walk
 * the view tree and skip any subtree that is not shown.
 */
package com.velrifen.storyslabandroid

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import com.velrifen.storyslabandroid.activities.home.HomeActivity
import com.velrifen.storyslabandroid.activities.launch.BrowserStep
import com.velrifen.storyslabandroid.activities.launch.LaunchActivity
import com.velrifen.storyslabandroid.activities.update.UpdateActivity
import com.velrifen.testsupport.StandIns
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: the real Application and launcher under Robolectric, with the CMS, S3 and identity
 * provider stand-ins running, taken through the screens as a user would; prints what each shows.
 * Run with `mvn -q test -Dtest=StartApp` (not part of the test suite).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // Android installs the manifest's providers at process start: ProcessLifecycleOwner moves,
        // so the foreground auth check runs.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.velrifen.storyslabandroid.androidx-startup")
        // withIdp adds the identity provider that the sign-in's browser step talks to.
        val standIns = StandIns.start(withIdp = true)
        StandIns.resetWorkManager() // a validated network, as on a device
        // Registers a browser package so AppAuth can find a browser to open.
        BrowserStep.install()
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // A device reports its network to the callbacks registered at the start.
        val network = launcher.getSystemService(ConnectivityManager::class.java)
        // Reports the active network to the callbacks the app registered at start-up.
        shadowOf(network).networkCallbacks.forEach { it.onAvailable(network.activeNetwork!!) }
        show("Sign-in", launcher)
        BrowserStep.complete(launcher)
        val update = open(launcher, UpdateActivity::class.java) as UpdateActivity
        show("Update", update)
        update.findViewById<View>(R.id.update_download_button).performClick()
        var last = ""
        // Allows up to 180 s for the download and prints the update screen's texts only when they
        // change.
        val home = open(update, HomeActivity::class.java, 180_000) {
            val now = texts(update.window.decorView).joinToString(" | ")
            if (now != last) println("  download: $now").also { last = now }
        }
        show("Home", home)
        tap(home, 0)
        show("Home, first category's files", home)
        tap(home, 0)
        // A viewer is shown only if the tap started an activity; its class is loaded from the
        // intent's component name.
        shadowOf(home).nextStartedActivity?.let {
            @Suppress("UNCHECKED_CAST")
            val viewer = Class.forName(it.component!!.className) as Class<Activity>
            show("Viewer", Robolectric.buildActivity(viewer, it).setup().get())
        }
        val toolbar = home.findViewById<Toolbar>(R.id.home_toolbar)
        // Each app bar item paired with the tag its fragment is found by.
        for ((item, tag) in listOf(R.id.action_my_files to "my_files", R.id.action_sync to "sync", R.id.action_search to "search")) {
            toolbar.menu.performIdentifierAction(item, 0)
            settle()
            val fragment = (home as AppCompatActivity).supportFragmentManager.findFragmentByTag(tag) ?: error("no $tag")
            // The search screen gets a query and is settled again so its results are drawn before
            // printing.
            if (tag == "search") fragment.requireView().findViewById<EditText>(R.id.search_input).setText("brochure").also { settle() }
            // A dialog draws in its own window, so its decor view is printed; any other fragment
            // prints its own view.
            show(toolbar.menu.findItem(item).title.toString(), (fragment as? DialogFragment)?.dialog?.window?.decorView ?: fragment.requireView())
            // Each fragment is closed so the next menu item starts from the home screen.
            if (fragment is DialogFragment) fragment.dismiss() else home.supportFragmentManager.popBackStackImmediate()
        }
        // A second launch with the user signed in and the content already downloaded.
        val again = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        show("Second start, nothing new: Home", open(again, HomeActivity::class.java))
        standIns.stop()
    }

    private fun open(from: Activity, screen: Class<out Activity>, timeoutMs: Long = 30_000, progress: () -> Unit = {}): Activity {
        // peek leaves the intent queued while polling; nextStartedActivity then takes it to build
        // the screen.
        StandIns.waitFor(timeoutMs) { progress(); shadowOf(from).peekNextStartedActivity()?.component?.className == screen.name }
        return Robolectric.buildActivity(screen, shadowOf(from).nextStartedActivity).setup().get()
    }

    /** Taps the [index]th item of the screen's visible list. */
    private fun tap(activity: Activity, index: Int) {
        // index counts laid-out child views, not adapter positions, so the item must already be
        // drawn.
        StandIns.waitFor { lists(activity.window.decorView).any { it.childCount > index } }
        lists(activity.window.decorView).first { it.childCount > index }.getChildAt(index).performClick()
        settle()
    }

    /** Runs the main looper for a while: fragment transactions, bindings and layout. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Returns after the first RecyclerView on a branch, so lists nested inside one are not found.
     */
    private fun lists(view: View): List<RecyclerView> = when {
        !view.isShown -> emptyList()
        view is RecyclerView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(title: String, activity: Activity) {
        val menu = activity.window.decorView.findViewById<Toolbar>(R.id.home_toolbar)?.menu
        // Appends the app bar menu's item titles when the activity has a home toolbar.
        show(title + (menu?.let { m -> " [menu: " + (0 until m.size()).joinToString { m.getItem(it).title } + "]" } ?: ""), activity.window.decorView)
    }

    private fun show(title: String, view: View) {
        settle()
        println("== $title")
        texts(view).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        // Blank texts are dropped.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
