/*
 * Checks that a ViewModel factory used with NavigationDrawerFragment receives creation extras
 * holding no application, no saved-state owner and no default arguments. This holds even though
 * the fragment is attached to a resumed activity and carries an arguments bundle.
 */
package com.pelvatix.fintech.isaac.ui.fragments

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.SAVED_STATE_REGISTRY_OWNER_KEY
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.DEFAULT_ARGS_KEY

import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationDrawerFragmentTest {

    @Test
    fun viewModelFactoriesGetEmptyExtras() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = NavigationDrawerFragment().apply { arguments = Bundle().apply { putString("screen", "home") } }
        // commitNow attaches the fragment before the provider asks it for extras.
        activity.supportFragmentManager.beginTransaction().add(fragment, "drawer").commitNow()

        var received: CreationExtras? = null
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                received = extras
                // Reflection works because DrawerViewModel has a no-argument constructor.
                return modelClass.getDeclaredConstructor().newInstance()
            }
        }
        // The first get for this class calls create synchronously, so received is set when this
        // returns.
        ViewModelProvider(fragment, factory)[DrawerViewModel::class.java]

        // Fails with an exception if the factory was never called.
        val extras = received!!
        assertNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
        assertNull(extras[SAVED_STATE_REGISTRY_OWNER_KEY])
        // This stays null although the fragment was given a "screen" argument.
        assertNull(extras[DEFAULT_ARGS_KEY])
    }

    class DrawerViewModel : ViewModel()
}
