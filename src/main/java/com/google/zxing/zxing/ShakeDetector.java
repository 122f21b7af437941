/*
 * Detects shakes from the accelerometer and calls an OnShakeListener. Each reading at least 100 ms
 * after the last accepted one is compared with that one: the scaled change in acceleration per
 * millisecond must reach 2000, and callbacks are at least 500 ms apart. The constructor already
 * calls start, and stop unregisters until start is called again.
 */
package com.google.zxing.zxing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    // 摇动速度阈值
    private static final int SPEED_THRESHOLD = 2000;
    // 两次检测之间的最小间隔(毫秒)
    private static final int UPDATE_INTERVAL_TIME = 100;
    // 两次摇动回调之间的最小间隔(毫秒)
    private static final int SHAKE_INTERVAL_TIME = 500;

    // 上一次的加速度值
    private float lastX;
    private float lastY;
    private float lastZ;
    // 上一次检测时间
    private long lastUpdateTime;
    // 上一次摇动时间
    private long lastShakeTime;

    private OnShakeListener onShakeListener;

    private SensorManager sensorManager;
    private Sensor sensor;
    private final Context context;
    private boolean listening = false;

    public ShakeDetector(Context context)
    {
        this.context = context;
        start();
    }

    // 开始监听
    public void start()
    {
        // listening prevents registering twice.
        if (listening) return;

        listening = true;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        // With no manager or no accelerometer nothing is registered, yet listening stays true, so
        // further start calls do nothing until stop.
        if (sensor != null) {
            // 注册加速度传感器
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            // 启动后冷却一下
            lastUpdateTime = System.currentTimeMillis() + 1000;
        }
    }

    // 停止监听
    public void stop()
    {
        listening = false;
        sensorManager.unregisterListener(this);
    }

    public void setOnShakeListener(OnShakeListener listener)
    {
        this.onShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();
        long diffTime = (currentTime - lastUpdateTime);
        // diffTime stays below 100 until the start-up offset has passed, so readings in the first
        // 1.1 s after start are dropped.
        if (diffTime < UPDATE_INTERVAL_TIME) return;

        lastUpdateTime = currentTime;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Before the first accepted reading the stored values are 0, so that delta is the full
        // acceleration; a device at rest gives about 9.8, which over 100 ms scores 980, below the
        // threshold.
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        lastX = x;
        lastY = y;
        lastZ = z;

        float deltaSq = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
        // Example: deltas 12, 16 and 0 over 100 ms give sqrt(400) = 20, then 20 / 100 * 10000 =
        // 2000, just enough; the same change over 200 ms scores 1000.
        double speed = Math.sqrt(deltaSq) / diffTime * 10000;
        if (speed >= SPEED_THRESHOLD)
        {
            if ((currentTime - lastShakeTime) > SHAKE_INTERVAL_TIME)
            {
                lastShakeTime = currentTime;
                // onShakeListener must be set through setOnShakeListener before a shake arrives.
                onShakeListener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // 不响应
    }

    // 摇动回调
    public interface OnShakeListener
    {
        void onShake();
    }

}
