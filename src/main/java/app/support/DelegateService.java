/*
 * Keeps one Trusted Web Activity Token in private SharedPreferences, Base64-encoded with no line
 * wraps under the key token. The service and DeepLinkActivity both reach it through tokenStore.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityService;

public class DelegateService extends TrustedWebActivityService {
  private static final String PREFS_NAME = "trustedWebActivity";

  @Override
  public TokenStore getTokenStore() {
    return tokenStore(this);
  }

  static TokenStore tokenStore(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return new TokenStore() {
      @Override public void store(Token token) {
        // putString with null removes the key, so a later load returns null.
        prefs.edit()
          .putString("token", token == null ? null : Base64.encodeToString(token.serialize(), Base64.NO_WRAP))
          .apply();
      }

      @Override public Token load() {
        String token = prefs.getString("token", null);
        return token == null ? null : Token.deserialize(Base64.decode(token, Base64.NO_WRAP));
      }
    };
  }
}
