/*
 * Downloads an update APK in the background while a progress dialog shows the percentage, then
 * opens the system installer on it. setContext and setVersion must be called before execute,
 * because onPreExecute and the file names use both. Any exception during download or launch sets
 * time_out, and onPostExecute then offers a dialog that starts a new download of the same version.
 */
package com.draremex.http;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.draremex.client.BuildConfig;
import com.draremex.client.MenuActivity;
import com.draremex.client.R;
import com.draremex.data.Global_vars;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class UpdateApp extends AsyncTask<String, Void, Void> {
 private Context context;
 /**
  * Used in the dialog text and the file name; version 2.5 gives "2.5.apk".
  */
 private double version;
    ProgressDialog pDialog;
    Global_vars gv;

    /**
     * Set on the background thread, then read and reset in onPostExecute on the UI thread.
     */
    boolean time_out=false;

 public void setContext(Context context){
  this.context = context;
 }

 public void setVersion(double version){
     this.version=version;
 }

 @Override
 protected void onPreExecute() {
  super.onPreExecute();
  gv=(Global_vars)MenuActivity.context.getApplicationContext();
  pDialog = new ProgressDialog(context);
  pDialog.setMessage(context.getResources().getString(R.string.t_update_download)+" "+version);
  pDialog.setIndeterminate(false);
  // The maximum of 100 matches the percentage computed in the download loop.
  pDialog.setMax(100);
  pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
  pDialog.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_color));
  pDialog.setCancelable(false);
  pDialog.show();

 }

 @Override
 protected Void doInBackground(String... urls) {
  try {
      // Only the first URL is used.
      URL url = new URL(urls[0]);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");
      // A stall longer than 20 seconds throws, which ends in the retry dialog.
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(20000);
      connection.connect();

      int lenghtOfFile = connection.getContentLength();
      String PATH = context.getCacheDir().getPath()+"/";
      File file = new File(PATH);
      file.mkdirs();
      File outputFile = new File(file, version+".apk");
      if(outputFile.exists()){
          outputFile.delete();
      }
      FileOutputStream fos = null;

          // Writes into getFilesDir(), the same folder the installer URI below points to;
          // MODE_PRIVATE replaces any earlier file.
          fos = context.openFileOutput(version+".apk", Context.MODE_PRIVATE);

      InputStream is = connection.getInputStream();

      byte[] buffer = new byte[1024];
      int count = 0;
      long total = 0;
      while ((count = is.read(buffer)) != -1) {
          fos.write(buffer, 0, count);
          total += count;

          // content length is unknown (-1) when the server does not send it
          if (lenghtOfFile > 0) {
              // The long total avoids int overflow; 512000 of 1024000 bytes gives 50.
              int progress = (int) ((total * 100)/lenghtOfFile);
              pDialog.setProgress(progress);
          }
      }
      fos.close();
      is.close();

      Intent intent = new Intent(Intent.ACTION_VIEW);
      // the installer reads the private file through the app's FileProvider (file:// is refused from Android 7)
      intent.setDataAndType(FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".files",
              new File(context.getFilesDir().getPath()+"/"+version+".apk")), "application/vnd.android.package-archive");
      // NEW_TASK lets a non-activity context start the installer, and the read grant opens the
      // provider URI to it.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      context.startActivity(intent);
  }
  catch (Exception e) {
      // any failure, a timeout among them, offers the retry
      time_out=true;
  }
  return null;
 }

 @Override
 protected void onPostExecute(Void result) {
  super.onPostExecute(result);
  // The progress dialog closes whether the download succeeded or not.
  pDialog.dismiss();
  if(time_out){
      time_out=false;
      AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.context);
      builder.setMessage(context.getResources().getString(R.string.t_update_interrupted_message))
              .setTitle(context.getResources().getString(R.string.t_update_interrupted));
              builder.setPositiveButton(context.getResources().getString(R.string.btn_update_repeat), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              // A fresh task is needed because an AsyncTask instance runs only once.
              UpdateApp updateApp= new UpdateApp();
              updateApp.setContext(MenuActivity.context);
              updateApp.setVersion(version);
              updateApp.execute(BuildConfig.APPUPDATE+version+".apk");
          }
      });
              // Leaves the dialog without retrying.
              builder.setNegativeButton(context.getResources().getString(R.string.btn_continue_work), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

          }
      });
      AlertDialog dialog = builder.create();
      dialog.show();

  }
 }
}
