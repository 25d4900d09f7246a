/*
 * Stand-in for the licence service (DotLicense.asmx) that the app's registration and licence screens call,
 * written for this app. It always refuses: SetGuid, SetDemoKey, UpdateValidator and DecKey answer "false"
 * (the main service's cf_update_license refuses as well, see PosService). No key is ever made or accepted.
 *
 * PosService answers these methods on any path, so the licence URL may simply point at it. This class can also
 * listen on a port of its own:
 *     java -cp target/classes:<sqlite-jdbc jar>:<gson jar> server.LicenseService 8086
 */
package server;

import java.util.Set;

import com.sun.net.httpserver.HttpServer;

public final class LicenseService {
    /** The licence web methods the app calls. */
    static final Set<String> METHODS = Set.of("SetGuid", "SetDemoKey", "UpdateValidator", "DecKey");

    private LicenseService() {
    }

    static boolean handles(String method) {
        return METHODS.contains(method);
    }

    /** The licence service's answer: always a refusal. */
    static String answer(String method) {
        return "false";
    }

    /** Listens on 127.0.0.1:port (0 = any free port); stop it with stop(0). */
    public static HttpServer start(int port) throws Exception {
        return PosService.listen(port, (method, params) -> {
            if (!handles(method)) throw new PosService.Fault("soap:Client", "Unknown web method " + method);
            return answer(method);
        });
    }

    public static void main(String[] args) throws Exception {
        HttpServer http = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println("LicenseService (always refuses) on 127.0.0.1:" + http.getAddress().getPort());
    }
}
