/*
 * Runs the Compass activity once as a demonstration rather than a check: it has no assertions and
 * passes unless a step throws. The sensor is registered before the activity starts, while the
 * position fix and the reading come after it. Only then is the dial drawn and the state printed.
 */
package app.renverex;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: Compass under Robolectric with one GPS fix and one sensor reading, prints what
 * the screen shows and writes the dial to target/compass.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCompass {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensores = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor is added before setupActivity, so it already exists when Compass
        // starts.
        Sensor orientacion = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensores).addSensor(orientacion);

        Compass compass = Robolectric.setupActivity(Compass.class);

        Favoritos.fijar(40.416775, -3.70379, 657);
        // For TYPE_ORIENTATION the first value is the azimuth in degrees, so this reports a
        // heading of 45.
        shadowOf(sensores).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientacion)
                .setValues(new float[]{45f, 0f, 0f}).setTimestamp(1L).build());

        Bitmap esfera = Favoritos.dibujar(Favoritos.brujula(compass), 12);
        // FileOutputStream throws if the target directory is missing; the quality argument of 100
        // has no effect on PNG output.
        try (FileOutputStream png = new FileOutputStream("target/compass.png")) {
            esfera.compress(Bitmap.CompressFormat.PNG, 100, png);
        }

        System.out.println("Position: " + ((TextView) compass.findViewById(R.id.tvPosicion)).getText());
        System.out.println("Favourites: " + Compass.favoritos.size());
        System.out.println("Heading: " + CompassView.heading);
        System.out.println("Dial: target/compass.png");
    }
}
