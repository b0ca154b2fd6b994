/*
 * Gives only the content URI of PDF entries, BASE_URI/pdf, plus BaseColumns' _id.
 */
package elnevo.interred.de.apppublishing.utils.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Downloaded PDFs (table pdf_data).
 */
public final class PdfContract {

    private PdfContract() {
    }

    public static final class PdfEntry implements BaseColumns {
        public static final Uri CONTENT_URI = ConfigContract.BASE_URI.buildUpon().appendPath("pdf").build();
    }
}
