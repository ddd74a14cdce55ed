/*
 * Stores, checks and shows a brand logo kept as brand_logo.png in the app's external files
 * directory, using Glide for loading. The URL constructor replaces the stored file with a freshly
 * downloaded copy. The ImageView constructor shows the stored file if it is present. isLogoExist
 * lets callers test for the file without an instance. Each constructor chooses the operation, so
 * creating an object is what triggers the work.
 */
package com.draremex.other;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class Brand extends ContextWrapper {

    private static final String FILE_LOGO = "brand_logo.png";
    private RequestManager mRequestManager;

    public Brand(Context base) {
        super(base);

        mRequestManager = Glide.with(getApplicationContext());
    }


    public Brand(Context base, final String urlLogo) {
        this(base);

        if (mRequestManager == null) {
            return;
        }
        final File FileLogo = getFileBrandLogo();

        if (FileLogo.exists() && FileLogo.isFile()) {
            // The old file is removed before the download starts, and the download runs
            // asynchronously, so isLogoExist reports false until saveImage finishes; if the load
            // fails, no file remains.
            FileLogo.delete();
        }

        RequestListener listener = new RequestListener<Bitmap>() {

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                saveImage(FileLogo, resource);
                // Returning true marks the result as handled, so the bitmap goes only to
                // saveImage.
                return true;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning false lets Glide finish its normal failure handling, and nothing is
                // saved.
                return false;
            }
        };

        // The image is requested at 100 by 100 pixels and bypasses Glide's disk cache, so each
        // call fetches it again.
        mRequestManager.asBitmap().load(urlLogo)
                .apply(new RequestOptions()
                        .override(100, 100)
                        .encodeFormat(Bitmap.CompressFormat.PNG)
                        .encodeQuality(100)
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .listener(listener)
                .submit();
    }

    public Brand(Context base, ImageView logo, @DrawableRes int resDrawable) {
        this(base);

        if (mRequestManager == null) {
            return;
        }
        final File FileLogo = getFileBrandLogo();

        // With no stored file the ImageView is left as it was; the placeholder and error drawable
        // apply only while the stored file loads or if it fails to load.
        if (FileLogo.exists() && FileLogo.isFile()) {

            mRequestManager.asBitmap().load(FileLogo)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(resDrawable)
                            .error(resDrawable))
                    .into(logo);
        }
    }

    public Brand(Context base, Bitmap icon) {
        super(base);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        File FileLogo = new File(getExternalFilesDir(null), FILE_LOGO);
        Bitmap logo = BitmapFactory.decodeFile(FileLogo.getPath(), options);

    }

    public static boolean isLogoExist(Context context) {
        File FileLogoTest = new File(context.getExternalFilesDir(null), FILE_LOGO);
        // Only existence is checked, not whether the path is a regular file or readable.
        return FileLogoTest.exists();
    }

    /**
     * Replaces any existing file. Failures are only printed, so callers are never told; the file
     * is closed either way.
     */
    private void saveImage(File FileLogo, Bitmap bitmapLogo) {

        try {
            FileLogo.delete();
            FileLogo.createNewFile();
            try (OutputStream stream = new FileOutputStream(FileLogo)) {
                bitmapLogo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private File getFileBrandLogo(){
        // This is the same path that isLogoExist and the Bitmap constructor build directly.
        return new File(getExternalFilesDir(null), FILE_LOGO);
    }

}
