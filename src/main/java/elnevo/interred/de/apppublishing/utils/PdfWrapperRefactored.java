/*
 * Holds one downloaded PDF as an immutable value. The constructor sets all five fields once and
 * the getters return them unchanged without checks, so any of them is null if the caller passed
 * null.
 */
package elnevo.interred.de.apppublishing.utils;

/**
 * One downloaded PDF as DownloadedIssueViewHolder shows it (a row of the pdf_data table).
 */
public class PdfWrapperRefactored {

    private final String localPath;
    private final String overline;
    private final String headline;
    private final String regionId;
    private final String thumbnailUrl;

    /**
     * All five parameters are strings, so passing two of them in swapped order still compiles;
     * callers must keep this order.
     */
    public PdfWrapperRefactored(String localPath, String overline, String headline, String regionId, String thumbnailUrl) {
        this.localPath = localPath;
        this.overline = overline;
        this.headline = headline;
        this.regionId = regionId;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getOverline() {
        return overline;
    }

    public String getHeadline() {
        return headline;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
