/*
 * Provides a six-digit verification code that stays the same until a countdown ends, and runs a
 * 120-second resend countdown on a background thread that reports to a Handler. Each second it
 * sends arg1 = 1 with the remaining seconds in arg2. At the end it sends arg1 = 2 with arg2 = 0
 * and clears the code. Shared state is read and written under the class lock, and the generation
 * counter lets a newer countdown thread make older ones exit.
 */
package com.lanmero.yhzx.utils;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanmero.yhzx.log.Logger;

import java.security.SecureRandom;

public class VerifyCodeUtils {

    private static Handler mHandler;// 校验码倒计时等待handler
    private static final int defaultTimeDuration = 120;// 默认时间120秒
    private static int currentRestTime = 0;// 当前剩余发送时间
    private static int generation = 0;// identifies the countdown thread that owns the state
    private static final SecureRandom RANDOM = new SecureRandom();
    public static volatile String randomCode = "";
    public static volatile boolean isRunning = false;

    // 生成随机数
    public static synchronized String getRandomCode() {

        // The code is reused until the countdown's end clears it, so repeated requests within one
        // countdown return the same value.
        if (TextUtils.isEmpty(randomCode)) {
            int[] arr = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
            String code = "";
            // Six draws of a digit 0-9, kept as a string so leading zeros survive, e.g. "048213".
            for (int i = 0; i < 6; i++) {
                code += String.valueOf(arr[RANDOM.nextInt(arr.length)]);
            }
            randomCode = code;
        }

        return randomCode;
    }

    // 启动倒计时
    public static synchronized void startCountDown(Handler handler) {
        // Rebinding first means a running countdown sends its following messages to the newest
        // handler.
        mHandler = handler;
        // A new thread starts only at zero or below; otherwise this call just rebinds the handler.
        if (currentRestTime <= 0) {
            currentRestTime = defaultTimeDuration;
            // Each new thread records its own generation; when a later startCountDown bumps the
            // counter, this thread returns at its next check without sending anything further.
            final int gen = ++generation;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean more;
                    do {
                        synchronized (VerifyCodeUtils.class) {
                        if (gen != generation) {
                            return;
                        }
                        if (null != mHandler) {
                            Message msg = mHandler.obtainMessage();
                            msg.arg1 = 1;
                            msg.arg2 = currentRestTime;
                            mHandler.sendMessage(msg);
                        }
                        }
                        try {
                            // Sleeps outside the lock so other calls are not blocked; if
                            // interrupted, the tick still counts down.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        synchronized (VerifyCodeUtils.class) {
                            if (gen != generation) {
                                return;
                            }
                            currentRestTime--;
                            Logger.getLogger().d(currentRestTime);
                            // Set only after the first one-second tick, so isRunning stays false
                            // for roughly the first second.
                            isRunning = true;
                            more = currentRestTime > 0;
                        }
                    } while (more);
                    synchronized (VerifyCodeUtils.class) {
                    if (gen != generation) {
                        return;
                    }
                    currentRestTime = 0;
                    if (null != mHandler) {
                        randomCode = "";
                        Message msg = mHandler.obtainMessage();
                        msg.arg1 = 2;
                        msg.arg2 = currentRestTime;
                        mHandler.sendMessage(msg);
                    }
                    isRunning = false;
                    }
                }
            }).start();
        }
    }

    /**
     * Setting 0 lets the next startCountDown begin a new 120-second thread, whose new generation
     * makes the old one stop. With no such call, the running thread decrements to -1 on its next
     * tick and sends the finish message.
     */
    public static synchronized void setCurrentResTime(int secondTime) {
        currentRestTime = secondTime;
    }
}
