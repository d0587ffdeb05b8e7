/*
 * Chooses a build variant from a device's reported ABIs and lists the settings screens that can
 * enable package installs. selectAbi$default reads Build.SUPPORTED_ABIS when no array is passed,
 * and otherwise hands over to selectAbi. The ABI helpers and the intent builder share no state.
 */
package app.tv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class InstallUtils {
    /**
     * Passes each entry through kotlin.text.StringsKt.H0 and lowercases it with Locale.ROOT. It then searches the
     * whole list for a 64-bit ARM alias before any 32-bit one, so list order does not matter. For
     * example, {"armeabi-v7a", "arm64-v8a"} gives "arm64-v8a", {"x86", "armv7"} gives
     * "armeabi-v7a", and {"x86_64"} or a null or empty array gives "universal". No x86 name is
     * ever returned.
     */
    public static final String selectAbi(String[] deviceAbis) {
        String[] safeAbis = deviceAbis != null ? deviceAbis : new String[0];
        List<String> normalized = new ArrayList<>(safeAbis.length);
        for (String item : safeAbis) {
            String trimmed = kotlin.text.StringsKt.trim(item).toString();
            Locale ROOT = Locale.ROOT;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(ROOT, "ROOT");
            String str = trimmed.toLowerCase(ROOT);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(str, "toLowerCase(...)");
            normalized.add(str);
        }
        boolean found = false;
        if (!normalized.isEmpty()) {
            for (String abi : normalized) {
                if (kotlin.jvm.internal.Intrinsics.areEqual(abi, "arm64-v8a") || kotlin.jvm.internal.Intrinsics.areEqual(abi, "arm64") || kotlin.jvm.internal.Intrinsics.areEqual(abi, "aarch64")) {
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            return "arm64-v8a";
        }
        // found is still false here, because the first search returns as soon as it is set.
        if (!normalized.isEmpty()) {
            for (String abi : normalized) {
                if (kotlin.jvm.internal.Intrinsics.areEqual(abi, "armeabi-v7a") || kotlin.jvm.internal.Intrinsics.areEqual(abi, "armv7") || kotlin.jvm.internal.Intrinsics.areEqual(abi, "armeabi")) {
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            return "armeabi-v7a";
        }
        return "universal";
    }

    public static /* synthetic */ String selectAbi$default(String[] deviceAbis, int mask, Object marker) {
        // Without an explicit array, the device's supported ABIs are used; a failure yields null.
        if ((mask & 1) != 0) {
            Object result;
            try {
                result = Build.SUPPORTED_ABIS;
            } catch (Throwable e) {
                result = null;
            }
            deviceAbis = (String[]) ((result == null) ? null : result);
        }
        return selectAbi(deviceAbis);
    }

    /**
     * Returns the screens most specific first: this app's unknown-sources page, this app's details
     * page, security settings, then the main settings screen. Each intent gets the same launch
     * flags.
     */
    public static final List<Intent> getInstallSettingsIntents(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        List intents = kotlin.collections.CollectionsKt.createListBuilder();
        // The per-app unknown-sources screen exists only from API 26, so on older devices the list
        // starts with the app details screen.
        if (Build.VERSION.SDK_INT >= 26) {
            Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + context.getPackageName())).addFlags(268435456);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
            intents.add(intent);
        }
        Intent intent2 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + context.getPackageName())).addFlags(268435456);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(intent2, "addFlags(...)");
        intents.add(intent2);
        Intent intent3 = new Intent("android.settings.SECURITY_SETTINGS").addFlags(268435456);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(intent3, "addFlags(...)");
        intents.add(intent3);
        Intent intent4 = new Intent("android.settings.SETTINGS").addFlags(268435456);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(intent4, "addFlags(...)");
        intents.add(intent4);
        return kotlin.collections.CollectionsKt.build(intents);
    }
}
