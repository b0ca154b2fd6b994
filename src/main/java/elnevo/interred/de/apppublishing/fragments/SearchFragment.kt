/*
 * Fragment declaration with no layout, state or behavior of its own.
 */
package elnevo.interred.de.apppublishing.fragments

import androidx.fragment.app.Fragment

class SearchFragment : Fragment()
