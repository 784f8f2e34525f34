package com.lanlerel.wn_snore;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Countdown shown on a button: disabled while ticking, then re-enabled with its label restored.
 */
public class CountDownTimerUtils extends CountDownTimer {
    private Button mTextView;

    /**
     * @param textView          The button showing the countdown
     * @param millisInFuture    The number of millis in the future from the call
     *   to {@link #start()} until the countdown is done and {@link #onFinish()}
     *   is called.
     * @param countDownInterval The interval along the way to receive
     *   {@link #onTick(long)} callbacks.
     */
    public CountDownTimerUtils(Button textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.mTextView=textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {

        mTextView.setEnabled(false);
        // Integer division drops the remainder, so 59999 ms shows as 59.
        mTextView.setText(millisUntilFinished / 1000+"秒");
    }

    @Override
    public void onFinish() {

        mTextView.setText("获取验证码");
        mTextView.setEnabled(true);
    }
}
