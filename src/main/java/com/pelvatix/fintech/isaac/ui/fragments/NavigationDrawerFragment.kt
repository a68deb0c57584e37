/*
 * A molecule list fragment whose default view-model creation extras are always empty.
 */
package com.pelvatix.fintech.isaac.ui.fragments

import androidx.lifecycle.viewmodel.CreationExtras

import com.pelvatix.fintech.atomic.ui.fragments.AtomicMoleculeListFragment

class NavigationDrawerFragment : AtomicMoleculeListFragment() {

    override fun getDefaultViewModelCreationExtras(): CreationExtras {
        return CreationExtras.Empty
    }
}
