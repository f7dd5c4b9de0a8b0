/*
 * Shows the current user's nickname, avatar and global id, and keeps them current. onResume
 * redraws from the locally stored user. fetchProfile pulls the server copy using the user's token,
 * saves it and redraws. Tapping the avatar picks one image with a square JPEG crop, uploads it as
 * multipart, and refetches on success. Returning from the nickname editor with result 120 also
 * refetches. Network work starts on background threads through AsyncTask.execute, and view updates
 * are routed back through runOnUiThread.
 */
package com.peltarel.daoye.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.ApiClient;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.model.ApiConfig;
import com.peltarel.daoye.model.User;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.wq.photo.widget.PickConfig;
import com.yalantis.ucrop.UCrop;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONObject;

public class ProfileSettingActivity extends BaseActivity {


    private RoundedImageView avatarView;
    private TextView nicknameText;
    private TextView globalIdText;


    /**
     * Posts to the UI thread so background callbacks can call this directly. It does nothing when
     * no user is stored locally.
     */
    private void refreshProfileView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                User user = User.loadCurrent(ProfileSettingActivity.this);
                if (user != null) {
                    nicknameText.setText(user.getNickname());
                    Picasso.with(ProfileSettingActivity.this).load(user.getAvatarUrlOrDefault()).into(avatarView);
                    globalIdText.setText(user.getGlobalId());
                }
            }
        });
    }

    /**
     * Without a stored user there is no token, so nothing is requested.
     */
    private void fetchProfile(){
        final User user=User.loadCurrent(this);
        if(user==null){
            return;
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiClient client = new ApiClient();
                    RequestParams params = new RequestParams();
                    params.put("daoye_token", user.getDaoyeToken());
                    client.post(ApiConfig.userInfoWithTokenUrl, params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            try {
                                // An empty "error" field means success. getString throws if the
                                // key is absent, and that is caught below, so a response without
                                // "error" changes nothing.
                                if (AppHelper.isNullOrEmpty(response.getString("error"))) {
                                    // The user object is overwritten from the response and
                                    // persisted before the redraw, so later onResume calls show
                                    // the same data.
                                    User.fillFromJson(user, response);
                                    user.save();
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshProfileView();
                                        }
                                    });
                                } else {
                                    // Server-reported errors are shown to the user, and the stored
                                    // profile is left unchanged.
                                    showMessage(response.getString("error"));
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    });
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the first picked path is uploaded.
        if (resultCode == RESULT_OK && requestCode == PickConfig.PICK_REQUEST_CODE) {
            // Picked paths arrive under the "data" extra. A null or empty list skips the upload,
            // and no progress is shown.
            ArrayList<String> paths = intent.getStringArrayListExtra("data");
            if (paths != null && paths.size() > 0) {
                final String imagePath = paths.get(0);

                // Progress is shown before the background work and hidden at its end on every
                // path, including exceptions.
                showProgress("正在上传新头像");

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpClient httpClient = new DefaultHttpClient();
                            HttpPost httpPost = new HttpPost(ApiConfig.uploadAvatarUrl);
                            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                            // The multipart body carries the token as text part "daoye_token" and
                            // the image as file part "avatar_file". If no user is stored, this
                            // throws, and the catch below reports it as an upload failure.
                            entityBuilder.addTextBody("daoye_token", User.loadCurrent(ProfileSettingActivity.this).getDaoyeToken());
                            FileBody imgBody = new FileBody(new File(imagePath));
                            entityBuilder.addPart("avatar_file", imgBody);
                            httpPost.setEntity(entityBuilder.build());
                            HttpResponse response = httpClient.execute(httpPost);

                            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                            // Only the first line of the response body is parsed, so the JSON must
                            // arrive on a single line.
                            String jsonString = br.readLine();
                            br.close();
                            JSONObject jsonResp = new JSONObject(jsonString);
                            if (AppHelper.isNullOrEmpty(jsonResp.getString("error"))) {

                                // On success the profile is refetched so the new avatar URL is
                                // loaded; fetchProfile runs its own background request.
                                fetchProfile();

                                showMessage("头像上传完成");
                            } else {
                                showMessage("头像上传失败，请检查网络后再试");
                            }

                        } catch (Exception e) {

                            showMessage("头像上传失败，请检查网络后再试");
                        }
                        hideProgress();
                    }
                });

            }
        } else if (resultCode == 120) {
            fetchProfile();
        }
    }

    /**
     * Sets UCrop to JPEG at quality 80 with a 1024 maximum bitmap size, then configures a
     * single-image picker with a camera button and a square crop. The picked path is expected back
     * in onActivityResult under PickConfig.PICK_REQUEST_CODE.
     */
    public void onAvatarTapped(View v) {
        // 配置选项
        UCrop.Options option = new UCrop.Options();
        option.setCompressionFormat(Bitmap.CompressFormat.JPEG);//压缩后保存的格式
        option.setCompressionQuality(80);//压缩质量
        option.setMaxBitmapSize(1024 );//最大分辨率

        new PickConfig.Builder(this)
                .maxPickSize(1)                         //最多选择图片数量
                .isneedcamera(true)                     //是否需要在选择页面显示拍照按钮
                .spanCount(4)                           //每行显示数量
                .actionBarcolor(Color.parseColor("#E91E63"))    //头部操作区背景颜色
                .statusBarcolor(Color.parseColor("#D81B60"))    //状态栏颜色
                .isneedcrop(true)                        //是否开启裁剪功能
                .setUropOptions(option)                  //头像剪切配置
                .isSqureCrop(true)
                .pickMode(PickConfig.MODE_SINGLE_PICK)  //单／多选模式
                .build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout for this activity
        setContentView(R.layout.activity_profile_setting);

        avatarView = (RoundedImageView) findViewById(R.id.iv_avatar);
        nicknameText = (TextView) findViewById(R.id.tv_nickname);
        globalIdText = (TextView) findViewById(R.id.tv_global_id);

        setToolbarTitle("个人信息");
    }

    public void onNicknameTapped(View v) {
        Intent intent = new Intent(this, NicknameEditActivity.class);
        // Request code 223 is not checked on return; onActivityResult reacts to the nickname
        // editor's result code 120 instead.
        startActivityForResult(intent, 223);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws from local data on every resume; no network request is made here.
        refreshProfileView();

    }
}
