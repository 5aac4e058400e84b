package org.veltalio.widAC.license;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.plugin.java.JavaPlugin;

public class LicenseManager {

    /**
     * WidAI server public key (EC P-256, X.509, Base64). Every sealed answer is signed with the
     * matching private key, so an answer that does not come from the server is rejected.
     */
    private static final String SERVER_PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE6SlDO+YblOeRGyyZup9BrulZD18Tz61DZ/ktsaIMJCxNvBY8stbotqkYWmxerb/ewB5QFQHyD/zHHDpYXEYLnA==";

    private static final String DEFAULT_SERVER_URL = "http://203.0.113.10:8080";

    private final JavaPlugin plugin;

    public LicenseManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    // Both settings are read on every call, so /widac reload applies them at once.
    public String getLicenseCode() {
        return plugin.getConfig().getString("widac.license-key", "").trim();
    }

    public String getServerUrl() {
        return plugin.getConfig().getString("widac.server-url", DEFAULT_SERVER_URL);
    }

    public boolean verify() {
        String code = getLicenseCode();
        if (code.isEmpty()) return false;
        String response = post("/api/license/verify", "{\"licenseCode\":\"" + code + "\"}");
        if (response == null) return false;
        String dec = decryptAndVerify(response);
        if (dec == null) return false;
        try {
            JsonElement valid = JsonParser.parseString(dec).getAsJsonObject().get("valid");
            return valid != null && valid.getAsBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    public String post(String path, String json) {
        return send(path, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    public String postBinary(String path, byte[] body) {
        return send(path, "application/octet-stream", body);
    }

    // Same transport as post; the answer is plain, not sealed.
    public String postPublic(String path, String json) {
        return post(path, json);
    }

    /**
     * Opens a sealed answer {"iv","data","sig"}: the signature over the data bytes is checked
     * first, then the data is decrypted with AES-256/GCM under SHA-256(licence code).
     * Returns null on any failure.
     */
    public String decryptAndVerify(String body) {
        try {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            Base64.Decoder b64 = Base64.getDecoder();
            byte[] iv = b64.decode(o.get("iv").getAsString());
            byte[] data = b64.decode(o.get("data").getAsString());
            byte[] sig = b64.decode(o.get("sig").getAsString());

            PublicKey pub = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(b64.decode(SERVER_PUBLIC_KEY)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(pub);
            verifier.update(data);
            if (!verifier.verify(sig)) return null;

            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest(getLicenseCode().getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** True when sig (Base64) is the server's SHA256withECDSA signature over data. */
    public boolean verifySignature(byte[] data, String sig) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(SERVER_PUBLIC_KEY))));
            verifier.update(data);
            return verifier.verify(Base64.getDecoder().decode(sig));
        } catch (Exception e) {
            return false;
        }
    }

    // null when the server can't be reached or answers anything but 2xx.
    private String send(String path, String contentType, byte[] body) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(getServerUrl() + path).openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(5000);
            con.setReadTimeout(10000);
            con.setRequestProperty("Content-Type", contentType);
            con.setDoOutput(true);
            try (OutputStream os = con.getOutputStream()) {
                os.write(body);
            }
            int code = con.getResponseCode();
            if (code < 200 || code >= 300) return null;
            try (InputStream in = con.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
