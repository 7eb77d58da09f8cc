/*
 * Pass-through launch screen that shows a layout, then on start either closes at once or forwards
 * to SetUserActivity, updating the shared Config.active value on the way.
 */
package com.dorlarex.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dorlarex.util.Config;

public class LoginActivity extends Activity {
    private Toast toast;//提示

    /**
     * Toast提示
     */
    private void showToast(CharSequence msg) {
        if (toast == null) {
            toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // At -2 the screen closes before the login id is even checked.
        if (Config.active == -2) {
            finish();
            return;
        }
        // A stored login id sets active to 1 and closes; otherwise SetUserActivity is opened first
        // and this screen closes behind it.
        if (!Config.isLoginidEmpty(this)) {
            Config.active = 1;
            finish();
        } else {
            startActivity(new Intent(this, SetUserActivity.class));
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {//返回键或后退键
        // Back sets active to -1 before closing, a value distinct from the 1 set on a found login.
        Config.active = -1;
        finish();
    }
}
