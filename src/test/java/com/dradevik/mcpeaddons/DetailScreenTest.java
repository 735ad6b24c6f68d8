package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest extends TestSupport {

    @Test
    public void showsTheAddon() {
        AddonDetailActivity activity = openDetail(addon("101")).get();
        System.out.println(texts(activity.getWindow().getDecorView()));
    }
}
