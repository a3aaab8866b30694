package com.torbera.sp;

import java.util.List;
import java.util.Locale;

/** Bağlantıların hangi uygulamaya ait olduğu ve rozet değişiminde bildirime ne olacağı. */
final class Rules {
    private Rules() {}

    /** Adres uygulamanın kendisi, bir takma adı ya da bunlardan birinin alt alanıysa true. */
    static boolean ownsHost(String host, String appHost, List<String> aliases) {
        if (host == null) return false;
        if (exactHost(host, appHost, aliases)) return true;
        if (host.endsWith("." + appHost.toLowerCase(Locale.ROOT))) return true;
        for (String a : aliases) if (host.endsWith("." + a)) return true;
        return false;
    }

    /** Adres uygulamanın kendisi ya da takma adlarından biri; alt alanlar sayılmaz. */
    static boolean exactHost(String host, String appHost, List<String> aliases) {
        return host != null && (host.equalsIgnoreCase(appHost) || aliases.contains(host));
    }

    /** AppNotifier.sync'in eylem kodu: 1 kaldır, 2 sesli göster, 3 sessiz yenile, 0 dokunma. */
    static int badge(int prev, int cur, boolean background) {
        if (cur == prev) return 0;
        if (cur == 0) return 1;
        return cur > prev && background ? 2 : 3;
    }
}
