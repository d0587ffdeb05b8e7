package app.anime;

import android.content.Context;

import app.session.ClientRuntimeConfig;

import java.security.MessageDigest;
import java.util.Arrays;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

/**
 * [DeviceFingerprint] 把版本信息、应用标识、内容范围与身份拼接后派生为 SHA-256 十六进制指纹。
 */
public final class DeviceFingerprint {
    public static final Factory FACTORY = new Factory(null);

    public final Function0 contextIdProvider;
    public final Function0 deviceInfoProvider;
    public final ContentScope contentScope;

    public DeviceFingerprint(Function0 contextIdProvider, Function0 deviceInfoProvider, ContentScope contentScope, DefaultConstructorMarker defaultConstructorMarker) {
        this(contextIdProvider, deviceInfoProvider, contentScope);
    }

    public DeviceFingerprint(Function0 contextIdProvider, Function0 deviceInfoProvider, ContentScope contentScope) {
        this.contextIdProvider = contextIdProvider;
        this.deviceInfoProvider = deviceInfoProvider;
        this.contentScope = contentScope;
    }

    /**
     * 以 \0 连接 "v3"、两个提供方的值、内容范围缓存键与 identity，返回其 SHA-256 指纹。
     *
     * @param identity 参与指纹计算的身份字符串。
     * @return 小写十六进制的指纹。
     */
    public final String fingerprint(String identity) {
        Intrinsics.checkNotNullParameter(identity, "identity");
        return FACTORY.sha256Hex(kotlin.collections.CollectionsKt.joinToString(kotlin.collections.CollectionsKt.listOfNotNull(new String[]{"v3", (String) this.contextIdProvider.invoke(), (String) this.deviceInfoProvider.invoke(), this.contentScope.cacheKey(), identity}), "\u0000", "", "", -1, "...", null));
    }

    /**
     * 创建 [DeviceFingerprint] 并提供 SHA-256 十六进制编码。
     */
    public static final class Factory {
        public Factory() {
        }

        public final String sha256Hex(String str) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(str.getBytes(Charsets.UTF_8));
                Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
                return kotlin.collections.ArraysKt.joinToString(digest, "", "", "", -1, "...", DeviceFingerprint.ByteToHex.INSTANCE);
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        }

        public final DeviceFingerprint create(Context context, ContentScope contentScope) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(contentScope, "contentScope");
            return new DeviceFingerprint(DeviceFingerprint.DeviceInfoProvider.INSTANCE, new Function0() {
                @Override
                public final String invoke() {
                    String identity;
                    identity = AppIdentity.INSTANCE.getIdentity(context);
                    return identity;
                }
            }, contentScope, null);
        }

        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        // 不声明受检异常地原样重新抛出
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * 把单个字节格式化为两位小写十六进制。
     */
    public static final class ByteToHex extends Lambda implements Function1 {
        public static final ByteToHex INSTANCE = new ByteToHex();

        public ByteToHex() {
            super(1);
        }

        @Override
        public Object invoke(Object obj) {
            return toHex(((Number) obj).byteValue());
        }

        public final CharSequence toHex(byte b) {
            return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(b & 0xFF)}, 1));
        }
    }

    /**
     * 提供 "版本号:版本名" 形式的客户端版本信息。
     */
    public static final class DeviceInfoProvider extends Lambda implements Function0 {
        public static final DeviceInfoProvider INSTANCE = new DeviceInfoProvider();

        public DeviceInfoProvider() {
            super(0);
        }

        @Override
        public final String invoke() {
            ClientRuntimeConfig config = ClientRuntimeConfig.reader.getConfig();
            return config.getVersionCode() + ":" + config.getVersionName();
        }
    }
}
