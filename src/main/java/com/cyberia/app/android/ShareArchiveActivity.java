/*
 * Relaunches the received intent against MainActivity with open_local_archive set to true, then
 * finishes, so only MainActivity handles the share.
 */
package com.cyberia.app.android;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class ShareArchiveActivity extends AppCompatActivity {

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startActivity(getIntent().setClass(this, MainActivity.class).putExtra("open_local_archive", true));
    finish();
  }
}
