/*
 * Turns Media3 playback failures into PlaybackError categories and decides whether, and after what
 * delay, playback may retry. Every check walks the same bounded cause chain from getCauseChain. It
 * tests that chain against groups of exception types, Media3 error codes and the HTTP status read
 * from the first PlayerSource in the chain. classifyFailure applies these tests in a fixed
 * priority order and returns the first match, while isNetworkRecoverable, isRangeNotSatisfiable
 * and isSkippableError answer narrower yes/no questions. getRetryDelay lets resolveRetryDelay veto
 * a retry for HTTP sources before the backoff in getRetryDelayMs is computed; all methods are
 * static and share no state.
 */
package app.playback.decoder;

import app.anime.SecurityConfigUpdatedException;
import app.anime.SslErrors;
import app.anime.TransportConfigPendingException;
import app.anime.TransportException;

import android.media.MediaCodec;

import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.source.BehindLiveWindowException;

import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

// Delays of -9223372036854775807L mean "unset": no retry.
public abstract class ErrorClassifier {

  /**
   * True only when canRetry is false and at least one reason applies: the classified error is
   * marked retryable, the caller found it network-retryable, or playback is local. With canRetry
   * true it always returns false, whatever the other arguments are.
   */
  public static final boolean shouldRetry(boolean canRetry, PlaybackError classified, boolean networkRetryable, boolean isLocalPlayback) {
    Intrinsics.checkNotNullParameter(classified, "classified");
    return !canRetry && (classified.getRetryable() || networkRetryable || isLocalPlayback);
  }

  /**
   * Local playback is never recoverable. Order matters: a BehindLiveWindowException anywhere in
   * the chain wins over every error code. After that, the unsupported container/manifest codes
   * 3003 and 3004 give false and the malformed codes 3001 and 3002 give true. The listed 4xxx,
   * 5xxx and 7xxx codes give false. Any other code is recoverable only if some ParserException in
   * the chain reports contentIsMalformed.
   */
  public static final boolean isNetworkRecoverable(int errorCode, Throwable rawError, boolean isLocal) {
    boolean recoverable$iv$iv;
    boolean recoverable$iv$iv2;
    if (isLocal) {
      return false;
    }
    // A null rawError yields an empty chain, so only the error code can decide.
    List causeChain = rawError != null ? getCauseChain(rawError) : CollectionsKt.emptyList();
    Collection $this$any$iv$iv = causeChain;
    Iterator<Throwable> it = $this$any$iv$iv.iterator();
    while (true) {
      if (!it.hasNext()) {
        recoverable$iv$iv2 = false;
        break;
      }
      Throwable element$iv$iv = it.next();
      if ((element$iv$iv instanceof BehindLiveWindowException)) {
        recoverable$iv$iv2 = true;
        break;
      }
    }
    if (recoverable$iv$iv2) {
      return true;
    }
    if (errorCode == 3003 || errorCode == 3004) {
      return false;
    }
    if (errorCode == 3001 || errorCode == 3002) {
      return true;
    }
    if (SetsKt.setOf(new Integer[]{4001, 4002, 4003, 4004, 4005, 5001, 5002, 7000, 7001}).contains(Integer.valueOf(errorCode))) {
      return false;
    }
    Collection $this$any$iv$iv2 = causeChain;
    Iterator<Throwable> it2 = $this$any$iv$iv2.iterator();
    while (true) {
      if (!it2.hasNext()) {
        recoverable$iv$iv = false;
        break;
      }
      Throwable element$iv$iv2 = it2.next();
      if ((element$iv$iv2 instanceof ParserException) && ((ParserException) element$iv$iv2).contentIsMalformed) {
        recoverable$iv$iv = true;
        break;
      }
    }
    return recoverable$iv$iv;
  }

  /**
   * Statuses for which getRetryDelayMs backs off: 408, 429 and the 500/502/503/504 server errors.
   * Any other status, including 501 and every 4xx except 408 and 429, gets no retry there.
   */
  public static final boolean isRetryableHttpStatus(int status) {
    return SetsKt.setOf(new Integer[]{408, 429, 500, 502, 503, 504}).contains(Integer.valueOf(status));
  }

