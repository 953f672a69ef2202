/*
 * Robolectric tests that drive MainActivity through its intent, its two views and activity
 * results. Shadows of DownloadManager, ContentResolver and PackageManager stand in for real
 * downloads and APKs. Helpers set a download's status, register the bytes it yields, and describe
 * the archive the package manager reports for the copy. They also wait for the background check
 * thread before draining the main looper. Each test then reads the status line, the latest dialog
 * and the next activity started for result.
 */
package club.obriro.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the expected sha256 sent with the link; the tests treat the bytes from ABC_BYTES as
     * matching it and "abd" as not matching.
     */
    private static final String ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
    private static final Supplier<InputStream> ABC_BYTES = () -> new ByteArrayInputStream("abc".getBytes());
    private static final String DOWNLOADING = "Обновление скачивается. После завершения нажмите кнопку установки.";
    private static final Uri LINK = Uri.parse("https://example.com/update.apk");
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Builds and fully starts a new activity, replacing controller and activity. A null link gives
     * an intent with no data, so nothing is enqueued.
     */
    private void start(Uri link) {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().setData(link).putExtra("sha256", ABC)).setup();
        activity = controller.get();
    }

    private DownloadManager downloads() {
        return (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
    }

    private ViewGroup views() {
        // Child 0 of the content frame is the activity's LinearLayout; its child 0 is the status
        // TextView and its child 1 is the install Button.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String shown() {
        return ((TextView) views().getChildAt(0)).getText().toString();
    }

    private String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private long remembered() {
        // Returns the id stored in the "verified-update" preferences, or -1 when none has been
        // stored.
        return activity.getSharedPreferences("verified-update", 0).getLong("download", -1);
    }

    private long downloaded(int status) {
        // Sets the given status on the shadow request for the remembered id and returns that id,
        // so callers can pass it straight to getUriForDownloadedFile.
        shadowOf(shadowOf(downloads()).getRequest(remembered())).setStatus(status);
        return remembered();
    }

    private void tapInstall() throws InterruptedException {
        views().getChildAt(1).performClick();
        checked();
    }

    private static void checked() throws InterruptedException {
        // The check runs on a thread named verify-club-update. Joining it before idling lets
        // whatever it leaves for the main thread run before the assertions.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("verify-club-update")) thread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SigningInfo signedBy(String hex) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(hex)});
        return info;
    }

    /** The started download is complete with these bytes, and the device reads its copy as a changed next build. */
    private void ready(Supplier<InputStream> bytes, Consumer<PackageInfo> change) {
        // The status is set to successful first, because the bytes must be registered on the URI
        // of the downloaded file.
        Uri file = downloads().getUriForDownloadedFile(downloaded(DownloadManager.STATUS_SUCCESSFUL));
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(file, bytes);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The installed app and the default update share package name and signer 0102, and version
        // code 2 is accepted as the next build. Each test case then uses change to break one of
        // these.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signingInfo = signedBy("0102");
        PackageInfo update = new PackageInfo();
        update.packageName = activity.getPackageName();
        update.setLongVersionCode(2);
        update.applicationInfo = new ApplicationInfo();
        update.signingInfo = signedBy("0102");
        change.accept(update);
        // The package manager reports this info for the archive at the cache path
        // verified-update.apk.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(
                new File(activity.getCacheDir(), "verified-update.apk").getPath(), update);
    }

    @Test
    public void linkStartsItsDownloadOnlyOnFirstCreate() {
        start(LINK);
        assertEquals(LINK, shadowOf(shadowOf(downloads()).getRequest(remembered())).getUri());
        assertEquals(ABC, activity.getSharedPreferences("verified-update", 0).getString("sha256", ""));
        // recreate passes a saved state, so the re-created activity does not enqueue again.
        // start(null) adds an activity with no link, so one request remains in total.
        controller.recreate();
        start(null);
        assertEquals(1, shadowOf(downloads()).getRequestCount());
    }

    @Test
    public void statusFollowsTheDownload() {
        start(null);
        assertEquals("", shown());
        start(LINK);
        assertEquals(DOWNLOADING, shown());
        downloaded(DownloadManager.STATUS_SUCCESSFUL);
        controller.pause().resume();
        assertEquals("Обновление скачано. Нажмите «Установить скачанное обновление».", shown());
        downloaded(DownloadManager.STATUS_FAILED);
        controller.pause().resume();
        // A failed download shows its reason code, expected here as 0.
        assertEquals("Загрузка не завершена, код Android: 0. Скачайте повторно.", shown());
        // Id 999 names no request, so the status says the file was not found.
        UpdateSupport.remember(activity, 999, ABC);
        controller.pause().resume();
        assertEquals("Файл загрузки не найден. Скачайте обновление повторно.", shown());
    }

    @Test
    public void verifiedUpdateOpensTheInstallerAndItsResultIsShown() throws Exception {
        start(LINK);
        ready(ABC_BYTES, update -> { });
        tapInstall();
        IntentForResult installer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.getAction());
        assertEquals(UpdateSupport.INSTALL, installer.requestCode);
        // The installer reads the checked copy, whatever becomes of the download afterwards.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(
                downloads().getUriForDownloadedFile(remembered()), () -> new ByteArrayInputStream("abd".getBytes()));
        try (InputStream given = activity.getContentResolver().openInputStream(installer.intent.getData())) {
            assertEquals("abc", new String(given.readAllBytes()));
        }

        shadowOf(activity).receiveResult(installer.intent, Activity.RESULT_OK, null);
        assertEquals("Обновление установлено.", shown());
        assertEquals("Обновление установлено.", dialog());
        // A cancelled result that carries EXTRA_INSTALL_RESULT puts that code into the status;
        // without data the code part is left out.
        shadowOf(activity).receiveResult(installer.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra(Intent.EXTRA_INSTALL_RESULT, 3));
        assertTrue(shown().startsWith("Установка не завершена или отменена. Код Android: 3. Файл сохранён"));
        shadowOf(activity).receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
        assertTrue(shown().startsWith("Установка не завершена или отменена. Файл сохранён"));
        // A new link starts a new download, and the status goes back to the downloading message
        // instead of the earlier install outcome.
        start(LINK);
        assertEquals(DOWNLOADING, shown());
    }

    @Test
    public void withoutPermissionTheDialogOpensThisPackagesUnknownSourcesScreen() throws Exception {
        start(LINK);
        // The tap comes while the download is still running, yet the permission dialog is what
        // appears.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        tapInstall();
        assertTrue(dialog().contains("Разрешите её в следующем окне"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(Uri.parse("package:club.obriro.demo"), settings.intent.getData());
        assertEquals(UpdateSupport.ALLOW_INSTALL, settings.requestCode);
        downloaded(DownloadManager.STATUS_SUCCESSFUL);
        // Returning from settings after the download has succeeded refreshes the status to
        // "downloaded".
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals("Обновление скачано. Нажмите «Установить скачанное обновление».", shown());
    }

    @Test
    public void installNeedsAFinishedDownload() throws Exception {
        start(null);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With no download remembered, the install dialog asks to download first; with one still
        // running, it repeats the downloading status.
        tapInstall();
        assertEquals("Сначала скачайте обновление.", dialog());
        start(LINK);
        tapInstall();
        assertEquals(DOWNLOADING, dialog());
    }

    /**
     * Runs one refused case on the current activity, with ready replacing the bytes and archive
     * info each time. The refusal must be both the dialog text and the stored status, and no
     * activity may be started for result.
     */
    private void refused(Supplier<InputStream> bytes, Consumer<PackageInfo> change, String why) throws Exception {
        ready(bytes, change);
        tapInstall();
        assertTrue(dialog(), dialog().startsWith(why));
        assertEquals(dialog(), UpdateSupport.status(activity));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void installRefusesAnythingButThisAppsNextBuildWithItsSigner() throws Exception {
        start(LINK);
        // A refusal that comes after the screen is gone shows no dialog on it, and is kept as the status.
        ready(() -> new ByteArrayInputStream("abd".getBytes()), update -> { });
        views().getChildAt(1).performClick();
        // Destroying the activity before checked() joins the thread makes the refusal arrive with
        // no screen to show it on.
        controller.pause().stop().destroy();
        checked();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(UpdateSupport.status(activity).startsWith("Файл не совпал с опубликованной"));
        start(LINK);
        refused(() -> new ByteArrayInputStream("abd".getBytes()), update -> { }, "Файл не совпал с опубликованной");
        refused(ABC_BYTES, update -> update.packageName = "org.other", "Это не обновление");
        // Version code 1 is expected to be refused as not newer than the installed build.
        refused(ABC_BYTES, update -> update.setLongVersionCode(1), "Эта или более новая версия");
        // A minSdkVersion of 99 is above the test device's SDK level.
        refused(ABC_BYTES, update -> update.applicationInfo.minSdkVersion = 99, "Для этой сборки нужна");
        // Signer 0103 differs from the installed app's 0102.
        refused(ABC_BYTES, update -> update.signingInfo = signedBy("0103"), "Подпись обновления отличается");
        refused(() -> new InputStream() {
            // This is one byte over 100 MiB: 100 × 1024 × 1024 + 1 = 104857601 zero bytes, which
            // are expected to end in the could-not-check refusal.
            long left = 100L * 1024 * 1024 + 1;
            @Override public int read() { return left-- > 0 ? 0 : -1; }
            @Override public int read(byte[] buffer, int offset, int length) {
                // Returns at most what is left and -1 once left reaches 0, so a reader sees
                // exactly that many bytes.
                length = (int) Math.min(length, left);
                left -= length;
                return length > 0 ? length : -1;
            }
        }, update -> { }, "Не удалось проверить APK");
    }
}
