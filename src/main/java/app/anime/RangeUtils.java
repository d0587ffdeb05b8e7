/*
 * Reads the start of a ranged stream into memory and works out the stream's full length from what
 * the read saw. readFully drives the caller's open, read and cancellation callbacks, then asks
 * resolveTotalLength. That method prefers the total from a Content-Range header and falls back on
 * the byte counts. parseContentRangeTotal and resolveLength do the number work, with -1 meaning
 * unknown throughout.
 */
package app.anime;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public abstract class RangeUtils {
    // An unset second argument (-1) becomes what is left of the known total after the first argument.
    public static final long resolveLength(long requestedLength, long requestedPosition, long resolvedEnd) {
        // Examples: (100, 50, 1000) returns 50; (100, -1, 1000) returns 900; (2000, -1, 1000) is
        // clamped to 0; (100, -1, -1) returns -1.
        if (requestedPosition != -1) {
            requestedLength = requestedPosition;
        } else if (resolvedEnd >= 0) {
            requestedLength = RangesKt.coerceAtLeast(resolvedEnd - requestedLength, 0L);
        } else {
            requestedLength = -1;
        }
        return requestedLength;
    }

    public static final long parseContentRangeTotal(String contentRange) {
        if (contentRange != null && !StringsKt.isBlank(contentRange)) {
            int slashIndex = kotlin.text.StringsKt.lastIndexOf(contentRange, '/', StringsKt.getLastIndex(contentRange), false);
            // A negative slashIndex, or one at the last character, leaves no text to parse and
            // gives -1.
            if (slashIndex >= 0 && slashIndex != StringsKt.getLastIndex(contentRange)) {
                String substring = contentRange.substring(slashIndex + 1);
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                String total = kotlin.text.StringsKt.trim(substring).toString();
                // An asterisk means the server did not state a complete length, reported here as
                // -1.
                if (Intrinsics.areEqual(total, "*")) {
                    return -1;
                }
                Long totalValue = StringsKt.toLongOrNull(total);
                if (totalValue != null) {
                    // Negative and unparsable totals are also reported as -1, so callers only need
                    // to test for a value of at least 0.
                    if (totalValue.longValue() < 0) {
                        totalValue = null;
                    }
                    if (totalValue != null) {
                        return totalValue;
                    }
                }
                return -1;
            }
            return -1L;
        }
        return -1;
    }

    public static final ReadResult readFully(int bytesToRead, final Function2<? super Long, ? super Long, Pair<Long, Map<String, List<String>>>> openRange, Function3<? super byte[], ? super Integer, ? super Integer, Integer> readChunk, Function0<Unit> ensureActive) {
        Intrinsics.checkNotNullParameter(openRange, "openRange");
        Intrinsics.checkNotNullParameter(readChunk, "readChunk");
        Intrinsics.checkNotNullParameter(ensureActive, "ensureActive");
        // One open covers the whole prefix, at position 0 with length bytesToRead.
        Pair opened = openRange.invoke(0L, Long.valueOf(bytesToRead));
        final long length = ((Number) opened.getFirst()).longValue();
        Map headers = (Map) opened.getSecond();
        byte[] buffer = new byte[bytesToRead];
        int offset = 0;
        while (offset < bytesToRead) {
            ensureActive.invoke();
            // Each call asks for at most 32768 bytes, so a full 1048576-byte prefix takes at least
            // 32 reads.
            int r = readChunk.invoke(buffer, Integer.valueOf(offset), Integer.valueOf(Math.min(32768, bytesToRead - offset))).intValue();
            if (r == -1) {
                break;
            }
            // A return of 0, or any negative value other than -1, fails the check; otherwise the
            // loop would never advance.
            if (r <= 0) {
                throw new IllegalStateException("Check failed.");
            }
            offset += r;
        }
        // One more cancellation check after the loop, so a job cancelled during the last read
        // still throws before a result is built.
        ensureActive.invoke();
        long totalLength = resolveTotalLength(length, offset, bytesToRead, headers);
        // The copy is trimmed to the bytes actually read.
        byte[] data = Arrays.copyOf(buffer, offset);
        Intrinsics.checkNotNullExpressionValue(data, "copyOf(...)");
        return new ReadResult(data, totalLength);
    }

    public static final long resolveTotalLength(long prefixLength, int bytesRead, int total, Map<String, ? extends List<String>> responseHeaders) {
        Object found;
        Intrinsics.checkNotNullParameter(responseHeaders, "responseHeaders");
        Iterator it = responseHeaders.entrySet().iterator();
        while (true) {
            found = null;
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            Map.Entry candidate = (Map.Entry) next;
            // Stops at the first header entry whose key passes the check against Content-Range.
            if (kotlin.text.StringsKt.equals((String) candidate.getKey(), "Content-Range", true)) {
                found = next;
                break;
            }
        }
        Map.Entry entry = (Map.Entry) found;
        String contentRange = null;
        if (entry != null) {
            List values = (List) entry.getValue();
            if (values != null) {
                contentRange = (String) kotlin.collections.CollectionsKt.firstOrNull(values);
            }
        }
        long totalFromHeader = parseContentRangeTotal(contentRange);
        // A total from the header always wins, whatever the byte counts say.
        if (totalFromHeader >= 0) {
            return totalFromHeader;
        }
        // Fewer bytes than requested means the stream ended early. For example, 500000 bytes read
        // of 1048576 gives 500000.
        if (bytesRead < total) {
            return bytesRead;
        }
        // Otherwise, the length that open reported is used only when it exceeds the request. A
        // full read where open reported exactly 1048576 leaves the total at -1.
        if (prefixLength > total) {
            return prefixLength;
        }
        return -1L;
    }
}