  /**
   * Reads the status from the first HttpDataSource.InvalidResponseCodeException in the chain, the error itself included, and
   * hands it to classifyFailure. That is the same lookup classifyFailure would make itself when
   * given a null status.
   */
  public static final PlaybackError classifyError(PlaybackException error, boolean isLocal) {
    Intrinsics.checkNotNullParameter(error, "error");
    int errorCode = error.errorCode;
    Iterable $this$firstOrNull$iv = CollectionsKt.filterIsInstance(getCauseChain(error), HttpDataSource.InvalidResponseCodeException.class);
    HttpDataSource.InvalidResponseCodeException sourceException = (HttpDataSource.InvalidResponseCodeException) CollectionsKt.firstOrNull((List) $this$firstOrNull$iv);
    return classifyFailure(errorCode, error, sourceException != null ? Integer.valueOf(sourceException.responseCode) : null, isLocal);
  }

  /**
   * Default-argument variant. Mask bit 2 resets rawError to null, bit 4 resets statusCode to null
   * and bit 8 resets isLocal to false; errorCode is always taken as given. Example: mask 6 keeps
   * isLocal but drops both rawError and statusCode.
   */
  public static /* synthetic */ boolean isRangeNotSatisfiable$default(int errorCode, Throwable rawError, Integer statusCode, boolean isLocal, int i, Object obj) {
    if ((i & 2) != 0) {
      rawError = null;
    }
    if ((i & 4) != 0) {
      statusCode = null;
    }
    if ((i & 8) != 0) {
      isLocal = false;
    }
    return isRangeNotSatisfiable(errorCode, rawError, statusCode, isLocal);
  }

  /**
   * For streaming only, true when isNetworkRecoverable accepts the failure, when the status (given
   * or read from the first HttpDataSource.InvalidResponseCodeException in the chain) is 416, or when an EOFException appears
   * anywhere in the chain. Local playback always yields false.
   */
  public static final boolean isRangeNotSatisfiable(int errorCode, Throwable rawError, Integer statusCode, boolean isLocal) {
    boolean endOfInput;
    if (isLocal) {
      return false;
    }
    // isLocal is passed as false because the local case has already returned.
    if (isNetworkRecoverable(errorCode, rawError, false)) {
      return true;
    }
    List causeChain = rawError != null ? getCauseChain(rawError) : CollectionsKt.emptyList();
    Integer actualStatus = statusCode;
    // An explicit statusCode takes precedence; the chain is searched only when the caller gave
    // none.
    if (actualStatus == null) {
      Iterable $this$firstOrNull$iv = CollectionsKt.filterIsInstance(causeChain, HttpDataSource.InvalidResponseCodeException.class);
      HttpDataSource.InvalidResponseCodeException firstOrNull = $this$firstOrNull$iv instanceof List ? (HttpDataSource.InvalidResponseCodeException) CollectionsKt.firstOrNull((List) $this$firstOrNull$iv) : null;
      HttpDataSource.InvalidResponseCodeException sourceException = firstOrNull;
      actualStatus = sourceException != null ? Integer.valueOf(sourceException.responseCode) : null;
    }
    Integer code = actualStatus;
    if (code != null && code.intValue() == 416) {
      return true;
    }
    Collection $this$any$iv = causeChain;
    Iterator<Throwable> it = $this$any$iv.iterator();
    while (true) {
      if (!it.hasNext()) {
        endOfInput = false;
        break;
      }
      Throwable element$iv = it.next();
      if (!(element$iv instanceof EOFException)) {
      } else {
        endOfInput = true;
        break;
      }
    }
    return endOfInput;
  }

