// Stand-in for the browser: a signed package with a web activity and, unless plain, a Custom Tabs
// service that accepts sessions; it binds the app's trusted web activity service as that package.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;
import androidx.browser.trusted.TrustedWebActivityService;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

public class Browser extends CustomTabsService {
  public static final String PACKAGE = "org.example.browser";
  public static final int UID = 10_077;

  public static void install(boolean customTabs) {
    Application app = RuntimeEnvironment.getApplication();
    ShadowPackageManager packages = shadowOf(app.getPackageManager());
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    info.signingInfo = new SigningInfo();
    Signature[] signers = { new Signature("b70c5e7a") };
    shadowOf(info.signingInfo).setSignatures(signers);
    shadowOf(info.signingInfo).setPastSigningCertificates(signers);
    packages.installPackage(info);
    packages.setPackagesForUid(UID, PACKAGE);
    ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity");
    packages.addActivityIfNotPresent(activity);
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addDataScheme("http");
    packages.addIntentFilterForActivity(activity, web);
    if (!customTabs) return;
    ComponentName service = new ComponentName(PACKAGE, Browser.class.getName());
    packages.addServiceIfNotPresent(service);
    packages.addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
    shadowOf(app).setComponentNameAndServiceForBindService(service,
      Robolectric.setupService(Browser.class).onBind(new Intent(ACTION_CUSTOM_TABS_CONNECTION)));
  }

  public static ITrustedWebActivityService bind(TrustedWebActivityService service) {
    ShadowBinder.setCallingUid(UID);
    return ITrustedWebActivityService.Stub.asInterface(
      service.onBind(new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE)));
  }

  public static void notify(ITrustedWebActivityService service, String tag, int id, Notification notification,
      String channelName) throws RemoteException {
    Bundle args = new Bundle();
    args.putString("android.support.customtabs.trusted.PLATFORM_TAG", tag);
    args.putInt("android.support.customtabs.trusted.PLATFORM_ID", id);
    args.putParcelable("android.support.customtabs.trusted.NOTIFICATION", notification);
    args.putString("android.support.customtabs.trusted.CHANNEL_NAME", channelName);
    service.notifyNotificationWithChannel(args);
  }

  @Override protected boolean warmup(long flags) { return true; }
  @Override protected boolean newSession(CustomTabsSessionToken session) { return true; }
  @Override protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> others) { return true; }
  @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
  @Override protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) { return false; }
  @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri origin) { return false; }
  @Override protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) { return RESULT_FAILURE_DISALLOWED; }
  /**
   * Refuses every relationship check, while a Custom Tabs browser verifies the origin against its
   * Digital Asset Links and can accept it.
   */
  @Override protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) { return false; }
  @Override protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) { return false; }
}
