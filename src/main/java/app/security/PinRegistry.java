/*
 * Holds a fixed table of pinned entries. Each entry pairs one or more host names with a bundled
 * certificate resource, that file's expected SHA-256 hex digest and an OkHttp pin string. Most
 * regional hosts have both a current and a legacy entry, and one entry covers two hosts, so a
 * lookup can match several entries. pinsForUrl and buildCertificatePinner select entries by exact
 * host name. verifyUrl checks that every bundled certificate for a URL's host still hashes to its
 * expected value.
 */
package app.security;

import android.content.Context;

import com.alsavio.R;

import okhttp3.CertificatePinner;

import kotlin.collections.CollectionsKt;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class PinRegistry {
    /**
     * Legacy and current entries share a host, so a server presenting either certificate satisfies
     * OkHttp's pinning for that host.
     */
    private final PinnedHost euLegacyPin = new PinnedHost("eu.service.example", R.raw.eu_old,
            "F769BE1F26292D5D19A6E773B7262643F54438BD6C4A9E85D19DF28EA28DE5AB",
            "sha256/2w6G/tIogwGHfValnvnEAGMm3lHV7zudQhIdHy0XClA=");

    private final PinnedHost euPin = new PinnedHost("eu.service.example", R.raw.eu,
            "E707067BA5A9F31CD66E297E31F4C7FFACEF7980B47440A2E8E0B2437FAC5997",
            "sha256/atl6BWix53XD7jcoTPQGwVZ8hbhBEtiwAahEavHTAlg=");
    private final PinnedHost naLegacyPin = new PinnedHost("na.service.example", R.raw.na_old,
            "286C9A053F5266AAD38E7A25989AF302A0F82C81CA216FE1D8FF7ECC640F37B5",
            "sha256/lFOYUH1NLZluoA2eD1CTrMtG/kxuU2q9WZ89vPm3KGY=");
    private final PinnedHost naPin = new PinnedHost("na.service.example", R.raw.na,
            "8E1E79F2DE6E09478230CCAB9AD9E0F591DBDDC8E103E95938B1A97F3C073AAB",
            "sha256/z0Vp9S0uwd97K+/HopWQj22gcyhP9BKFkDi/O02+Cxc=");
    private final PinnedHost maPin = new PinnedHost("ma.service.example", R.raw.ma,
            "24BA2A1144099FD4D9E02D320DF576E87DE4361B3CEB7DF88E8DEC9E0E790E51",
            "sha256/1YiahIj5maX5siCTsv5hUYqQHVekv0MUFpzj5SjeKv8=");
    private final PinnedHost maLegacyPin = new PinnedHost("ma.service.example", R.raw.ma_old,
            "33B644DE26585191A6E3961AAFD813E4E4326A4F830AB0416A0DCBD8A8E8B073",
            "sha256/ruKgWdyNgPnZeJzZ8BAPkN5DJkdIFSX5BghRI0ft6+M=");
    private final PinnedHost meaLegacyPin = new PinnedHost("mea.service.example", R.raw.mea_old,
            "C02C6B679FC5B3DCD85501C30ED8351836471FE8823C9A68D51075B6195331C2",
            "sha256/LXaoiWTm++MugIxg9HacuwzjDzEVHbJRcQ3IPzw3gTs=");
    private final PinnedHost meaPin = new PinnedHost("mea.service.example", R.raw.mea,
            "D43BAA07F025F71368C05BDF103CB488EB56B5D4E4537297A14AA627E47876CA",
            "sha256/aDMqeW6P1BmxKRrOawVyvuCAgaycNsoD498TIE24fFI=");
    private final PinnedHost ksaLegacyPin = new PinnedHost("ksa.service.example", R.raw.ksa_old,
            "A9FDE5C95CB8E8E1FD2754431C1830BAA9F79BA3E11FF201BFA59916FB4BAF2A",
            "sha256/2aX9tMPFS+JAOGGQRguuiviLbZeS2ekIs+HXAHQhgMQ=");
    private final PinnedHost ksaPin = new PinnedHost("ksa.service.example", R.raw.ksa,
            "7C89305CCA68688CDB92804889195F30F831102042E8B863B434AAD59AB140DA",
            "sha256/+IYgIERLA9LSKy+jk0IaaJNiVQh0hij7YAGObhDywHg=");
    private final PinnedHost usPin = new PinnedHost("us.service.example", R.raw.us,
            "1D68D40AF7C4C98C0581A21792F76EDB8B67062178C3D1961CA4621F25D6112B",
            "sha256/RpctGk+gElgov6802I/HSTzinV38zTtamjf5Iwa/Ssw=");

    /**
     * Covers two hosts, so the ksa and mea hosts each match three entries.
     */
    private final PinnedHost edgePin = new PinnedHost(CollectionsKt.arrayListOf(new String[]{"ksa.service.example", "mea.service.example"}), R.raw.edge,
            "3DB480AFFE7788FA12BF5FD08D2F9A7AD234B204A11AFF8DD1D90EB97EB6D4A7",
            "sha256/q90LAYLibY/FZVrFukivU4MnfBCrEoSMCyVxfsmIu9k=");


    /**
     * Every lookup scans this list in order, which fixes the order of results and of pins added to
     * the builder.
     */
    private final ArrayList<PinnedHost> pins = CollectionsKt.arrayListOf(new PinnedHost[]
            {euLegacyPin, euPin, naLegacyPin, naPin, maLegacyPin, maPin, meaLegacyPin, meaPin, ksaLegacyPin, ksaPin, usPin, edgePin});

    /**
     * Matching is exact, case-sensitive string equality with URL.getHost(), so an unlisted or
     * differently cased host gets an empty list.
     */
    public final List<PinnedHost> pinsForUrl(URL url) {
        final String host = url.getHost();
        ArrayList<PinnedHost> matching = new ArrayList<>();
        for (PinnedHost pin : pins) {
            if (pin.getHosts().contains(host)) {
                matching.add(pin);
            }
        }
        return matching;
    }

    /**
     * Example: the ksa host gets three pins. A host with no entries gets an empty pinner, which
     * OkHttp lets through without pinning.
     */
    public final CertificatePinner buildCertificatePinner(String host) {
        ArrayList<PinnedHost> matching = new ArrayList<>();
        for (PinnedHost pin : pins) {
            if (pin.getHosts().contains(host)) {
                matching.add(pin);
            }
        }
        CertificatePinner.Builder builder = new CertificatePinner.Builder();
        for (PinnedHost pin : matching) {
            if (pin.getHosts().contains(host)) {
                builder.add(host, pin.getCertificatePin());
            }
        }
        return builder.build();
    }

    /**
     * Returns false at the first entry whose bundled file no longer matches its hash. A host with
     * no entries returns true, and an unparsable URL throws MalformedURLException.
     */
    public final boolean verifyUrl(Context context, String url) throws MalformedURLException {
        List<PinnedHost> pinnedHosts = pinsForUrl(new URL(url));
        boolean verify = true;
        for (PinnedHost pinned : pinnedHosts) {
            verify = pinned.verify(context);
            if (!verify) {
                return verify;
            }
        }
        return verify;

    }

}
