/*
 * Validates discovery data signed by one public key. verifyRecord checks only the bootstrap text.
 * verifyPair also checks the configuration body bound to that text, and requires both to agree on
 * issuance, sequence, expiry, identifier, endpoints and pinned keys. Each method rejects malformed
 * shapes, older sequences and issuance more than 60 seconds ahead of now. Each raises
 * ExpiredRecordException last, so an expired but otherwise valid document can be told apart from a
 * bad one.
 */
package app.anime;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiscoveryVerifier {
    public final SignedBootstrapVerifier bootstrap;

    public DiscoveryVerifier(byte[] publicKey) {
        this.bootstrap = new SignedBootstrapVerifier(publicKey);
    }

    public final DiscoveryBinaryDocument verifyRecord(String txt, long now, long acceptedSequence) {
        try {
            // now must lie in [1, 2^53 - 60), so now + 60 stays below 2^53, and acceptedSequence
            // must lie in [0, 2^53).
            if (1L > now || now >= 9007199254740932L || 0L > acceptedSequence || acceptedSequence >= 9007199254740992L) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            DiscoveryBinaryDocument document = DiscoveryFields.Companion.parse(this.bootstrap.parse(txt).getPolicy());
            int size = document.getEndpoints().size();
            // Requires one or two endpoints, with exactly one origin per endpoint.
            if (1 > size || size >= 3 || document.getPolicy().getOrigins().size() != document.getEndpoints().size()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // A sequence equal to the accepted one passes; only older ones are refused.
            if (document.getIssued() > 60 + now || document.getPolicy().getSerial() < acceptedSequence) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (document.getPolicy().getExpiresAt() <= now) {
                throw new ExpiredRecordException();
            }
            return document;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final AcceptedDiscoveryConfig verifyPair(String txt, byte[] body, long now, long acceptedSequence, String acceptedDigest) {
        try {
            if (1L > now || now >= 9007199254740932L || 0L > acceptedSequence || acceptedSequence >= 9007199254740992L) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // A non-empty acceptedDigest must pass the check against [0-9a-f]{64}, the form
            // digestHex takes.
            if (acceptedDigest.length() != 0 && !new kotlin.text.Regex("[0-9a-f]{64}").matches(acceptedDigest)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            SignedBootstrapVerifier.Bootstrap signed = this.bootstrap.parse(txt);
            DiscoveryFields parser = DiscoveryFields.Companion;
            DiscoveryBinaryDocument record = parser.parse(signed.getPolicy());
            // The body is tied to the signed text by its digest before it is parsed.
            byte[] configuration = this.bootstrap.verifyConfiguration(signed, body);
            DiscoveryBinaryDocument full = parser.parse(configuration);
            int size = record.getEndpoints().size();
            // The endpoint limits apply to the record; the full configuration may list more
            // endpoints, but it must contain each record endpoint.
            if (1 > size || size >= 3 || record.getPolicy().getOrigins().size() != record.getEndpoints().size()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Both documents face the same clock-skew and sequence checks.
            for (DiscoveryBinaryDocument document : (List<DiscoveryBinaryDocument>) kotlin.collections.CollectionsKt.listOf(new DiscoveryBinaryDocument[]{record, full})) {
                if (document.getIssued() > now + 60 || document.getPolicy().getSerial() < acceptedSequence) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            }
            // The DNS record and the full configuration must describe the same release.
            if (record.getIssued() != full.getIssued() || record.getPolicy().getSerial() != full.getPolicy().getSerial() || record.getPolicy().getExpiresAt() != full.getPolicy().getExpiresAt() || !Objects.equals(record.getPolicy().getIdentifier(), full.getPolicy().getIdentifier())) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Origins are read from the raw JSON under transport_security, not from the parsed
            // endpoint list.
            JSONArray recordOrigins = record.getDocument().getJSONObject("transport_security").getJSONArray("origins");
            JSONArray fullOrigins = full.getDocument().getJSONObject("transport_security").getJSONArray("origins");
            // For each record endpoint, both origins arrays must hold exactly one entry with that
            // origin; a duplicate throws IllegalArgumentException and a missing entry throws
            // NoSuchElementException.
            for (String endpoint : (List<String>) record.getEndpoints()) {
                if (!full.getEndpoints().contains(endpoint)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                int recordCount = recordOrigins.length();
                ArrayList<JSONObject> recordEntries = new ArrayList<>();
                for (int index = 0; index < recordCount; index++) {
                    recordEntries.add(recordOrigins.getJSONObject(index));
                }
                JSONObject recordOrigin = null;
                boolean recordFound = false;
                for (JSONObject entry : recordEntries) {
                    if (!Objects.equals(entry.getString("origin"), endpoint)) continue;
                    if (recordFound) {
                        throw new IllegalArgumentException("Collection contains more than one matching element.");
                    }
                    recordOrigin = entry;
                    recordFound = true;
                }
                if (!recordFound) {
                    throw new NoSuchElementException("Collection contains no element matching the predicate.");
                }
                int fullCount = fullOrigins.length();
                ArrayList<JSONObject> fullEntries = new ArrayList<>();
                for (int index = 0; index < fullCount; index++) {
                    fullEntries.add(fullOrigins.getJSONObject(index));
                }
                JSONObject fullOrigin = null;
                boolean fullFound = false;
                for (JSONObject entry : fullEntries) {
                    if (!Objects.equals(entry.getString("origin"), endpoint)) continue;
                    if (fullFound) {
                        throw new IllegalArgumentException("Collection contains more than one matching element.");
                    }
                    fullOrigin = entry;
                    fullFound = true;
                }
                if (!fullFound) {
                    throw new NoSuchElementException("Collection contains no element matching the predicate.");
                }
                // The origin kinds must match before the pins are compared.
                if (!Objects.equals(recordOrigin.getString("kind"), fullOrigin.getString("kind"))) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                JSONArray recordPins = recordOrigin.getJSONArray("pins");
                JSONArray fullPins = fullOrigin.getJSONArray("pins");
                // Pins are compared by position, so the same pins in a different order are
                // refused.
                if (recordPins.length() != fullPins.length()) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                int pinCount = recordPins.length();
                for (int index = 0; index < pinCount; index++) {
                    JSONObject recordPin = recordPins.getJSONObject(index);
                    JSONObject fullPin = fullPins.getJSONObject(index);
                    if (!Objects.equals(recordPin.getString("role"), fullPin.getString("role")) || !Objects.equals(recordPin.getString("spki"), fullPin.getString("spki")) || recordPin.getLong("not_before") != fullPin.getLong("not_before") || recordPin.getLong("not_after") != fullPin.getLong("not_after")) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                }
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(configuration);
            // Lowercase hex of the 32-byte digest, 64 characters long, built through HexFormatter.
            String digestHex = kotlin.collections.ArraysKt.joinToString(digest, "", "", "", -1, "...", HexFormatter.INSTANCE);
            // A configuration with an already accepted sequence must be byte-identical.
            if (full.getPolicy().getSerial() == acceptedSequence && acceptedDigest.length() != 0 && !Objects.equals(acceptedDigest, digestHex)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (full.getPolicy().getExpiresAt() <= now) {
                throw new ExpiredRecordException();
            }
            // The result carries the full configuration, not the record, together with the digest
            // in the form acceptedDigest expects.
            return new AcceptedDiscoveryConfig(full, digestHex);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
