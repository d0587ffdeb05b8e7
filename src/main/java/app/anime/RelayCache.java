/*
 * Keeps the process-wide relay trust state in static fields guarded by lock: the discovery key,
 * the pinned trust configuration, the last verified RelaySnapshot with its version and token,
 * every origin ever listed, origins blocked at runtime, and the origin last approved for API
 * calls. initialize decodes the key and roots once and hands them to restoreFromCache, which
 * re-verifies the persisted envelope. applyEnvelope later verifies newer envelopes and persists
 * them through onStateUpdate before adopting them. The query methods read that state under lock.
 * Until a key and pin set are installed, applyEnvelope returns false and originsFor returns an
 * empty list.
 */
package app.anime;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.session.Base64Codec;

import org.json.JSONException;
import org.json.JSONObject;

public final class RelayCache {
   public static final RelayCache INSTANCE = new RelayCache();
   public static final Object lock = new Object();
   /**
    * Null until a cached or received envelope verifies; it is volatile so readers see the newest
    * reference.
    */
   public static volatile RelaySnapshot snapshot;
   public static volatile byte[] discoveryKey;
   public static volatile PinnedTrustConfig pinSet;
   /**
    * Time source used by the $default overloads when their now argument is omitted;
    * restoreFromCache replaces the initial UnixSecondsClock.
    */
   public static kotlin.jvm.functions.Function0 clock;
   /**
    * Persistence callback consulted before a new version is adopted; a false return makes
    * applyEnvelope keep the old state.
    */
   public static kotlin.jvm.functions.Function1 onStateUpdate;
   public static kotlin.jvm.functions.Function0 stateLoader;
   /**
    * Token and version of the last adopted state. Both are passed to RelayVerifier.verify as the
    * baseline for the next envelope, and both are restored from the cache even when the cached
    * envelope fails to verify.
    */
   public static String snapshotToken = "";
   public static long version;
   public static final int maxEntries = 8;
   /**
    * Origin last approved by allowApiCall, or empty. It is cleared when that origin is blocked or
    * drops out of a newly adopted snapshot.
    */
   public static String lastAddress;
   /**
    * Set once initialize has run, whether or not setup succeeded, so later calls return at once.
    */
   public static volatile boolean initialized;
   /**
    * Origins blocked at runtime by blockOrigin; membership here overrides any snapshot listing in
    * every query.
    */
   public static final Set blockedOrigins = new LinkedHashSet();
   // Every origin that an applied snapshot has listed.
   public static final Set seenOrigins = new LinkedHashSet();

   static {
      clock = UnixSecondsClock.INSTANCE;
      lastAddress = "";
   }

   public final void initialize(Context context, String discoveryPublicKeyBase64, String rootsPemBase64) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(discoveryPublicKeyBase64, "discoveryPublicKeyBase64");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(rootsPemBase64, "rootsPemBase64");
      // The unlocked check avoids taking the lock after the first call. It is repeated under lock
      // so that two racing callers do not both restore.
      if (initialized) {
         return;
      }

