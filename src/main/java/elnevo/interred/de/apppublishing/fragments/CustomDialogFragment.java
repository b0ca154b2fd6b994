/*
 * Builds one of two dialogs from its arguments Bundle. If "bundle_date" holds a Date, it shows a
 * DatePicker set to that day, bounded by the earliest and latest valid entries of "excluded_days"
 * when there are any. OK then hands the picked day to the target fragment's onActivityResult under
 * the target request code. Otherwise it shows an alert with "title", "message" and a
 * "neutral_button" label. Cancel and the neutral button have no listener, so they only close the
 * dialog.
 */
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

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
        // Without arguments an empty Bundle is used, which falls through to the message dialog
        // with a null title, message and button text.
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        // instanceof is false for a missing key, so any value that is not a Date selects the
        // message dialog.
        if (arguments.getSerializable("bundle_date") instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) arguments.getSerializable("bundle_date"));
            final DatePicker datePicker = new DatePicker(requireContext());
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // "excluded_days" holds the days ("yyyy-MM-dd") that have issues: the picker offers the
            // range from the first to the last of them.
            if (arguments.getSerializable("excluded_days") instanceof ArrayList) {
                // Entries that are not Strings are skipped, and an empty result leaves the picker
                // unbounded.
                ArrayList<String> days = new ArrayList<>();
                for (Object day : (ArrayList<?>) arguments.getSerializable("excluded_days")) {
                    if (day instanceof String) {
                        days.add((String) day);
                    }
                }
                if (!days.isEmpty()) {
                    // Sorting as text also sorts by date, because "yyyy-MM-dd" is zero-padded from
                    // year to day.
                    Collections.sort(days);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
                    try {
                        // Parsing uses the default time zone, so each bound falls at local
                        // midnight. If the first day fails to parse, neither bound is set; if only
                        // the last fails, only the minimum is set.
                        datePicker.setMinDate(format.parse(days.get(0)).getTime());
                        // Adding one day less one millisecond (86,399,999 ms) moves the maximum to
                        // the last moment of the last day, so that day itself stays selectable.
                        datePicker.setMaxDate(format.parse(days.get(days.size() - 1)).getTime() + 24 * 60 * 60 * 1000 - 1);
                    } catch (ParseException ignore) {
                    }
                }
            }
            builder.setView(datePicker)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a target fragment, OK only closes the dialog.
                            if (getTargetFragment() != null) {
                                Intent data = new Intent();
                                data.putExtra("year", datePicker.getYear());
                                // DatePicker months run from 0 to 11 like Calendar's, so January
                                // arrives as 0.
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
