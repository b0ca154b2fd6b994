package elnevo.interred.de.apppublishing.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog built from its arguments: with "bundle_date" it is a date picker that returns
 * "year", "month" and "day" to its target fragment; otherwise it shows "title" and "message" with
 * a "neutral_button" that closes it.
 */
public class CustomDialogFragment extends DialogFragment {

    public static CustomDialogFragment newInstance(Bundle bundle) {
        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        if (arguments.getSerializable("bundle_date") instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) arguments.getSerializable("bundle_date"));
            final DatePicker datePicker = new DatePicker(requireContext());
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            builder.setView(datePicker)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getTargetFragment() != null) {
                                Intent data = new Intent();
                                data.putExtra("year", datePicker.getYear());
                                data.putExtra("month", datePicker.getMonth());
                                data.putExtra("day", datePicker.getDayOfMonth());
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setTitle(arguments.getString("title"))
                    .setMessage(arguments.getString("message"))
                    .setNeutralButton(arguments.getString("neutral_button"), null);
        }

        return builder.create();
    }
}
