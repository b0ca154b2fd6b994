package pridano.interred.de.datalibrary.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One node of the content tree: a type, optional content and meta, and its children in JSON
 * order.
 */
public class DataObjectRefactored implements Serializable {
    /**
     * The JSON type names; a node's type is the index of its name here, or -1 for an unknown name.
     */
    public static String[] types = {
            "list",
            "navigation",
            "navigation_item",
            "article",
            "gallery",
            "overline",
            "headline",
            "teaser",
            "kiosk",
            "text",
            "issue",
            "image",
            "date",
            "page",
            "weather",
            "video",
            "link",
            "container",
            "section",
            "ad",
            "box",
            "item",
            "region",
            "author"
    };

    private int type = -1;
    private DataObjectContentRefactored content;
    private DataObjectMetaRefactored meta;
    private ArrayList<DataObjectRefactored> children = new ArrayList<>();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public DataObjectContentRefactored getContent() {
        return content;
    }

    public void setContent(DataObjectContentRefactored content) {
        this.content = content;
    }

    public DataObjectMetaRefactored getMeta() {
        return meta;
    }

    public void setMeta(DataObjectMetaRefactored meta) {
        this.meta = meta;
    }

    public ArrayList<DataObjectRefactored> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<DataObjectRefactored> children) {
        this.children = children;
    }

    public void addChild(DataObjectRefactored child) {
        children.add(child);
    }
}
