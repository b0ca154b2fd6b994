package elnevo.interred.de.apppublishing.viewholder;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.utils.FontManager;
import elnevo.interred.de.apppublishing.utils.PdfWrapperRefactored;
import elnevo.interred.de.apppublishing.utils.ViewIdGenerator;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;

import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import java.util.ArrayList;

/**
 * List cell for one downloaded issue. It is filled through fillWithData; the fillWithContent
 * overloads do nothing.
 */
public class DownloadedIssueViewHolder extends BaseViewHolder {

    //Constants for state-definition
    public static final int MODE_READ = 0;
    public static final int MODE_DELETE = 1;

    //Variables
    private boolean isInDeletionMode = false;
    private String pdfLocalPath;

    //UI references
    private ImageView thumbnailImageView;
    private TextView overlineTextView;
    private TextView headlineTextView;
    private TextView editionTextView;
    private CheckBox deleteIssueCheckBox;

    public DownloadedIssueViewHolder(View itemView) {
        super(itemView);

        //Find UI-references, set typefaces and generate an id for the thumbnail
        thumbnailImageView = (ImageView) itemView.findViewById(R.id.my_downloads_issue_thumbnail);
        overlineTextView = (TextView) itemView.findViewById(R.id.my_downloads_issue_overline);
        headlineTextView = (TextView) itemView.findViewById(R.id.my_downloads_issue_headline);
        editionTextView = (TextView) itemView.findViewById(R.id.my_downloads_issue_edition);
        deleteIssueCheckBox = (CheckBox) itemView.findViewById(R.id.my_downloads_checkbox_delete);

        overlineTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getMyDownloadsIssueOverlineFont());
        headlineTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getMyDownloadsIssueHeadlineFont());
        editionTextView.setTypeface(FontManager.getInstance(itemView.getContext()).getMyDownloadsIssueEditionFont());

        thumbnailImageView.setId(ViewIdGenerator.generateViewId());

        //Forward clicks on the checkbox to the whole cell
        deleteIssueCheckBox.setOnClickListener(new View.OnClickListener() {
            // A tap on the box is passed on as a click on the whole cell, so the cell's own
            // listener handles both.
            @Override
            public void onClick(View view) {
                //Performe an click on the recycleViewItem
                itemView.performClick();
            }
        });
    }

    /**
     * data must not be null.
     */
    public void fillWithData(PdfWrapperRefactored data){

        //Assign the path of the pdf to the viewholder
        pdfLocalPath = data.getLocalPath();

        //Set the hard information
        overlineTextView.setText(data.getOverline());
        headlineTextView.setText(data.getHeadline());

        //Load information about the region from the db
        String[] projection = new String[] {"VALUE"};

        // Reads the VALUE column of the config row whose KEY equals the issue's region id.
        String whereClause = "KEY = ?";
        String[] selectionArgs = {data.getRegionId()};

        //Query for the remaining data
        Cursor cursor = itemView.getContext().getContentResolver().query(ConfigContract.RegionIdEntry.CONTENT_URI, projection, whereClause, selectionArgs, null);

        // A null cursor hides the edition line. An empty cursor changes neither its text nor its
        // visibility.
        if (cursor != null){
            // Check if the cursor contains any items to hand over
            if(cursor.getCount() > 0){
                //Move cursor to first
                cursor.moveToFirst();

                //Fill data
                String editionLabel = cursor.getString(cursor.getColumnIndex("VALUE"));
                editionTextView.setText(editionLabel);
                editionTextView.setVisibility(View.VISIBLE);
            }
            // The cursor is closed whether or not it had rows.
            cursor.close();
        } else {
            editionTextView.setVisibility(View.GONE);
        }

        //Load the thumbnail
        loadBitmap(data.getThumbnailUrl(), thumbnailImageView, getThumbnailSize(), true);

    }

    /**
     * Builds the size-string for the thumbnail, 40% of the display width and height
     * @return Returns the size as string, or an empty string if the context is no activity
     */
    private String getThumbnailSize(){
        //Get the display size
        Context context = itemView.getContext();

        // Only an AppCompatActivity context yields a size; any other context gets "". The result
        // is width first, then height. Example: a 1080x1920 display gives "432x768".
        if(context instanceof AppCompatActivity) {
            Display display = ((AppCompatActivity) context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            String imageHeight = "" + Math.round(size.y*0.4f);
            String imageWidth = "" + Math.round(size.x*0.4f);

            return imageWidth+"x"+imageHeight;
        }

        return "";
    }

    /**
     * Set the viewholder into the read or into the delete mode
     * the delete-mode will show an checkbox to select an file for deletion
     * @param deletionMode true for the delete mode, false for the read mode
     */
    public void setDeletionMode(boolean deletionMode){
        // INVISIBLE keeps the checkbox's space, so the row layout does not shift between modes.
        isInDeletionMode = deletionMode;
        if(deleteIssueCheckBox != null) {
            if (isInDeletionMode) {
                deleteIssueCheckBox.setVisibility(View.VISIBLE);
            } else {
                deleteIssueCheckBox.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only changes the box's checked state. The deletion mode is left as it is.
     */
    public void setChecked(boolean isChecked){
        if(deleteIssueCheckBox != null){
            deleteIssueCheckBox.setChecked(isChecked);
        }
    }

    @Override
    public void fillWithContent(DataObjectRefactored content) {

    }

    @Override
    public void fillWithContent(ArrayList<DataObjectRefactored> content) {

    }
}
