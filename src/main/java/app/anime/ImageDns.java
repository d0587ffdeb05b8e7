/*
 * Wraps another Dns and returns its answer only when it holds between 1 and 64 addresses, all of
 * which DohResolver.Companion.isPublicAddress accepts.
 */
package app.anime;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import okhttp3.Dns;

public final class ImageDns implements Dns {
    private final Dns delegate;

    public ImageDns(Dns delegate) {
        this.delegate = delegate;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List lookup(String hostname) throws UnknownHostException {
        List addresses = delegate.lookup(hostname);
        // Rejects empty or oversized answers and any non-public address.
        boolean publicOnly = !addresses.isEmpty()
                && addresses.size() <= 64
                && !addresses.isEmpty()
                && ((List<InetAddress>) addresses).stream().allMatch(DohResolver.Companion::isPublicAddress);
        // A rejected answer is reported as UnknownHostException, so callers see an ordinary lookup
        // failure instead of the addresses.
        if (!publicOnly) {
            throw new UnknownHostException("Image DNS did not return only public addresses");
        }
        return addresses;
    }
}
