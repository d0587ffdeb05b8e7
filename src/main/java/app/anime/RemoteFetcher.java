/*
 * Sends one media request over HTTP and turns the reply into JSON. fetchEpisode builds a
 * MediaRequest from the clock's current value and hands a FetchTask to
 * CancellationScope.runWithActive. The task posts the body with the request's headers, reads the
 * response under a 20 MiB cap, checks send and read deadlines against the same clock, and passes
 * non-blank bytes to ResponseDecoder. active is polled between steps and a watch can cancel the
 * in-flight Call, so cancellation surfaces as CancellationException while other failures become
 * ApiErrorException.
 */
package app.anime;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class RemoteFetcher {
    /**
     * This value is passed to MediaRequest.Companion.create and later compared with the request's
     * send and read deadlines, so a replacement clock must keep the unit those deadlines use.
     */
    public final Function0<Long> clock;
    public final OkHttpClient http;

    public RemoteFetcher(OkHttpClient http, Function0<Long> clock) {
        Intrinsics.checkNotNullParameter(http, "http");
        Intrinsics.checkNotNullParameter(clock, "clock");
        this.clock = clock;
        OkHttpClient.Builder builder = http.newBuilder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // newBuilder leaves the caller's client untouched. The fetcher keeps its own client with
        // the settings chained here, so later changes to the passed client do not reach it.
        this.http = builder.d(4L, timeUnit).f(3L, timeUnit).Q(3L, timeUnit).T(3L, timeUnit).R(false).i(false).j(false).build();
    }

    public RemoteFetcher(OkHttpClient okHttpClient, Function0 function0, int i, DefaultConstructorMarker defaultMarker) {
        // Mask bit 1 substitutes a fresh OkHttpClient and bit 2 substitutes DefaultClock.
        this((i & 1) != 0 ? new OkHttpClient() : okHttpClient, (i & 2) != 0 ? DefaultClock.INSTANCE : function0);
    }

    public static final Function0<Long> access$getClock$p(RemoteFetcher fetcher) {
        return fetcher.clock;
    }

    public static final OkHttpClient access$getHttp$p(RemoteFetcher fetcher) {
        return fetcher.http;
    }

    public final JSONObject fetchEpisode(JSONObject data, String episode, ContentScope scope, boolean retryOnEmpty, Function2<? super String, ? super String, Unit> onEmptyModel, Function0<Boolean> active) {
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(episode, "episode");
        Intrinsics.checkNotNullParameter(scope, "scope");
        Intrinsics.checkNotNullParameter(active, "active");
        // Checked before the request is built, so an inactive caller never reads the clock or
        // creates a MediaRequest.
        if (!active.invoke().booleanValue()) {
            throw new CancellationException();
        }
        // retryOnEmpty is passed on as the task's strictMode, which reaches only
        // ResponseDecoder.decode.
        JSONObject result = (JSONObject) CancellationScope.INSTANCE.runWithActive(active, new FetchTask(MediaRequest.Companion.create(data, episode, scope, this.clock.invoke().longValue()), this, active, retryOnEmpty, onEmptyModel));
        return result;
    }

    public static final class FetchTask extends Lambda implements Function0<JSONObject> {
        public final Function0<Boolean> active;
        public final RemoteFetcher fetcher;
        public final Function2<? super String, ? super String, Unit> onEmptyModel;
        public final MediaRequest request;
        public final boolean strictMode;

        public FetchTask(MediaRequest request, RemoteFetcher fetcher, Function0<Boolean> active, boolean strictMode, Function2<? super String, ? super String, Unit> onEmptyModel) {
            super(0);
            this.request = request;
            this.fetcher = fetcher;
            this.active = active;
            this.strictMode = strictMode;
            this.onEmptyModel = onEmptyModel;
        }

        @Override
        public final JSONObject invoke() {
            try {
                // The body's media type comes from the request's content-type header. Every
                // header, that one included, is then copied onto the request.
                RequestBody requestBody = RequestBody.Companion.d(RequestBody.Companion, this.request.getBody(), MediaType.Companion.a((String) kotlin.collections.MapsKt.getValue(this.request.getHeaders(), "content-type")), 0, 0, 6, null);
                Request.Builder requestBuilder = new Request.Builder().i(this.request.getUrl()).g(requestBody);
                for (Object entryObject : this.request.getHeaders().entrySet()) {
                    Map.Entry entry = (Map.Entry) entryObject;
                    requestBuilder.d((String) entry.getKey(), (String) entry.getValue());
                }
                // The client comes from RelayDiagnostics.clientFor with the URL and the label
                // media_external. The watch holds a CallCanceller, giving CancellationScope a way
                // to cancel this call while it runs.
                Call callA = RelayDiagnostics.withDiagnostics(this.fetcher.http, this.request.getUrl().toString(), "media_external").newCall(requestBuilder.build());
                CancellationScope.CancellationWatch cancellationWatchWatch = CancellationScope.INSTANCE.watch(new CallCanceller(callA));
                try {
                    if (!this.active.invoke().booleanValue()) {
                        throw new CancellationException();
                    }
                    // The send deadline is checked once, just before execute, and a clock value
                    // equal to the deadline already counts as too late.
                    if (this.fetcher.clock.invoke().longValue() >= this.request.getSendDeadline()) {
                        throw new ApiErrorException(null, 1, null);
                    }
                    Response it = callA.execute();
                    byte[] sealedArray;
                    try {
                        Function0<Boolean> function0 = this.active;
                        if (!function0.invoke().booleanValue()) {
                            throw new CancellationException();
                        }
                        // Any status other than 200, or a missing body, throws ApiErrorException
                        // before any bytes are read.
                        if (it.code() != 200 || it.body() == null) {
                            throw new ApiErrorException(null, 1, null);
                        }
                        ResponseBody body = it.body();
                        Intrinsics.checkNotNull(body);
                        // Responses are limited to 20 MiB.
                        if (body.contentLength() > 20971520L) {
                            throw new ApiErrorException(null, 1, null);
                        }
                        InputStream input = body.byteStream();
                        try {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] array = new byte[8192];
                            while (true) {
                                // active is polled before each read of up to 8192 bytes, so a
                                // cancelled fetch stops before the next chunk.
                                if (!function0.invoke().booleanValue()) {
                                    throw new CancellationException();
                                }
                                int bytesRead = input.read(array);
                                if (bytesRead < 0) {
                                    sealedArray = out.toByteArray();
                                    break;
                                }
                                // An unknown length of -1 passes the early check, so the cap is
                                // enforced again while streaming. For example, with 20971000 bytes
                                // buffered, an 8192-byte read gives 20979192 > 20971520 and fails
                                // before writing.
                                if (out.size() + bytesRead > 20971520) {
                                    throw new ApiErrorException(null, 1, null);
                                }
                                out.write(array, 0, bytesRead);
                            }
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(input, th);
                            throw th;
                        }
                        // The stream and the response are both closed on success and on failure,
                        // and closeFinally attaches any close error to the original one.
                        CloseableKt.closeFinally(input, null);
                    } catch (Throwable th3) {
                        CloseableKt.closeFinally(it, th3);
                        throw th3;
                    }
                    CloseableKt.closeFinally(it, null);
                    Function0<Boolean> function02 = this.active;
                    if (!function02.invoke().booleanValue()) {
                        throw new CancellationException();
                    }
                    // The read deadline is checked after the whole body is in memory, so a slow
                    // download fails here even if every chunk arrived.
                    if (this.fetcher.clock.invoke().longValue() >= this.request.getReadDeadline()) {
                        throw new ApiErrorException(null, 1, null);
                    }
                    Intrinsics.checkNotNull(sealedArray);
                    // A body made only of tab, line feed, carriage return or space counts as empty.
                    int length = sealedArray.length;
                    // The scan stops at the first other byte and decodes the whole array. For
                    // example, a body of two spaces and a newline never reaches the decoder.
                    for (int index = 0; index < length; index++) {
                        byte b = sealedArray[index];
                        if (b != 9 && b != 10 && b != 13 && b != 32) {
                            JSONObject jSONObjectB = ResponseDecoder.INSTANCE.decode(sealedArray, this.request, this.strictMode, this.active);
                            return jSONObjectB;
                        }
                    }
                    throw new ApiErrorException("empty_response");
                } catch (Exception th5) {
                    // Cancellation wins over every other failure. The watch may rethrow first;
                    // otherwise an inactive caller or a CancellationException becomes a fresh
                    // CancellationException.
                    if (cancellationWatchWatch != null) {
                        cancellationWatchWatch.throwIfCancelled();
                    }
                    if (!this.active.invoke().booleanValue() || (th5 instanceof CancellationException)) {
                        throw new CancellationException();
                    }
                    RelayDiagnostics.recordFailure(th5);
                    // Failures other than ApiErrorException are recorded and then replaced by a
                    // new ApiErrorException built with its defaults, so callers see only that
                    // type.
                    if (!(th5 instanceof ApiErrorException)) {
                        throw new ApiErrorException(null, 1, null);
                    }
                    String codeA = ((ApiErrorException) th5).getCode();
                    List listG = kotlin.collections.SetsKt.setOf(new String[]{"empty_response", "empty_model"});
                    Iterable iterable = listG;
                    // For the empty_response and empty_model codes, onEmptyModel receives the
                    // episode and the code; other codes skip it. Either way, the original
                    // exception is rethrown afterwards.
                    if (kotlin.collections.CollectionsKt.contains(iterable, codeA)) {
                        try {
                            Function2<? super String, ? super String, Unit> function2 = this.onEmptyModel;
                            if (function2 != null) {
                                String episode = this.request.getEpisode();
                                Intrinsics.checkNotNull(codeA);
                                function2.invoke(episode, codeA);
                            }
                        } catch (Exception th6) {
                            // A failing callback is recorded and ignored, except that cancellation
                            // still becomes CancellationException and an InvalidResponseException
                            // replaces the original error.
                            if (!this.active.invoke().booleanValue() || (th6 instanceof CancellationException)) {
                                throw new CancellationException();
                            }
                            RelayDiagnostics.recordFailure(th6);
                            if (th6 instanceof InvalidResponseException) {
                                throw th6;
                            }
                        }
                        if (!this.active.invoke().booleanValue()) {
                            throw new CancellationException();
                        }
                    }
                    throw th5;
                } finally {
                    // The watch is closed on every path, including success, failure and
                    // cancellation.
                    if (cancellationWatchWatch != null) {
                        cancellationWatchWatch.close();
                    }
                }
            } catch (Throwable thrown) {
                // Rethrows any Throwable unchanged, checked ones included, since invoke declares
                // none.
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows a checked exception without declaring it.
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        public static final class CallCanceller extends FunctionReferenceImpl implements Function0<Unit> {
            public CallCanceller(Object obj) {
                // Bound reference to Call.cancel on the given call, so invoking it cancels that
                // call.
                super(0, obj, Call.class, "cancel", "cancel()V", 0);
            }

            public final void cancelCall() {
                ((Call) this.receiver).cancel();
            }

            @Override
            public Unit invoke() {
                cancelCall();
                return Unit.INSTANCE;
            }
        }
    }

    public static final class DefaultClock extends Lambda implements Function0<Long> {
        public static final DefaultClock INSTANCE = new DefaultClock();

        public DefaultClock() {
            super(0);
        }

        @Override
        public final Long invoke() {
            // Returns whole seconds since the epoch, truncated, so 1999 ms gives 1.
            return Long.valueOf(System.currentTimeMillis() / 1000);
        }
    }
}
