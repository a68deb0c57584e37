/*
 * Drives the CMS configuration, network, logger, spinner, text input and fragment code from one
 * Robolectric activity, in that order, and prints what each step returns. The activity is the
 * Context for every library and the host for the views and the fragment. Each step stands alone
 * except the views, which must be attached to the activity before the spinner is clicked or the
 * layout is drawn.
 */
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

import com.obrito.plugin.SpinnerItemAdapter
import com.obrito.plugin.widget.BottomSheetDialogSpinner
import com.obrito.plugin.widget.WorkaroundTextInputLayout
import com.pelvatix.fintech.isaac.ui.fragments.NavigationDrawerFragment
import com.pelvatix.unifiedinfra.CMS.UnifiedConfigImpl
import com.pelvatix.unifiedinfra.CMS.utils.InfraResult
import com.pelvatix.unifiedinfra.Network.UnifiedNetworkImpl
import com.pelvatix.unifiedlogger.UnifiedLoggerImpl

import kotlinx.coroutines.runBlocking

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Uses each library as an app would, against `python3 stubs/server.py --auth-secret example-secret`
 * on localhost port 80, and prints what each step got back. Run: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() = runBlocking {
        // setup() runs the activity through its lifecycle to resumed, so it can hold views, show a
        // dialog and add a fragment.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

        var result: InfraResult<String>? = null
        val config = UnifiedConfigImpl()
        config.initialize(activity, "http://localhost/cms/config", "cms_public_key.txt", "cms_local.jwt") { result = it }
        // Robolectric's main looper only runs queued work when it is idled, so this idles it every
        // 10 ms until the callback has set result; there is no time limit, so a callback that
        // never runs blocks here.
        while (result == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // The safe cast gives null on a Failure, so the prints below show null instead of
        // throwing.
        val configuration = (result as? InfraResult.Success)?.data
        println("CMS: ${result.javaClass.simpleName}, expire time ${configuration?.getExpireTime()} ms, " +
            "pins ${configuration?.getCertificatePins()}, error codes ${configuration?.errorConfigs?.keys}")
        println("CMS: error E100 -> ${config.getErrorConfig("E100")}")
        // An unknown code still yields an ErrorConfig, with every field null, as
        // UnifiedConfigImplTest asserts.
        println("CMS: error E999 -> ${config.getErrorConfig("E999")}")

        // createNetwork returns a nullable value, so a null here throws at once.
        val network = UnifiedNetworkImpl().createNetwork(activity, "http://localhost/")!!
        println("GET: " + network.getRequest("accounts/7", mapOf("X-Client" to "example"), mapOf("view" to "summary"))?.body())
        val gzipNetwork = UnifiedNetworkImpl().createNetwork(activity, "http://localhost/", enableGzip = true)!!
        // The map body goes out as JSON, and with gzip on the request body is compressed and
        // marked Content-Encoding gzip.
        println("gzip POST: " + gzipNetwork.postRequest("transfers", mapOf(), mapOf("amount" to "25.00"))?.body())

        val logger = UnifiedLoggerImpl().apply { configPath = "logger_config.json" }
        for (message in listOf("example started", "example transfer sent")) {
            // log returns at once, because the auth call and the send run on io threads and any
            // failure is dropped.
            logger.log(activity, "2026-12-18 10:00:00.000", "release", "info", message, "Example", "uuid-1", hashMapOf("model" to "Robolectric"))
        }
        // Gives the background sends time to finish, since nothing reports their outcome here.
        Thread.sleep(2000)
        println("Logger: two entries sent; the server prints each it takes")

        val spinner = BottomSheetDialogSpinner(activity)
        val hinted = WorkaroundTextInputLayout(activity)
        activity.setContentView(LinearLayout(activity).apply { addView(spinner); addView(hinted) })
        spinner.setAdapter(SpinnerItemAdapter(activity, listOf("Checking", "Savings", "Credit")))
        // The click opens a bottom sheet dialog listing the adapter's three items rather than a
        // dropdown popup.
        spinner.performClick()
        println("Spinner: sheet showing ${spinner.mBottomSheetDialog.isShowing} with ${spinner.mBottomSheetDialogContent.count} items")
        val sheetList = spinner.mBottomSheetDialogContent
        // Clicking position 1 selects "Savings" and closes the sheet.
        sheetList.performItemClick(sheetList.adapter.getView(1, null, sheetList), 1, 1)
        println("Spinner: picked ${spinner.selectedItem}, sheet showing ${spinner.mBottomSheetDialog.isShowing}")

        val editText = EditText(activity)
        hinted.addView(editText)
        editText.hint = "Amount"
        // Raw 400 and 200 carry no mode bits, so they act as UNSPECIFIED measure specs of those
        // sizes.
        hinted.measure(400, 200); hinted.layout(0, 0, 400, 200)
        // The layout takes over the EditText's hint on its first draw, so after this the layout
        // holds "Amount" and the EditText hint is null.
        hinted.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 200, android.graphics.Bitmap.Config.ARGB_8888)))
        println("Text input: layout hint '${hinted.getHint()}', edit text hint ${editText.hint}")

        val fragment = NavigationDrawerFragment().apply { arguments = Bundle().apply { putString("screen", "home") } }
        // commitNow attaches the fragment synchronously, so it can serve as the
        // ViewModelStoreOwner on the next line.
        activity.supportFragmentManager.beginTransaction().add(fragment, "drawer").commitNow()
        ViewModelProvider(fragment, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // For this fragment both values print as null, as NavigationDrawerFragmentTest
                // asserts.
                println("Fragment: factory got application ${extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]}, " +
                    "args ${extras[androidx.lifecycle.DEFAULT_ARGS_KEY]}")
                // The cast holds because only DrawerModel is ever requested from this provider.
                @Suppress("UNCHECKED_CAST") return DrawerModel() as T
            }
        })[DrawerModel::class.java]
        // Makes runBlocking, and so run(), return Unit; JUnit only runs test methods that return
        // void.
        Unit
    }

    class DrawerModel : ViewModel()
}
