/*
 * Downloads an app update, checks it and hands it to the system installer. remember stores a
 * download id and an expected SHA-256. install first makes sure the app may request package
 * installs, then on a background thread copies the download, hashes it and compares the package
 * name, minimum Android level, version code and signer against the running app. Only a copy that
 * passes is moved to VerifiedUpdateProvider.checked and offered to the installer. Outcomes are
 * saved as a "result" text in private preferences, so status can show the last message after the
 * screen is recreated.
 */
package club.obriro.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class UpdateSupport {

    /**
     * Request codes passed to startActivityForResult, one for the installer and one for the
     * install-permission settings screen, so the two results can be told apart.
     */
    static final int INSTALL = 85;
    static final int ALLOW_INSTALL = 86;

    /**
     * Allows one verification at a time: install sets it before starting the worker thread, and
     * the worker's finally block clears it.
     */
    private static final AtomicBoolean verifying = new AtomicBoolean();

    /**
     * Holds the keys "download" (DownloadManager id), "sha256" (expected lowercase hex digest) and
     * "result" (last message shown).
     */
    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("verified-update", Activity.MODE_PRIVATE);
    }

    /**
     * Clears "result" so that status reports the live state of this new download instead of an
     * older message.
     */
    static void remember(Activity activity, long downloadId, String expectedHash) {
        prefs(activity).edit()
                .putLong("download", downloadId)
                .putString("sha256", expectedHash)
                .putString("result", "")
                .apply();
    }

    /**
     * A stored result message comes first. With none, a missing id (stored as -1) gives an empty
     * string, and otherwise the DownloadManager row decides the text. Any state other than
     * successful or failed, such as pending or paused, gets the "still downloading" text.
     */
    static String status(Activity activity) {
        String remembered = prefs(activity).getString("result", "");
        if (!remembered.isEmpty()) return remembered;
        long id = prefs(activity).getLong("download", -1);
        if (id < 0) return "";
        try (Cursor cursor = ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE))
                .query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) {
                return "Файл загрузки не найден. Скачайте обновление повторно.";
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                return "Обновление скачано. Нажмите «Установить скачанное обновление».";
            }
            if (status == DownloadManager.STATUS_FAILED) {
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                return "Загрузка не завершена, код Android: " + reason + ". Скачайте повторно.";
            }
            return "Обновление скачивается. После завершения нажмите кнопку установки.";
        } catch (Exception ignored) {
            return "Не удалось прочитать состояние загрузки. Проверьте системный менеджер загрузок.";
        }
    }

    static void install(Activity activity) {
        // Without this permission the method only shows a dialog and returns. The user must press
        // the button again after granting it.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                .setMessage("Android требует разрешить установку обновлений из X Легион. "
                    + "Разрешите её в следующем окне, вернитесь и снова нажмите кнопку установки.")
                .setPositiveButton("Открыть настройки", (dialog, which) -> {
                    try {
                        activity.startActivityForResult(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())), ALLOW_INSTALL);
                    } catch (ActivityNotFoundException ignored) {
                        message(activity, "Экран разрешения недоступен. Откройте настройки Android → Установка неизвестных приложений.");
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
            return;
        }

        long id = prefs(activity).getLong("download", -1);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // getUriForDownloadedFile returns null unless the download finished successfully, so a
        // running or failed download ends up in the status message below.
        Uri apk = id < 0 ? null : manager.getUriForDownloadedFile(id);
        if (apk == null) {
            message(activity, status(activity).isEmpty() ? "Сначала скачайте обновление." : status(activity));
            return;
        }
        // A second press while a check is running is dropped without a message.
        if (!verifying.compareAndSet(false, true)) return;

        new Thread(() -> {
            // Uses one fixed name in the cache directory, so each run overwrites the previous
            // partial copy.
            File verified = new File(activity.getCacheDir(), "verified-update.apk");
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = activity.getContentResolver().openInputStream(apk);
                     OutputStream output = new FileOutputStream(verified)) {
                    // A null stream becomes an IOException with no message, which the handler
                    // below turns into the generic retry text.
                    if (input == null) throw new IOException();
                    byte[] buffer = new byte[16_384];
                    long copied = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        copied += read;
                        // Caps the copy at 100 * 1024 * 1024 = 104,857,600 bytes. The count is
                        // checked after each read, so even one byte over the cap aborts.
                        if (copied > 100L * 1024 * 1024) throw new IOException();
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                }
                StringBuilder hex = new StringBuilder();
                // Each byte is masked to 0..255 and printed as two lowercase digits, for example
                // -1 becomes "ff". The stored hash must use the same 64-character lowercase form
                // to match.
                for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                String expectedHash = prefs(activity).getString("sha256", "");
                if (!hex.toString().equals(expectedHash)) {
                    throw new Exception("Файл не совпал с опубликованной сборкой. "
                            + "Скачайте обновление повторно.");
                }

                // From API 28 signer data comes from signingInfo, and on older versions from the
                // signatures field. The same choice is repeated for version codes and signers
                // below.
                int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES;
                PackageManager packages = activity.getPackageManager();
                PackageInfo update = packages.getPackageArchiveInfo(verified.getPath(), signatureFlags);
                PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), signatureFlags);
                if (update == null || !activity.getPackageName().equals(update.packageName)) {
                    throw new Exception("Это не обновление X Легион.");
                }
                if (update.applicationInfo != null && update.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
                    throw new Exception("Для этой сборки нужна более новая версия Android.");
                }
                long installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? installed.getLongVersionCode() : installed.versionCode;
                long updateVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? update.getLongVersionCode() : update.versionCode;
                // The version code must be strictly higher. An equal version is rejected like an
                // older one.
                if (updateVersion <= installedVersion) {
                    throw new Exception("Эта или более новая версия уже установлена.");
                }

                Signature[] installedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
                Signature[] updateSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? update.signingInfo.getApkContentsSigners() : update.signatures;
                // Both packages must report exactly one signer, and the two certificates must be
                // byte-for-byte equal. A multi-signer APK therefore never passes.
                if (installedSigners == null || updateSigners == null
                        || installedSigners.length != 1 || updateSigners.length != 1
                        || !Arrays.equals(installedSigners[0].toByteArray(), updateSigners[0].toByteArray())) {
                    throw new Exception("Подпись обновления отличается. Установка остановлена; сообщите разработчику.");
                }
                // The installer reads this checked copy, not the download, which may change after the check.
                if (!verified.renameTo(VerifiedUpdateProvider.checked(activity))) throw new IOException();

                // The dialog and the activity launch must run on the UI thread, not on the worker.
                activity.runOnUiThread(() -> {
                    try {
                        prefs(activity).edit().putString("result", "").apply();
                        // The read grant lets the installer open the content URI. The ClipData
                        // carries the same URI so the grant reaches it. EXTRA_RETURN_RESULT asks
                        // the installer to report its outcome, which result then reads.
                        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                                .setData(VerifiedUpdateProvider.CHECKED).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .putExtra(Intent.EXTRA_RETURN_RESULT, true);
                        install.setClipData(ClipData.newRawUri("Обновление X Легион", VerifiedUpdateProvider.CHECKED));
                        activity.startActivityForResult(install, INSTALL);
                    } catch (ActivityNotFoundException | SecurityException ignored) {
                        message(activity, "Android не открыл установщик. Откройте APK из загрузок или передайте разработчику модель телефона и версию Android.");
                    }
                });
            } catch (Exception error) {
                // Messages that are null or at most 20 characters, such as the bare IOExceptions
                // above, are replaced by generic retry text. Longer ones, including the checks'
                // own messages, are shown as they are.
                String reason = error.getMessage();
                activity.runOnUiThread(() -> message(activity,
                    reason == null || reason.length() <= 20
                            ? "Не удалось проверить APK. Скачайте файл повторно." : reason));
            } finally {
                // The working copy is removed on every path; one that passed has already moved.
                verified.delete();
                // Cleared last, after the working copy is deleted, so a new run cannot start while
                // this one's file is still being removed.
                verifying.set(false);
            }
        }, "verify-club-update").start();
    }

    /**
     * Handles the installer's outcome. If the data carries EXTRA_INSTALL_RESULT, that integer is
     * appended as " Код Android: N." after the failure text.
     */
    static void result(Activity activity, int resultCode, Intent data) {
        // The installer is done with the checked copy; another try checks the download again.
        VerifiedUpdateProvider.checked(activity).delete();
        String code = data != null && data.hasExtra(Intent.EXTRA_INSTALL_RESULT)
                ? " Код Android: " + data.getIntExtra(Intent.EXTRA_INSTALL_RESULT, 0) + "." : "";
        message(activity, resultCode == Activity.RESULT_OK
                ? "Обновление установлено."
                : "Установка не завершена или отменена." + code
                    + " Файл сохранён; можно повторить установку. Если окно исчезает, передайте модель телефона, версию Android и этот текст разработчику.");
    }

    /**
     * The text is saved before any visibility check, so status returns it later even when no
     * dialog can be shown now.
     */
    static void message(Activity activity, String text) {
        prefs(activity).edit().putString("result", text).apply();
        // A screen that is gone has no window for a dialog; the next one shows the text as its status.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity).setTitle("Обновление X Легион").setMessage(text)
            .setPositiveButton("Понятно", null).show();
    }
}
