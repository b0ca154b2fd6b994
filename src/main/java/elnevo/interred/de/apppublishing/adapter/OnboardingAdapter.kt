/*
 * Supplies the three onboarding screens to a pager in a fixed order.
 */
package elnevo.interred.de.apppublishing.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import elnevo.interred.de.apppublishing.fragments.onboarding.OnboardingPageOne
import elnevo.interred.de.apppublishing.fragments.onboarding.OnboardingPageThree
import elnevo.interred.de.apppublishing.fragments.onboarding.OnboardingPageTwo

class OnboardingAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    /**
     * getCount is fixed at 3, so the pager asks only for positions 0 to 2; any other position
     * would get a blank Fragment.
     */
    override fun getItem(position: Int): Fragment {
        return when(position) {
            0 -> OnboardingPageOne()
            1 -> OnboardingPageTwo()
            2 -> OnboardingPageThree()
            else -> Fragment()
        }

    }

    override fun getCount(): Int {
        return 3
    }

}
