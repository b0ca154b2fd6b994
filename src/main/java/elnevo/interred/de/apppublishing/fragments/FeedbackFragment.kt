/*
 * Shows the feedback screen. Its button opens a mail composer addressed to
 * R.string.feedback_mail_address, with a preset subject.
 */
package elnevo.interred.de.apppublishing.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import elnevo.interred.de.apppublishing.R

/**
 * Asks for feedback; the button writes an e-mail to the editorial team.
 */
class FeedbackFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): FeedbackFragment {
            return FeedbackFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.feedback_fragment, container, false)
        view.findViewById<Button>(R.id.feedback_send_button).setOnClickListener {
            // ACTION_SENDTO with a mailto: URI lets only apps that handle mailto answer, and the
            // recipient travels in the URI rather than in an extra.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_mail_address)))
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_mail_subject))
            // When no app handles the intent, the exception is swallowed and the tap has no
            // visible effect.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // no mail app installed
            }
        }
        return view
    }
}
