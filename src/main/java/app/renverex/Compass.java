/*
 * Runs the main compass screen. It loads the saved favourites from shared preferences into the
 * static list that the other screens read, and applies the saved language before it inflates the
 * layout. It turns GPS fixes and orientation sensor readings into the shared position, the
 * position text and the static needle heading. onCreate builds the views and the store helper
 * once. onResume rereads the settings, runs any purchase requested from another screen and
 * registers the GPS and sensor listeners, which onPause removes again. The favourite editor and
 * the notice panel overlay the same base layout.
 */
package app.renverex;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.IabBroadcastReceiver;
import app.util.IabHelper;
import app.util.ResultException;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Pantalla principal: la brújula con los favoritos marcados, la última posición GPS y el menú que
 * abre el resto de pantallas.
 */
public class Compass extends Activity implements ConfirmListener, SensorEventListener,
        LocationListener, IabBroadcastReceiver.BroadcastListener {

    // Datos compartidos con GestorPuntos, PointAdapter y CompassView
    public static ArrayList<Waypoint> favoritos = new ArrayList<Waypoint>();
    /**
     * Coordinate display format, read from settings on every resume; the tests show 0 to 3 as
     * signed decimal, signed degrees-minutes-seconds, and the same two with hemisphere letters.
     */
    public static int formatoCoordenadas = 0;
    /**
     * Hemisphere letters used by the lettered formats, replaced by the user's texts in
     * leerAjustes.
     */
    public static String textoNorte = "N", textoSur = "S", textoEste = "E", textoOeste = "W";
    /**
     * Set by another screen to ask for the premium purchase; onResume clears it before calling the
     * store, so a failed purchase is tried only once.
     */
    public static boolean comprarPremium = false;

    // Códigos de los avisos
    private static final int AVISO_PREMIUM = 1;
    /**
     * Request codes passed to aviso.show and handed back to onAccept and onCancel, which act only
     * on the location notice.
     */
    private static final int AVISO_UBICACION = 2;

    private SharedPreferences ajustes;
    private CompassView brujula;
    private TextView tvPosicion;
    private CoordinateEditor editor;
    private NoticeView aviso;
    private IabHelper tienda;
    private IabBroadcastReceiver receptorCompras;
    private LocationManager gestorUbicacion;
    private SensorManager gestorSensores;

    /**
     * Last GPS fix, 0 until the first fix arrives; the add-favourite menu prefills the editor with
     * it.
     */
    private double latitud, longitud;       // última posición
    /**
     * A tipoSensor of 1 selects accelerometer plus magnetic field, and any other value selects the
     * orientation sensor; correccionRotacion is a degree offset added to the heading; an
     * unidadesAltitud of 1 shows altitude in feet.
     */
    private int tipoSensor, correccionRotacion, unidadesAltitud;
    /**
     * Latest copy of each reading; both must be non-null before an azimuth can be computed, so
     * events from one sensor alone change nothing.
     */
    private float[] gravedad, campoMagnetico;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings are opened first because the language below, the favourite loading and
        // leerAjustes all read from this file.
        ajustes = getSharedPreferences(getString(R.string.nombreFicheroPreferencias), MODE_PRIVATE);

        // aplicar el idioma guardado, igual que Preferencias al cambiarlo
        String idioma = ajustes.getString(getString(R.string.preferenciaIdioma), null);
        if (idioma != null) {
            // The language is applied before setContentView so that the inflated layout and later
            // getString calls use its resources.
            Locale myLocale = new Locale(idioma);
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        setContentView(R.layout.activity_compass);
        ViewGroup base = findViewById(R.id.rlBaseCompass);
        tvPosicion = findViewById(R.id.tvPosicion);
        brujula = new CompassView(this);
        ((FrameLayout) findViewById(R.id.flBrujula)).addView(brujula);

        // Each start clears the static list and fills it again from preferences before the editor
        // can append to it.
        cargarFavoritos();

        editor = new CoordinateEditor(this, base);
        // Only a save adds a favourite; cancel leaves the list unchanged.
        editor.addListener(new EditorListener() {
            @Override
            public void onSave(Waypoint place) {
                anadirFavorito(place);
            }

            @Override
            public void onCancel() {
            }
        });

        aviso = new NoticeView(this, base);
        aviso.addListener(this);

        // premium según la tienda, y de nuevo cada vez que cambian las compras
        tienda = new IabHelper(this);
        // Called once directly so that premium is known before any purchase-update broadcast; the
        // receiver registered next repeats the check on each broadcast and is unregistered in
        // onDestroy.
        onBroadcast();
        receptorCompras = new IabBroadcastReceiver(this);
        registerReceiver(receptorCompras, new IntentFilter(IabHelper.ACTION_PURCHASES_UPDATED));

        gestorSensores = (SensorManager) getSystemService(SENSOR_SERVICE);
        gestorUbicacion = (LocationManager) getSystemService(LOCATION_SERVICE);
        // GPS is checked only at creation; accepting the notice opens the system location settings
        // through onAccept.
        if (!gestorUbicacion.isProviderEnabled(LocationManager.GPS_PROVIDER))
            aviso.show(R.string.textoTituloUbicacion, R.string.textoMensajeUbicacion,
                    R.string.textoCancelar, R.string.textoOk, AVISO_UBICACION);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rereading settings on each resume makes changes made in Preferencias apply on return.
        leerAjustes();

        // compra pedida desde GestorPuntos
        if (comprarPremium) {
            comprarPremium = false;
            try {
                // onBroadcast afterwards refreshes GestorPuntos.premiumUnlocked from the store; if
                // the store throws, the premium notice reports the purchase as not completed, with
                // 0 for both button texts.
                tienda.purchasePremium();
                onBroadcast();
            } catch (ResultException e) {
                Log.d("CPS_Compass", e.getMessage());
                aviso.show(R.string.textoTituloPremium, R.string.textoCompraNoCompletada, 0, 0, AVISO_PREMIUM);
            }
        }

        // Asks for updates every 1000 ms with no minimum distance; this and the sensor listeners
        // are registered here and removed in onPause, so they run only while the screen is in
        // front.
        gestorUbicacion.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        // The sensor choice was just read by leerAjustes, so a changed setting takes effect on the
        // next resume.
        if (tipoSensor == 1) {
            gestorSensores.registerListener(this, gestorSensores.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            gestorSensores.registerListener(this, gestorSensores.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        } else
            gestorSensores.registerListener(this, gestorSensores.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        gestorUbicacion.removeUpdates(this);
        gestorSensores.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receptorCompras);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // primero se cierra el editor o el aviso abierto
        if (editor.isShowing())
            editor.hide();
        else if (aviso.isShowing())
            aviso.dismiss();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compass, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuAnadirFavorito:
                // Opens the editor on the last fix, or 0, 0 if there is none yet; 0 and 1 tell the
                // Coordinate constructor that the value is a latitude or a longitude.
                editor.open(formatoCoordenadas, new Coordinate(latitud, 0), new Coordinate(longitud, 1));
                return true;
            case R.id.menuFavoritos:
                startActivity(new Intent(this, GestorPuntos.class));
                return true;
            case R.id.menuAjustes:
                startActivity(new Intent(this, Preferencias.class));
                return true;
            case R.id.menuAyuda:
                startActivity(new Intent(this, Ayuda.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lee los favoritos con las claves de GestorPuntos.saveAllFavorites. Un índice sin nombre es
     * uno que GestorPuntos borró, y se salta.
     */
    private void cargarFavoritos() {
        favoritos.clear();
        int contador = ajustes.getInt("contador_favoritos", 0);
        for (int i = 0; i < contador; i++) {
            // Locale.US keeps the padded index in ASCII digits whatever default locale onCreate
            // set; for example, index 7 gives the suffix 00007.
            String indice = String.format(Locale.US, "%05d", i);
            // Example: a counter of 3 with no name at index 1 loads two entries, from indexes 0
            // and 2.
            String nombre = ajustes.getString(getString(R.string.preferenciaNombreFavorito) + indice, null);
            if (nombre == null)
                continue;
            // Coordinates are stored as raw double bits in a long, so they come back bit for bit.
            Waypoint punto = new Waypoint(nombre,
                    Double.longBitsToDouble(ajustes.getLong(getString(R.string.preferenciaLatitudFavorito) + indice, 0)),
                    Double.longBitsToDouble(ajustes.getLong(getString(R.string.preferenciaLongitudFavorito) + indice, 0)));
            punto.setMarked(ajustes.getBoolean(getString(R.string.preferenciaCheckFavorito) + indice, false));
            favoritos.add(punto);
        }
    }

    /**
     * Añade el lugar guardado en el editor al final de los favoritos y lo guarda en el índice
     * siguiente, con las mismas claves que GestorPuntos.
     */
    private void anadirFavorito(Waypoint place) {
        Waypoint punto = new Waypoint();
        // The stored Waypoint is a separate object filled by copyFrom, not the object the editor
        // passed in.
        punto.copyFrom(place);
        favoritos.add(punto);

        // The new entry's index is the list size minus one and the counter becomes the size: with
        // one favourite loaded, the new one goes to 00001 and the counter to 2.
        String indice = String.format(Locale.US, "%05d", favoritos.size() - 1);
        // commit writes synchronously, so a restart right after this reads the new entry.
        ajustes.edit()
                .putInt("contador_favoritos", favoritos.size())
                .putString(getString(R.string.preferenciaNombreFavorito) + indice, punto.getName())
                .putLong(getString(R.string.preferenciaLatitudFavorito) + indice, Double.doubleToRawLongBits(punto.getLatitude().getDecimal()))
                .putLong(getString(R.string.preferenciaLongitudFavorito) + indice, Double.doubleToRawLongBits(punto.getLongitude().getDecimal()))
                .putBoolean(getString(R.string.preferenciaCheckFavorito) + indice, punto.isMarked())
                .commit();

        // mostrar el nuevo favorito en la esfera
        brujula.loadMarkers();
    }

    private void leerAjustes() {
        // Every setting is stored as a string and parsed to an int, with "0" used when the key is
        // missing.
        formatoCoordenadas = Integer.parseInt(ajustes.getString(getString(R.string.preferenciaFormatoCoordenadas), "0"));
        textoNorte = ajustes.getString(getString(R.string.preferenciaNorte), getString(R.string.valorPreferenciaNorte));
        textoSur = ajustes.getString(getString(R.string.preferenciaSur), getString(R.string.valorPreferenciaSur));
        textoEste = ajustes.getString(getString(R.string.preferenciaEste), getString(R.string.valorPreferenciaEste));
        textoOeste = ajustes.getString(getString(R.string.preferenciaOeste), getString(R.string.valorPreferenciaOeste));
        Waypoint.setDistanceMode(Integer.parseInt(ajustes.getString(getString(R.string.preferenciaTipoRumbo), "0")));
        tipoSensor = Integer.parseInt(ajustes.getString(getString(R.string.preferenciaTipoSensor), "0"));
        correccionRotacion = Integer.parseInt(ajustes.getString(getString(R.string.preferenciaCorreccionRotacion), "0"));
        unidadesAltitud = Integer.parseInt(ajustes.getString(getString(R.string.preferenciaUnidadesAltitud), "0"));
    }

    // La tienda avisa de que las compras cambiaron
    @Override
    public void onBroadcast() {
        // Also called from onCreate and after a purchase; the store's answer overwrites any
        // earlier value, including a true set by another screen.
        GestorPuntos.premiumUnlocked = tienda.isPremiumOwned();
    }

    @Override
    public void onAccept(int requestCode) {
        // Only the location notice has an action; the premium notice is shown without button
        // texts.
        if (requestCode == AVISO_UBICACION)
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void onCancel(int requestCode) {
    }

    @Override
    public void onLocationChanged(Location location) {
        latitud = location.getLatitude();
        longitud = location.getLongitude();

        // The fix is published to Waypoint as the shared position that favourites are measured
        // from; for example, a fix at 40, -3 puts a favourite at 41, -3 at 111.19 km with bearing
        // 0.
        Waypoint.setSharedLatitude(new Coordinate(latitud, 0));
        Waypoint.setSharedLongitude(new Coordinate(longitud, 1));

        double altitud = location.getAltitude();
        int unidad = R.string.unidadesMetros;
        // Feet are metres divided by 0.3048: 100 m gives 328.08, printed as 328.
        if (unidadesAltitud == 1) {
            altitud /= 0.3048;
            unidad = R.string.unidadesPies;
        }
        // Locale.US keeps dots as decimal separators, for example "40.000000, -3.000000  328 ft".
        tvPosicion.setText(String.format(Locale.US, "%.06f, %.06f  %.0f %s", latitud, longitud, altitud, getString(unidad)));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Example: an azimuth of 30 with a correction of 90 gives a heading of -30 + 90 = 60.
        float azimut;
        // The orientation sensor gives the azimuth in degrees directly in values[0].
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
            azimut = event.values[0];
        else {
            // The values are cloned because the framework may reuse event arrays; only the array
            // for this event's sensor is replaced.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                gravedad = event.values.clone();
            else
                campoMagnetico = event.values.clone();
            float[] rotacion = new float[9];
            // getRotationMatrix returns false when the readings give no usable matrix, and the
            // heading then keeps its earlier value.
            if (gravedad == null || campoMagnetico == null
                    || !SensorManager.getRotationMatrix(rotacion, null, gravedad, campoMagnetico))
                return;
            // getOrientation puts the azimuth in radians in element 0, which is converted here to
            // degrees.
            azimut = (float) Math.toDegrees(SensorManager.getOrientation(rotacion, new float[3])[0]);
        }
        // la aguja gira en sentido contrario al rumbo del teléfono
        CompassView.heading = Math.round(-azimut) + correccionRotacion;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
