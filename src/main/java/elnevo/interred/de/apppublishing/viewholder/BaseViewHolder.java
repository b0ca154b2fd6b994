/*
 * Base for RecyclerView rows built from DataObjectRefactored trees. Subclasses bind data in
 * fillWithContent and use the protected helpers to find children by numeric type, or by the meta
 * type or layout string, and to order children by the meta's priority fields. hashCodeOfData lets
 * a subclass skip a rebind when it gets the same data again; idHasBeenGenerated is a flag kept
 * here for subclasses. Images pass through AppUtils URL building into Glide. Clicks open
 * ContentActivity with the URL in a Bundle, or start an intent for a result through the hosting
 * Activity.
 */
package elnevo.interred.de.apppublishing.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.Constants;
import elnevo.interred.de.apppublishing.ContentActivity;
import elnevo.interred.de.apppublishing.utils.AppUtils;
import elnevo.interred.de.apppublishing.utils.SortChildComparator;

import pridano.interred.de.datalibrary.data.DataObjectContentRefactored;
import pridano.interred.de.datalibrary.data.DataObjectMetaRefactored;
import pridano.interred.de.datalibrary.data.DataObjectRefactored;
import pridano.interred.de.datalibrary.data.SettingsItem;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Base of the rows of the content lists. A row is filled from a DataObjectRefactored (or the
 * list holding it), settings rows from a SettingsItem.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    /**
     * -1 means nothing has been bound yet; subclasses compare it with the new data's hashCode to
     * skip redundant rebinding.
     */
    private int hashCodeOfData = -1;
    private boolean idHasBeenGenerated = false;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void fillWithContent(DataObjectRefactored data);

    public abstract void fillWithContent(ArrayList<DataObjectRefactored> data);

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void fillWithContentForSettings(SettingsItem item) {
    }

    public int getHashCodeOfData() {
        return hashCodeOfData;
    }

    public void setHashCodeOfData(int hashCodeOfData) {
        this.hashCodeOfData = hashCodeOfData;
    }

    public boolean isIdHasBeenGenerated() {
        return idHasBeenGenerated;
    }

    public void setIdHasBeenGenerated(boolean idHasBeenGenerated) {
        this.idHasBeenGenerated = idHasBeenGenerated;
    }

    /**
     * The content of the first direct child with the given type, or null.
     */
    protected DataObjectContentRefactored findContentObjectInDataObject(DataObjectRefactored dataObject, int type) {
        // Looks only at direct children, never deeper; the first match in child order wins.
        if (dataObject != null && dataObject.getChildren() != null) {
            for (DataObjectRefactored child : dataObject.getChildren()) {
                if (child.getType() == type) {
                    return child.getContent();
                }
            }
        }
        return null;
    }

    /**
     * The first descendant (depth first) with the given type, or null.
     */
    protected DataObjectRefactored findDataObjectByType(DataObjectRefactored dataObject, int type) {
        // Each child is tested before its own subtree is searched, so a deep match in an earlier
        // sibling beats a later direct child. For example, with children A (type 3, holding B of
        // type 5) and C (type 5), searching for 5 returns B.
        if (dataObject != null && dataObject.getChildren() != null) {
            for (DataObjectRefactored child : dataObject.getChildren()) {
                if (child.getType() == type) {
                    return child;
                }
                DataObjectRefactored found = findDataObjectByType(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * All descendants with the given type, depth first.
     */
    protected ArrayList<DataObjectRefactored> findAllDataObjectByType(DataObjectRefactored dataObject, int type) {
        // The result is in pre-order: a matching child comes before its matching descendants, then
        // the next sibling's. Null input or no children gives an empty list, never null.
        ArrayList<DataObjectRefactored> result = new ArrayList<>();
        if (dataObject != null && dataObject.getChildren() != null) {
            for (DataObjectRefactored child : dataObject.getChildren()) {
                if (child.getType() == type) {
                    result.add(child);
                }
                result.addAll(findAllDataObjectByType(child, type));
            }
        }
        return result;
    }

    /**
     * Depth-first search for the node whose meta type or layout is Constants.listTypes[type].
     */
    protected DataObjectRefactored getDataObjectByType(DataObjectRefactored data, int type) {
        if (data == null) {
            return null;
        }
        DataObjectMetaRefactored meta = data.getMeta();
        // type must be a valid index into Constants.listTypes, or this throws
        // ArrayIndexOutOfBoundsException. The node itself is tested before its children, so unlike
        // findDataObjectByType this can return the starting node.
        if (meta != null && (Constants.listTypes[type].equals(meta.getType()) || Constants.listTypes[type].equals(meta.getLayout()))) {
            return data;
        }
        if (data.getChildren() != null) {
            for (DataObjectRefactored child : data.getChildren()) {
                DataObjectRefactored found = getDataObjectByType(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The children sorted by the meta's prio_source, prio_type and prio_desc when all three are
     * set, else in their stored order; never null.
     */
    protected ArrayList<DataObjectRefactored> sortChildren(DataObjectRefactored data) {
        ArrayList<DataObjectRefactored> sortedChildren = new ArrayList<>();
        if (data != null && data.getChildren() != null) {
            DataObjectMetaRefactored meta = data.getMeta();
            // All three priority fields must be non-null and non-empty; if any one is missing, the
            // stored order is kept.
            if (meta != null && meta.getPrio_source() != null && !meta.getPrio_source().equals("")
                    && meta.getPrio_type() != null && !meta.getPrio_type().equals("")
                    && meta.getPrio_desc() != null && !meta.getPrio_desc().equals("")) {
                // A TreeSet keeps only one of the children its comparator ranks as equal.
                TreeSet<DataObjectRefactored> sortedSet = new TreeSet<>(new SortChildComparator(meta.getPrio_source(), meta.getPrio_type(), meta.getPrio_desc()));
                sortedSet.addAll(data.getChildren());
                sortedChildren.addAll(sortedSet);
                // Children the TreeSet dropped are appended after the sorted ones in their stored
                // order. removeAll matches by equals, so a child equal to one already placed is
                // not appended again.
                ArrayList<DataObjectRefactored> unsorted = new ArrayList<>(data.getChildren());
                unsorted.removeAll(sortedChildren);
                sortedChildren.addAll(unsorted);
            } else {
                sortedChildren.addAll(data.getChildren());
            }
        }
        return sortedChildren;
    }

    /**
     * Loads the image at url, scaled to requestedResolution ("WxH"), into the ImageView.
     */
    public void loadBitmap(String url, ImageView mImageView, String requestedResolution, boolean onlyScale) {
        // Nothing happens when the URL, view or resolution is null. KioskIssueTabletViewHolder,
        // for example, passes "240x240" for a thumbnail 240 px wide.
        if (url != null && mImageView != null && requestedResolution != null) {
            String imageUrl = AppUtils.INSTANCE.buildUrlForImage(itemView.getContext(), url, requestedResolution, onlyScale);
            // Glide.with(itemView) ties the load to the view's lifecycle, and into replaces any
            // earlier request on the same ImageView, which matters for recycled rows.
            Glide.with(itemView).load(imageUrl).into(mImageView);
        }
    }

    public void loadBitmapInOriginalSize(String url, ImageView mImageView) {
        if (url != null && mImageView != null) {
            String imageUrl = AppUtils.INSTANCE.buildUrlForImageInOriginalSize(itemView.getContext(), url);
            Glide.with(itemView).load(imageUrl).into(mImageView);
        }
    }

    public void startActivity(Intent intent) {
        itemView.getContext().startActivity(intent);
    }

    /**
     * Opens the content page at url.
     */
    public void startActivity(View v, String url) {
        startActivity(v, url, null);
    }

    /**
     * The URL goes under the "URL" extra. The "SOURCE_TYPE" key is left out entirely, rather than
     * set to null, when sourceType is null.
     */
    public void startActivity(View v, String url, String sourceType) {
        Intent intent = new Intent(v.getContext(), ContentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        if (sourceType != null) {
            bundle.putString("SOURCE_TYPE", sourceType);
        }
        intent.putExtras(bundle);
        v.getContext().startActivity(intent);
    }

    /**
     * Started through the activity, so that its onActivityResult gets the request code.
     */
    public void startActivityForResult(View v, Intent intent, int requestCode) {
        Context context = v.getContext();
        // Unwraps ContextWrapper layers, such as a theme wrapper around the Activity, until an
        // Activity is reached or nothing is left to unwrap.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            // Without an Activity the intent is started plainly, so no result comes back for
            // requestCode.
            v.getContext().startActivity(intent);
        }
    }
}
