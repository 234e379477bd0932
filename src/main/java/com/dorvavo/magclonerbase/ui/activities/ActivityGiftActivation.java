/*
 * The button takes the trimmed code and checks that it is not empty and that a network is
 * available. It then sends the code, with this app's magazine, to the store API. While the request
 * runs, the progress view shows and the button is disabled, so a second tap can't send it again.
 * The success and error listeners both hide the progress view before they report anything.
 */
package com.dorvavo.magclonerbase.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;

/**
 * Redeems a gift code for this title on the signed-in account. A redeemed code returns 3003 under
 * request code 1001, so the store screen that started it reloads its issues and subscriptions.
 */
public class ActivityGiftActivation extends BaseActivity {

    private EditText codeField;
    private Button redeemButton;
    private View progress;

    public static void start(Fragment fragment) {
        // Started through the fragment, so the result comes back to that fragment's
        // onActivityResult and not to the hosting activity's.
        fragment.startActivityForResult(new Intent(fragment.getActivity(), ActivityGiftActivation.class), 1001);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_activation);
        setUpToolbar();
        getSupportActionBar().setTitle(R.string.restore_pm_gift_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        codeField = (EditText) findViewById(R.id.gift_edittext_code);
        progress = findViewById(R.id.gift_progress);
        redeemButton = (Button) findViewById(R.id.gift_button_redeem);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeem();
            }
        });
    }

    private void redeem() {
        // Trimming makes a code of only spaces count as missing: "   " becomes "" and shows the
        // missing-code toast without any request being made.
        String code = codeField.getText().toString().trim();
        if (code.equals("")) {
            Toast.makeText(this, R.string.gift_error_missing_code, Toast.LENGTH_LONG).show();
        } else if (!DeviceUtils.isNetworkAvailable(this)) {
            DialogHelper.showNoInternetAlert(this);
        } else {
            showProgress(true);
            MagazineStoreApi.getInstance(this).useGiftCode(this, code, AppHelper.createMagazine(this), new Response.Listener<BaseJsonResponse>() {
                @Override
                public void onResponse(BaseJsonResponse response) {
                    showProgress(false);
                    // A null or unsuccessful reply is reported as an invalid code, and the screen
                    // stays open for another try. Only a transport failure shows the connection
                    // alert instead.
                    if (response != null && response.success) {
                        Toast.makeText(ActivityGiftActivation.this, R.string.gift_success, Toast.LENGTH_LONG).show();
                        // The result is set before finish so that the starting fragment receives
                        // it when this screen closes.
                        setResult(3003);
                        finish();
                    } else {
                        Toast.makeText(ActivityGiftActivation.this, R.string.gift_error_invalid_code, Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    showProgress(false);
                    DialogHelper.showConnectionAlert(ActivityGiftActivation.this);
                }
            });
        }
    }

    /**
     * The one place that switches the busy state; both request listeners call it with false.
     */
    private void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        redeemButton.setEnabled(!show);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
