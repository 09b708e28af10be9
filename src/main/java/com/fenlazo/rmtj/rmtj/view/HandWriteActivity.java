/*
 * Shows a signature pad with back, clear and save actions. Save works only after the pad has been
 * touched. It writes the drawing to the signature file, puts the resulting Uri in the result
 * Intent with RESULT_OK, and closes. If nothing was drawn, a toast is shown and the screen stays
 * open.
 */
package com.fenlazo.rmtj.rmtj.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlazo.rmtj.rmtj.R;
import com.fenlazo.rmtj.rmtj.util.FileNames;
import com.fenlazo.rmtj.rmtj.widget.SignatureView;

import java.io.IOException;

/**
 * 手写签名界面
 */
public class HandWriteActivity extends Activity {
    private ImageButton backButton;
    private TextView titleText;
    private SignatureView signatureView;
    private TextView saveText, removeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_write);
        removeText = findViewById(R.id.remove_textview);
        saveText = findViewById(R.id.save_textview);
        titleText = findViewById(R.id.header_title);
        backButton = findViewById(R.id.back_img);
        signatureView = findViewById(R.id.view);
        titleText.setText(getString(R.string.handle_write));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against saving an untouched pad, which would produce a blank signature
                // file.
                if (signatureView.getTouched()) {
                    try {
                        Uri uri = signatureView.saveToFile(FileNames.SIGNATURE_FILE_NAME, true, 10);
                        Intent intent = new Intent(HandWriteActivity.this, MainActivity.class);
                        intent.setData(uri);
                        setResult(RESULT_OK, intent);
                        finish();
                    } catch (IOException e) {
                        // If saving fails, the trace is printed and the activity stays open
                        // without setting a result, so the user can try again.
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(HandWriteActivity.this, getResources().getString(R.string.no_handle_write), Toast.LENGTH_SHORT).show();
                }

            }
        });
        removeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Erases the drawing so the user can sign again before saving.
                signatureView.clear();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
