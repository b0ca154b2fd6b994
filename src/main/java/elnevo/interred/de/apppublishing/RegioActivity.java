/*
 * Lets the user pick one region from a list handed over in a Bundle, and returns the choice to the
 * calling activity as a result. onCreate fills data and activeRegio through getBundleData, from
 * saved state after recreation or from the launching intent otherwise, then binds both to a
 * RecyclerView adapter and registers itself for item clicks. A tap returns the tapped entry under
 * "regio_active" with RESULT_OK. Back returns the previously active region with RESULT_CANCELED.
 * onSaveInstanceState writes both fields under the same keys the intent uses, so one reader serves
 * both sources.
 */
package elnevo.interred.de.apppublishing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.adapter.RegioChooserAdapter;
import elnevo.interred.de.apppublishing.utils.ItemClickSupport;

import pridano.interred.de.datalibrary.data.OutlineData;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

/**
 * Registered as the click listener in onCreate, so taps on list rows arrive in onItemClicked.
 */
public class RegioActivity extends AppCompatActivity implements ItemClickSupport.OnItemClickListener {
    private static final String TAG = RegioActivity.class.getSimpleName ();
    private ArrayList<OutlineData> data;
    private OutlineData activeRegio;

    @Override
    protected void onStart() {
        try {
            // Logging failures are swallowed so that super.onStart still runs; the framework
            // requires that call.
            Crashlytics.log(Log.DEBUG, TAG, "Activity Started");
        } catch (Exception e) {
        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        try {
            // As in onStart, a logging failure must not prevent the required super call.
            Crashlytics.log(Log.DEBUG, TAG, "Activity destroyed");
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            getBundleData(savedInstanceState);
        } else {
            getBundleData(getIntent().getExtras());
        }
        setContentView(R.layout.regio_activity);
        RecyclerView listOfRegios = findViewById(R.id.recycler_regio_chooser);
        listOfRegios.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the current region as well, alongside the list that click positions
        // index into.
        RegioChooserAdapter adapter = new RegioChooserAdapter(data, activeRegio, this);
        listOfRegios.setAdapter(adapter);
        ItemClickSupport.addTo(listOfRegios).setOnItemClickListener(this);
    }

    /**
     * Copies only OutlineData elements from "regio_data", so [A, "x", B] yields data [A, B]. The
     * list is filled only while data is null, so a second call keeps the first list. activeRegio
     * changes only when "regio_active" holds an OutlineData.
     */
    public void getBundleData(Bundle extras) {
        Object object = extras.getSerializable("regio_data");
        if (object instanceof ArrayList) {
            ArrayList<?> arrayList = (ArrayList<?>) object;
            if (data == null) {
                data = new ArrayList<>();
                for (Object ob : arrayList) {
                    if (ob instanceof OutlineData) {
                        OutlineData ocd = (OutlineData) ob;
                        data.add(ocd);
                    }
                }
            }
        }

        object = extras.getSerializable("regio_active");
        if (object instanceof OutlineData) {
            activeRegio = (OutlineData) object;
        }
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        // The position indexes data directly, the same list the adapter was built from.
        OutlineData selectedRegion = data.get(position);
        Intent i = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("regio_active", selectedRegion);
        i.putExtras(bundle);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        savedState.putSerializable("regio_data", data);
        savedState.putSerializable("regio_active", activeRegio);
        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Returns the region that was active on entry, unchanged, which is null if none was passed
        // in.
        bundle.putSerializable("regio_active", activeRegio);
        intent.putExtras(bundle);
        setResult(RESULT_CANCELED, intent);
        finish();
    }
}
