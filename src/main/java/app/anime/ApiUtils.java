/*
 * Helpers for API calls: a feature-flag list sent by the client, a retry loop that stops once the
 * caller is no longer active, and a response check. The retry loop reports every failure before
 * deciding what to do, and it turns any failure seen while inactive into a cancellation.
 */
package app.anime;

import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public abstract class ApiUtils {

    /**
     * 构造客户端声明支持的能力标识列表。
     */
    public static final JSONArray buildFeatureList(boolean hgUpstream, boolean bvcVvdec) {
        // The list always starts with the fallback flag, and hgUpstream picks one of two mutually
        // exclusive entries. For example, (true, true) gives fallback, pd-dual-track-v1 and
        // bvc2-vvdec-v1.
        JSONArray array = new JSONArray();
        array.put("node-upstream-fallback-v1");
        if (!hgUpstream) {
            array.put("client-upstream-hg-v1");
        }
        if (hgUpstream) {
            array.put("pd-dual-track-v1");
        }
        if (bvcVvdec) {
            array.put("bvc2-vvdec-v1");
        }
        return array;
    }

    /**
     * 在 active 为真时执行 operation：瞬时错误额外重试一次，可重试错误累计到第 3 次时抛出；
     * 不再活跃或被取消时抛出 [CancellationException]。
     */
    public static final Object retryWhileActive(Function0 active, Function0 operation) {
        Intrinsics.checkNotNullParameter(active, "active");
        Intrinsics.checkNotNullParameter(operation, "operation");
        boolean usedTransientRetry = false;
        int attempts = 0;
        while (((Boolean) active.invoke()).booleanValue()) {
            try {
                return operation.invoke();
            } catch (Exception e) {
                RelayDiagnostics.report(e);
                if (!((Boolean) active.invoke()).booleanValue() || (e instanceof CancellationException)) {
                    throw new CancellationException();
                }
                // The first TransientException loops again without being counted. A second one
                // falls through to the counted path below.
                if ((e instanceof TransientException) && !usedTransientRetry) {
                    usedTransientRetry = true;
                } else {
                    if (!(e instanceof RetryableException)) {
                        if (!(e instanceof ApiErrorException) || !kotlin.collections.CollectionsKt.contains((Iterable) kotlin.collections.SetsKt.setOf(new String[]{"empty_response", "empty_model"}), ((ApiErrorException) e).getCode())) {
                            throw e;
                        }
                    }
                    // Counted failures share one budget, and the third one is rethrown. For
                    // example, transient, retryable, retryable, retryable ends after four calls
                    // with the last exception thrown.
                    attempts++;
                    if (attempts >= 3) {
                        throw e;
                    }
                }
            }
        }
        // Reached when active is false before a call, including before the first one, so operation
        // may never run at all.
        throw new CancellationException();
    }

    /**
     * 响应非空，且在要求校验时通过播放解析的校验。
     */
    public static final boolean isValidResponse(JSONObject object, boolean minRecommended) throws InvalidResponseException {
        // Null is never valid. With minRecommended false any non-null object passes; otherwise the
        // resolver's check decides, and that check may throw.
        return object != null && (!minRecommended || PlaybackResolveClient.Companion.readRefreshSource(object));
    }
}
