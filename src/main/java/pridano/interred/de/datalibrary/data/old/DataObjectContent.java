package pridano.interred.de.datalibrary.data.old;

import java.io.Serializable;

/**
 * The string fields of a content node. The JSON parsers fill them by reflection, matching each
 * JSON key to a field name.
 */
public class DataObjectContent implements Serializable {
    private String text;
    private String html;
    private String url;
    private String date;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getHtml() {
        return html;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDate() {
        return date;
    }
}
