/*
 * Checks an Ed25519 signature over a message against a 32-byte public key, rejecting wrongly sized
 * inputs before any cryptographic work.
 */
package app.anime;

import app.crypto.Ed25519Verifier;

import java.security.GeneralSecurityException;
import java.util.Arrays;

public final class SignatureVerifier {
   public final Ed25519Verifier verifier;

   public SignatureVerifier(byte[] publicKey) {
      // Copied first, so later changes to the caller's array cannot alter the key in use.
      publicKey = Arrays.copyOf(publicKey, publicKey.length);
      if (publicKey.length != 32) {
         throw new IllegalArgumentException("Failed requirement.");
      } else {
         this.verifier = new Ed25519Verifier(publicKey);
      }
   }

   public final void verify(byte[] signature, byte[] message) throws GeneralSecurityException {
      boolean valid = true;
      boolean result;
      if (signature.length != 64) {
         result = false;
      } else {
         result = true;
      }

      // Requires a 64-byte signature and a message of at most 262208 bytes; if either check fails,
      // IllegalArgumentException is thrown before the verifier runs.
      if (result && message.length <= 262208) {
         result = valid;
      } else {
         result = false;
      }

      if (!result) {
         throw new IllegalArgumentException("Failed requirement.");
      } else {
         this.verifier.verify(signature, message);
      }
   }
}