  /**
   * Tests groups in a fixed order and returns at the first hit, so earlier groups win when a chain
   * matches several. The order is: response/missing-file errors, then security, HTTP status, code
   * 2004, timeout, connection, network-recoverable, parsing, decoder and any other I/O. UNKNOWN
   * comes last.
   */
  public static final PlaybackError classifyFailure(int errorCode, Throwable rawError, Integer statusCode, boolean isLocal) {
    ErrorKind errorKind;
    boolean anyMatch;
    boolean groupMatch;
    boolean isNetworkGroup;
    List list = rawError != null ? getCauseChain(rawError) : CollectionsKt.emptyList();
    Collection $this$any$iv = list;
    Iterator<Throwable> it = $this$any$iv.iterator();
    while (true) {
      if (!it.hasNext()) {
        anyMatch = false;
        break;
      } else {
        Throwable element$iv = it.next();
        if (!(element$iv instanceof FileDataSource.FileDataSourceException) && !(element$iv instanceof FileNotFoundException)) {
        } else {
          anyMatch = true;
          break;
        }
      }
    }
    // A FileDataSource.FileDataSourceException or FileNotFoundException, or code 2005, becomes
    // OFFLINE_FILE_CORRUPTED with the flag argument true even for streaming. This happens before
    // the status is consulted, so such a chain never reaches the status branch below.
    if (anyMatch || errorCode == 2005) {
      return new PlaybackError(ErrorKind.OFFLINE_FILE_CORRUPTED, null, errorCode, true, rawError);
    }
    Collection $this$any$iv2 = list;
    Iterator<Throwable> it2 = $this$any$iv2.iterator();
    while (true) {
      if (!it2.hasNext()) {
        groupMatch = false;
        break;
      }
      Throwable element$iv2 = it2.next();
      // Non-transient SSL failures join the transport and certificate exceptions here, as judged
      // by SslErrors.isTransientTlsError. Transient ones are left for the timeout and network
      // groups further down.
      if (((element$iv2 instanceof TransportException) || (element$iv2 instanceof TransportConfigPendingException) || (element$iv2 instanceof SecurityConfigUpdatedException)) || ((element$iv2 instanceof SSLException) && !SslErrors.isTransientTlsError((SSLException) element$iv2))) {
        isNetworkGroup = true;
      } else {
        isNetworkGroup = element$iv2 instanceof CertificateException;
      }
      if (!isNetworkGroup) {
      } else {
        groupMatch = true;
        break;
      }
    }
    // Code 2007 alone is enough, even with an empty chain.
    if (groupMatch || errorCode == 2007) {
      return new PlaybackError(ErrorKind.SECURITY_TLS, null, errorCode, isLocal, rawError);
    }
    Integer actualStatus = statusCode;
    if (actualStatus == null) {
      Iterable $this$firstOrNull$iv = CollectionsKt.filterIsInstance(list, HttpDataSource.InvalidResponseCodeException.class);
      HttpDataSource.InvalidResponseCodeException firstOrNull2 = $this$firstOrNull$iv instanceof List ? (HttpDataSource.InvalidResponseCodeException) CollectionsKt.firstOrNull((List) $this$firstOrNull$iv) : null;
      HttpDataSource.InvalidResponseCodeException sourceException = firstOrNull2;
      actualStatus = sourceException != null ? Integer.valueOf(sourceException.responseCode) : null;
    }
    Integer code = actualStatus;
    // Any known status decides the kind and is kept on the result: 404 gives SOURCE_LINK_EXPIRED,
    // 429 RATE_LIMITED and 503 SOURCE_UNAVAILABLE. A failure with a status therefore never reaches
    // the timeout or network checks.
    if (code != null) {
      if (SetsKt.setOf(new Integer[]{401, 403, 404, 410}).contains(code)) {
        errorKind = ErrorKind.SOURCE_LINK_EXPIRED;
      } else {
        errorKind = code.intValue() == 429 ? ErrorKind.RATE_LIMITED : ErrorKind.SOURCE_UNAVAILABLE;
      }
      return new PlaybackError(errorKind, code, errorCode, isLocal, rawError);
    }
    if (errorCode == 2004) {
      return new PlaybackError(ErrorKind.SOURCE_UNAVAILABLE, null, errorCode, isLocal, rawError);
    }
    Collection $this$any$iv3 = list;
    Iterator<Throwable> it3 = $this$any$iv3.iterator();
    while (true) {
      if (!it3.hasNext()) {
        groupMatch = false;
        break;
      }
      Throwable element$iv3 = it3.next();
      // Only the exact InterruptedIOException class with message "timeout" counts, so its other
      // subclasses apart from SocketTimeoutException fall through. A transient SSL failure counts
      // as a timeout only when isSslTimeout finds a timeout in its own chain or messages.
      if ((element$iv3 instanceof SocketTimeoutException) || (Intrinsics.areEqual(element$iv3.getClass(), InterruptedIOException.class) && Intrinsics.areEqual(element$iv3.getMessage(), "timeout"))) {
        groupMatch = true;
        break;
      } else if ((element$iv3 instanceof SSLException) && SslErrors.isTransientTlsError((SSLException) element$iv3) && isSslTimeout((SSLException) element$iv3)) {
        groupMatch = true;
        break;
      }
    }
    if (groupMatch || errorCode == 2002) {
      return new PlaybackError(ErrorKind.NETWORK_TIMEOUT, null, errorCode, isLocal, rawError);
    }
    Collection $this$any$iv4 = list;
    Iterator<Throwable> it4 = $this$any$iv4.iterator();
    while (true) {
      if (!it4.hasNext()) {
        groupMatch = false;
        break;
      }
      Throwable element$iv4 = it4.next();
      // This group must follow the timeout group, because socket, EOF and transient SSL errors
      // land here only when they were not already timeouts. A PlaybackState in the chain is also
      // treated as a connection problem.
      if ((element$iv4 instanceof UnknownHostException) || (element$iv4 instanceof SocketException) || (element$iv4 instanceof ConnectException) || (element$iv4 instanceof EOFException)) {
        isNetworkGroup = true;
      } else {
        isNetworkGroup = ((element$iv4 instanceof SSLException) && SslErrors.isTransientTlsError((SSLException) element$iv4)) || (element$iv4 instanceof HttpDataSource.HttpDataSourceException);
      }
      if (!isNetworkGroup) {
      } else {
        groupMatch = true;
        break;
      }
    }
    if (groupMatch || errorCode == 2001) {
      return new PlaybackError(ErrorKind.NETWORK, null, errorCode, isLocal, rawError);
    }
    // Reached only with no status and no network exception; a streaming BehindLiveWindowException
    // or malformed content gives SOURCE_UNAVAILABLE with the flag false. Example: non-local code
    // 3001 stops here. Local 3001 skips this branch, because isNetworkRecoverable is false for
    // local playback, and becomes OFFLINE_FILE_CORRUPTED below.
    if (isNetworkRecoverable(errorCode, rawError, isLocal)) {
      return new PlaybackError(ErrorKind.SOURCE_UNAVAILABLE, null, errorCode, false, rawError);
    }
    Collection $this$any$iv5 = list;
    Iterator<Throwable> it5 = $this$any$iv5.iterator();
    while (true) {
      if (!it5.hasNext()) {
        groupMatch = false;
        break;
      }
      Throwable element$iv5 = it5.next();
      if (!(element$iv5 instanceof ParserException)) {
      } else {
        groupMatch = true;
        break;
      }
    }
    // Any ParserException or a code in 3001–3004: local playback treats it as a damaged file,
    // streaming as a format problem.
    if (groupMatch || SetsKt.setOf(new Integer[]{3001, 3002, 3003, 3004}).contains(Integer.valueOf(errorCode))) {
      return isLocal ? new PlaybackError(ErrorKind.OFFLINE_FILE_CORRUPTED, null, errorCode, true, rawError) : new PlaybackError(ErrorKind.DECODE_FORMAT, null, errorCode, isLocal, rawError);
    }
    Collection $this$any$iv6 = list;
    Iterator<Throwable> it6 = $this$any$iv6.iterator();
    while (true) {
      if (!it6.hasNext()) {
        anyMatch = false;
        break;
      }
      Throwable element$iv6 = it6.next();
      if ((element$iv6 instanceof MediaCodecRenderer.DecoderInitializationException) || (element$iv6 instanceof MediaCodecDecoderException)) {
        anyMatch = true;
        break;
      }
    }
    // Decoder exceptions or the listed 4xxx, 5xxx and 7xxx codes give DECODE_FORMAT for local and
    // streaming alike.
    if (anyMatch || SetsKt.setOf(new Integer[]{4001, 4002, 4003, 4004, 4005, 5001, 5002, 7000, 7001}).contains(Integer.valueOf(errorCode))) {
      return new PlaybackError(ErrorKind.DECODE_FORMAT, null, errorCode, isLocal, rawError);
    }
    Collection $this$any$iv7 = list;
    Iterator<Throwable> it7 = $this$any$iv7.iterator();
    while (true) {
      if (!it7.hasNext()) {
        anyMatch = false;
        break;
      }
      Throwable element$iv7 = it7.next();
      if (!(element$iv7 instanceof IOException)) {
      } else {
        anyMatch = true;
        break;
      }
    }
    // Catch-all for remaining I/O, meaning any IOException in the chain or a code from 2000 to
    // 2999. The specific I/O types were already taken by earlier groups.
    if (anyMatch || (2000 <= errorCode && errorCode < 3000)) {
      return isLocal ? new PlaybackError(ErrorKind.OFFLINE_FILE_CORRUPTED, null, errorCode, true, rawError) : new PlaybackError(ErrorKind.NETWORK, null, errorCode, isLocal, rawError);
    }
    // Reached when nothing matched, for example a null rawError with a code outside every listed
    // range.
    return new PlaybackError(ErrorKind.UNKNOWN, null, errorCode, isLocal, rawError);
  }

