// Stand-in for the sign-in services (Google Play services' sign-in screen, the Facebook app or its login page).
package com.briribex.android.signhere.run;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * Stands in for the sign-in services that play-services-auth and facebook-login hand over to: it
 * answers the screen that the library started for a result ({@code SignInHubActivity},
 * {@code FacebookActivity}) as the service would for the account named. The token it hands out
 * has the JWT form (header.claims.signature) with the claims {@code sub}, {@code email} and
 * {@code name}, as a Google ID token has; it carries no signature, which nothing here could check.
 */
public final class SignInService {
    private SignInService() { }

    /** "google" or "facebook" for a sign-in screen of their libraries, else null. */
    public static String providerOf(Intent intent) {
        String cls = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (cls.equals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity")) return "google";
        if (cls.startsWith("com.facebook.") && (cls.endsWith(".FacebookActivity") || cls.endsWith(".CustomTabMainActivity"))) return "facebook";
        return null;
    }

    /** The token that names the account. */
    public static String token(String email, String name) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String claims = new com.google.gson.Gson().toJson(java.util.Map.of("sub", "sub-" + email.toLowerCase(java.util.Locale.ROOT), "email", email, "name", name));
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** The result that the service's screen gives for [request] when the account signs in. */
    public static Intent answer(Intent request, String email, String name) throws Exception {
        String token = token(email, name);
        Intent result = new Intent();
        if ("google".equals(providerOf(request))) {
            // GoogleSignInAccount(version, id, idToken, email, displayName, photoUrl, serverAuthCode,
            // expirationTimeSecs, obfuscatedIdentifier, grantedScopes, givenName, familyName)
            Class<?> account = Class.forName("com.google.android.gms.auth.api.signin.GoogleSignInAccount");
            Constructor<?> c = account.getDeclaredConstructor(int.class, String.class, String.class, String.class, String.class,
                    Uri.class, String.class, long.class, String.class, List.class, String.class, String.class);
            c.setAccessible(true);
            List<Scope> scopes = new ArrayList<>(List.of(new Scope("openid"), new Scope("email"), new Scope("profile")));
            Object signedIn = c.newInstance(3, "sub-" + email, token, email, name, null, null,
                    System.currentTimeMillis() / 1000 + 3600, "sub-" + email, scopes, name, null);
            result.putExtra("googleSignInAccount", (Parcelable) signedIn);
            result.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        } else {
            Bundle asked = request.getBundleExtra("com.facebook.LoginFragment:Request");
            Object loginRequest = asked.getParcelable("request");
            String appId = (String) call(loginRequest, "getApplicationId");
            @SuppressWarnings("unchecked")
            java.util.Set<String> permissions = (java.util.Set<String>) call(loginRequest, "getPermissions");
            Date in60Days = new Date(System.currentTimeMillis() + 60L * 86_400_000L);
            com.facebook.AccessToken accessToken = new com.facebook.AccessToken(token, appId, "sub-" + email, permissions, null, null,
                    com.facebook.AccessTokenSource.WEB_VIEW, in60Days, new Date(), in60Days);
            Method create = Class.forName("com.facebook.login.LoginClient$Result")
                    .getDeclaredMethod("createTokenResult", loginRequest.getClass(), com.facebook.AccessToken.class);
            create.setAccessible(true);
            result.putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, loginRequest, accessToken));
        }
        return result;
    }

    private static Object call(Object target, String getter) throws Exception {
        Method m = target.getClass().getDeclaredMethod(getter);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
