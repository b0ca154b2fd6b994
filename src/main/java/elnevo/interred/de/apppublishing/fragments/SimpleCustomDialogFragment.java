/*
 * Builds an AlertDialog from values kept in the arguments, so the title, message, icon and buttons
 * survive recreation. Each button that is shown gets a handler from clickFor carrying that
 * button's id. The listener lives only in a field and is lost when the dialog is recreated, and
 * the has_listener flag records whether one was given.
 */
package elnevo.interred.de.apppublishing.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import elnevo.interred.de.apppublishing.BaseActivity;

/**
 * A title, a message and up to three buttons, each given as an id and a text (an empty text
 * leaves the button out). A tap hands the button's id to the listener, or without one to the
 * hosting BaseActivity's openAppStore.
 */
public class SimpleCustomDialogFragment extends DialogFragment {

    /**
     * Not stored in the arguments, so it is null after recreation.
     */
    private DialogInterface.OnClickListener listener;

    public static SimpleCustomDialogFragment newInstance(String title, String message,
                                                         int positiveId, String positiveText,
                                                         int negativeId, String negativeText,
                                                         int neutralId, String neutralText,
                                                         int iconResId, DialogInterface.OnClickListener listener) {
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", message);
        arguments.putInt("positive_id", positiveId);
        arguments.putString("positive_text", positiveText);
        arguments.putInt("negative_id", negativeId);
        arguments.putString("negative_text", negativeText);
        arguments.putInt("neutral_id", neutralId);
        arguments.putString("neutral_text", neutralText);
        arguments.putInt("icon", iconResId);
        // Because of this flag, a recreated dialog that was built with a listener does nothing on
        // a tap instead of opening the store.
        arguments.putBoolean("has_listener", listener != null);

        SimpleCustomDialogFragment fragment = new SimpleCustomDialogFragment();
        fragment.setArguments(arguments);
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(arguments.getString("title"))
                .setMessage(arguments.getString("message"));

        // 0 means no icon, which is also what getInt returns when the key is missing.
        if (arguments.getInt("icon") != 0) {
            builder.setIcon(arguments.getInt("icon"));
        }
        // Example: positive text OK with id 3 and an empty negative text give a single button
        // whose tap reports 3.
        if (!isEmpty(arguments.getString("positive_text"))) {
            builder.setPositiveButton(arguments.getString("positive_text"), clickFor(arguments.getInt("positive_id")));
        }
        if (!isEmpty(arguments.getString("negative_text"))) {
            builder.setNegativeButton(arguments.getString("negative_text"), clickFor(arguments.getInt("negative_id")));
        }
        if (!isEmpty(arguments.getString("neutral_text"))) {
            builder.setNeutralButton(arguments.getString("neutral_text"), clickFor(arguments.getInt("neutral_id")));
        }

        return builder.create();
    }

    private DialogInterface.OnClickListener clickFor(final int id) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // The listener gets the stored id, not the framework's which value.
                    listener.onClick(dialog, id);
                } else if (!requireArguments().getBoolean("has_listener") && getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).openAppStore(id);
                }
            }
        };
    }

    /**
     * null and the empty string both count as empty.
     */
    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