  /**
   * True only for decoder-side failures. IO and parsing code ranges, codes 6000–6999, and any
   * network, security or parser exception in the chain give false before any decoder test runs.
   */
  public static final boolean isSkippableError(int errorCode, Throwable rawError) {
    boolean decoderMatch;
    boolean isDecoderGroup;
    boolean isExcludedGroup;
    if ((2000 <= errorCode && errorCode < 4000) || (6000 <= errorCode && errorCode < 7000)) {
      return false;
    }
    List list = rawError != null ? getCauseChain(rawError) : CollectionsKt.emptyList();
    Collection $this$any$iv = list;
    boolean matched = true;
    Iterator<Throwable> it = $this$any$iv.iterator();
    while (true) {
      if (!it.hasNext()) {
        matched = false;
        break;
      }
      Throwable element$iv = it.next();
      // The first hit breaks out with matched still true, and exhausting the chain sets it false.
      // Unlike classifyFailure, this excludes every SSLException, transient or not.
      if ((((((((((((((element$iv instanceof FileDataSource.FileDataSourceException) || (element$iv instanceof FileNotFoundException)) || (element$iv instanceof TransportException)) || (element$iv instanceof TransportConfigPendingException)) || (element$iv instanceof SecurityConfigUpdatedException)) || (element$iv instanceof SSLException)) || (element$iv instanceof CertificateException)) || (element$iv instanceof HttpDataSource.HttpDataSourceException)) || (element$iv instanceof SocketException)) || (element$iv instanceof SocketTimeoutException)) || (element$iv instanceof ConnectException)) || (element$iv instanceof UnknownHostException)) || (element$iv instanceof EOFException)) || (element$iv instanceof ParserException)) {
        isExcludedGroup = true;
      } else {
        isExcludedGroup = false;
      }
      if (!isExcludedGroup) {
      } else {
        break;
      }
    }
    if (matched) {
      return false;
    }
    Collection $this$any$iv2 = list;
    Iterator<Throwable> it2 = $this$any$iv2.iterator();
    while (true) {
      if (!it2.hasNext()) {
        decoderMatch = false;
        break;
      }
      Throwable element$iv2 = it2.next();
      if (((element$iv2 instanceof MediaCodecRenderer.DecoderInitializationException) || (element$iv2 instanceof MediaCodecDecoderException)) || (element$iv2 instanceof MediaCodec.CodecException)) {
        isDecoderGroup = true;
      } else {
        isDecoderGroup = false;
      }
      if (!isDecoderGroup) {
      } else {
        decoderMatch = true;
        break;
      }
    }
    // A listed code is enough even with no rawError; otherwise a decoder exception in the chain
    // decides. Example: code 4003 with a null rawError gives true, while 4003 with a
    // SocketException cause already returned false above.
    if (SetsKt.setOf(new Integer[]{4001, 4003, 4004, 4006, 1003, 1004, 5001, 5002, 7001}).contains(Integer.valueOf(errorCode)) || decoderMatch) {
      return true;
    }
    // Past this point only code 1000 can still succeed, and it needs a cause to inspect.
    if (list.isEmpty()) {
      return false;
    }
    // matched is always false here, since a true value returned earlier, and it is reused. An
    // IllegalArgumentException or IllegalStateException anywhere in the chain makes code 1000
    // skippable.
    if (errorCode == 1000) {
      Collection $this$any$iv3 = list;
      Iterator<Throwable> it3 = $this$any$iv3.iterator();
      while (true) {
        if (!it3.hasNext()) {
          break;
        }
        Throwable element$iv3 = it3.next();
        if (element$iv3 instanceof IllegalArgumentException) {
          matched = true;
        } else {
          matched = element$iv3 instanceof IllegalStateException;
        }
        if (matched) {
          return true;
        }
      }
    }
    return false;
  }

