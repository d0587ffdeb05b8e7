package app.anime;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the signed policy bytes (bootstrap record) and the full configuration payload, both UTF-8
 * JSON of the form
 * {"issued_at": s, "serial": n, "expires_at": s, "id": "...", "endpoints": ["https://..."],
 *  "transport_security": {"mode": "enforce", "origins": [{"id", "origin", "kind", "purposes": [..],
 *  "pins": [{"role", "spki", "not_before", "not_after"}]}]}}
 * into a DiscoveryBinaryDocument. Times are epoch seconds; a missing or mistyped field throws.
 */
public final class DiscoveryFields {
    public static final DiscoveryFields Companion = new DiscoveryFields();

    public final DiscoveryBinaryDocument parse(byte[] bytes) throws org.json.JSONException {
        JSONObject document = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        JSONObject security = document.getJSONObject("transport_security");
        JSONArray originArray = security.getJSONArray("origins");
        List<TransportOrigin> origins = new ArrayList<>();
        for (int i = 0; i < originArray.length(); i++) {
            JSONObject origin = originArray.getJSONObject(i);
            Set<String> purposes = new LinkedHashSet<>();
            JSONArray purposeArray = origin.getJSONArray("purposes");
            for (int j = 0; j < purposeArray.length(); j++) purposes.add(purposeArray.getString(j));
            List<TransportPin> pins = new ArrayList<>();
            JSONArray pinArray = origin.getJSONArray("pins");
            for (int j = 0; j < pinArray.length(); j++) {
                JSONObject pin = pinArray.getJSONObject(j);
                pins.add(new TransportPin(pin.getString("spki"), pin.getLong("not_before"), pin.getLong("not_after")));
            }
            origins.add(new TransportOrigin(origin.getString("id"), origin.getString("origin"), origin.getString("kind"), purposes, pins));
        }
        List<String> endpoints = new ArrayList<>();
        JSONArray endpointArray = document.getJSONArray("endpoints");
        for (int i = 0; i < endpointArray.length(); i++) endpoints.add(endpointArray.getString(i));
        ExchangeKey policy = new ExchangeKey(document.getString("id"), document.getLong("serial"), security.getString("mode"), document.getLong("expires_at"), origins);
        return new DiscoveryBinaryDocument(document.getLong("issued_at"), policy, endpoints, document);
    }
}
