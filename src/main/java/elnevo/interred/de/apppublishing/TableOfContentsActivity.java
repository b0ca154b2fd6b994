/*
 * Shows a list of table-of-contents entries passed in under "data" and returns the tapped entry to
 * the caller. onCreate loads the list from saved state or from the launching intent through
 * getBundleData, then binds it to a RecyclerView and registers for item clicks. onItemClicked
 * sends the chosen single OutlineData back under the same "data" key with RESULT_OK. The list is
 * saved under "data" as well, so recreation reads it the same way as the first launch.
 */
package elnevo.interred.de.apppublishing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.adapter.TocChooserAdapter;
import elnevo.interred.de.apppublishing.utils.ItemClickSupport;

import pridano.interred.de.datalibrary.data.OutlineData;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class TableOfContentsActivity extends AppCompatActivity implements Constants, ItemClickSupport.OnItemClickListener {
    private static final String TAG = TableOfContentsActivity.class.getSimpleName ();
    private ArrayList<OutlineData> data;
    @Override
    protected void onStart() {
        try {
            Crashlytics.log (Log.DEBUG, TAG, "Activity Started");
        } catch (Exception e) {
        }
        super.onStart ();
    }

    @Override
    protected void onDestroy() {
        try {
            Crashlytics.log (Log.DEBUG, TAG, "Activity destroyed");
        } catch (Exception e) {
        }
        super.onDestroy ();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        if (savedInstanceState != null) {
            getBundleData (savedInstanceState);
        } else {
            Bundle extras = getIntent ().getExtras ();
            // Without extras, data stays null and the adapter is created with null.
            if (extras != null) {
                getBundleData (extras);
            }
        }
        setContentView (R.layout.toc_activity);
        RecyclerView listOfTocs = findViewById (R.id.recycler_toc_chooser);
        listOfTocs.setLayoutManager (new LinearLayoutManager (this));
        TocChooserAdapter adapter = new TocChooserAdapter(data);
        listOfTocs.setAdapter (adapter);
        ItemClickSupport.addTo (listOfTocs).setOnItemClickListener (this);
    }

    /**
     * Keeps only OutlineData elements of the "data" list and fills data only while it is null; any
     * other value under the key leaves data untouched.
     */
    private void getBundleData(Bundle extras) {
        Object object = extras.getSerializable ("data");
        if (object instanceof ArrayList) {
            ArrayList<?> arrayList = (ArrayList<?>) object;
            if (data == null) {
                data = new ArrayList<OutlineData> ();
                for(Object ob :arrayList) {
                    if (ob instanceof OutlineData) {
                        OutlineData ocd = (OutlineData) ob;
                        data.add (ocd);
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        savedState.putSerializable ("data", data);
        super.onSaveInstanceState (savedState);
    }


    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        // The position indexes the same list the adapter was built from; the result carries one
        // entry, not the list.
        OutlineData toc = data.get(position);
        Intent i = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable ("data", toc);
        i.putExtras (bundle);
        setResult (RESULT_OK, i);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause ();
    }
    @Override
    public void onResume() {
        super.onResume ();
    }
}