  // The failure followed by its causes, at most eight entries.
  public static final List getCauseChain(Throwable failure) {
    Intrinsics.checkNotNullParameter(failure, "failure");
    // CauseUnwrapper ends the sequence at a null or self-referencing cause. take(8) also bounds
    // longer cycles, such as A caused by B caused by A, and very deep chains; causes past the
    // eighth are never inspected by any check here.
    return SequencesKt.toList(SequencesKt.take(SequencesKt.generateSequence(failure, CauseUnwrapper.INSTANCE), 8));
  }

  public static final long getRetryDelay(boolean isHttpMediaSource, Throwable failure, int attempt, int maxAttempts) {
    Intrinsics.checkNotNullParameter(failure, "failure");
    // The backoff lambda runs only when resolveRetryDelay does not veto the retry, so
    // getRetryDelayMs is skipped for vetoed HTTP failures.
    return resolveRetryDelay(isHttpMediaSource, failure, new Function0() {
      @Override
      public final Object invoke() {
        long retryDelayMs;
        retryDelayMs = ErrorClassifier.getRetryDelayMs(failure, attempt, maxAttempts);
        return Long.valueOf(retryDelayMs);
      }
    });
  }

  // Backoff of 500 ms doubled per attempt (at most four doublings), capped at 5000 ms.
  public static final long getRetryDelayMs(Throwable failure, int attempt, int maxAttempts) {
    boolean matched;
    Intrinsics.checkNotNullParameter(failure, "failure");
    // Attempts count from 1, so attempt 0 or anything above maxAttempts gets no retry. A
    // maxAttempts below 1 disables retries entirely.
    if (attempt < 1 || attempt > maxAttempts) {
      return -9223372036854775807L;
    }
    List causeChain = getCauseChain(failure);
    Collection $this$any$iv = causeChain;
    Iterator<Throwable> it = $this$any$iv.iterator();
    while (true) {
      if (!it.hasNext()) {
        matched = false;
        break;
      }
      Throwable element$iv = it.next();
      // Any of these types anywhere in the chain means no retry, even when a retryable status or
      // socket error is also present.
      if (!(element$iv instanceof TransportException) && !(element$iv instanceof TransportConfigPendingException) && !(element$iv instanceof SecurityConfigUpdatedException) && ((!(element$iv instanceof SSLException) || SslErrors.isTransientTlsError((SSLException) element$iv)) && !(element$iv instanceof CertificateException) && !(element$iv instanceof HttpDataSource.CleartextNotPermittedException) && !(element$iv instanceof CancellationException) && !(element$iv instanceof ParserException) && !(element$iv instanceof FileNotFoundException))) {
      } else {
        matched = true;
        break;
      }
    }
    if (matched) {
      return -9223372036854775807L;
    }
    Iterable $this$firstOrNull$iv = CollectionsKt.filterIsInstance(causeChain, HttpDataSource.InvalidResponseCodeException.class);
    HttpDataSource.InvalidResponseCodeException firstOrNull = $this$firstOrNull$iv instanceof List ? (HttpDataSource.InvalidResponseCodeException) CollectionsKt.firstOrNull((List) $this$firstOrNull$iv) : null;
    HttpDataSource.InvalidResponseCodeException playerSource = firstOrNull;
    Integer statusCode = playerSource != null ? Integer.valueOf(playerSource.responseCode) : null;
    // A known status decides alone: a non-retryable one returns unset, and a retryable one backs
    // off without any exception-type check.
    if (statusCode != null && !isRetryableHttpStatus(statusCode.intValue())) {
      return -9223372036854775807L;
    }
    if (statusCode != null) {
      // Worked values: attempt 1 gives 500, 2 gives 1000, 3 gives 2000 and 4 gives 4000. Attempt 5
      // gives 8000, which is capped to 5000, and later attempts stay at 5000 because the shift is
      // clamped to 4.
      return Math.min(500L << RangesKt.coerceIn(attempt - 1, 0, 4), 5000L);
    }
    Collection $this$any$iv2 = causeChain;
    Iterator<Throwable> it2 = $this$any$iv2.iterator();
    while (true) {
      if (!it2.hasNext()) {
        matched = false;
        break;
      }
      Throwable element$iv2 = it2.next();
      // Without a status, only these transient network failures back off. Any other failure,
      // including a bare IOException, gets no retry.
      if ((element$iv2 instanceof SocketException) || (element$iv2 instanceof SocketTimeoutException) || (element$iv2 instanceof UnknownHostException) || (element$iv2 instanceof EOFException) || (Intrinsics.areEqual(element$iv2.getClass(), InterruptedIOException.class) && Intrinsics.areEqual(element$iv2.getMessage(), "timeout")) || ((element$iv2 instanceof SSLException) && SslErrors.isTransientTlsError((SSLException) element$iv2)) || (element$iv2 instanceof HttpDataSource.HttpDataSourceException)) {
        matched = true;
        break;
      }
    }
    if (!matched) {
      return -9223372036854775807L;
    }
    return Math.min(500L << RangesKt.coerceIn(attempt - 1, 0, 4), 5000L);
  }

