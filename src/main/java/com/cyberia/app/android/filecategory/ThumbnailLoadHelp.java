/*
 * Turns an image or video file into a JPEG thumbnail of the requested size with Glide and hands
 * the bytes to a callback. One lazily created instance is shared. loadThumbnail routes by the
 * FileInfo category string. Image files are decoded directly, while for videos Glide extracts a
 * frame at the given time offset, which RequestOptions.frame takes in microseconds. A compression
 * failure is reported as an empty byte array instead of an exception.
 */
package com.cyberia.app.android.filecategory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

import java.io.ByteArrayOutputStream;

class ThumbnailLoadHelp {
    private final  Handler ui=new Handler(Looper.getMainLooper());

    public ThumbnailLoadHelp() {

    }
    /**
     * Called from Glide's onResourceReady, which runs on the main thread. It receives the JPEG
     * bytes, or an empty array on failure.
     */
    public interface LoadCallBack{
        void  load(byte[] data);
    }
    private static ThumbnailLoadHelp thumbnailLoadHelp;
    /**
     * Creates the shared instance on first use and returns that same instance afterwards.
     */
    public static ThumbnailLoadHelp getInstance() {
        if (thumbnailLoadHelp == null) thumbnailLoadHelp = new ThumbnailLoadHelp();
        return thumbnailLoadHelp;
    }

    /**
     * fileType must be non-null. Any category other than video or image starts no load, so the
     * callback never runs.
     */
    public void loadThumbnail(Context context, FileInfo fileInfo, int width, int height,LoadCallBack callBack) {
        String fileInfoFilePath = fileInfo.filePath;
        if(fileInfo.fileType.equals(FileCategoryPlugin.FileType.VIDEO)) getVideoThumbnail(context,fileInfoFilePath,width,height,callBack);
        if(fileInfo.fileType.equals(FileCategoryPlugin.FileType.IMG)) getImageThumbnail(context,fileInfoFilePath,width,height,callBack);
    }


    /**
     * Glide decodes the image at width by height with a center crop. The bitmap is then encoded to
     * JPEG at quality 80 in memory, so a 200 by 200 request yields a 200 by 200 JPEG.
     */
    private   void getImageThumbnail(Context context,String filePath,int width,int height,LoadCallBack loadCallBack){
        Glide.with(context).asBitmap().load(filePath)
                .override(width, height).centerCrop()
                .into(new CustomTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                     try {
                         ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                         resource.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                         byte[] data = outputStream.toByteArray();
                         outputStream.close();
                         if (loadCallBack != null) loadCallBack.load(data);
                     }catch (Exception e){
                         if (loadCallBack != null) loadCallBack.load(new byte[0]);
                     }
                    }
                    // Nothing is held to release, because the bitmap was copied into bytes in
                    // onResourceReady.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });

    }
    private   void getVideoThumbnail(Context context,String filePath,int width,int height,LoadCallBack loadCallBack){
        // The frame offset and center crop are set as default options on the RequestManager
        // returned by Glide.with, not on this request alone. The requested size is then applied
        // through override.
        Glide.with(context).applyDefaultRequestOptions(new RequestOptions().frame(800L).centerCrop()).asBitmap().load(filePath)
                .override(width, height)
                .into(new CustomTarget<Bitmap>(width, height) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                try {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // Same in-memory JPEG encoding at quality 80 as for images.
                    resource.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                    byte[] data = outputStream.toByteArray();
                    if (loadCallBack != null) loadCallBack.load(data);
                }catch (Exception e){
                    if (loadCallBack != null) loadCallBack.load(new byte[0]);
                }
            }
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }
}