      synchronized(lock) {
         if (!initialized) {
            Object keyResult;
            try {
               // A blank key becomes null and is not decoded. Exceptions from decoding are caught
               // here, and any key that is not exactly 32 bytes is discarded.
               String trimmed = kotlin.text.StringsKt.trim(discoveryPublicKeyBase64).toString();
               if (trimmed.length() <= 0) {
                  trimmed = null;
               }

               keyResult = trimmed != null ? Base64Codec.decodeStandard(trimmed) : null;
            } catch (Throwable e) {
               keyResult = null;
            }

            byte[] decoded = (byte[])(keyResult);
            if (decoded == null || decoded.length != 32) {
               decoded = null;
            }

            Object rootsResult;
            try {
               // Failures while parsing the roots are caught the same way and leave trust null.
               rootsResult = PemParser.INSTANCE.parseRoots(rootsPemBase64);
            } catch (Throwable e) {
               rootsResult = null;
            }

            PinnedTrustConfig trust = (PinnedTrustConfig)(rootsResult);
            if (decoded != null && trust != null) {
               Context applicationContext = context.getApplicationContext();
               kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
               CacheStore storage = new CacheStore(applicationContext);
               // restoreFromCache takes no lock itself. It runs here under lock, so the locked
               // queries never see its fields half-written.
               INSTANCE.restoreFromCache(decoded, trust, new CacheReader(storage), new CacheWriter(storage), UnixSecondsSupplier.INSTANCE);
               initialized = true;
               return;
            }

            // A missing or invalid key or roots still marks initialization done. Setup is
            // therefore not retried, and isReady stays false.
            initialized = true;
         }
      }
   }

   public final PinnedTrustConfig getPinSet() {
      return pinSet;
   }

   public final String getLastAddress() {
      String address;
      synchronized(lock) {
         address = lastAddress;
      }

      return address;
   }

   /** The adopted relay snapshot, whose version and token a negotiation names, or null. */
   public final RelaySnapshot currentPins() {
      synchronized(lock) {
         return snapshot;
      }
   }

   public final long getSnapshotVersion() {
      long snapshotVersion;
      synchronized(lock) {
         RelaySnapshot current = snapshot;
         // 0 when no snapshot has been adopted.
         snapshotVersion = current != null ? current.getVersion() : 0L;
      }

      return snapshotVersion;
   }

   // Fills in the defaults for the arguments flagged in mask.
   public static boolean applyEnvelope$default(RelayCache cache, JSONObject envelopeJson, long now, int mask, Object marker) throws GeneralSecurityException, JSONException {
      // Mask bit 2 replaces now with the current clock value.
      return cache.applyEnvelope(envelopeJson, (mask & 2) != 0 ? ((Number)clock.invoke()).longValue() : now);
   }

   public final boolean applyEnvelope(JSONObject envelopeJson, long now) throws GeneralSecurityException, JSONException {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(envelopeJson, "envelopeJson");
      boolean applied;
      synchronized(lock) {
         byte[] key = discoveryKey;
         applied = false;
         // Without a discovery key or pin set, nothing is verified and the result is false.
         if (key != null) {
            PinnedTrustConfig trust = pinSet;
            if (trust != null) {
               SignedEnvelope envelope = SignedEnvelope.Companion.fromJson(envelopeJson);
               // The envelope is verified against the stored version and token. Exceptions from
               // parsing or verification propagate before any field has changed.
               RelaySnapshot verified = RelayVerifier.INSTANCE.verify(envelope, key, trust.certificates, now, version, snapshotToken);
               // The same version and token, with a snapshot already present, counts as a refresh.
               // The snapshot is swapped without calling onStateUpdate, and lastAddress is not
               // re-checked.
               if (verified.getVersion() == version && kotlin.jvm.internal.Intrinsics.areEqual(verified.getToken(), snapshotToken) && snapshot != null) {
                  snapshot = verified;

                  for(PrivateRelayOrigin origin : (List<PrivateRelayOrigin>)verified.getOrigins()) {
                     seenOrigins.add(origin.getOrigin());
                  }

                  applied = true;
               } else {
                  kotlin.jvm.functions.Function1 update = onStateUpdate;
                  // With no callback, the new state is adopted. Otherwise it is adopted only if
                  // the callback returns true; a false leaves version, token and snapshot
                  // untouched and the method returns false.
                  if (update != null ? ((Boolean)update.invoke(new PrivateRelayCacheState(verified.getEnvelope(), verified.getVersion(), verified.getToken(), now))).booleanValue() : true) {
                     version = verified.getVersion();
                     snapshotToken = verified.getToken();
                     snapshot = verified;

                     // seenOrigins only grows here, so an origin dropped from later snapshots is
                     // still known to have been listed.
                     for(PrivateRelayOrigin origin : (List<PrivateRelayOrigin>)verified.getOrigins()) {
                        seenOrigins.add(origin.getOrigin());
                     }

                     // Forget the last address once the new snapshot no longer lists it.
                     boolean lastAddressListed = false;
                     for(Object element : verified.getOrigins()) {
                        if (kotlin.jvm.internal.Intrinsics.areEqual(((PrivateRelayOrigin)element).getOrigin(), lastAddress)) {
                           lastAddressListed = true;
                           break;
                        }
                     }

                     if (!lastAddressListed) {
                        lastAddress = "";
                     }

                     applied = true;
                  }
               }
            }
         }
      }

      return applied;
   }

   // Fills in the defaults for the arguments flagged in mask.
   public static TrustState resolveRoute$default(RelayCache cache, String address, String purpose, long now, int mask, Object marker) {
      return cache.resolveRoute(address, purpose, (mask & 4) != 0 ? ((Number)clock.invoke()).longValue() : now);
   }

   public final TrustState resolveRoute(String address, String purpose, long now) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(address, "address");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(purpose, "purpose");
      TrustState state;
      synchronized(lock) {
         // Addresses that yield no origin are reported as not private.
         String origin = RelayVerifier.INSTANCE.originOf(address);
         if (origin == null) {
            state = TrustState.NotPrivate.INSTANCE;
         } else {
            RelaySnapshot current = snapshot;
            PrivateRelayOrigin entry = null;
            if (current != null) {
               List listed = current.getOrigins();
               if (listed != null) {
                  // Only a single matching entry counts.
                  Iterator iterator = listed.iterator();
                  boolean found = false;
                  Object candidate = null;

                  while(true) {
                     if (!iterator.hasNext()) {
                        if (found) {
                           entry = (PrivateRelayOrigin)candidate;
                        }
                        break;
                     }

                     Object element = iterator.next();
                     if (!kotlin.jvm.internal.Intrinsics.areEqual(((PrivateRelayOrigin)element).getOrigin(), origin)) {
                        continue;
                     }

                     // A second match ends the scan with entry still null, so an origin listed
                     // twice is treated as not listed. Example: origins a, b, a give no entry for
                     // a.
                     if (found) {
                        break;
                     }

                     found = true;
                     candidate = element;
                  }
               }
            }

            if (entry == null) {
               // An origin that was once listed but is now absent is rejected as retired. The
               // failure carries the snapshot version, or the stored version when there is no
               // snapshot. Origins never listed are reported as not private.
               state = seenOrigins.contains(origin)
                     ? new TrustState.Rejected(new SecureConnectionException("private_origin_retired", "unknown", current != null ? current.getVersion() : version))
                     : TrustState.NotPrivate.INSTANCE;
            } else {
               // The checks run in a fixed order: a missing pin set and a blocked origin both
               // report private_tls_invalid, then expiry is checked, then mode and purpose.
               // current cannot be null here because entry came from it.
               PinnedTrustConfig trust = pinSet;
               if (trust == null) {
                  state = new TrustState.Rejected(new SecureConnectionException("private_tls_invalid", entry.getId(), current.getVersion()));
               } else if (blockedOrigins.contains(origin)) {
                  state = new TrustState.Rejected(new SecureConnectionException("private_tls_invalid", entry.getId(), current.getVersion()));
               } else if (now >= current.getExpiresAt()) {
                  state = TrustState.Expired.INSTANCE;
               } else if (kotlin.jvm.internal.Intrinsics.areEqual(current.getMode(), "enforce") && entry.getPurposes().contains(purpose)) {
                  List pins = entry.getPinsAt(now);
                  state = pins.isEmpty()
                        ? new TrustState.Rejected(new SecureConnectionException("private_pin_mismatch", entry.getId(), current.getVersion()))
                        : new TrustState.Authorized(entry, pins, current.getVersion(), trust);
               } else {
                  state = new TrustState.Rejected(new SecureConnectionException("private_origin_unlisted", entry.getId(), current.getVersion()));
               }
            }
         }
      }

      return state;
   }

   // Fills in the defaults for the arguments flagged in mask.
   public static List originsFor$default(RelayCache cache, String purpose, long now, int mask, Object marker) {
      // Mask bit 1 defaults purpose to "api", and bit 2 defaults now to the clock.
      return cache.originsFor((mask & 1) != 0 ? "api" : purpose, (mask & 2) != 0 ? ((Number)clock.invoke()).longValue() : now);
   }

   public final List originsFor(String purpose, long now) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(purpose, "purpose");
      List result;
      synchronized(lock) {
         if (pinSet == null) {
            result = kotlin.collections.CollectionsKt.emptyList();
         } else {
            RelaySnapshot current = snapshot;
            if (current == null) {
               result = kotlin.collections.CollectionsKt.emptyList();
            } else {
               // The snapshot applies the purpose and time filtering. Blocked origins are then
               // removed, keeping the snapshot's order.
               Iterable candidates = current.originsFor(purpose, now);
               ArrayList allowed = new ArrayList();

               for(Object element : candidates) {
                  if (!blockedOrigins.contains(((PrivateRelayOrigin)element).getOrigin())) {
                     allowed.add(element);
                  }
               }

               result = allowed;
            }
         }
      }

      return result;
   }

   // Fills in the defaults for the arguments flagged in mask.
   public static boolean allowApiCall$default(RelayCache cache, String addressOrOrigin, long now, int mask, Object marker) {
      return cache.allowApiCall(addressOrOrigin, (mask & 2) != 0 ? ((Number)clock.invoke()).longValue() : now);
   }

   public final boolean allowApiCall(String addressOrOrigin, long now) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(addressOrOrigin, "addressOrOrigin");
      boolean allowed;
      synchronized(lock) {
         String origin = RelayVerifier.INSTANCE.originOf(addressOrOrigin);
         allowed = false;
         if (origin != null) {
            RelaySnapshot current = snapshot;
            // Unlike originsFor, no pin set is required; a blocked origin or a missing snapshot
            // gives false.
            if (current != null && !blockedOrigins.contains(origin)) {
               List apiOrigins = current.originsFor("api", now);

               for(Object element : apiOrigins) {
                  if (kotlin.jvm.internal.Intrinsics.areEqual(((PrivateRelayOrigin)element).getOrigin(), origin)) {
                     // Approval records the normalized origin, not the raw address, as
                     // lastAddress.
                     lastAddress = origin;
                     allowed = true;
                     break;
                  }
               }
            }
         }
      }

      return allowed;
   }

   // Fills in the defaults for the arguments flagged in mask.
   public static boolean isPinValid$default(RelayCache cache, String origin, long version, long now, int mask, Object marker) {
      return cache.isPinValid(origin, version, (mask & 4) != 0 ? ((Number)clock.invoke()).longValue() : now);
   }

   // For a known private origin, returns false only when an unexpired enforcing snapshot of the given
   // version lists it with pins active at now; blocked or otherwise unmatched origins return true.
   public final boolean isPinValid(String origin, long version, long now) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(origin, "origin");
      boolean result;
      synchronized(lock) {
         String key = RelayVerifier.INSTANCE.originOf(origin);
         result = false;
         check: {
            if (key != null) {
               // An origin neither seen before nor listed in the current snapshot leaves the check
               // block with result false.
               if (!seenOrigins.contains(key)) {
                  RelaySnapshot current = snapshot;
                  if (current == null) {
                     break check;
                  }

                  List listed = current.getOrigins();
                  if (listed == null || listed.isEmpty()) {
                     break check;
                  }

                  boolean listedNow = false;
                  for(Object element : listed) {
                     if (kotlin.jvm.internal.Intrinsics.areEqual(((PrivateRelayOrigin)element).getOrigin(), key)) {
                        listedNow = true;
                        break;
                     }
                  }

                  if (!listedNow) {
                     break check;
                  }
               }

               if (!blockedOrigins.contains(key)) {
                  RelaySnapshot current = snapshot;
                  // The caller's version must be positive and equal the current snapshot's
                  // version. Any mismatch, a mode other than enforce, or an expired snapshot
                  // returns true.
                  if (current != null && version > 0L && current.getVersion() == version && kotlin.jvm.internal.Intrinsics.areEqual(current.getMode(), "enforce") && now < current.getExpiresAt()) {
                     // Only a single matching entry counts.
                     Iterator iterator = current.getOrigins().iterator();
                     boolean found = false;
                     Object candidate = null;
                     PrivateRelayOrigin entry = null;

                     while(true) {
                        if (!iterator.hasNext()) {
                           if (found) {
                              entry = (PrivateRelayOrigin)candidate;
                           }
                           break;
                        }

                        Object element = iterator.next();
                        if (!kotlin.jvm.internal.Intrinsics.areEqual(((PrivateRelayOrigin)element).getOrigin(), key)) {
                           continue;
                        }

                        if (found) {
                           break;
                        }

                        found = true;
                        candidate = element;
                     }

                     // With duplicate entries, entry stays null and the result is true. A single
                     // entry gives true only when it has no pins active at now.
                     if (entry != null) {
                        result = entry.getPinsAt(now).isEmpty();
                     } else {
                        result = true;
                     }
                  } else {
                     result = true;
                  }
               } else {
                  result = true;
               }
            }
         }
      }

      return result;
   }

   public final boolean isListed(String address) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(address, "address");
      boolean listed;
      synchronized(lock) {
         String origin = RelayVerifier.INSTANCE.originOf(address);
         listed = false;
         if (origin != null) {
            // Any origin ever seen counts as listed, even after later snapshots drop it; otherwise
            // the current snapshot is searched.
            if (!seenOrigins.contains(origin)) {
               RelaySnapshot current = snapshot;
               if (current != null) {
                  List origins = current.getOrigins();
                  if (origins != null && !origins.isEmpty()) {
                     for(Object element : origins) {
                        if (kotlin.jvm.internal.Intrinsics.areEqual(((PrivateRelayOrigin)element).getOrigin(), origin)) {
                           listed = true;
                           break;
                        }
                     }
                  }
               }
            } else {
               listed = true;
            }
         }
      }

      return listed;
   }

   public final boolean isBlocked(String addressOrOrigin) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(addressOrOrigin, "addressOrOrigin");
      boolean blocked;
      synchronized(lock) {
         String origin = RelayVerifier.INSTANCE.originOf(addressOrOrigin);
         // Strings that give no origin are looked up by the key z3.u_2.I0 derives with '/'.
         // blockOrigin stores keys the same way, so blocking and lookup agree.
         String key = origin == null ? kotlin.text.StringsKt.trimEnd(addressOrOrigin, '/') : origin;
         blocked = blockedOrigins.contains(key);
      }

      return blocked;
   }

   public final boolean isReady() {
      // Reads the two volatile fields without taking lock. initialize leaves both null when either
      // of its inputs is invalid.
      return pinSet != null && discoveryKey != null;
   }

   public final void restoreFromCache(byte[] discoveryKey, PinnedTrustConfig trust, kotlin.jvm.functions.Function0 loadState, kotlin.jvm.functions.Function1 onUpdate, kotlin.jvm.functions.Function0 nowSeconds) {
      // Key, trust, callbacks and clock are installed before loading, so they stay in place even
      // when the cached state is missing or fails to verify.
      RelayCache.discoveryKey = discoveryKey;
      pinSet = trust;
      stateLoader = loadState;
      onStateUpdate = onUpdate;
      clock = nowSeconds;
      Object loaded;
      try {
         // A loader that throws is caught and treated as having no cached state.
         loaded = (PrivateRelayCacheState)loadState.invoke();
      } catch (Throwable e) {
         loaded = null;
      }

      PrivateRelayCacheState cached = (PrivateRelayCacheState)(loaded);
      if (cached != null) {
         // The cached version and token are adopted before verification, so they remain
         // applyEnvelope's baseline even if the envelope no longer verifies.
         version = cached.getVersion();
         snapshotToken = cached.getToken();
         long now = ((Number)nowSeconds.invoke()).longValue();
         Object restored;
         try {
            // The envelope is verified against its own stored version and token at the current
            // time. On failure, snapshot keeps its previous value.
            restored = RelayVerifier.INSTANCE.verify(cached.getEnvelope(), discoveryKey, trust.certificates, now, cached.getVersion(), cached.getToken());
         } catch (Throwable e) {
            restored = null;
         }

         RelaySnapshot verified = (RelaySnapshot)(restored);
         if (verified != null) {
            snapshot = verified;

            for(PrivateRelayOrigin origin : (List<PrivateRelayOrigin>)verified.getOrigins()) {
               seenOrigins.add(origin.getOrigin());
            }
         }
      }
   }

   public final void blockOrigin(String addressOrOrigin) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(addressOrOrigin, "addressOrOrigin");
      synchronized(lock) {
         String origin = RelayVerifier.INSTANCE.originOf(addressOrOrigin);
         if (origin == null) {
            origin = kotlin.text.StringsKt.trimEnd(addressOrOrigin, '/');
         }

         // An empty key is ignored. Blocking the origin held in lastAddress clears it, so
         // getLastAddress no longer returns it.
         if (origin.length() > 0) {
            blockedOrigins.add(origin);
            if (kotlin.jvm.internal.Intrinsics.areEqual(lastAddress, origin)) {
               lastAddress = "";
            }
         }
      }
   }
}