  public static final long resolveRetryDelay(boolean isHttpMediaSource, Throwable failure, Function0<Long> normal) {
    Intrinsics.checkNotNullParameter(failure, "failure");
    Intrinsics.checkNotNullParameter(normal, "normal");
    // normal is invoked only when this check does not already return unset; for non-HTTP media
    // sources it always decides.
    if (isHttpMediaSource && isNetworkTimeoutOrServerError(failure)) {
      return -9223372036854775807L;
    }
    return ((Number) normal.invoke()).longValue();
  }

  /**
   * Security and transport failures are ruled out first and give false. Next, a known status
   * counts only if it is in the list, which holds 416 and 401/403/404/410 but not 408 or 429.
   * Without a status, a transient network or timeout exception counts. Unlike getRetryDelayMs,
   * PlaybackState is not included.
   */
  public static final boolean isNetworkTimeoutOrServerError(Throwable failure) {
    boolean matched;
    boolean isNetwork;
    Intrinsics.checkNotNullParameter(failure, "failure");
    List causeChain = getCauseChain(failure);
    Collection $this$any$iv = causeChain;
    Iterator<Throwable> it = $this$any$iv.iterator();
    while (true) {
      if (!it.hasNext()) {
        matched = false;
        break;
      }
      Throwable cause = it.next();
      if ((cause instanceof TransportException) || (cause instanceof TransportConfigPendingException) || (cause instanceof SecurityConfigUpdatedException) || ((cause instanceof SSLException) && !SslErrors.isTransientTlsError((SSLException) cause))) {
        isNetwork = true;
      } else {
        isNetwork = cause instanceof CertificateException;
      }
      if (!isNetwork) {
      } else {
        matched = true;
        break;
      }
    }
    if (matched) {
      return false;
    }
    Iterable $this$firstOrNull$iv = CollectionsKt.filterIsInstance(causeChain, HttpDataSource.InvalidResponseCodeException.class);
    HttpDataSource.InvalidResponseCodeException firstOrNull = $this$firstOrNull$iv instanceof List ? (HttpDataSource.InvalidResponseCodeException) CollectionsKt.firstOrNull((List) $this$firstOrNull$iv) : null;
    HttpDataSource.InvalidResponseCodeException playerSource = firstOrNull;
    Integer statusCode = playerSource != null ? Integer.valueOf(playerSource.responseCode) : null;
    if (statusCode != null) {
      return SetsKt.setOf(new Integer[]{401, 403, 404, 410, 416, 500, 502, 503, 504}).contains(statusCode);
    }
    Collection $this$any$iv2 = causeChain;
    Iterator<Throwable> it2 = $this$any$iv2.iterator();
    while (true) {
      if (!it2.hasNext()) {
        matched = false;
        break;
      }
      Throwable cause = it2.next();
      if ((cause instanceof SocketException) || (cause instanceof SocketTimeoutException) || (cause instanceof UnknownHostException) || (cause instanceof EOFException) || (Intrinsics.areEqual(cause.getClass(), InterruptedIOException.class) && Intrinsics.areEqual(cause.getMessage(), "timeout")) || ((cause instanceof SSLException) && SslErrors.isTransientTlsError((SSLException) cause))) {
        matched = true;
        break;
      } else {
        matched = false;
      }
    }
    return matched;
  }

