/*
 * Drives the favourites manager GestorPuntos under Robolectric, opening Compass first so that the
 * static favourites list and the settings are loaded as in the app. Tests write favourites with
 * Favoritos and build list rows straight from the adapter. They click a command icon and then the
 * matching icon on a row, and check row texts, Compass.favoritos, the stored keys, started
 * intents, dialogs and exported files. restaurar resets the static Waypoint unit settings that a
 * test may change.
 */
package app.renverex;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GestorPuntosTest {

    @After
    public void restaurar() {
        // The Waypoint unit mode and label are static, so they are reset after each test.
        Waypoint.setUnitMode(0);
        Waypoint.setUnitLabel("");
    }

    /** Opens the manager as the app does: Compass loads the favourites and settings first. */
    private GestorPuntos abrir() {
        // Compass fills Compass.favoritos and reads the settings that the GestorPuntos rows depend
        // on.
        Robolectric.setupActivity(Compass.class);
        return Robolectric.setupActivity(GestorPuntos.class);
    }

    private View fila(GestorPuntos gestor, int posicion) {
        ListView lista = gestor.findViewById(R.id.lvLista);
        // Rows are built from the adapter with no view to reuse, so they show the current list.
        return lista.getAdapter().getView(posicion, null, lista);
    }

    private String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    /** Opens the editor on the only favourite, "Casa" at 40, -3, in edit mode. */
    private GestorPuntos editarCasa() {
        Favoritos.guardar(0, "Casa", 40.0, -3.0, false);
        GestorPuntos gestor = abrir();
        // The edit command, then the row's own edit icon, opens the editor on that entry.
        gestor.findViewById(R.id.ivComandoEditar).performClick();
        fila(gestor, 0).findViewById(R.id.ivEditar).performClick();
        return gestor;
    }

    private String mensajeDelDialogo() {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialogo).getMessage().toString();
    }

    @Test
    public void rowsShowTheFourCoordinateFormats() {
        Favoritos.guardar(0, "Punto", -40.446111, -3.5, false);
        // Expected texts for formats 0 to 3: -40.446111 is 40° 26' 46.00" south, and the lettered
        // formats replace the sign with S or W.
        String[][] esperado = {
                {"-40.446111", "-3.500000"},
                {"-40° 26' 46.00\"", "-3° 30' 0.00\""},
                {"S 40.446111", "W 3.500000"},
                {"S 40° 26' 46.00\"", "W 3° 30' 0.00\""}};
        for (int formato = 0; formato < 4; formato++) {
            Favoritos.ajustes().edit().putString("preferenciaFormatoCoordenadas", String.valueOf(formato)).commit();
            // Reopening for each format makes Compass reread the format setting.
            View fila = fila(abrir(), 0);
            assertEquals("Punto", texto(fila, R.id.tvNombre));
            assertEquals(esperado[formato][0], texto(fila, R.id.tvLatitud));
            assertEquals(esperado[formato][1], texto(fila, R.id.tvLongitud));
        }
    }

    @Test
    public void rowsShowBearingAndDistanceFromTheFixInTheChosenUnit() {
        // A distance unit of 1 gives miles: the one-degree distance of about 111.19 km becomes
        // 69.093 mi.
        Favoritos.ajustes().edit().putString("preferenciaUnidadesDistancia", "1").commit();
        Favoritos.guardar(0, "Norte", 41.0, -3.0, true);
        Compass compass = Robolectric.setupActivity(Compass.class);
        // Runs the view's surface callbacks without drawing any frame.
        Favoritos.dibujar(Favoritos.brujula(compass), 0);
        Favoritos.fijar(40.0, -3.0, 0);

        View fila = fila(Robolectric.setupActivity(GestorPuntos.class), 0);

        // The favourite is due north of the fix, so the bearing is 0.00°.
        assertEquals("0.00°", texto(fila, R.id.tvRumbo));
        assertEquals("69.093 mi", texto(fila, R.id.tvDistancia));
    }

    @Test
    public void aCheckIsKeptAfterARestart() {
        Favoritos.guardar(0, "Uno", 1.0, 1.0, false);
        Favoritos.guardar(1, "Dos", 2.0, 2.0, false);
        GestorPuntos gestor = abrir();
        ListView lista = gestor.findViewById(R.id.lvLista);

        // A click on row 1 marks it; the reopen below checks that the mark was stored and not only
        // set in the list.
        lista.performItemClick(fila(gestor, 1), 1, 1);

        assertTrue(Compass.favoritos.get(1).isMarked());
        abrir();
        assertFalse(Compass.favoritos.get(0).isMarked());
        assertTrue(Compass.favoritos.get(1).isMarked());
    }

    @Test
    public void mapStartsTheGeoIntent() {
        Favoritos.guardar(0, "Casa", 40.4, -3.7, false);
        ComponentName mapas = new ComponentName("maps.app", "maps.app.Map");
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme("geo");
        // A map activity that handles geo: URIs is registered so that the map intent resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mapas);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mapas, filtro);
        GestorPuntos gestor = abrir();

        gestor.findViewById(R.id.ivComandoMapa).performClick();
        fila(gestor, 0).findViewById(R.id.ivMapa).performClick();

        Intent mapa = shadowOf(gestor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        // The URI queries the point with six decimals and puts the name in parentheses.
        assertEquals("geo:0,0?q=40.400000,-3.700000(Casa)", mapa.getDataString());
    }

    @Test
    public void editSavesNameAndCoordinatesAndBlocksInvalidLatitudes() {
        GestorPuntos gestor = editarCasa();
        View panel = gestor.findViewById(R.id.llEditarPrincipal);
        EditText latitud = gestor.findViewById(R.id.etEditarLatitud);
        ((EditText) gestor.findViewById(R.id.etEditarNombre)).setText("Oficina");

        // An out-of-range value and a non-number must both keep the editor open and leave the
        // stored name unchanged.
        for (String malo : new String[]{"95", "norte"}) {
            latitud.setText(malo);
            gestor.findViewById(R.id.ivEditarSalvar).performClick();
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals("Casa", Favoritos.nombre(0));
        }

        latitud.setText("41.5");
        gestor.findViewById(R.id.ivEditarSalvar).performClick();

        assertEquals(View.GONE, panel.getVisibility());
        // A valid save closes the editor and updates the row, Compass.favoritos and the stored
        // keys at the same index.
        assertEquals("41.500000", texto(fila(gestor, 0), R.id.tvLatitud));
        assertEquals("Oficina", Compass.favoritos.get(0).getName());
        assertEquals(41.5, Compass.favoritos.get(0).getLatitude().getDecimal(), 0);
        assertEquals("Oficina", Favoritos.nombre(0));
        assertEquals(41.5, Favoritos.latitud(0), 0);
    }

    @Test
    public void editInDegreesMinutesSecondsChecksEachFieldAndTheSum() {
        Favoritos.ajustes().edit().putString("preferenciaFormatoCoordenadas", "1").commit();
        GestorPuntos gestor = editarCasa();
        View panel = gestor.findViewById(R.id.llEditarPrincipal);
        EditText grados = gestor.findViewById(R.id.etEditarLatitudGrados);
        EditText minutos = gestor.findViewById(R.id.etEditarLatitudMinutos);

        // 60 minutes fails the per-field check.
        minutos.setText("60");
        gestor.findViewById(R.id.ivEditarSalvar).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // each field passes, the sum 90° 30' does not
        grados.setText("90");
        minutos.setText("30");
        gestor.findViewById(R.id.ivEditarSalvar).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // a failed sum stays in the editor's flags until it is opened again
        gestor.findViewById(R.id.ivEditarVolver).performClick();
        fila(gestor, 0).findViewById(R.id.ivEditar).performClick();
        // The editor is reopened before the valid input; -40° 30' gives -40.5.
        grados.setText("-40");
        minutos.setText("30");
        gestor.findViewById(R.id.ivEditarSalvar).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(-40.5, Favoritos.latitud(0), 1e-9);
        assertEquals("-40° 30' 0.00\"", texto(fila(gestor, 0), R.id.tvLatitud));
    }

    @Test
    public void deletingTheMiddleAndThenTheLastFavouriteIsKept() {
        Favoritos.guardar(0, "A", 1.0, 1.0, false);
        Favoritos.guardar(1, "B", 2.0, 2.0, false);
        Favoritos.guardar(2, "C", 3.0, 3.0, false);
        GestorPuntos gestor = abrir();
        gestor.findViewById(R.id.ivComandoBorrar).performClick();

        // Deleting index 1 moves C down to index 1 and removes the keys at the old last index.
        fila(gestor, 1).findViewById(R.id.ivBorrar).performClick();
        assertEquals("C", Favoritos.nombre(1));
        assertNull(Favoritos.nombre(2));
        // Row 1 is now C, so the second click deletes the last entry.
        fila(gestor, 1).findViewById(R.id.ivBorrar).performClick();

        abrir();
        assertEquals(1, Compass.favoritos.size());
        assertEquals("A", Compass.favoritos.get(0).getName());

        gestor = Robolectric.setupActivity(GestorPuntos.class);
        gestor.findViewById(R.id.ivComandoBorrar).performClick();
        fila(gestor, 0).findViewById(R.id.ivBorrar).performClick();
        // Deleting the only entry sets the counter to 0, and the next load finds no favourites.
        assertEquals(0, Favoritos.ajustes().getInt("contador_favoritos", -1));
        abrir();
        assertEquals(0, Compass.favoritos.size());
    }

    @Test
    public void unlockedExportWritesTheCheckedFavouritesToGpx() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Favoritos.guardar(0, "Uno & dos", 10.5, -3.25, true);
        Favoritos.guardar(1, "Fuera", 50.0, 8.0, false);
        Favoritos.guardar(2, "Tres", 12.0, -1.0, true);
        GestorPuntos gestor = abrir();
        // Premium is set after opening, because Compass's onBroadcast sets it from the store when
        // Compass starts.
        GestorPuntos.premiumUnlocked = true;

        gestor.findViewById(R.id.ivComandoExportar).performClick();

        // Exactly one file is written under CPS_Places, named CPS_ plus 8 digits, an underscore
        // and 6 digits.
        File[] ficheros = new File(Environment.getExternalStorageDirectory(), "CPS_Places").listFiles();
        assertEquals(1, ficheros.length);
        assertTrue(ficheros[0].getName().matches("CPS_\\d{8}_\\d{6}\\.gpx"));
        assertTrue(mensajeDelDialogo().endsWith("/CPS_Places/" + ficheros[0].getName()));
        String gpx = new String(Files.readAllBytes(ficheros[0].toPath()), "UTF-8");
        // Only checked entries count: the bounds span 10.5 to 12.0 and -3.25 to -1.0, the
        // unchecked Fuera is absent, and & is escaped as &amp;.
        assertTrue(gpx.contains("<bounds minlat=\"10.5\" minlon=\"-3.25\" maxlat=\"12.0\" maxlon=\"-1.0\" />"));
        assertTrue(gpx.contains("<wpt lat=\"10.5\" lon=\"-3.25\" ><name>Uno &amp; dos</name></wpt>"));
        assertTrue(gpx.contains("<wpt lat=\"12.0\" lon=\"-1.0\" ><name>Tres</name></wpt>"));
        assertFalse(gpx.contains("Fuera"));
    }

    @Test
    public void exportReportsStorageThatIsNotMountedOrReadOnly() {
        Favoritos.guardar(0, "Uno", 1.0, 1.0, true);
        GestorPuntos gestor = abrir();
        GestorPuntos.premiumUnlocked = true;

        // Unmounted storage and read-only storage each give their own error message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        gestor.findViewById(R.id.ivComandoExportar).performClick();
        assertEquals(gestor.getString(R.string.errorCheckMemory), mensajeDelDialogo());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        gestor.findViewById(R.id.ivComandoExportar).performClick();
        assertEquals(gestor.getString(R.string.errorReadOnly), mensajeDelDialogo());
    }
}
