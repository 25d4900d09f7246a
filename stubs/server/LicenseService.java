/*
 * Stand-in for the licence service (DotLicense.asmx) that the app's registration and licence screens call,
 * written for this app. It always refuses: SetGuid, SetDemoKey, UpdateValidator, DecKey and LogInstall answer
 * "false" (the main service's cf_update_license refuses as well, see PosService). No key is ever made or accepted.
 * PosService answers these methods on any path, so the licence URL points at it.
 */
package server;

import java.util.Set;

public final class LicenseService {
    /** The licence web methods the app calls. */
    static final Set<String> METHODS = Set.of("SetGuid", "SetDemoKey", "UpdateValidator", "DecKey", "LogInstall");

    private LicenseService() {
    }

    static boolean handles(String method) {
        return METHODS.contains(method);
    }

    /** The licence service's answer: always a refusal. */
    static String answer(String method) {
        return "false";
    }
}