  /**
   * Scans the SSL error's own bounded chain, the error itself included, for a
   * SocketTimeoutException or a bare InterruptedIOException with message "timeout". It also
   * accepts any message containing "timed out" or "etimedout" in any letter case; a null message
   * simply does not match.
   */
  public static final boolean isSslTimeout(SSLException error) {
    boolean matchesTimeout$iv$iv;
    List causeChain$iv = getCauseChain(error);
    Collection $this$any$iv$iv = causeChain$iv;
    Iterator<Throwable> it = $this$any$iv$iv.iterator();
    while (true) {
      if (!it.hasNext()) {
        matchesTimeout$iv$iv = false;
        break;
      }
      Throwable element$iv$iv = it.next();
      if ((element$iv$iv instanceof SocketTimeoutException) || (Intrinsics.areEqual(element$iv$iv.getClass(), InterruptedIOException.class) && Intrinsics.areEqual(element$iv$iv.getMessage(), "timeout"))) {
        matchesTimeout$iv$iv = true;
        break;
      }
      String str = element$iv$iv.getMessage();
      if (str == null) {
        matchesTimeout$iv$iv = false;
      } else {
        // Locale.ROOT keeps lowercasing independent of the device locale, so the ASCII substrings
        // below match reliably.
        String lowerMessage$iv = str.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerMessage$iv, "toLowerCase(...)");
        String str2 = lowerMessage$iv;
        // "etimedout" is checked separately because it lacks the space that "timed out" requires.
        if (StringsKt.contains((CharSequence) str2, (CharSequence) "timed out", false)) {
          matchesTimeout$iv$iv = true;
        } else {
          matchesTimeout$iv$iv = StringsKt.contains((CharSequence) str2, (CharSequence) "etimedout", false);
        }
      }
      if (!matchesTimeout$iv$iv) {
      } else {
        matchesTimeout$iv$iv = true;
        break;
      }
    }
    return matchesTimeout$iv$iv;
  }
}
