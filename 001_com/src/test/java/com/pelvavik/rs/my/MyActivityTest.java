package com.pelvavik.rs.my;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

  @Test
  public void anIntentWithoutTypeCloses() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyActivity.class);
    MyActivity activity = Robolectric.buildActivity(MyActivity.class, intent).setup().get();
    assertTrue(activity.isFinishing());
  }
}
