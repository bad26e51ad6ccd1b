/*
 * Relaunches the received intent against MainActivity with add_cloud_disk set to true, then
 * finishes, so only MainActivity handles the share.
 */
package com.cyberia.app.android;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class ShareCloudDiskActivity extends AppCompatActivity {

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startActivity(getIntent().setClass(this, MainActivity.class).putExtra("add_cloud_disk", true));
    finish();
  }
}
