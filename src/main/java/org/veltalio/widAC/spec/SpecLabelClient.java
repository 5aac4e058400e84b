package org.veltalio.widAC.spec;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import org.veltalio.widAC.license.LicenseManager;
import org.veltalio.widAC.record.CombatRecord;

/**
 * Spec oturumları için WidAI istemcisi: token'a ait kaydı alır, admin etiketini gönderir.
 * Both calls block, so callers run them off the main thread.
 */
public class SpecLabelClient {

    private final LicenseManager license;
    private final Gson gson = new Gson();

    public SpecLabelClient(LicenseManager license) {
        this.license = license;
    }

    /**
     * The record issued under specToken, or null when the server can't be reached, doesn't know
     * the token or answers something that isn't a record.
     */
    public CombatRecord fetchRecord(String specToken) {
        String response = license.postPublic("/api/spec/record", request(specToken).toString());
        if (response == null) return null;
        try {
            return gson.fromJson(response, CombatRecord.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Label 1.0 is cheater, 0.0 legit. True only when the server stored it.
     */
    public boolean sendLabel(String specToken, String recordId, double label) {
        JsonObject body = request(specToken);
        body.addProperty("recordId", recordId);
        body.addProperty("label", label);
        String response = license.postPublic("/api/spec/label", body.toString());
        return response != null && response.contains("\"success\":true");
    }

    private JsonObject request(String specToken) {
        JsonObject body = new JsonObject();
        body.addProperty("licenseCode", license.getLicenseCode());
        body.addProperty("specToken", specToken);
        return body;
    }
}
