/*
 * Lets the signed-in user change their nickname. onResume fills the field from the stored current
 * user, and the save menu item posts the new name with that user's token, closing with result code
 * 120 when the server reports no error.
 */
package com.peltarel.daoye.Activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.ApiClient;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.model.ApiConfig;
import com.peltarel.daoye.model.User;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class NicknameEditActivity extends BaseActivity2 {

    protected EditText nicknameInput;

    private void loadNickname() {
        // Reads the stored user on the UI thread; when none is stored, the field is left
        // unchanged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                User user = User.loadCurrent(NicknameEditActivity.this);
                if (user != null) nicknameInput.setText(user.getNickname());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname_edit);
        setToolbarTitle("更改名字");
        nicknameInput = (EditText) findViewById(R.id.et_nickname);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_with_save, menu);
        bindSaveMenuItem(menu, R.id.action_save);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The field is reloaded on every resume, so text typed before leaving is replaced by the
        // stored name.
        loadNickname();
    }

    @Override
    public void onSaveClicked(MenuItem item) {
        // With no stored current user, saving does nothing, not even show a message.
        final User user = User.loadCurrent(this);
        final String nickname = nicknameInput.getText().toString();

        if (user != null) {
            // Only empty text is rejected; a single space has length 1 and is sent.
            if (nickname == null || nickname.length() < 1) {
                showMessage("昵称至少应有一个字");
            } else {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ApiClient client = new ApiClient();
                            RequestParams params = new RequestParams();
                            params.put("nickname", nickname);
                            // The current user's token goes along with the new name.
                            params.put("daoye_token", user.getDaoyeToken());
                            client.post(ApiConfig.changeNicknameUrl, params, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    try {
                                        // An empty "error" sets result 120 and closes the screen,
                                        // while a non-empty one shows the server's message. A
                                        // reply without "error" throws and is only logged.
                                        if (AppHelper.isNullOrEmpty(response.getString("error"))) {
                                            setResult(120);
                                            finish();
                                        } else {
                                            showMessage(response.getString("error"));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
