package com.pelvatix.unifiedinfra.CMS.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The CMS configuration, filled by Gson from the claims of the configuration JWT. Gson may skip
 * the constructor, so every field keeps its Java default: null maps, 0 and false.
 */
public class Configuration {

    /** Error code to {error_title, error_description, display_type, actions}. */
    @SerializedName("error_configs")
    private Map<String, Object> errorConfigs;

    /** How long a fetched configuration stays cached, in milliseconds. */
    @SerializedName("expire_time")
    private long expireTime;

    @SerializedName("cert_pinning_disabled")
    private boolean certPinningDisabled;

    /** Host to base64 SHA-256 pins of its certificates. */
    @SerializedName("certificate_pins")
    private Map<String, List<String>> certificatePins;

    /** Every claim of the JWT, including those without a field here. */
    private transient Map<String, ?> extraData;

    public Map<String, Object> getErrorConfigs() {
        return errorConfigs;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public boolean isCertPinningDisabled() {
        return certPinningDisabled;
    }

    public Map<String, List<String>> getCertificatePins() {
        return certificatePins;
    }

    public void setExtraData(Map<String, ?> extraData) {
        this.extraData = extraData;
    }
}
