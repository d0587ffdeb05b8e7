/*
 * Saves an EndpointConfig to an AtomicFile in the no-backup directory. DiscoveryCacheSerializer encodes it with
 * an AES key and an HMAC-SHA256 function, and both keys live in the Android keystore. Discovery
 * and relay stores share this code, each flavour with its own file and a process-wide lock. Keys
 * are created lazily, cached in static volatile fields under keyLock, and shared by all instances.
 * readState swallows failures, readStateRequired rejects an unreadable existing file, and
 * readStateChecked adds validation for discovery stores only.
 */
package app.anime;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DiscoveryCacheStore {
    public final AtomicFile file;
    public final boolean isRelay;
    /**
     * Shared per flavour, not per instance, so two stores on the same file serialize their reads
     * and writes.
     */
    public final Object lock;
    public static final CacheKeys Companion = new CacheKeys(null);
    public static final int SCHEMA_VERSION = 8;
    public static final Object discoveryLock = new Object();
    public static final Object relayLock = new Object();
    /**
     * Guards the lazy creation of both keys.
     */
    public static final Object keyLock = new Object();
    /**
     * Volatile so the unlocked first read in computeHmac sees a fully assigned key.
     */
    public static volatile SecretKey macKey;

    public static final SecretKey getAesKey() {
        return aesKey;
    }

    public static final SecretKey getMacKey() {
        return macKey;
    }

    public static final Object getKeyLock() {
        return keyLock;
    }

    public static final void setAesKey(SecretKey secretKey) {
        aesKey = secretKey;
    }

    public static final void setMacKey(SecretKey secretKey) {
        macKey = secretKey;
    }

    /**
     * Volatile for the same unlocked first read in loadOrCreateAesKey.
     */
    public static volatile SecretKey aesKey;

    public DiscoveryCacheStore(Context context, boolean z) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.isRelay = z;
        this.lock = z ? relayLock : discoveryLock;
        // The no-backup directory is left out of automatic backups, which matters because the keys
        // exist only in this device's keystore.
        this.file = new AtomicFile(new File(context.getNoBackupFilesDir(), z ? "relay-schedule-cache-v1.json" : "discovery-cache-v3.json"));
    }

    public DiscoveryCacheStore(Context context, boolean z, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit 2 of the mask clears the flag, giving a discovery store.
        this(context, (i & 2) != 0 ? false : z);
    }

    /** Reads and decodes the cache file; any failure yields null. */
    public final EndpointConfig readState() {
        Object objBA;
        synchronized (this.lock) {
            try {
                FileInputStream fileInputStreamOpenRead = this.file.openRead();
                DiscoveryCacheSerializer cacheSerializer = DiscoveryCacheSerializer.INSTANCE;
                byte[] bArrD;
                try {
                    // The stream is closed on both paths. A read error still reaches the outer
                    // catch and yields null.
                    bArrD = cacheSerializer.readBounded(fileInputStreamOpenRead);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(fileInputStreamOpenRead, th);
                    throw th;
                }
                CloseableKt.closeFinally(fileInputStreamOpenRead, null);
                CacheKeys cacheKeys2 = Companion;
                objBA = cacheSerializer.decodeState(bArrD, CacheKeys.loadAesKey(cacheKeys2), this.isRelay, new MacForRead(cacheKeys2));
            } catch (Throwable th) {
                objBA = null;
            }
        }
        return (EndpointConfig) objBA;
    }

    /**
     * Only for discovery stores; a relay store throws IllegalStateException. The required read is
     * passed through CacheCodec validation.
     */
    public final EndpointConfig readStateChecked() {
        EndpointConfig cacheStateValidate;
        synchronized (this.lock) {
            if (!this.isRelay) {
                cacheStateValidate = CacheCodec.INSTANCE.validate(readStateRequired());
            } else {
                throw new IllegalStateException("Check failed.");
            }
        }
        return cacheStateValidate;
    }

    public final EndpointConfig readStateRequired() {
        EndpointConfig objA;
        synchronized (this.lock) {
            // A leftover .bak file also counts as an existing file.
            boolean fileExists = this.file.getBaseFile().exists() || new File(this.file.getBaseFile().getPath() + ".bak").exists();
            objA = readState();
            // A cache file that exists but cannot be read is treated as tampering.
            if (fileExists && objA == null) {
                throw new IllegalStateException("寻址缓存认证失败，请检查应用数据完整性");
            }
        }
        return objA;
    }

    /**
     * Never throws. Every failure, including key loading or encoding, returns false.
     */
    public final boolean writeState(EndpointConfig cacheState) {
        Object objBA;
        Intrinsics.checkNotNullParameter(cacheState, "state");
        synchronized (this.lock) {
            try {
                DiscoveryCacheSerializer cacheSerializer = DiscoveryCacheSerializer.INSTANCE;
                CacheKeys cacheKeys2 = Companion;
                byte[] bArrE = cacheSerializer.encryptState(cacheState, CacheKeys.loadAesKey(cacheKeys2), this.isRelay, new MacForWrite(cacheKeys2));
                // Bytes go to a temporary file that finishWrite commits. Readers never see a
                // partial file.
                FileOutputStream fileOutputStreamStartWrite = this.file.startWrite();
                try {
                    fileOutputStreamStartWrite.write(bArrE);
                    this.file.finishWrite(fileOutputStreamStartWrite);
                    objBA = Boolean.TRUE;
                } catch (Exception e) {
                    // failWrite discards the new bytes, and the rethrow lets the outer catch
                    // report false.
                    this.file.failWrite(fileOutputStreamStartWrite);
                    throw e;
                }
            } catch (Throwable th) {
                objBA = Boolean.FALSE;
            }
        }
        return ((Boolean) objBA).booleanValue();
    }

    /**
     * Stateless helper. All key state sits in the outer class's static fields.
     */
    public static final class CacheKeys {
        public CacheKeys(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public static final SecretKey loadAesKey(CacheKeys cacheKeys) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
            return cacheKeys.loadOrCreateAesKey();
        }

        public static final byte[] hmac(CacheKeys cacheKeys, byte[] bArr) {
            return cacheKeys.computeHmac(bArr);
        }

        public CacheKeys() {
        }

        /**
         * Double-checked locking: an unlocked read, then a locked re-read, so the keystore is
         * consulted at most once per process once the key is cached.
         */
        public final SecretKey loadOrCreateAesKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
            SecretKey aesKey = DiscoveryCacheStore.getAesKey();
            if (aesKey == null) {
                Object keyLock = DiscoveryCacheStore.getKeyLock();
                SecretKey aesKey2;
                synchronized (keyLock) {
                    aesKey2 = DiscoveryCacheStore.getAesKey();
                    if (aesKey2 == null) {
                        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null);
                        Key key = keyStore.getKey("eldetor-discovery-cache-v3", null);
                        // An alias holding something other than a secret key is treated as missing
                        // and replaced.
                        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
                        if (secretKey == null) {
                            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                            // Purposes 3 mean encrypt and decrypt. The key is 256-bit AES in GCM
                            // mode without padding, and randomized encryption stops callers
                            // supplying their own IV.
                            keyGenerator.init(new KeyGenParameterSpec.Builder("eldetor-discovery-cache-v3", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).setRandomizedEncryptionRequired(true).build());
                            secretKey = keyGenerator.generateKey();
                        }
                        aesKey2 = secretKey;
                        DiscoveryCacheStore.setAesKey(aesKey2);
                    }
                }
                aesKey = aesKey2;
            }
            return aesKey;
        }

        /**
         * Same lazy pattern under a separate alias, then HMAC-SHA256 over the given bytes.
         */
        public final byte[] computeHmac(byte[] bArr) {
            SecretKey secretKeyD;
            try {
                SecretKey macKey = DiscoveryCacheStore.getMacKey();
                if (macKey == null) {
                    Object keyLock = DiscoveryCacheStore.getKeyLock();
                    synchronized (keyLock) {
                        secretKeyD = DiscoveryCacheStore.getMacKey();
                        if (secretKeyD == null) {
                            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                            keyStore.load(null);
                            Key key = keyStore.getKey("eldetor-discovery-cache-v2", null);
                            SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
                            if (secretKey == null) {
                                KeyGenerator keyGenerator = KeyGenerator.getInstance("HmacSHA256", "AndroidKeyStore");
                                // Purposes 12 mean sign and verify.
                                keyGenerator.init(new KeyGenParameterSpec.Builder("eldetor-discovery-cache-v2", 12).setDigests("SHA-256").build());
                                secretKey = keyGenerator.generateKey();
                            }
                            secretKeyD = secretKey;
                            DiscoveryCacheStore.setMacKey(secretKeyD);
                        }
                    }
                    macKey = secretKeyD;
                }
                // A new Mac on each call, since Mac instances are not safe to share across
                // threads.
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(macKey);
                byte[] bArrDoFinal = mac.doFinal(bArr);
                Intrinsics.checkNotNullExpressionValue(bArrDoFinal, "doFinal(...)");
                return bArrDoFinal;
            } catch (Throwable th) {
                // Keystore errors, including checked ones, escape with their original type.
                throw sneakyThrow(th);
            }
        }

        /** Rethrows a checked exception without declaring it. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Never returns normally. The return type only lets callers write throw
            // sneakyThrow(th).
            throw (T) thrown;
        }
    }
}
