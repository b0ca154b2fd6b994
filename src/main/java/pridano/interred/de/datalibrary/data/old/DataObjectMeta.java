/*
 * Keeps a node's meta values as raw strings, one field per JSON key. Each getter returns the
 * stored value, or null when the key was absent. There are no setters, so values arrive only by
 * reflection, and isActive is the only getter that interprets its value.
 */
package pridano.interred.de.datalibrary.data.old;

import java.io.Serializable;

/**
 * The string fields of a meta node. The JSON parsers fill them by reflection, matching each JSON
 * key to a field name, and SortChildComparator reads them the same way.
 */
public class DataObjectMeta implements Serializable {
    private String url;
    private String offline_url;
    private String offline_pdf;
    private String type;
    private String layout;
    private String template;
    private String source_type;
    /**
     * Both publication fields stay unparsed text, so any date parsing or ordering is left to the
     * code that reads them.
     */
    private String publication_date;
    private String publication_timestamp;
    private String os_target;
    private String header_text;
    private String prio_source;
    private String prio_type;
    private String prio_desc;
    private String icon_left;
    private String text_color;
    private String width;
    private String height;
    private String active;

    public String getUrl() {
        return url;
    }

    public String getOffline_url() {
        return offline_url;
    }

    public String getOffline_pdf() {
        return offline_pdf;
    }

    public String getType() {
        return type;
    }

    public String getLayout() {
        return layout;
    }

    public String getTemplate() {
        return template;
    }

    public String getSource_type() {
        return source_type;
    }

    public String getPublication_date() {
        return publication_date;
    }

    public String getPublication_timestamp() {
        return publication_timestamp;
    }

    public String getOs_target() {
        return os_target;
    }

    public String getHeader_text() {
        return header_text;
    }

    public String getPrio_source() {
        return prio_source;
    }

    public String getPrio_type() {
        return prio_type;
    }

    public String getPrio_desc() {
        return prio_desc;
    }

    public String getIcon_left() {
        return icon_left;
    }

    public String getText_color() {
        return text_color;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    /**
     * "1" and "true" mean active; a missing value means inactive.
     */
    public boolean isActive() {
        // The constant is the receiver of equals, so a null active gives false without a
        // NullPointerException; the match is case-sensitive, so "TRUE" or "yes" also count as
        // inactive.
        return "1".equals(active) || "true".equals(active);
    }
}
