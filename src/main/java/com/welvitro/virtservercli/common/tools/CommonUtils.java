/*
 * Static helpers shared by the commands: four printers and two checks. The message and info
 * printers write to standard output, while the warning and error printers write to standard error.
 * The checks ask VirtServer whether it uses OIDC and whether the current user is an admin.
 */
package com.welvitro.virtservercli.common.tools;

import com.welvitro.virtservercli.client.ApiClient;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.VirtServerApi;

import java.util.HashMap;
import java.util.Map;

public class CommonUtils {

    private CommonUtils() { }

    public static void printMessage(String message) {
        System.out.println(message);
    }

    public static void printInfo(String message) {
        System.out.println(message);
    }

    public static void printWarning(String message) {
        System.err.println(message);
    }

    public static void printError(String message) {
        System.err.println(message);
    }

    public static boolean isOidcEnable(VirtServerApi api) {
        // Compared exactly, so only the lowercase value oidc counts as enabled.
        return "oidc".equals(api.getIam().get("connectionType"));
    }

    public static boolean checkOidcAdmin(VirtServerApi api) throws ApiException {
        ApiClient apiClient = api.getApiClient();
        // Reads the current user through the API's client; a non-2xx answer propagates as an
        // ApiException.
        Map<String, Object> currentUser = apiClient.<Map<String, Object>>execute(apiClient.buildCall("/users/current", "GET",
                null, null, new HashMap<>(), null, new String[]{}, null), Map.class).getData();
        // The role is compared ignoring case, so Admin and ADMIN both pass.
        return "admin".equalsIgnoreCase((String) currentUser.get("role"));
    }
}
