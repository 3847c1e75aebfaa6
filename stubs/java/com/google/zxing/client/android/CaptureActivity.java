// Stand-in for the zxing Android scanner screen (com.google.zxing.client.android.CaptureActivity).
// There is no camera here: the code is typed into an EditText (id android.R.id.edit) and confirmed with
// the OK button (id android.R.id.button1). The text goes back to the caller with RESULT_OK as the "data"
// extra, together with the "filtro" extra the caller passed in; back leaves with RESULT_CANCELED.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("QR code");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText code = new EditText(this);
        code.setId(android.R.id.edit);
        code.setHint("QR code");
        code.setSingleLine(true);
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = code.getText().toString().trim();
                if (text.isEmpty()) {
                    return;
                }
                Intent result = new Intent();
                result.putExtra("data", text);
                result.putExtra("filtro", getIntent().getStringExtra("filtro"));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        layout.addView(code);
        layout.addView(ok);
        setContentView(layout);
    }
}
