/*
 * Sends the promotion code the user typed, together with the user's uid, to the "verifyCode"
 * endpoint and reports the result. The confirm button is enabled only while the input has text,
 * and pressing it shows a progress dialog for the length of the request. A response code of 0
 * opens a success dialog whose confirm button closes this screen. Any other code appears as a
 * toast and leaves the screen open for another try, and a network failure shows the shared error
 * dialog.
 */
package com.lanmero.yhzx.me;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.UserInfo;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomDialog;
import com.lanmero.yhzx.widget.CustomProgressDialog;

public class PromotionCodeActivity extends BaseActivity {

    @ViewInject(R.id.ed_code)
    private EditText mEdCode;
    
    @ViewInject(R.id.btn_certain)
    private Button mBtnCertain;

    private ProgressDialog mPrgDialog;
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_code);
        ViewUtils.inject(this);
        super.showBackButton();
        setTitleText(R.string.promotion_code);
        
        mUser = AppLoader.getInstance().getUser_2();
        mPrgDialog = new CustomProgressDialog(this);
        
        mEdCode.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace still counts as text, so a single space enables the button; before
                // any typing the button keeps whatever state the layout gives it, since this only
                // runs on a change.
                if(TextUtils.isEmpty(mEdCode.getText().toString())) {
                    mBtnCertain.setEnabled(false);
                } else {
                    mBtnCertain.setEnabled(true);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });
        
    }
    
    @OnClick(R.id.btn_certain)
    public void certainClick(View v) {
        HttpUtils http = new HttpUtils();
        // Both timeouts are set to 5000 on a fresh HttpUtils built for each click, so they apply
        // to this request only.
        http.configTimeout(5000);
        http.configSoTimeout(5000);
        ParamUtils params = new ParamUtils();
        params.addBizParam("code", mEdCode.getText().toString());
        params.addBizParam("uid", mUser.getUid());
        params.setSecret(true);
        http.send(HttpRequest.HttpMethod.POST,
                UrlUtils.getUrl("verifyCode"), 
                params.getRequestParams(), 
                new RequestCallBack<String>() {

            @Override
            public void onStart() {
                mPrgDialog.setMessage(getResources().getString(R.string.verification));
                mPrgDialog.show();
            }

            @Override
            public void onCancelled() {
                if(mPrgDialog.isShowing()) { mPrgDialog.dismiss(); }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Logger.getLogger().d(responseInfo.result);
                
                RespEntity<UserInfo> resp = Parser.toRespEntity(responseInfo, UserInfo.class);
                
                // Dismissed before branching so the dialog closes on both the success and the
                // rejection path.
                if(mPrgDialog.isShowing()) { mPrgDialog.dismiss(); }

                // Only code 0 counts as verified; the server's message text is reused for both the
                // success dialog and the toast.
                if(resp.getCode()==0) {
                    showSuccessDialog(resp.getMsg());
                } else {
                    ToastUtils.show(PromotionCodeActivity.this, resp.getMsg());
                }
                
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if(mPrgDialog.isShowing()) { mPrgDialog.dismiss(); }
                Log.e("verifyCode", msg, error);
                showNetworkErrorDialog();
            }

        });
        
        
    }
    
    /**
     * Built on CustomDialog with a single confirm button; pressing it dismisses the dialog and
     * finishes the activity.
     */
    protected void showSuccessDialog(String msg) {
        CustomDialog dialog =
                new CustomDialog.Builder(this)
                           .setTitle(R.string.verify_success)
                           .setMessage(msg)
                           .setPositiveButton(R.string.certain, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int position) {
                                   dialog.dismiss();
                                   finish();
                             }})
                           .create();
          dialog.show(); 
    }

}
