package pridano.interred.de.datalibrary.data;

import java.io.Serializable;

/**
 * An entry of a table of contents or of the region list, passed between activities.
 */
public class OutlineData implements Serializable {
    // the text the chooser lists show for this entry
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
