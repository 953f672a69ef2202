/*
 * Shows an update status line above an install button. On a first create whose intent carries a
 * link, it enqueues that link with the system DownloadManager and gives the download id and the
 * intent's sha256 extra to UpdateSupport. The install button and all status text go through
 * UpdateSupport.
 */
package club.obriro.demo;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MainActivity extends Activity {

    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        Button install = new Button(this);
        install.setText("Установить скачанное обновление");
        install.setOnClickListener(view -> UpdateSupport.install(this));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(status);
        layout.addView(install);
        setContentView(layout);
        // The update link comes with the intent; a re-created activity keeps the download it started.
        if (savedInstanceState == null && getIntent().getData() != null) {
            long id = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE))
                    .enqueue(new DownloadManager.Request(getIntent().getData()));
            UpdateSupport.remember(this, id, getIntent().getStringExtra("sha256"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status is re-read on each resume, so a download that finished or failed while the
        // screen was away shows up.
        status.setText(UpdateSupport.status(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the installer's result is passed on, but the status is re-read after any result.
        // That is how returning from the unknown-sources settings screen shows a download that has
        // since finished.
        if (requestCode == UpdateSupport.INSTALL) UpdateSupport.result(this, resultCode, data);
        status.setText(UpdateSupport.status(this));
    }
}
