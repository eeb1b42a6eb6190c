/*
 * Drives the SDK's OAID lookup end to end under Robolectric. Each test fakes a device maker with
 * ShadowBuild and installs that maker's package in the shadow package manager. It then serves the
 * maker's identifier through a bound service stub or a registered content provider. bidWithAdId
 * opens a splash CAdView and reads the decrypted bid request that AdServerStub recorded, so the
 * adId checks cover the lookup and the building of the request together. The vendor
 * implementations are also called directly with a Result callback to check error paths. waitFor
 * idles the main looper, where binder connections and callbacks are delivered.
 */
package com.open.ad.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.open.ad.cloooud.api.CAdType;
import com.open.ad.cloooud.api.CAdView;
import com.open.ad.cloooud.api.listener.CAdViewListener;
import com.open.ad.device.oaid.OAIDException;
import com.open.ad.device.oaid.impl.CoolpadImpl;
import com.open.ad.device.oaid.impl.FreemeImpl;
import com.open.ad.device.oaid.impl.HonorImpl;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.DeviceInfo;
import com.open.ad.polyunion.IDeviceIdManager;
import com.open.ad.polyunion.IdsSupplier;
import com.open.ad.polyunion.OaidCallback;
import com.open.ad.stub.AdServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/** The device's OAID from each maker's provider reaching the (encrypted) bid request. */
@RunWith(RobolectricTestRunner.class)
public class OaidTest {
    /**
     * The component the Coolpad lookup is expected to bind; the shadow application hands the stub
     * IDeviceIdManager only to bindService calls that resolve to this name.
     */
    private static final ComponentName COOLPAD = new ComponentName("com.coolpad.deviceidsupport", "com.coolpad.deviceidsupport.DeviceIdService");
    private Application app;
    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // JUnit does not reset static fields between tests, so clearing DeviceInfo's answered and
        // adId keeps one test's identifier from leaking into the next.
        ReflectionHelpers.setStaticField(DeviceInfo.class, "answered", null);
        ReflectionHelpers.setStaticField(DeviceInfo.class, "adId", "");
        File dir = Files.createTempDirectory("oaid").toFile();
        File inventory = new File(dir, "inventory.json");
        // One slot, s1, which bidWithAdId requests; the stub server answers any other slot id with
        // an empty BidResponse.
        Files.write(inventory.toPath(), "{\"s1\":{\"bidId\":\"b1\",\"seatBid\":{\"bid\":[{\"id\":\"a1\",\"title\":\"t\"}]}}}".getBytes());
        server = AdServerStub.start(inventory, dir);
        // Points the SDK's bid requests at the local stub, so the CAdView in bidWithAdId posts to
        // it.
        AdHelper.setServerUrl(server.getBidUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void coolpadOaidReachesEncryptedBidRequest() throws Exception {
        ShadowBuild.setManufacturer("Coolpad");
        install("com.coolpad.deviceidsupport");
        // Coolpad's interface takes a package name; echoing it back lets the assertion check that
        // the SDK passes its own package.
        shadowOf(app).setComponentNameAndServiceForBindService(COOLPAD, new IDeviceIdManager.Stub() {
            @Override
            public String getOaid(String pkg) {
                return "cool-" + pkg;
            }
        });
        JSONObject body = bidWithAdId();
        assertEquals("cool-" + app.getPackageName(), body.getString("adId"));
        // Exactly one connection was unbound, so the lookup released the vendor service after
        // reading the id.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // The stand-in only decrypts a Base64 AES body, so a plain JSON body would not arrive at all.
        assertEquals("s1", body.getString("slotId"));
        assertEquals(app.getPackageName(), body.getString("pkg"));
        assertEquals(320, body.getInt("width"));
    }

    @Test
    public void freemeOaidReachesBidRequest() throws Exception {
        ShadowBuild.setManufacturer("Freeme");
        install("com.android.creator");
        // Freeme is bound by action plus package rather than by an explicit component, so the stub
        // binder is keyed on that intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("android.service.action.msa").setPackage("com.android.creator"),
                new ComponentName("com.android.creator", "com.android.creator.IdsService"),
                new IdsSupplier.Stub() {
                    @Override
                    public String getOaid() {
                        return "freeme-id";
                    }
                });
        assertEquals("freeme-id", bidWithAdId().getString("adId"));
    }

    @Test
    public void honorOaidReachesBidRequest() throws Exception {
        ShadowBuild.setManufacturer("HONOR");
        // Honor has no bound service here: the identifier client reads the provider registered by
        // registerIdentifier, and 0 means tracking is not limited.
        install(AdvertisingIdClient.VENDOR_PACKAGE);
        registerIdentifier("honor-id", 0);
        assertEquals("honor-id", bidWithAdId().getString("adId"));
    }

