/*
 * Drives Compass under Robolectric. Each test writes settings and favourites into the preferences
 * file with the Favoritos helper and starts the activity. It then feeds the activity GPS fixes,
 * sensor events, menu clicks, broadcasts or back presses, and checks the views, the static fields
 * and the stored keys. Fixes and sensor events go through the shadow managers and reach the
 * listeners that Compass registered in onResume. Static state on Compass and CompassView outlives
 * a single test, so limpiar resets it first.
 */
package app.renverex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import app.util.IabHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    private Context app;

    @Before
    public void limpiar() {
        app = RuntimeEnvironment.getApplication();
        // Both fields are static and would otherwise carry values over from an earlier test.
        Compass.comprarPremium = false;
        CompassView.heading = 0;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startDrawsTheDialWithTheMarkedFavouriteAtItsBearingAndDistance() {
        // The fix is sent after the start because Compass registers for GPS only in onResume; the
        // favourite lies one degree of latitude due north of it.
        Favoritos.guardar(0, "Norte", 41.0, -3.0, true);
        Compass compass = Robolectric.setupActivity(Compass.class);
        Favoritos.fijar(40.0, -3.0, 0);

        // Draws 12 frames onto a 400 px bitmap, so the dial centre is (200, 200) and its radius is
        // 200 px.
        Bitmap esfera = Favoritos.dibujar(Favoritos.brujula(compass), 12);

        // colour scheme 1: dark blue face; the marker (111 km on a 120 km scale) straight above the centre
        assertEquals(0xFF000060, esfera.getPixel(100, 150));
        // 200 px stand for 120 km, so 111.19 km is round(185.3) = 185 px above the centre, which
        // gives y = 15.
        int marcador = 200 - (int) Math.round(200 * 111.19 / 120.0);
        assertEquals(0xFFF0F0FF, esfera.getPixel(200, marcador));
    }

    @Test
    public void favouritesWrittenUnderGestorPuntosKeysComeBackAndGapsAreSkipped() {
        // Index 1 is never written, yet the counter becomes 3, so loading must skip the gap.
        Favoritos.guardar(0, "Uno", 40.5, -3.25, false);
        Favoritos.guardar(2, "Tres", -33.9, 151.2, true);

        Robolectric.setupActivity(Compass.class);

        assertEquals(2, Compass.favoritos.size());
        assertEquals("Uno", Compass.favoritos.get(0).getName());
        // A zero delta holds because coordinates are stored as raw double bits.
        assertEquals(-3.25, Compass.favoritos.get(0).getLongitude().getDecimal(), 0);
        assertFalse(Compass.favoritos.get(0).isMarked());
        assertEquals("Tres", Compass.favoritos.get(1).getName());
        assertEquals(-33.9, Compass.favoritos.get(1).getLatitude().getDecimal(), 0);
        assertTrue(Compass.favoritos.get(1).isMarked());
    }

    @Test
    public void aFixSetsTheSharedPositionAndShowsTheAltitudeInTheChosenUnit() {
        // An altitude unit of 1 means feet.
        Favoritos.ajustes().edit().putString("preferenciaUnidadesAltitud", "1").commit();
        Favoritos.guardar(0, "Norte", 41.0, -3.0, true);
        Compass compass = Robolectric.setupActivity(Compass.class);

        // 100 m is 328.08 ft, shown rounded to 328; one degree of latitude due north is 111.19 km
        // at bearing 0.
        Favoritos.fijar(40.0, -3.0, 100);

        Waypoint norte = Compass.favoritos.get(0);
        assertEquals(111.19, norte.getDistance(), 0.01);
        assertEquals(0.0, norte.getBearing(), 0.01);
        assertEquals("40.000000, -3.000000  328 ft",
                ((TextView) compass.findViewById(R.id.tvPosicion)).getText().toString());
    }

    @Test
    public void theOrientationSensorTurnsTheNeedleWithTheCorrection() {
        // The orientation sensor is used because the sensor type is left unset.
        Favoritos.ajustes().edit().putString("preferenciaCorreccionRotacion", "90").commit();
        SensorManager sensores = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientacion = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensores).addSensor(orientacion);
        Robolectric.setupActivity(Compass.class);

        shadowOf(sensores).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientacion)
                .setValues(new float[]{30f, 0f, 0f}).setTimestamp(1L).build());

        // The heading is the negated azimuth plus the correction: -30 + 90 = 60.
        assertEquals(60, CompassView.heading);
    }

    @Test
    public void theAccelerometerAndMagneticFieldGiveTheAzimuth() {
        // A sensor type of 1 switches Compass to the accelerometer plus the magnetic field.
        Favoritos.ajustes().edit().putString("preferenciaTipoSensor", "1").commit();
        SensorManager sensores = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor acelerometro = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetico = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensores).addSensor(acelerometro);
        shadowOf(sensores).addSensor(magnetico);
        Robolectric.setupActivity(Compass.class);

        // flat phone, top pointing east: north lies along the screen's -x
        shadowOf(sensores).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acelerometro)
                .setValues(new float[]{0f, 0f, 9.81f}).setTimestamp(1L).build());
        // Both arrays are present only after this second reading, so this event produces the
        // heading.
        shadowOf(sensores).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetico)
                .setValues(new float[]{-30f, 0f, -40f}).setTimestamp(2L).build());

        // The azimuth is 90 degrees, east; negated, with no correction, it gives -90.
        assertEquals(-90, CompassView.heading);
    }

    @Test
    public void addFavouriteThroughTheEditorAppendsAndPersistsIt() {
        Favoritos.guardar(0, "Casa", 40.0, -3.0, false);
        Compass compass = Robolectric.setupActivity(Compass.class);
        // Runs the view's surface callbacks and one frame before the fix is sent.
        Favoritos.dibujar(Favoritos.brujula(compass), 1);
        Favoritos.fijar(40.4, -3.7, 0);

        // The editor opens prefilled with the fix at 40.4, -3.7.
        shadowOf(compass).clickMenuItem(R.id.menuAnadirFavorito);
        View panel = compass.findViewById(R.id.llEditarPrincipal);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((EditText) compass.findViewById(R.id.etEditarNombre)).setText("Aquí");

        // out of range: the editor stays open and nothing is added
        EditText latitud = compass.findViewById(R.id.etEditarLatitud);
        latitud.setText("95");
        compass.findViewById(R.id.ivEditarSalvar).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(1, Compass.favoritos.size());

        // The valid latitude saves: the editor closes and the new entry goes to index 1, with the
        // counter raised to 2.
        latitud.setText("40.4");
        compass.findViewById(R.id.ivEditarSalvar).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(2, Compass.favoritos.size());
        assertTrue(Compass.favoritos.get(1).isMarked());
        assertEquals("Aquí", Favoritos.nombre(1));
        assertEquals(40.4, Favoritos.latitud(1), 0);
        assertEquals(2, Favoritos.ajustes().getInt("contador_favoritos", 0));

        // A fresh start reloads from preferences, showing the entry was stored and not only added
        // to the list.
        Robolectric.setupActivity(Compass.class);
        assertEquals("Aquí", Compass.favoritos.get(1).getName());
    }

    @Test
    public void backClosesTheOpenEditorBeforeLeaving() {
        Compass compass = Robolectric.setupActivity(Compass.class);
        shadowOf(compass).clickMenuItem(R.id.menuAnadirFavorito);

        // The first back press only hides the editor; the second, with nothing open, finishes the
        // activity.
        compass.onBackPressed();
        assertEquals(View.GONE, compass.findViewById(R.id.llEditarPrincipal).getVisibility());
        assertFalse(compass.isFinishing());

        compass.onBackPressed();
        assertTrue(compass.isFinishing());
    }

    @Test
    public void eachMenuItemStartsItsScreen() {
        Compass compass = Robolectric.setupActivity(Compass.class);
        int[] items = {R.id.menuFavoritos, R.id.menuAjustes, R.id.menuAyuda};
        Class<?>[] pantallas = {GestorPuntos.class, Preferencias.class, Ayuda.class};
        for (int i = 0; i < items.length; i++) {
            // Each click must start the matching screen, read from the next started intent.
            shadowOf(compass).clickMenuItem(items[i]);
            assertEquals(pantallas[i].getName(),
                    shadowOf(compass).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void buyingPremiumReachesTheStoreWhichAnswersUnpaid() {
        // Compass is created before GestorPuntos so that its resume can run the purchase that
        // GestorPuntos asks for.
        ActivityController<Compass> controlador = Robolectric.buildActivity(Compass.class).setup();
        GestorPuntos gestor = Robolectric.setupActivity(GestorPuntos.class);
        // Export without premium asks whether to buy; the positive button requests the purchase
        // and finishes GestorPuntos.
        gestor.findViewById(R.id.ivComandoExportar).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gestor.isFinishing());

        // Resuming Compass runs the requested purchase; the test store does not complete it, so
        // the flag is cleared, premium stays locked and the notice shows the failure text.
        controlador.pause().resume();

        Compass compass = controlador.get();
        assertFalse(Compass.comprarPremium);
        assertFalse(GestorPuntos.premiumUnlocked);
        assertEquals(View.VISIBLE, compass.findViewById(R.id.llBaseAviso).getVisibility());
        assertEquals(app.getString(R.string.textoCompraNoCompletada),
                ((TextView) compass.findViewById(R.id.tvContenido)).getText().toString());
    }

    @Test
    public void aPurchasesUpdatedBroadcastAsksTheStoreAgain() {
        Robolectric.setupActivity(Compass.class);
        // Set to true so that the test can see the broadcast replace it with the store's answer.
        GestorPuntos.premiumUnlocked = true;

        // The broadcast reaches the receiver registered in onCreate, which calls onBroadcast.
        app.sendBroadcast(new Intent(IabHelper.ACTION_PURCHASES_UPDATED));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(GestorPuntos.premiumUnlocked);
    }

    @Test
    public void withGpsOffTheNoticeOffersTheLocationSettings() {
        // With GPS off, onCreate shows the location notice.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        Compass compass = Robolectric.setupActivity(Compass.class);
        assertEquals(View.VISIBLE, compass.findViewById(R.id.llBaseAviso).getVisibility());
        // Accept reaches onAccept with the location request code, which starts the location
        // settings screen.
        compass.findViewById(R.id.bAceptar).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(compass).getNextStartedActivity().getAction());

        // A second activity tests the cancel path: the notice hides and no activity starts.
        compass = Robolectric.setupActivity(Compass.class);
        compass.findViewById(R.id.bCancelar).performClick();
        assertEquals(View.GONE, compass.findViewById(R.id.llBaseAviso).getVisibility());
        assertNull(shadowOf(compass).getNextStartedActivity());
    }
}
