/*
 * Lets the user type text and opens QRPictureActivity with it under the extra "qrcode_generrate",
 * where it is encoded into a QR image. onCreate binds the input, generate and back views, then
 * setupListeners attaches the click handlers; the generate handler skips navigation on empty
 * input. getResources pins the font scale to 1 so the layout does not follow the system font size
 * setting.
 */
package com.ralrotro.qrcode;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvivel.umlibrary.EventReporter;
import com.dt.h5toolbox.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 生成二维码
 */
public class GenerateActivity extends AppCompatActivity {

    private EditText contentInput;
    private TextView generateButton;
    private ImageView backButton;

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != 1) {
            Configuration defaultConfiguration = new Configuration();
            defaultConfiguration.setToDefaults();
            resources.updateConfiguration(defaultConfiguration, resources.getDisplayMetrics());
        }

        return resources;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the font scale reset from getResources when the system font size changes while
        // this screen is open.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate);

        contentInput = findViewById(R.id.write_content);
        generateButton = findViewById(R.id.btn_generate);
        backButton = findViewById(R.id.back);
        setupListeners();
    }

    private void setupListeners() {
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = contentInput.getText().toString();
                // Empty input opens nothing and sends no content event, but the create_click event
                // below is tracked on every tap.
                if (!content.isEmpty()) {
                    Intent intent = new Intent(GenerateActivity.this, QRPictureActivity.class);
                    intent.putExtra("qrcode_generrate", content);
                    startActivity(intent);

                    Map<String, String> map = new HashMap<>();
                    map.put("content", content);
                    EventReporter.INSTANCE.trackEventWithMap(GenerateActivity.this, "content", map);
                }

                EventReporter.INSTANCE.trackEvent(GenerateActivity.this, "create_click");
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GenerateActivity.this.finish();
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }
}
