package com.cymezo.glassesbridge;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void firstScreenShowsStartButtons() {
        AppHost host = new AppHost();
        String texts = host.texts();
        assertTrue(texts, texts.contains("扫描投屏码") && texts.contains("投到 iPhone / iPad"));
    }
}
