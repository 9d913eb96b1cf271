/*
 * Opens a deep link in a browser as a Trusted Web Activity. onCreate takes the URI from the
 * launching intent, or else from the activity's DEFAULT_URL meta-data. It collects every package
 * that handles plain http views and lets CustomTabsClient pick one with Custom Tabs support. With
 * none, the URI goes to the first browser as an ordinary view. Otherwise it binds that browser's
 * service, stores its Token in DelegateService's shared store, launches the trusted activity and
 * finishes.
 */
package app.support;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import java.util.ArrayList;
import java.util.List;

public class DeepLinkActivity extends Activity {
  private static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";
  private CustomTabsServiceConnection connection;

  protected Uri getDeepLinkUri() {
    Uri link = getIntent().getData();
    if (link != null) return link;
    // With no data on the intent, the activity must declare the DEFAULT_URL meta-data, and a
    // missing own component becomes an unchecked IllegalStateException.
    try {
      return Uri.parse(getPackageManager()
        .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA)
        .metaData.getString(DEFAULT_URL));
    } catch (PackageManager.NameNotFoundException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Uri uri = getDeepLinkUri();
    List<String> browsers = new ArrayList<>();
    for (ResolveInfo info : getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), 0)) {
      browsers.add(info.activityInfo.packageName);
    }
    String provider = CustomTabsClient.getPackageName(this, browsers);
    if (provider == null) {
      Intent view = new Intent(Intent.ACTION_VIEW, uri);
      // With an empty list the view intent gets no package, so the system picks the handler.
      if (!browsers.isEmpty()) view.setPackage(browsers.get(0));
      startActivity(view);
      finish();
      return;
    }
    connection = new CustomTabsServiceConnection() {
      @Override
      public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        // The token is saved before launch so that DelegateService's getTokenStore hands back this
        // provider's Token when the browser later binds.
        DelegateService.tokenStore(DeepLinkActivity.this).store(Token.create(provider, getPackageManager()));
        new TrustedWebActivityIntentBuilder(uri).build(client.newSession(null))
          .launchTrustedWebActivity(DeepLinkActivity.this);
        finish();
      }

      @Override public void onServiceDisconnected(ComponentName name) {}
    };
    CustomTabsClient.bindCustomTabsService(this, provider, connection);
  }

  @Override
  protected void onDestroy() {
    // connection stays null when the fallback path returned early, so unbind runs only after a
    // bind was attempted.
    if (connection != null) unbindService(connection);
    super.onDestroy();
  }
}
