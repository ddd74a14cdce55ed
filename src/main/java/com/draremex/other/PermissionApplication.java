/*
 * Wraps the Android runtime-permission flow for one fixed set of permissions. getCheckPermission
 * stores the activity and listener, then either answers at once when all permissions are held or
 * requests them with code 100. The activity must forward onRequestPermissionsResult to
 * getRequestPermissionsResult, which reports to the stored listener either success or the array of
 * denied permissions. Once granted, the flag short-circuits later checks and requests.
 */
package com.draremex.other;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

public final class PermissionApplication {

  /*разрешения*/
  private String[] mPermission;
  /*минимальная версия API*/
  private static final int MIN_API = Build.VERSION_CODES.M;
  /*код запроса разрешений*/
  private static final int PERMISSION_REQUEST_CODE = 100;
  /*разрешения предоставлены*/
  private boolean mIsPermissionGranted = false;
  /* слушатель разрешений*/
  private OnPermissionListener mListener;
  /*активити приложения*/
  private Activity mActivity;

  public interface OnPermissionListener {
    /*разрешения предоставлены*/
    void onPermissionGranted();

    /* разрешения не предоставлены, на выходе массив не предоставленных разрешений*/
    void onPermissionDenied(String[] deniedPermission);
  }

  public PermissionApplication(String[] permissions) {
    mPermission = permissions;
  }

  /*возвращает флаг удачного получения разрешений*/
  public boolean IsPermissionGranted() {
    return mIsPermissionGranted;
  }

  /**
   * The already-granted shortcut needs a non-null callback; without one, the permissions are
   * requested even when all are held.
   */
  public void getCheckPermission(Activity activity, OnPermissionListener callback) {
    mListener = callback;
    mActivity = activity;
    if (mIsPermissionGranted) {
      if (mListener != null)
        mListener.onPermissionGranted();
      return;
    }
    if (isPermissionsEnabled(mActivity, mPermission) && callback != null) {
      mIsPermissionGranted = true;
      mListener.onPermissionGranted();
    } else {
      getRequestPermission(mActivity, mPermission);
    }
  }

  /**
   * Counts the held permissions and succeeds only when every one is held, so an empty array counts
   * as granted. Below Android 6.0 it returns true and also sets the granted flag.
   */
  public boolean isPermissionsEnabled(Context context, String[] permissions) {
    if (Build.VERSION.SDK_INT < MIN_API) {
      //если меньшая версия - разрешения дополнительно не запрашиваются
      mIsPermissionGranted = true;
      return true;
    }
    //более поздняя версия, проверяем разрешения
    int check = 0;
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
        check++;
    }
    return check == permissions.length;
  }

  /*собсвенно разрешение*/
  private void getApplicationRequestPermission(Activity activity, String[] permissions) {
    ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
  }

  /*запросить указанные разрешения*/
  public void getApplicationRequestPermission(String[] permissions) {
    // mActivity is set only by getCheckPermission, so that method must be called first.
    if (mIsPermissionGranted)
      //если разрешения получены, не запрашиваем
      return;

    getApplicationRequestPermission(mActivity, permissions);
  }

  private void getRequestPermission(Activity activity, String[] permissions) {
    getApplicationRequestPermission(activity, permissions);
  }

  /*пришли результаты запроса разрешений*/
  public void getRequestPermissionsResult(
          int requestCode,
          @NonNull String[] permissions,
          @NonNull int[] grantResults) {
    // Ignores other request codes, an empty grantResults array (sent when the request is
    // interrupted), and calls made with no listener.
    if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0 && mListener != null) {
      String[] denied = new String[0];
      // grantResults is read at the same index as permissions, so denied names are collected in
      // request order.
      for (int i = 0; i < permissions.length; i++) {
        if (grantResults[i] == PackageManager.PERMISSION_DENIED)
          denied = addElement(denied, permissions[i]);
      }
      if (denied.length == 0) {
        mIsPermissionGranted = true;
        mListener.onPermissionGranted();
      } else mListener.onPermissionDenied(denied);
    }
  }

  private String[] addElement(String[] arr, String str) {
    /*добавляем новый элемент в массив строк*/
    arr = Arrays.copyOf(arr, arr.length + 1);
    arr[arr.length - 1] = str;
    return arr;
  }
}
