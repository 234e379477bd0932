package com.dorvavo.magclonerreader.datamodel;

/**
 * Cover URLs are formed by appending a fixed relative path to Url, falling back to ThumbnailUrl
 * when Url is null.
 */
public class BaseIssueTitle {

    protected String Guid;
    protected String TitleGuid;
    protected String Url;
    protected String ThumbnailUrl;

    /**
     * This value is the same as the low path, so the extra-low and low covers resolve to the same
     * URL.
     */
    private static final String URL_EXTRA_LOW_COVER_BIN = "low/0000.bin";
    protected static final String URL_MID_COVER_BIN = "mid/0000.bin";
    public static final String URL_LOW_COVER_BIN = "low/0000.bin";
    public String LanguageCode;
    public String CountryCode;

    /**
     * Check the various media urls and return the most appropriate
     * to use as the cover for this issue
     * @return non-null String
     */
    public String getMidCoverUrl() {
        // If both Url and ThumbnailUrl are null, string concatenation gives "nullmid/0000.bin".
        // Lowercasing the whole result also lowercases the base URL.
        return (((Url != null) ? Url : ThumbnailUrl) + URL_MID_COVER_BIN).toLowerCase();
    }

    /**
     * Check the various media urls and return the most appropriate
     * to use as the cover for this issue
     * @return non-null String
     */
    public String getLowCoverUrl() {
        return (((Url != null) ? Url : ThumbnailUrl) + URL_LOW_COVER_BIN).toLowerCase();
    }

    /**
     * Check the various media urls and return the most appropriate
     * to use as the cover for this issue
     * @return non-null String
     */
    public String getExtraLowCoverUrl() {
        return (((Url != null) ? Url : ThumbnailUrl) + URL_EXTRA_LOW_COVER_BIN).toLowerCase();
    }

    /**
     * Can be set with Guid or TitleGuid, this method returns Guid if set, otherwise TitleGuid
     */
    public String getTitleGuid(){
        return (Guid !=null) ? Guid : TitleGuid;
    }
}
