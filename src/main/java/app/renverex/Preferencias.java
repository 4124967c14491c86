package app.renverex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.Locale;

/** Clase que contiene los ajustes de las preferencias gestionados por los elementos del
 *  fichero preferencias.xml y la lógica de aplicación de los mismos en la aplicación
 **/
public class Preferencias extends PreferenceActivity {

    // Variables globales de la actividad
    // ----------------------------------
    static Context appContext; // guarda el contexto de la actividad
    /**
     * Built in onCreate and started after a language change, so the screen is rebuilt with the new
     * locale.
     */
    static Intent returnIntent; // intent empleado para relanzar el activity de preferencias
    /**
     * Cleared while the listener itself writes preferences, so the changes those writes trigger
     * skip its logic. It is set back to true at the end of every change that is handled.
     */
    static Boolean listenerEnabled; // indica si se puede ejecutar la logica del listener


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static, and replaced on each onCreate. The locale change below updates the resources of
        // this context.
        appContext = getBaseContext();
        listenerEnabled = true;

        returnIntent = new Intent().setClass(this, app.renverex.Preferencias.class);

        // Se carga el fragmento que contiene las preferencias comunes
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, new PreferencesFragment()).commit();

    }

    @Override
    public void onPause () {
        super.onPause();

        // Finishing on pause keeps only one preferences screen alive. Starting returnIntent pauses
        // this instance, so it finishes and the new one takes its place.
        finish();
    }

    /** Fragmento que contiene las preferencias comunes de la aplicacion **/
    @SuppressWarnings("deprecation")
    public static class PreferencesFragment extends PreferenceFragment {

        PreferenceManager preferenceManager;
        /**
         * Kept in a field because SharedPreferences holds its listeners weakly. Without this
         * reference the listener could be collected and stop firing.
         */
        SharedPreferences.OnSharedPreferenceChangeListener prefListener;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            preferenceManager = this.getPreferenceManager();

            // Indica el fichero de preferencias que contendra lo elementos de las preferencias
            preferenceManager.setSharedPreferencesName(getString(R.string.nombreFicheroPreferencias));
            // The file name and mode must be set before addPreferencesFromResource, because the
            // inflated preferences bind to the file in effect at that moment.
            preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

            // Carga las preferencias desde el recurso xml
            addPreferencesFromResource(R.xml.preferencias);

            // Actualizar los sumarios de los elementos de las preferencias
            updateSummaries();

            // Evento que se produce al cambiar el valor de alguna preferencia
            // ----------------------------------------------------------------
            prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                    // Writes made while the flag is false (parseCardinalPoints, setValueIndex) come
                    // back here and are ignored.
                    if (listenerEnabled) {
                        // Logica que se ejecutara si cambia el idioma de la apliacion
                        if (key.equals(getString(R.string.preferenciaIdioma))){

                            // Obtener el valor del idioma actualizado en la preferencia
                            String newLanguage = getPreferenceScreen().getSharedPreferences().getString(
                                    getString(R.string.preferenciaIdioma),
                                    getString(R.string.codigoDeIdioma));

                            // Asignar el contexto al idioma indicado
                            Locale myLocale = new Locale(newLanguage);
                            // The default locale and the resource configuration are both updated,
                            // so later getString calls use the new language. The relaunch below
                            // rebuilds the visible texts.
                            Locale.setDefault(myLocale);
                            Configuration config = new Configuration();
                            config.locale = myLocale;
                            appContext.getResources().updateConfiguration(config, appContext.getResources().getDisplayMetrics());

                            // Relanza la actividad para propagar los cambios
                            startActivity(returnIntent);
                        }

                        // Logica que se ejecutara si cambia la preferencia que indica el valor de los puntos cardinales
                        else if (key.equals(getString(R.string.preferenciaIdiomaPuntosCardinales))){

                            // Obtener el valor de los puntos cardinales
                            String newValue = getPreferenceScreen().getSharedPreferences().getString(
                                    getString(R.string.preferenciaIdiomaPuntosCardinales),
                                    getString(R.string.valorDefectoIdiomasPuntosCardinales));

                            // Asignar el valor al sumario con la info seleccionado
                            Preference directionPref = findPreference(getText(R.string.preferenciaIdiomaPuntosCardinales));
                            // The summary shows the raw stored value, not the entry label.
                            directionPref.setSummary(newValue);

                            // Si el valor no es el primero de la lista se extraen los puntos cardinales
                            if (((ListPreference) directionPref).findIndexOfValue(newValue) != 0){

                                // Nine is the shortest value parseCardinalPoints can split into four
                                // letters: "(N S E W)" has 9 characters. Index 0 of the list is
                                // the custom choice edited by hand.
                                if (newValue.length() >= 9){

                                    // parseCardinalPoints writes the four direction keys. Without
                                    // this, each write would reach the branch below and reset the
                                    // list to index 0.
                                    listenerEnabled = false;

                                    // Extraer los valores de la cadena
                                    parseCardinalPoints(newValue);
                                }

                            }
                        }

                        // Logica que se ejecutara con el cambio del valor de las direcciones cardinales
                        else if (key.equals(getString(R.string.preferenciaNorte)) ||
                                key.equals(getString(R.string.preferenciaSur)) ||
                                key.equals(getString(R.string.preferenciaEste)) ||
                                key.equals(getString(R.string.preferenciaOeste))){

                            // setValueIndex(0) writes the list key. Without this, that write would
                            // run the branch above.
                            listenerEnabled = false;

                            // Cambiar el valor del combo al primer elemento
                            Preference directionPref = findPreference(getText(R.string.preferenciaIdiomaPuntosCardinales));
                            ((ListPreference) directionPref).setValueIndex(0);
                            // Any manual edit of a direction letter moves the list back to its
                            // first entry.
                            directionPref.setSummary(((ListPreference) directionPref).getEntry());
                        }

                        // Summaries are refreshed after every handled change, including the silent
                        // writes above.
                        listenerEnabled = true;
                        updateSummaries();
                    }
                }
            };
        }

        @Override
        public void onResume() {
            super.onResume();

            // Se registra el listener de cambios en el fichero de preferencias
            preferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(prefListener);
        }


        @Override
        public void onPause() {
            super.onPause();

            // Paired with the register in onResume, so the listener only runs while the fragment
            // is resumed.
            preferenceManager.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefListener);
        }

        // Funciones auxiliores de la activity
        // -----------------------------------

        /** Funcion que extrae de la cadena de la preferencia de puntos cardinales
         *  las siglas de cada direccion y las asigna a sus preferencias
         * @param value cadena con el valor de la preferencia de puntos cardinales
         */
        private void parseCardinalPoints (String value){

            if (value != null){

                // Algoritmo que extrae los valores de las coordenadas
                int index = value.indexOf("(");


                if (index >= 0){

                    // Drops everything up to and including "(" and the last character. For example
                    // "Name (N S E W)" becomes "N S E W".
                    value = value.substring(index + 1,value.length() - 1);

                    // The value is split on single spaces, so a double space yields an empty
                    // token. The count then differs from 4 and nothing is written.
                    String tokens[] = value.split(" ");

                    // Si la cadena cumple el formato esperado
                    // debe de contener 4 tokens
                    if (tokens.length == 4){
                        String north = tokens[0].trim();
                        String south = tokens[1].trim();
                        String east = tokens[2].trim();
                        String west = tokens[3].trim();

                        Preference directionPref = findPreference(getText(R.string.preferenciaNorte));

                        // si tiene longitud mayor a 1 se extrae
                        if (north.length() > 1){
                            // Only the first character is kept, for example "NE" becomes "N".
                            north = north.substring(0,1);
                        }

                        ((EditTextPreference) directionPref).setText(north);
                        directionPref.setSummary(north);

                        directionPref = findPreference(getText(R.string.preferenciaSur));

                        if (south.length() > 1){
                            south = south.substring(0,1);
                        }

                        ((EditTextPreference) directionPref).setText(south);
                        directionPref.setSummary(((EditTextPreference) directionPref).getText());

                        directionPref = findPreference(getText(R.string.preferenciaEste));

                        if (east.length() > 1){
                            east = east.substring(0,1);
                        }

                        ((EditTextPreference) directionPref).setText(east);
                        directionPref.setSummary(((EditTextPreference) directionPref).getText());

                        directionPref = findPreference(getText(R.string.preferenciaOeste));

                        if (west.length() > 1){
                            west = west.substring(0,1);
                        }

                        ((EditTextPreference) directionPref).setText(west);
                        directionPref.setSummary(((EditTextPreference) directionPref).getText());
                    }
                }
            }
        }


        // Actualiza los sumarios de las preferencias indicando el valor de configuración
        private void updateSummaries(){

            Boolean bloquearSensores;

            // Each list summary shows the entry label of the stored value. getEntry gives null
            // when no entry matches, which leaves the summary blank.
            Preference preference = findPreference(getText(R.string.preferenciaIdioma));
            preference.setSummary(((ListPreference) preference).getEntry());

            preference = findPreference(getText(R.string.preferenciaTipoBrujula));
            preference.setSummary(((ListPreference) preference).getEntry());

            preference = findPreference(getText(R.string.preferenciaTipoFondo));
            preference.setSummary(((ListPreference) preference).getEntry());

            preference = findPreference(getText(R.string.preferenciaTipoSensor));
            preference.setSummary(((ListPreference) preference).getEntry());

            // Valor del bloqueo del tipo de sensor (no se utiliza)
            bloquearSensores = Boolean.parseBoolean(
                    preferenceManager.getSharedPreferences().getString(getString(R.string.preferenciaBloquearTipoSensor),"false"));

            preference = findPreference(getText(R.string.preferenciaFormatoCoordenadas));
            preference.setSummary(((ListPreference) preference).getEntry());

            preference = findPreference(getText(R.string.preferenciaUnidadesDistancia));
            preference.setSummary(((ListPreference) preference).getEntry());

            preference = findPreference(getText(R.string.preferenciaUnidadesAltitud));
            preference.setSummary(((ListPreference) preference).getEntry());

            preference = findPreference(getText(R.string.preferenciaTipoRumbo));
            preference.setSummary(((ListPreference) preference).getEntry());

            preference = findPreference(getText(R.string.preferenciaCorreccionRotacion));
            preference.setSummary(((ListPreference) preference).getEntry());

            preference = findPreference(getText(R.string.preferenciaIdiomaPuntosCardinales));
            preference.setSummary(((ListPreference) preference).getEntry());

            // The direction summaries show the stored text of each EditTextPreference.
            preference = findPreference(getText(R.string.preferenciaNorte));

            String direccion;

            direccion = ((EditTextPreference) preference).getText();

            if (direccion.length() > 1)
                direccion.substring(0,1);

            preference.setSummary(((EditTextPreference) preference).getText());

            preference = findPreference(getText(R.string.preferenciaEste));

            direccion = ((EditTextPreference) preference).getText();

            if (direccion.length() > 1)
                direccion.substring(0,1);

            preference.setSummary(((EditTextPreference) preference).getText());

            preference = findPreference(getText(R.string.preferenciaSur));

            direccion = ((EditTextPreference) preference).getText();

            if (direccion.length() > 1)
                direccion.substring(0,1);

            preference.setSummary(((EditTextPreference) preference).getText());

            preference = findPreference(getText(R.string.preferenciaOeste));

            direccion = ((EditTextPreference) preference).getText();

            if (direccion.length() > 1)
                direccion.substring(0,1);

            preference.setSummary(((EditTextPreference) preference).getText());
        }
    }
}
