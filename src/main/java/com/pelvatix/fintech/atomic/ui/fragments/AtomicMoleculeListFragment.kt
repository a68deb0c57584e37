package com.pelvatix.fintech.atomic.ui.fragments

import androidx.fragment.app.Fragment

/**
 * Base fragment of the navigation drawer's fragments.
 */
open class AtomicMoleculeListFragment : Fragment()
