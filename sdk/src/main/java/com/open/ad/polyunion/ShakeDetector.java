/*
 * Shake detection and its hint view. start registers the detector for accelerometer readings,
 * onSensorChanged compares each reading with the threshold and calls the listener, and stop
 * unregisters the detector. The listener may be set before or after start; readings that arrive
 * with no listener are dropped. createShakeHintView is a separate static builder for the on-screen
 * prompt.
 */
package com.open.ad.polyunion;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Hears the accelerometer between start and stop and tells the listener of each reading whose
 * acceleration beyond gravity reaches the threshold. The level is that threshold in m/s²; 0 or
 * less means DEFAULT_LEVEL.
 */
public class ShakeDetector implements SensorEventListener {
    public static final int DEFAULT_LEVEL = 15;

    public final SensorManager sensorManager;
    public final float threshold;
    public ShakeListener listener;

    public ShakeDetector(Context context, int level) {
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        threshold = level > 0 ? level : DEFAULT_LEVEL;
    }

    public void setShakeListener(ShakeListener listener) {
        this.listener = listener;
    }

    public void start() {
        // Without a sensor service or an accelerometer, start registers nothing and the listener
        // is never called.
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            // SENSOR_DELAY_GAME delivers readings many times a second, so one shake usually
            // produces several readings.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            // Registration keeps this detector referenced by the sensor service until stop is
            // called.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Subtracting standard gravity from the vector's length leaves about 0 at rest. For
        // example, (25, 0, 0) gives 25 - 9.81 = 15.19, above the default 15, while (20, 10, 5)
        // gives about 22.91 - 9.81 = 13.10 and is ignored.
        double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        // There is no debounce, so each qualifying reading reports again, with isShake always true
        // and the raw axes copied into a new array.
        if (acceleration >= threshold && listener != null) {
            listener.onShake(true, new float[]{x, y, z});
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The "摇一摇" hint: a phone outline and the text on a dark rounded bar.
     */
    public static LinearLayout createShakeHintView(Context context) {
        // Sizes below are dp multiplied by density: with density 3, the 16 dp padding becomes 48
        // px.
        float density = ScreenUtils.getDisplayMetrics(context).density;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (8 * density));
        AdHelper.setRoundBackground(context, layout, Color.parseColor("#99000000"), (int) (20 * density));

        // A transparent fill with a white 2 dp stroke and 4 dp corners draws only a phone-shaped
        // outline.
        GradientDrawable phone = new GradientDrawable();
        phone.setColor(Color.TRANSPARENT);
        phone.setStroke((int) (2 * density), Color.WHITE);
        phone.setCornerRadius(4 * density);
        ImageView phoneView = new ImageView(context);
        phoneView.setImageDrawable(phone);
        // The outline is 14 by 24 dp, upright like a phone.
        layout.addView(phoneView, new LinearLayout.LayoutParams((int) (14 * density), (int) (24 * density)));

        TextView text = new TextView(context);
        text.setText("摇一摇");
        text.setTextColor(Color.WHITE);
        // SP units make the text follow the user's font scale.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = (int) (8 * density);
        layout.addView(text, textParams);
        return layout;
    }

    public interface ShakeListener {
        void onShake(boolean isShake, float[] values);
    }
}
