/*
 * Drives one RecyclerView in two modes: settings mode while settingsItems is non-null, otherwise
 * content mode over the rows copied from the last response. getItemViewType picks a negative
 * constant for settings and empty rows, or a Constants.listTypes index for content.
 * onCreateViewHolder maps that value to a holder class, and onBindViewHolder hands the holder
 * either its SettingsItem or a one-element list. getItemCount decides when the single empty row
 * appears.
 */
package elnevo.interred.de.apppublishing.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.Constants;
import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.viewholder.ArticleViewHolder;
import elnevo.interred.de.apppublishing.viewholder.BaseViewHolder;
import elnevo.interred.de.apppublishing.viewholder.DetailArticleImage;
import elnevo.interred.de.apppublishing.viewholder.DetailYoutubeViewHolder;
import elnevo.interred.de.apppublishing.viewholder.EmptyViewHolder;
import elnevo.interred.de.apppublishing.viewholder.GalleryViewHolder;
import elnevo.interred.de.apppublishing.viewholder.HeadViewHolder;
import elnevo.interred.de.apppublishing.viewholder.HeadlineViewHolder;
import elnevo.interred.de.apppublishing.viewholder.InfoBoxViewHolder;
import elnevo.interred.de.apppublishing.viewholder.PassViewHolder;
import elnevo.interred.de.apppublishing.viewholder.SegmentViewHolder;
import elnevo.interred.de.apppublishing.viewholder.SwitchSettingsViewHolder;

import pridano.interred.de.datalibrary.data.DataObjectMetaRefactored;
import pridano.interred.de.datalibrary.data.DataObjectRefactored;
import pridano.interred.de.datalibrary.data.ResponseObject;
import pridano.interred.de.datalibrary.data.SettingsItem;

import java.util.ArrayList;

/**
 * The rows of a content page or list: one row per child of the response's root, its view holder
 * chosen by the child's layout (Constants.listTypes). Settings rows come as SettingsItems.
 */
public class ListContentAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Negative, so they cannot clash with listTypes indices, which start at 0.
     */
    private static final int TYPE_UNKNOWN = -1;
    private static final int TYPE_EMPTY = -2;
    private static final int TYPE_SETTINGS_SEGMENT = -3;
    private static final int TYPE_SETTINGS_SWITCH = -4;
    private static final int TYPE_SETTINGS_PASS = -5;

    private final FragmentManager fragmentManager;
    /**
     * Only a search shows the empty row when nothing was found.
     */
    private final boolean isSearch;
    private ArrayList<DataObjectRefactored> rows = new ArrayList<>();
    private ArrayList<SettingsItem> settingsItems = null;
    /**
     * Stays false until the first setData, so a search that has not answered yet shows no empty
     * row.
     */
    private boolean hasData = false;

    public ListContentAdapter(FragmentManager fragmentManager, boolean isSearch) {
        this.fragmentManager = fragmentManager;
        this.isSearch = isSearch;
    }

    public void setData(ResponseObject responseObject) {
        // A fresh list, so the previous rows are dropped; a null response or one without children
        // leaves it empty, yet it still counts as data.
        rows = new ArrayList<>();
        if (responseObject != null && responseObject.getDataObject() != null && responseObject.getDataObject().getChildren() != null) {
            rows.addAll(responseObject.getDataObject().getChildren());
        }
        hasData = true;
        notifyDataSetChanged();
    }

    public void setSettingsData(ArrayList<SettingsItem> items) {
        // Settings items take precedence over rows in every method; passing null returns to
        // content mode.
        settingsItems = items;
        notifyDataSetChanged();
    }

    /**
     * The index in Constants.listTypes of the child's layout (or layout + "_" + type), or -1.
     */
    public static int getListTypeOfDataObject(DataObjectRefactored dataObject) {
        // A child without meta or layout gets -1 and so the blank default row.
        DataObjectMetaRefactored meta = dataObject.getMeta();
        if (meta != null && meta.getLayout() != null) {
            // Example: layout "L" with type "T" matches an entry "L" or "L_T"; the lowest index
            // that matches either one wins.
            String layoutType = meta.getLayout() + "_" + meta.getType();
            for (int i = 0; i < Constants.listTypes.length; i++) {
                if (meta.getLayout().equals(Constants.listTypes[i]) || layoutType.equals(Constants.listTypes[i])) {
                    return i;
                }
            }
        }
        return TYPE_UNKNOWN;
    }

    @Override
    public int getItemViewType(int position) {
        // For settings the type string decides: "segment" and "switch" have their own holders, and
        // any other value, null included, becomes a pass row.
        if (settingsItems != null) {
            String type = settingsItems.get(position).getType();
            if ("segment".equals(type)) {
                return TYPE_SETTINGS_SEGMENT;
            } else if ("switch".equals(type)) {
                return TYPE_SETTINGS_SWITCH;
            }
            return TYPE_SETTINGS_PASS;
        }
        // Reached only for the single row that getItemCount adds for an empty search.
        if (rows.isEmpty()) {
            return TYPE_EMPTY;
        }
        return getListTypeOfDataObject(rows.get(position));
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_SETTINGS_SEGMENT:
                return new SegmentViewHolder(inflater.inflate(R.layout.settings_segment_item, parent, false));
            case TYPE_SETTINGS_SWITCH:
                return new SwitchSettingsViewHolder(inflater.inflate(R.layout.settings_switch_item, parent, false));
            case TYPE_SETTINGS_PASS:
                return new PassViewHolder(inflater.inflate(R.layout.settings_pass_item, parent, false));
            case TYPE_EMPTY:
                return new EmptyViewHolder(inflater.inflate(R.layout.list_content_empty_item, parent, false));
            // Cases are indices into Constants.listTypes; indices without a case, and -1, fall to
            // the default.
            case 0:
                return new ArticleViewHolder(inflater.inflate(R.layout.article_view_holder, parent, false));
            case 1:
            case 2:
            case 4:
            case 13:
                return new HeadViewHolder(inflater.inflate(R.layout.head_view_holder, parent, false));
            case 3:
                return new HeadlineViewHolder(inflater.inflate(R.layout.headline_view_holder, parent, false));
            case 6:
                return new DetailArticleImage(inflater.inflate(R.layout.detail_article_image_view_holder, parent, false));
            case 8:
                return new GalleryViewHolder(inflater.inflate(R.layout.gallery_view_holder, parent, false), fragmentManager);
            case 9:
                return new InfoBoxViewHolder(inflater.inflate(R.layout.info_box_view_holder, parent, false));
            case 11:
                return new DetailYoutubeViewHolder(inflater.inflate(R.layout.detail_youtube_view_holder, parent, false));
            default:
                // A bare View gives the row nothing to show.
                return new EmptyViewHolder(new View(parent.getContext()));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        if (settingsItems != null) {
            holder.fillWithContentForSettings(settingsItems.get(position));
        } else if (!rows.isEmpty()) {
            // Wrapped in a list because fillWithContent takes a list of objects.
            ArrayList<DataObjectRefactored> rowData = new ArrayList<>();
            rowData.add(rows.get(position));
            holder.fillWithContent(rowData);
        }
    }

    /**
     * A search that found nothing shows one empty row.
     */
    @Override
    public int getItemCount() {
        if (settingsItems != null) {
            return settingsItems.size();
        }
        if (rows.isEmpty() && isSearch && hasData) {
            return 1;
        }
        return rows.size();
    }
}
