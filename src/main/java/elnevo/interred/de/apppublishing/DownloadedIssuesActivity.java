/*
 * Holds the downloaded PDFs in memory as a list read from the pdf content provider and shows them
 * through an inner adapter. One flag switches the screen between reading and deleting. loadIssues
 * refills the list and refreshes the adapter. A tap goes to onIssueClicked, which either toggles a
 * mark keyed by local path or starts the reader. The adapter reads the list, the flag and the
 * marks on every bind, so each state change ends in notifyDataSetChanged.
 */
package elnevo.interred.de.apppublishing;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.utils.PdfWrapperRefactored;
import elnevo.interred.de.apppublishing.utils.contracts.PdfContract;
import elnevo.interred.de.apppublishing.viewholder.BaseViewHolder;
import elnevo.interred.de.apppublishing.viewholder.DownloadedIssueHeadViewViewHolder;
import elnevo.interred.de.apppublishing.viewholder.DownloadedIssueViewHolder;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The PDFs downloaded from the kiosk (the pdf table), newest first, under a head row with their
 * count. A tap opens one in SimplePdfReader; in delete mode taps mark issues and the button
 * deletes the marked ones (row and file).
 */
public class DownloadedIssuesActivity extends BaseActivity {

    private final ArrayList<PdfWrapperRefactored> issues = new ArrayList<>();
    /**
     * Local paths of the marked issues; a set, so a path is marked at most once, and cleared after
     * each deletion.
     */
    private final HashSet<String> markedForDeletion = new HashSet<>();
    /**
     * Read by the adapter on each bind to show or hide the check state of every row.
     */
    private boolean deletionMode = false;
    private RecyclerView.Adapter<BaseViewHolder> adapter;
    private Button deleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloaded_issues_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Created before the button listener and loadIssues, both of which call
        // notifyDataSetChanged on it.
        adapter = new DownloadedIssuesAdapter();
        RecyclerView recyclerView = findViewById(R.id.downloaded_issues_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        deleteButton = findViewById(R.id.downloaded_issues_delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First tap: delete mode; second tap: delete the marked issues and leave it.
                if (deletionMode) {
                    for (String localPath : markedForDeletion) {
                        // One delete per marked path; all rows sharing that path go together.
                        getContentResolver().delete(PdfContract.PdfEntry.CONTENT_URI, "file_path = ?", new String[]{localPath});
                    }
                    markedForDeletion.clear();
                    // Reloads from the provider instead of editing the list, so the screen shows
                    // what the table now holds.
                    loadIssues();
                }
                // Toggled after the delete, so the second tap ends in normal mode; on the first
                // tap it goes from false to true.
                deletionMode = !deletionMode;
                adapter.notifyDataSetChanged();
            }
        });

        loadIssues();
    }

    private void loadIssues() {
        issues.clear();
        // The projection order fixes the indices 0 to 4 passed to PdfWrapperRefactored below.
        Cursor cursor = getContentResolver().query(PdfContract.PdfEntry.CONTENT_URI,
                new String[]{"file_path", "pdf_overline", "pdf_headline", "pdf_region", "pdf_thumbnail"},
                null, null, "timestamp DESC");
        // A null cursor leaves the list empty, so only the head row, with count 0, shows.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                issues.add(new PdfWrapperRefactored(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4)));
            }
            cursor.close();
        }
        adapter.notifyDataSetChanged();
    }

    private void onIssueClicked(PdfWrapperRefactored issue) {
        if (deletionMode) {
            // remove returns false when the path was not marked, so one tap marks an issue and the
            // next unmarks it.
            if (!markedForDeletion.remove(issue.getLocalPath())) {
                markedForDeletion.add(issue.getLocalPath());
            }
            adapter.notifyDataSetChanged();
        } else {
            Intent readerIntent = new Intent(this, SimplePdfReader.class);
            readerIntent.putExtra("localpath", issue.getLocalPath());
            startActivity(readerIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so it too sets the result and plays the slide.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // KioskActivity recounts its downloads on any result.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Position 0 is the head row with the count, then one row per issue.
     */
    private class DownloadedIssuesAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Must match the view types built in onCreateViewHolder: 0 for the head, 1 for an
            // issue.
            return position == 0 ? 0 : 1;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 0) {
                return new DownloadedIssueHeadViewViewHolder(inflater.inflate(R.layout.downloaded_issues_head, parent, false));
            }
            return new DownloadedIssueViewHolder(inflater.inflate(R.layout.downloaded_issue_item, parent, false));
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            if (holder instanceof DownloadedIssueHeadViewViewHolder) {
                ((DownloadedIssueHeadViewViewHolder) holder).setHeadlineCount(issues.size());
            } else if (holder instanceof DownloadedIssueViewHolder) {
                // Shifted by one for the head row: with 3 issues the count is 4, and positions 1
                // to 3 read indices 0 to 2.
                final PdfWrapperRefactored issue = issues.get(position - 1);
                DownloadedIssueViewHolder issueHolder = (DownloadedIssueViewHolder) holder;
                issueHolder.fillWithData(issue);
                issueHolder.setDeletionMode(deletionMode);
                issueHolder.setChecked(markedForDeletion.contains(issue.getLocalPath()));
                // The listener is set on every bind, so a recycled row opens the issue it now
                // shows.
                issueHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onIssueClicked(issue);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // One more than the list for the head row, so an empty list still shows the head.
            return issues.size() + 1;
        }
    }
}
