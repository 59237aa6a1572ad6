/*
 * Collects a nickname and a car for the current user and submits them to the server in two chained
 * requests. onCreate prefills both fields from the user and car list cached in AppLoader. The
 * complete button is enabled only while the trimmed nickname and the car label are both non-empty.
 * On completion a Car is built from the picker result, or else taken from the first cached car,
 * and posted to addCar; whatever code comes back, the nickname is then posted to perfectUserInfo.
 * Only addCar code 0 also writes the car to the local database and reloads the cached car list.
 * The nickname response picks the next screen from the activity type passed in the launching
 * intent.
 */
package com.lanmero.yhzx.me.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmero.api.DbUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.db.sqlite.Selector;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.NoSwipeBaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.IntentResult;
import com.lanmero.yhzx.db.DbHelper;
import com.lanmero.yhzx.db.model.Brand;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.CarCatalog;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.main.MainActivity;
import com.lanmero.yhzx.me.CarBrandActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PerfectActivity extends NoSwipeBaseActivity {
  /**
   * Page name reported to the analytics agent in onResume and onPause.
   */
  private final String mPageName = "PerfectActivity";
  /**
   * Read from the intent extra "key_activity_type", default 1. It picks what happens after saving:
   * 0 returns REG_SUCCESS, 1 opens the main screen, 2 returns RE_LOAD, and any other value makes
   * complete do nothing.
   */
  private int mActivityType;
  private User mUser;
  private List<Car> mCars;
  /**
   * mBrand, mSeries and mModel are set only by the car picker result; while brand or series is
   * null, save falls back to the first cached car.
   */
  private Brand mBrand;
  private CarCatalog mSeries;
  private CarCatalog mModel;
  private ProgressDialog mPrgDialog;

  @ViewInject(R.id.complete)
  private Button mComplete;
  @ViewInject(R.id.tv_car)
  private TextView mTvCar;
  @ViewInject(R.id.tv_nickname)
  private EditText mTvNickname;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_perfect);
    ViewUtils.inject(this);
    setTitleText(R.string.perfect_info);
    AppLoader loader = AppLoader.getInstance();
    mUser = loader.getUser_2();
    if (mUser != null) {
      String nickname = mUser.getNickname();
      if (!TextUtils.isEmpty(nickname)) {
        mTvNickname.setText(nickname);
      }
      mCars = loader.getCars();
      if (mCars != null && mCars.size() > 0) {
        Car car = mCars.get(0);
        // The prefilled label shows only brand and series; a later picker result can replace it
        // with brand, series and model.
        mTvCar.setText(car.getBrandName() + " " + car.getSeriesName());
      }
    }
    mActivityType = getIntent().getIntExtra("key_activity_type", 1);
    Logger.getLogger().d("mActivityType: " + mActivityType);
    // One dialog is shared by both requests: addCar shows it in onStart, and it is dismissed by
    // addCar's failure or cancel, or by perfectUserInfo's callbacks, so it stays up across the
    // chained calls.
    mPrgDialog = new CustomProgressDialog(this);

    mTvNickname.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // A whitespace-only nickname such as "  " trims to empty and disables the button.
        String str = mTvNickname.getText().toString();
        if (!TextUtils.isEmpty(str.trim()) && !TextUtils.isEmpty(mTvCar.getText().toString())) {
          mComplete.setEnabled(true);
        } else {
          mComplete.setEnabled(false);
        }
      }
    });
  }

  @OnClick(R.id.tv_car)
  public void selectCar(View view) {
    Intent intent = new Intent(this, CarBrandActivity.class);
    intent.putExtra("key_is_need_series", true);
    // Request code 16 is the one onActivityResult checks for.
    startActivityForResult(intent, 16);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The picker extras are read only when both the request code and the result match.
    if (requestCode == 16 && resultCode == IntentResult.OK) {
      mBrand = (Brand) data.getSerializableExtra("key_brand");
      mSeries = (CarCatalog) data.getSerializableExtra("key_series");
      mModel = (CarCatalog) data.getSerializableExtra("key_model");
      // If brand or series is missing, the label keeps its previous text. With brand "A", series
      // "B" and no model, the label becomes "A B".
      if (mBrand != null && mSeries != null) {
        if (mModel != null) {
          mTvCar.setText(mBrand.getName() + " " + mSeries.getName() + " " + mModel.getName());
        } else {
          mTvCar.setText(mBrand.getName() + " " + mSeries.getName());
        }
      }
      // The text watcher only sees nickname edits, so the button state is checked again here after
      // the car label changes.
      if (TextUtils.isEmpty(mTvNickname.getText().toString().trim()) || TextUtils.isEmpty(mTvCar.getText().toString())) {
        mComplete.setEnabled(false);
      } else {
        mComplete.setEnabled(true);
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consuming the back press keeps super from finishing the activity, so the user has to
    // complete the form to leave.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @OnClick(R.id.complete)
  public void complete(View view) {
    // The activity type is passed on unchanged; values outside 0 to 2 skip saving entirely.
    switch (mActivityType) {
      case 0:
        save(0);
        break;
      case 1:
        save(1);
        break;
      case 2:
        save(2);
        break;
      default:
        break;
    }
  }

  /**
   * 保存车辆，再保存用户昵称
   */
  private void save(int type) {
    Car car = new Car();
    // Relies on mUser being non-null, which onCreate does not guarantee.
    car.setUid(mUser.getUid());
    AppLoader loader = AppLoader.getInstance();
    if (mBrand != null && mSeries != null) {
      // The brand id is turned into a String by concatenation.
      car.setBrandId("" + mBrand.getId());
      car.setBrandName(mBrand.getName());
      car.setSeriesId(mSeries.getId());
      car.setSeriesName(mSeries.getName());
      if (mModel != null) {
        car.setModelId(mModel.getId());
        car.setModelName(mModel.getName());
      }
      car.setIcon(mBrand.getIcon());
    } else {
      // With no picker result, the new Car is replaced by the first cached car so its ids are
      // reused; if the cache is empty, the car carries only the uid.
      List<Car> cars = loader.getCars();
      if (cars != null && cars.size() > 0) {
        car = cars.get(0);
      }
    }
    saveCar(car, type);
  }

  private void saveCar(final Car car, final int jumpType) {
    ParamUtils paramUtils = new ParamUtils();
    paramUtils.addBizParam("user_id", mUser.getUid());
    // car_id is the most specific id present: model, else series, else brand. With model "",
    // series "12" and brand "3", it is "12".
    String carId = "";
    if (TextUtils.isEmpty(car.getModelId())) {
      if (TextUtils.isEmpty(car.getSeriesId())) {
        carId = car.getBrandId();
      } else {
        carId = car.getSeriesId();
      }
    } else {
      carId = car.getModelId();
    }

    paramUtils.addBizParam("car_id", carId);
    paramUtils.addBizParam("brand_name", car.getBrandName());
    paramUtils.addBizParam("series_name", car.getSeriesName());
    paramUtils.addBizParam("model_name", car.getModelName());
    HttpUtils http = new HttpUtils();
    http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("addCar"), paramUtils.getRequestParams(), new RequestCallBack<String>() {

      @Override
      public void onStart() {
        mPrgDialog.setMessage(getText(R.string.submit_your_info));
        mPrgDialog.show();
      }

      @Override
      public void onCancelled() {
        if (mPrgDialog.isShowing()) mPrgDialog.dismiss();
      }

      @Override
      public void onSuccess(ResponseInfo<String> resp) {

        RespEntity<String> entity = Parser.toRespEntity(resp, String.class);
        // Any code other than 0 skips local storage and the cache reload but still goes on to the
        // nickname request, so the dialog stays shown.
        if (entity.getCode() == 0) {
          saveToDatabase(car);
          loadCarList(); // 更新本地车辆列表
          String nickName = mTvNickname.getText().toString();
          // The literal 2 is sent as the "type" parameter of perfectUserInfo.
          perfectUserInfo(2, nickName, jumpType);
        } else {
          String nickName = mTvNickname.getText().toString();
          perfectUserInfo(2, nickName, jumpType);
        }
      }

      @Override
      public void onFailure(HttpException error, String msg) {
        if (mPrgDialog.isShowing()) mPrgDialog.dismiss();
        Log.e("addCar", msg, error);
        showNetworkErrorDialog();
      }
    });
  }

  /**
   * 从数据库重新加载车辆列表
   */
  private void loadCarList() {
    // A fresh list replaces the cache, so a null database result leaves AppLoader holding an empty
    // list.
    mCars = new ArrayList<Car>();
    List<Car> storedCars = getCarsFromDataBase();
    if (storedCars != null) {
      mCars.addAll(storedCars);
    }
    AppLoader loader = AppLoader.getInstance();
    loader.setCars(mCars);
  }

  private List<Car> getCarsFromDataBase() {
    List<Car> carList = null;
    try {
      DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
      // Only this user's cars are loaded, ordered by the isDefault column with the true flag
      // passed to orderBy.
      carList = db.findAll(Selector.from(Car.class).where("uid", "=", mUser.getUid()).orderBy("isDefault", true));
      db.close();
    } catch (DbException e) {
      // The exception is swallowed and null is returned, which loadCarList treats as no cars.
      e.printStackTrace();
    }
    return carList;
  }

  /**
   * 完善个人信息
   */
  private void perfectUserInfo(final int type, final Object user_info, final int jumpType) {
    ParamUtils paramUtils = new ParamUtils();
    paramUtils.addBizParam("user_id", mUser.getUid());
    paramUtils.addBizParam("type", type);
    paramUtils.addBizParam("nickname", user_info);
    HttpUtils http = new HttpUtils();
    http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("perfectUserInfo"), paramUtils.getRequestParams(),
        new RequestCallBack<String>() {

          @Override
          public void onStart() {
          }

          @Override
          public void onSuccess(ResponseInfo<String> resp) {
            // Dismisses the dialog that addCar's onStart showed.
            if (mPrgDialog.isShowing()) mPrgDialog.dismiss();
            RespEntity<String> entity = Parser.toRespEntity(resp, String.class);
            if (entity.getCode() == 0) {
              // The cast holds because saveCar passes the nickname text as user_info.
              mUser.setNickname((String) user_info);
              // The local user row and the AppLoader user are updated only after the server
              // accepts the nickname.
              updateUser("nickname");
              switch (jumpType) {
                case 0:
                  setResult(IntentResult.REG_SUCCESS);
                  finish();
                  return;
                case 1:// 进入主界面
                  jump2Main();
                  return;
                case 2:
                  setResult(IntentResult.RE_LOAD);
                  finish();
                  break;
                default:
                  break;
              }
              // Reached only from case 2 and the default branch; cases 0 and 1 return before this
              // line.
              finish();
            } else {
              // On an error code the screen stays open showing the server's message, even though
              // addCar may already have saved the car.
              ToastUtils.show(PerfectActivity.this, entity.getMsg());
            }
          }

          @Override
          public void onCancelled() {
            if (mPrgDialog.isShowing()) mPrgDialog.dismiss();
            ToastUtils.show(PerfectActivity.this, R.string.cancel);
          }

          @Override
          public void onFailure(HttpException error, String msg) {
            if (mPrgDialog.isShowing()) mPrgDialog.dismiss();
            Log.e("perfectUserInfo", msg, error);
            showNetworkErrorDialog();
          }
        });
  }

  private void saveToDatabase(Car car) {
    try {
      DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
      // Errors are only printed, so the caller goes on to reload the car list and send the
      // nickname either way.
      db.save(car);
      db.close();
    } catch (DbException e) {
      e.printStackTrace();
    }

  }

  private void updateUser(String prop) {
    try {
      DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
      // Writes only the named column of the user row. If this throws, the AppLoader user is not
      // replaced.
      db.update(mUser, prop);
      db.close();

      AppLoader loader = AppLoader.getInstance();
      loader.setUser(mUser);
    } catch (DbException e) {
      e.printStackTrace();
    }
  }

  private void jump2Main() {
    Intent intent = new Intent(this, MainActivity.class);
    startActivity(intent);
    // Finishing here removes this screen from the back stack, so pressing back on the main screen
    // does not return to it.
    finish();
  }

  @Override
  public void onResume() {
    super.onResume();
    MobclickAgent.onPageStart(mPageName);
    MobclickAgent.onResume(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd(mPageName);
    MobclickAgent.onPause(this);
  }
}
