/*
 * Inflates the layout for the third page of the welcome tour; it takes no arguments and keeps no
 * state.
 */
package elnevo.interred.de.apppublishing.fragments.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import elnevo.interred.de.apppublishing.R

/**
 * Page three of the welcome tour.
 */
class OnboardingPageThree : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.onboarding_page_three, container, false)
    }
}
