/*
 * Drives the Preferencias settings screen under Robolectric and checks that each change reaches
 * the code that reads it. The helpers reach the PreferenceFragment hosted in the activity's
 * content view, pick list preferences by key and join the four stored cardinal letters from
 * Favoritos.ajustes(). Stored values persist between activities started within one test, so a
 * later setupActivity sees what an earlier screen wrote. Static state such as Waypoint's unit mode
 * is put back by hand.
 */
package app.renverex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferenciasTest {

    /**
     * Casts the fragment found at android.R.id.content, so this fails with a ClassCastException or
     * NullPointerException if the settings fragment is attached anywhere else.
     */
    private static PreferenceScreen pantalla(Preferencias preferencias) {
        return ((PreferenceFragment) preferencias.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();
    }

    private static ListPreference lista(PreferenceScreen pantalla, String clave) {
        return (ListPreference) pantalla.findPreference(clave);
    }

    /**
     * The order is north, south, east, west, and each key defaults to an empty string, so "NSOW"
     * means N, S, O and W were stored in those four keys.
     */
    private static String letras() {
        return Favoritos.ajustes().getString("preferenciaNorte", "") + Favoritos.ajustes().getString("preferenciaSur", "")
                + Favoritos.ajustes().getString("preferenciaEste", "") + Favoritos.ajustes().getString("preferenciaOeste", "");
    }

    @Test
    public void everyListAndLetterShowsItsValueAsSummary() {
        PreferenceScreen pantalla = pantalla(Robolectric.setupActivity(Preferencias.class));
        // Only the screen's direct children are visited; a preference nested inside a category
        // would not be checked.
        for (int i = 0; i < pantalla.getPreferenceCount(); i++) {
            Preference preferencia = pantalla.getPreference(i);
            if (preferencia instanceof ListPreference || preferencia instanceof EditTextPreference) {
                assertNotNull(preferencia.getKey(), preferencia.getSummary());
                assertFalse(preferencia.getKey(), preferencia.getSummary().toString().isEmpty());
            }
        }
        assertEquals("English", lista(pantalla, "preferenciaIdioma").getSummary());
        assertEquals("N", pantalla.findPreference("preferenciaNorte").getSummary());
    }

    @Test
    public void spanishRelaunchesInSpanishAndHelpFollowsTheLanguage() {
        WebView ayuda = Robolectric.setupActivity(Ayuda.class).findViewById(R.id.wvAux);
        assertEquals("file:///android_asset/help.html", shadowOf(ayuda).getLastLoadedUrl());

        Preferencias preferencias = Robolectric.setupActivity(Preferencias.class);
        lista(pantalla(preferencias), "preferenciaIdioma").setValue("es");
        // The relaunch is posted to the main thread, so the looper must run before the started
        // intent can be read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent relanzar = shadowOf(preferencias).getNextStartedActivity();
        assertEquals(Preferencias.class.getName(), relanzar.getComponent().getClassName());
        // A new instance stands for the relaunched screen, and its language list now shows the
        // Spanish title and summary.
        PreferenceScreen pantalla = pantalla(Robolectric.setupActivity(Preferencias.class));
        assertEquals("Idioma", lista(pantalla, "preferenciaIdioma").getTitle());
        assertEquals("Español", lista(pantalla, "preferenciaIdioma").getSummary());

        ayuda = Robolectric.setupActivity(Ayuda.class).findViewById(R.id.wvAux);
        assertEquals("file:///android_asset/ayuda.html", shadowOf(ayuda).getLastLoadedUrl());
    }

    @Test
    public void aNamedCardinalSetFillsTheLettersAndAHandEditResetsTheList() {
        PreferenceScreen pantalla = pantalla(Robolectric.setupActivity(Preferencias.class));
        ListPreference juego = lista(pantalla, "preferenciaIdiomaPuntosCardinales");

        // Choosing a named set writes its four space-separated letters into the letter keys, and
        // their summaries follow.
        juego.setValue("Deutsch (N S O W)");
        assertEquals("NSOW", letras());
        assertEquals("O", pantalla.findPreference("preferenciaEste").getSummary());

        ((EditTextPreference) pantalla.findPreference("preferenciaNorte")).setText("X");
        assertEquals("custom", juego.getValue());
        assertEquals("Custom", juego.getSummary());
        assertEquals("XSOW", letras());

        // a double space gives five tokens, and parseCardinalPoints writes nothing
        juego.setValue("Español (N S  E O)");
        // The letters are still the ones left by the hand edit.
        assertEquals("XSOW", letras());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changedSettingsAreAppliedWhereTheyAreRead() {
        PreferenceScreen pantalla = pantalla(Robolectric.setupActivity(Preferencias.class));
        lista(pantalla, "preferenciaTipoFondo").setValue("7");
        lista(pantalla, "preferenciaUnidadesDistancia").setValue("2");
        lista(pantalla, "preferenciaFormatoCoordenadas").setValue("3");
        lista(pantalla, "preferenciaIdiomaPuntosCardinales").setValue("Español (N S E O)");

        Compass compass = Robolectric.setupActivity(Compass.class);
        Bitmap esfera = Favoritos.dibujar(Favoritos.brujula(compass), 2);

        // 0xFFFFFFFF is opaque white in ARGB.
        assertEquals(0xFFFFFFFF, esfera.getPixel(100, 150));
        assertEquals("nmi", Waypoint.getUnitLabel());
        assertEquals(3, Compass.formatoCoordenadas);
        assertEquals("O", Compass.textoOeste);
        // The unit mode is static and outlives this test, so it is reset to 0 for the tests that
        // follow.
        Waypoint.setUnitMode(0);
    }
}