    @Test
    public void vendorPackageMissingMeansNoLookup() throws Exception {
        // Manufacturer and binding are set, but the vendor package is not installed, so the lookup
        // must not bind at all.
        ShadowBuild.setManufacturer("Coolpad");
        shadowOf(app).setComponentNameAndServiceForBindService(COOLPAD, new IDeviceIdManager.Stub() {
            @Override
            public String getOaid(String pkg) {
                return "cool-id";
            }
        });
        DeviceInfo.init(app);
        // Runs anything the SDK posted to the main thread before checking that no connection was
        // made.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        long start = System.currentTimeMillis();
        assertEquals("", CompletableFuture.supplyAsync(DeviceInfo::getAdId).get()); // a request thread does not wait
        // Under a second means getAdId returned its empty default without blocking.
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void failingOrRefusedServiceGivesError() throws Exception {
        // CoolpadImpl is constructed directly, which bypasses any choice by manufacturer; only the
        // installed package and the binding matter.
        install("com.coolpad.deviceidsupport");
        shadowOf(app).setComponentNameAndServiceForBindService(COOLPAD, new IDeviceIdManager.Stub() {
            @Override
            public String getOaid(String pkg) throws RemoteException {
                // A dead service must end in onOaidError with no oaid, not in onOaidReceived with
                // null.
                throw new RemoteException("service died");
            }
        });
        Result coolpad = new Result();
        new CoolpadImpl(app).fetchOaid(coolpad);
        waitFor(() -> coolpad.done);
        assertNull(coolpad.oaid);
        assertNotNull(coolpad.error);

        // Makes bindService return false for this action. No waitFor follows, so a refused binding
        // has to be reported before fetchOaid returns.
        shadowOf(app).declareActionUnbindable("android.service.action.msa");
        Result freeme = new Result();
        new FreemeImpl(app).fetchOaid(freeme);
        assertNull(freeme.oaid);
        assertNotNull(freeme.error);
    }

    @Test
    public void honorLimitedTrackingGivesErrorOnMainThread() throws Exception {
        install(AdvertisingIdClient.VENDOR_PACKAGE);
        // A value of 1 in limit_tracking becomes isLimitAdTrackingEnabled true in the identifier
        // client, which HonorImpl must turn into an error.
        registerIdentifier("honor-id", 1);
        HonorImpl honor = new HonorImpl(app);
        assertTrue(honor.isSupported());
        Result result = new Result();
        honor.fetchOaid(result);
        waitFor(() -> result.done);
        assertNull(result.oaid);
        assertNotNull(result.error);
        // Result.finish records the callback's thread, and Honor's error is required to arrive on
        // the main looper.
        assertTrue(result.onMainThread);
    }

    /** The first bid request after new CAdView(...); the vendor answers when the main looper next runs. */
    private JSONObject bidWithAdId() throws Exception {
        // setup() takes the activity through create, start and resume, giving CAdView a live
        // Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A dynamic proxy answers every CAdViewListener method with null, so no ad callback does
        // anything.
        new CAdView(activity, CAdType.SplashAd, "s1", 320, 480, (CAdViewListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CAdViewListener.class}, (proxy, method, args) -> null));
        waitFor(() -> !server.getBidRequests().isEmpty());
        // Exactly one bid request may be sent; that first recorded body is the one checked for
        // adId.
        assertEquals(1, server.getBidRequests().size());
        return new JSONObject(server.getBidRequests().get(0));
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Only the package's presence matters; AdvertisingIdClient.isAdvertisingIdAvailable, for
        // one, tests it with getPackageInfo.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Plays the vendor's identifier provider that the identifier client asks. */
    private static void registerIdentifier(final String id, final int limited) {
        // Registering under ID_URI's authority routes the identifier client's query here; every
        // query returns the same single row, whatever uri or projection is passed.
        ShadowContentResolver.registerProviderInternal(AdvertisingIdClient.ID_URI.getAuthority(), new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                // These column names must match the ones the identifier client reads with
                // getColumnIndexOrThrow.
                MatrixCursor cursor = new MatrixCursor(new String[]{"oaid", "limit_tracking"});
                cursor.addRow(new Object[]{id, limited});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s, idling the main looper between checks so that work the SDK posted
        // to it runs. A timeout returns quietly, leaving the caller's next assertion to fail.
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static class Result implements OaidCallback {
        /**
         * done and onMainThread are volatile because the callback may run on another thread while
         * waitFor polls. oaid and error are written before the volatile write of done, so a reader
         * that sees done as true also sees them.
         */
        volatile boolean done;
        volatile boolean onMainThread;
        String oaid;
        OAIDException error;

        @Override
        public void onOaidReceived(String oaid) {
            this.oaid = oaid;
            finish();
        }

        @Override
        public void onOaidError(OAIDException error) {
            this.error = error;
            finish();
        }

        private void finish() {
            // Set before done, so a poller that sees done also sees the thread check.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }
    }
}
