/*
 * A manual runner rather than an assertion test: the JUnit thread blocks on a one-count latch
 * until the module's final callback, so the process stays up while every streamed message prints.
 */
package com.wy.wy_stream;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

// Plays the uni-app runtime: posts the JSON in -Drequest and prints each message until invoke.
@RunWith(RobolectricTestRunner.class)
public class StreamModuleExample {
    @Test
    public void run() throws InterruptedException {
        // Only invoke counts this down, so each invokeAndKeepAlive message prints without ending
        // the wait.
        CountDownLatch done = new CountDownLatch(1);
        new StreamModule().post(JSON.parseObject(System.getProperty("request")), new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(data);
                done.countDown();
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(data);
            }
        });
        // There is no timeout here, so the run waits for as long as the module withholds its final
        // invoke.
        done.await();
    }
}
