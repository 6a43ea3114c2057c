/*
 * Immutable update information that Jackson builds from a JSON object with the keys version,
 * downloadUrl, detailsUrl and updatePriority. Every value is stored exactly as received. The
 * priority stays raw text, so any comparison with "force" or "atLeisure" happens in the callers.
 */
package ch.hin.hinac2.backend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The newest client version, where to download it, and whether the update is forced
 * ("force") or left to the user ("atLeisure").
 */
public class GetUpdateInformationResponse {

    private final String version;
    private final String downloadUrl;
    private final String detailsUrl;
    private final String updatePriority;

    /**
     * Jackson calls this constructor and matches each JSON key to the annotated parameter of the
     * same name; with Jackson's default settings a key absent from the JSON leaves its field null.
     */
    @JsonCreator
    public GetUpdateInformationResponse(@JsonProperty("version") String version,
                                        @JsonProperty("downloadUrl") String downloadUrl,
                                        @JsonProperty("detailsUrl") String detailsUrl,
                                        @JsonProperty("updatePriority") String updatePriority) {
        this.version = version;
        this.downloadUrl = downloadUrl;
        this.detailsUrl = detailsUrl;
        this.updatePriority = updatePriority;
    }

    public String getVersion() {
        return version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getUpdatePriority() {
        return updatePriority;
    }

    @Override
    public String toString() {
        return "GetUpdateInformationResponse{version='" + version + "', downloadUrl='" + downloadUrl
                + "', detailsUrl='" + detailsUrl + "', updatePriority='" + updatePriority + "'}";
    }
}
