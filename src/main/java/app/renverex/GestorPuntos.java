/*
 * Shows the favourite points held in Compass.favoritos as a checkable list, lets the user switch
 * among map, edit and delete modes, saves check, edit and delete changes to the app's shared
 * preferences, and exports checked points as a GPX file. onCreate copies each favourite into a
 * string map formatted per Compass.formatoCoordenadas and hands the list to PointAdapter.
 * PointAdapter's PlaceHandler callbacks send deletes and edits back to deleteFavorite and
 * saveFavorite. Preference keys are a resource prefix plus a five-digit index, so stored entries
 * must stay in the same order as Compass.favoritos. Export first builds the whole XML text, then
 * writes it and shows the outcome held in statusMessage.
 */
package app.renverex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.WeakHashMap;

public class GestorPuntos extends Activity {

    /**
     * Result text of the last GPX write, filled by writeGpxFile and showStatus and then shown by
     * the export dialog.
     */
    private String statusMessage;
    /**
     * One map per favourite, in the same order as Compass.favoritos, so a list position is also
     * the favourite's index.
     */
    ArrayList<WeakHashMap<String, String>> locationList;
    WeakHashMap<String, String> map;
    PointAdapter adaptador;
    private RelativeLayout baseLayout;
    /**
     * Display modes, public and static so other classes can read them; onCreate clears all three
     * and the three click handlers keep at most one of them true.
     */
    public static Boolean mapMode;
    public static Boolean editMode;
    public static Boolean deleteMode;

    /**
     * Gates the export button: while false, the button only opens the premium dialog.
     */
    public static boolean premiumUnlocked = false;

    private ListView listaPuntos;
    private ImageView ivMenuExportar;
    private ImageView ivMenuMapa;
    private ImageView ivMenuEditar;
    private ImageView ivMenuBorrar;

    ////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int nPuntos;
        int contador;
        String latFormat, lonFormat;

        super.onCreate(savedInstanceState);

        // mantener la pantalla siempre encendida mientras se usa la app
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_gestorpuntos);

        // Passed to PointAdapter together with the display metrics.
        baseLayout = findViewById(R.id.rlBaseGestorPuntos);

        listaPuntos = findViewById(R.id.lvLista);

        // Static fields outlive an activity instance, so they are cleared on every creation to
        // keep a mode from a previous instance from carrying over.
        mapMode = false;
        editMode = false;
        deleteMode = false;

        ivMenuExportar = findViewById(R.id.ivComandoExportar);
        ivMenuExportar.setOnClickListener(new View.OnClickListener() {

                                              @Override

                                              /* Btn EXPORT Pressed*/

                                              public void onClick(View v) {

                                                  // exportGpx(false) writes only the favourites whose
                                                  // check is set.
                                                  if (premiumUnlocked) {

                                                      exportGpx(false);
                                                  } else {

                                                      AlertDialog.Builder builder;

                                                      // The Material alert theme needs API 21 (LOLLIPOP);
                                                      // older devices get the default dialog theme.
                                                      if (Build.VERSION.SDK_INT >=
                                                              Build.VERSION_CODES.LOLLIPOP)
                                                          builder = new AlertDialog.Builder(GestorPuntos.this,
                                                                  android.R.style.Theme_Material_Dialog_Alert);
                                                      else
                                                          builder = new AlertDialog.Builder(GestorPuntos.this);

                                                      builder.setTitle(R.string.textoTituloPremium).setMessage(R.string.textoMensajePremiumFeature)
                                                              .setPositiveButton(R.string.textoBotonComprarPremium, new DialogInterface.OnClickListener() {

                                                                  @Override
                                                                  public void onClick(DialogInterface dialog, int id) {

                                                                      // Raises the shared flag on Compass and then closes
                                                                      // this activity.
                                                                      Compass.comprarPremium = true;

                                                                      finish();
                                                                  }
                                                              })
                                                              .setNegativeButton(R.string.textoBotonNoPremium, new DialogInterface.OnClickListener() {

                                                                  @Override
                                                                  public void onClick(DialogInterface dialog, int id) {

                                                                      // cerrar este diálogo sin salir del GestorPuntos

                                                                  }
                                                              })

                                                              // Set the Icon for the Dialog
                                                              .setIcon(R.drawable.star_big_on).show();
                                                  }

                                              }
                                          }
        );

        ivMenuMapa = findViewById(R.id.ivComandoMapa);
        ivMenuMapa.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Tapping the active mode turns it off; tapping an inactive one first clears the
                // other two through resetModeButtons, so only one mode icon shows as on.
                if (mapMode) {
                    // poner icono off
                    ivMenuMapa.setImageResource(R.drawable.ic_menu_mapmode);
                    mapMode = false;

                } else {
                    // borrar todos los icons on y poner los correspondientes a off
                    resetModeButtons();

                    // poner icono on
                    ivMenuMapa.setImageResource(R.drawable.ic_menu_mapmode2);
                    mapMode = true;
                }
                // Asks the adapter to rebuild its row views after the mode change.
                adaptador.notifyDataSetChanged();
            }
        });

        ivMenuEditar = findViewById(R.id.ivComandoEditar);
        ivMenuEditar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same toggle rule as the map button, applied to edit mode.
                if (editMode) {
                    // poner icono off
                    ivMenuEditar.setImageResource(R.drawable.ic_menu_edit);
                    editMode = false;

                } else {
                    // borrar todos los icons on y poner los correspondientes a off
                    resetModeButtons();

                    // poner icono on
                    ivMenuEditar.setImageResource(R.drawable.ic_menu_edit2);
                    editMode = true;
                }
                adaptador.notifyDataSetChanged();
            }
        });

        ivMenuBorrar = findViewById(R.id.ivComandoBorrar);
        ivMenuBorrar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same toggle rule as the map button, applied to delete mode.
                if (deleteMode) {
                    // poner icono off
                    ivMenuBorrar.setImageResource(R.drawable.ic_menu_delete);
                    deleteMode = false;

                } else {
                    // borrar todos los icons on y poner los correspondientes a off
                    resetModeButtons();

                    // poner icono on
                    ivMenuBorrar.setImageResource(R.drawable.ic_menu_delete2);
                    deleteMode = true;
                }
                adaptador.notifyDataSetChanged();
            }
        });


        //// Cargar los datos para completar el ListView
        locationList = new ArrayList<WeakHashMap<String, String>>();
        map = new WeakHashMap<String, String>();
        // The size is read once; the loop adds exactly one map per favourite.
        nPuntos = Compass.favoritos.size();

        for (contador = 0; contador < nPuntos; contador++) {
            map = new WeakHashMap<String, String>();

            // Stored as the text "true" or "false".
            map.put("Check", String.valueOf(Compass.favoritos.get(contador).isMarked()));

            map.put("Name", Compass.favoritos.get(contador).getName());

            // Locale.US keeps '.' as the decimal separator whatever the device locale. %f gives
            // six decimals, so 40.4168 becomes "40.416800". These unformatted copies sit beside
            // the display-formatted Lat and Lon.
            map.put("Lat_Orig", String.format(Locale.US, "%f", Compass.favoritos.get(contador).getLatitude().getDecimal()));

            map.put("Lon_Orig", String.format(Locale.US, "%f", Compass.favoritos.get(contador).getLongitude().getDecimal()));

            // Bearing with two decimals and a degree sign: 45.5 becomes "45.50°".
            map.put("Rumbo", String.format(Locale.US, "%.02f°", Compass.favoritos.get(contador).getBearing()));

            // getDistance() computes from the shared position. A distance of 1.5 becomes "1.500"
            // followed by the unit label.
            map.put("Distancia", String.format(Locale.US, "%.03f %s", Compass.favoritos.get(contador).getDistance(), Waypoint.getUnitLabel()));

            // Chooses how Lat and Lon are shown: 0 is signed decimal, 1 is signed
            // degrees-minutes-seconds, 2 is decimal with hemisphere text, and any other value is
            // degrees-minutes-seconds with hemisphere text.
            switch (Compass.formatoCoordenadas) {
                case 0:
                    latFormat = "%.06f";
                    lonFormat = "%.06f";

                    // For example, -3.7038 becomes "-3.703800".
                    map.put("Lat", String.format(Locale.US, latFormat, Compass.favoritos.get(contador).getLatitude().getDecimal()));
                    map.put("Lon", String.format(Locale.US, lonFormat, Compass.favoritos.get(contador).getLongitude().getDecimal()));
                    break;

                    case 1:
                        // latitud y longitud en formato sexagesimal
                        String latPrefix, lonPrefix;
                        // The sign comes from getSign() and is written as a leading '-'. With sign
                        // -1, degrees 3, minutes 5 and seconds 7.25 the result is -3° 05' 7.25".
                        // %02d pads minutes to two digits, while %02.02f always gives two
                        // decimals.
                        if (Compass.favoritos.get(contador).getLatitude().getSign() < 0) {
                            latPrefix = "-";
                        } else latPrefix = "";
                        latFormat = latPrefix + "%d° %02d' %02.02f\"";
                        if (Compass.favoritos.get(contador).getLongitude().getSign() < 0) {
                            lonPrefix = "-";
                        } else lonPrefix = "";
                        lonFormat = lonPrefix + "%d° %02d' %02.02f\"";

                        map.put("Lat", String.format(Locale.US, latFormat,
                                Compass.favoritos.get(contador).getLatitude().getDegrees(),
                                Compass.favoritos.get(contador).getLatitude().getMinutes(),
                                Compass.favoritos.get(contador).getLatitude().getSeconds()));
                        map.put("Lon", String.format(Locale.US, lonFormat,
                                Compass.favoritos.get(contador).getLongitude().getDegrees(),
                                Compass.favoritos.get(contador).getLongitude().getMinutes(),
                                Compass.favoritos.get(contador).getLongitude().getSeconds()));
                        break;

                        case 2:
                            // latitud y longitud en grados decimales con indicador N/S y E/W
                            String ns, ew;
                            Double absLat, absLon;
                            // The hemisphere label replaces the sign and the number is made
                            // positive: latitude -33.45 becomes textoSur followed by " 33.450000".
                            if (Compass.favoritos.get(contador).getLatitude().getDecimal() < 0) {
                                ns = Compass.textoSur;
                                absLat = -Compass.favoritos.get(contador).getLatitude().getDecimal();
                            } else {
                                ns = Compass.textoNorte;
                                absLat = Compass.favoritos.get(contador).getLatitude().getDecimal();
                            }
                            if (Compass.favoritos.get(contador).getLongitude().getDecimal() < 0) {
                                ew = Compass.textoOeste;
                                absLon = -Compass.favoritos.get(contador).getLongitude().getDecimal();
                            } else {
                                ew = Compass.textoEste;
                                absLon = Compass.favoritos.get(contador).getLongitude().getDecimal();
                            }
                            map.put("Lat", String.format(Locale.US, "%s %.06f", ns, absLat));
                            map.put("Lon", String.format(Locale.US, "%s %.06f", ew, absLon));

                            break;

                            default:

                                // latPrefix and lonPrefix are declared in case 1. All switch cases
                                // share one scope, so this branch reuses them and assigns them
                                // before use. Wrapping case 1 in braces would break this.
                                if (Compass.favoritos.get(contador).getLatitude().getSign() < 0)
                                    latPrefix = Compass.textoSur;                            // lat N/S
                                else
                                    latPrefix = Compass.textoNorte;
                                // Label, then a space, then degrees-minutes-seconds; no '-' is
                                // added because the label carries the hemisphere.
                                latFormat = latPrefix + " %d° %02d' %02.02f\"";
                                if (Compass.favoritos.get(contador).getLongitude().getSign() < 0)
                                    lonPrefix = Compass.textoOeste;                          // lon W/E
                                else
                                    lonPrefix = Compass.textoEste;
                                lonFormat = lonPrefix + " %d° %02d' %02.02f\"";

                                map.put("Lat", String.format(Locale.US, latFormat,
                                        Compass.favoritos.get(contador).getLatitude().getDegrees(),
                                        Compass.favoritos.get(contador).getLatitude().getMinutes(),
                                        Compass.favoritos.get(contador).getLatitude().getSeconds()));
                                map.put("Lon", String.format(Locale.US, lonFormat,
                                        Compass.favoritos.get(contador).getLongitude().getDegrees(),
                                        Compass.favoritos.get(contador).getLongitude().getMinutes(),
                                        Compass.favoritos.get(contador).getLongitude().getSeconds()));
                                break;

            } // fin switch(Compass.formatoCoordenadas)

            // Each pass adds a freshly created map, so rows never share a map.
            locationList.add(map);
        }
        // Se asigna al handler de clicks el adaptador que se encarga
        // de generar las vistas de cada elemento
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Metrics of the default display are handed to the adapter with the row data.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        adaptador = new PointAdapter(this, locationList, displayMetrics, baseLayout);

        // Deletes and edits made in the adapter's rows reach this activity through these
        // callbacks, with the row index used as the favourite index.
        adaptador.addListener(new PlaceHandler() {

            // onDelete removes the favourite at placeIndex from the list and from the preferences.
            @Override
            public void onDelete(int placeIndex) {
                // borrar punto de favoritos
                deleteFavorite(placeIndex);
            }

            @Override
            public void onApply(int placeIndex, Waypoint place) {

                // Writes only the entry at placeIndex to the preferences, taking the values from
                // place.
                saveFavorite(placeIndex, place);
            }

            // Nothing to do on reset.
            @Override
            public void onReset() {
            }
        });


        listaPuntos.setAdapter(adaptador);

        // permitir marcar varias filas (points)
        listaPuntos.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // setItemChecked() --> marcar el check o desmarcarlo

        ////////////////////////////////////////////////////////
        // Maneja el click de un punto (fila de la listaPuntos)
        listaPuntos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // In multiple-choice mode the ListView toggles the row's checked state before it calls
            // this listener, so isItemChecked already returns the new state.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                Boolean itemChecked = listaPuntos.isItemChecked(position);

                // The new state goes to the adapter, the ListView, and the favourite with its
                // stored key, so all three stay in step.
                adaptador.setItemChecked(position, itemChecked);
                listaPuntos.setItemChecked(position, itemChecked);
                setFavoriteChecked(position, itemChecked);
            }
        });

    } // fin del onCreate

    @Override
    protected void onResume() {
        // The ListView's check states are kept apart from Compass.favoritos, so each resume copies
        // every favourite's marked flag back into the list.
        super.onResume();

        int n;
        for (n = 0; n < Compass.favoritos.size(); n++) {
            // asignar el valor guardado en los favoritos al check del respectivo item en el ListView
            listaPuntos.setItemChecked(n, Compass.favoritos.get(n).isMarked());
        }
    }

    /**
     * Sets every mode icon to its off image and clears all three flags; each toggle calls this
     * before switching its own mode on.
     */
    private void resetModeButtons() {

        ivMenuMapa.setImageResource(R.drawable.ic_menu_mapmode);
        mapMode = false;

        ivMenuEditar.setImageResource(R.drawable.ic_menu_edit);
        editMode = false;

        ivMenuBorrar.setImageResource(R.drawable.ic_menu_delete);
        deleteMode = false;
    }


    /**
     * Updates one favourite's marked flag in memory and its stored check key. An empty list or an
     * index outside 0..size-1 changes nothing. For index 3 the key is the check prefix followed by
     * "00003".
     */
    private void setFavoriteChecked(int index, boolean checked) {

        // escribir en las preferencias, guardar el cambio

        SharedPreferences ajustes = getSharedPreferences(getString(R.string.nombreFicheroPreferencias), MODE_PRIVATE);
        SharedPreferences.Editor editor = ajustes.edit();

        int contadorFavoritos;
        contadorFavoritos = Compass.favoritos.size();

        if (contadorFavoritos != 0) {  // Hay algún favorito

            if (index < contadorFavoritos && index >= 0) {

                Compass.favoritos.get(index).setMarked(checked);

                editor.putBoolean(getString(R.string.preferenciaCheckFavorito) + String.format(Locale.US, "%05d", index),
                        Compass.favoritos.get(index).isMarked());

                // commit() writes synchronously, so the change is stored before the method
                // returns.
                editor.commit();
            }
        }
    }


    /**
     * Keys are numbered by position, so removing one favourite shifts every later one down. The
     * keys with the old last index are dropped, the count is lowered, and saveAllFavorites
     * rewrites every remaining position. For example, with three favourites and index 0, keys
     * ending in "00002" are removed, the count becomes 2, and the former entries 1 and 2 are
     * written at 00000 and 00001.
     */
    private void deleteFavorite(int index) {
        int contadorFavoritos;
        final SharedPreferences ajustes =
                getSharedPreferences(getString(R.string.nombreFicheroPreferencias), MODE_PRIVATE);
        final SharedPreferences.Editor editor = ajustes.edit();

        contadorFavoritos = Compass.favoritos.size();
        if (contadorFavoritos != 0) {  // Si hay mínimo un favorito

            Compass.favoritos.remove(index);    // eliminar el favorito de en medio de la lista
            contadorFavoritos--;    // índice del último favorito guardado

            ///// Borrar el último favorito del listado de favoritos
            editor.remove(getString(R.string.preferenciaCheckFavorito) +
                    String.format(Locale.US, "%05d", contadorFavoritos));
            editor.remove(getString(R.string.preferenciaNombreFavorito) +
                    String.format(Locale.US, "%05d", contadorFavoritos));
            editor.remove(getString(R.string.preferenciaLatitudFavorito) +
                    String.format(Locale.US, "%05d", contadorFavoritos));
            editor.remove(getString(R.string.preferenciaLongitudFavorito) +
                    String.format(Locale.US, "%05d", contadorFavoritos));
            // The count is written here too, so it is already right when the list becomes empty
            // and saveAllFavorites writes nothing.
            editor.putInt("contador_favoritos", contadorFavoritos);

            editor.commit();    // aplicar cambios

            // reescribir las preferencias para ordenar el listado de favoritos
            saveAllFavorites();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
// Método para guardar en las preferencias todos los favoritos que hay en el array
///////////////////////////////////////////////////////////////////////////////
    private void saveAllFavorites() {
        // Writes name, latitude, longitude and check for every favourite under the prefix plus its
        // five-digit position, and the total under "contador_favoritos". With an empty list
        // nothing is written or committed.
        int contador;

        // Obtenemos referencia al archivo de preferencias
        final SharedPreferences ajustes =
                getSharedPreferences(getString(R.string.nombreFicheroPreferencias), MODE_PRIVATE);
        // Referencia para editar las preferencias
        final SharedPreferences.Editor editor = ajustes.edit();

        contador = Compass.favoritos.size();

        if (contador != 0) {  // Si hay mínimo un favorito

            int n;
            // The outer body runs once: after the inner loop cont equals contador, so n becomes
            // contador + 1 and the condition fails.
            for (n = 0; n < contador;) {

                editor.putInt("contador_favoritos", contador);

                int cont;
                for (cont = 0; cont < contador; cont++) {
                    editor.putString(getString(R.string.preferenciaNombreFavorito) +
                            String.format(Locale.US, "%05d", cont), Compass.favoritos.get(cont).getName());

                    // Coordinates go through putDouble, so the stored long must be read back with
                    // Double.longBitsToDouble.
                    putDouble(editor, getString(R.string.preferenciaLatitudFavorito) +
                            String.format(Locale.US, "%05d", cont), Compass.favoritos.get(cont).getLatitude().getDecimal());

                    putDouble(editor, getString(R.string.preferenciaLongitudFavorito) +
                            String.format(Locale.US, "%05d", cont), Compass.favoritos.get(cont).getLongitude().getDecimal());

                    editor.putBoolean(getString(R.string.preferenciaCheckFavorito) +
                            String.format(Locale.US, "%05d", cont), Compass.favoritos.get(cont).isMarked());
                }
                n = cont + 1;
            }

            editor.commit();    // aplicar cambios
        }
    }

    //////////////////////////////////////////////////////////////////////////
// Método para guardar en las preferencias el favorito con el índice indicado
//////////////////////////////////////////////////////////////////////////
    private void saveFavorite(int index, Waypoint place) {

        // Obtenemos referencia al archivo de preferencias
        final SharedPreferences ajustes =
                getSharedPreferences(getString(R.string.nombreFicheroPreferencias), MODE_PRIVATE);
        // Referencia para editar las preferencias
        final SharedPreferences.Editor editor = ajustes.edit();

        // Indexes outside the current list are ignored, so this only overwrites an existing stored
        // position and never adds a new one.
        if (index < 0 || index >= Compass.favoritos.size())
            return;     // else index está dentro del rango de la lista de favoritos

        // guardar el lugar con el índice especificado por index en la lista de favoritos, por vía de
        // las preferencias

        editor.putBoolean(String.format(Locale.US, "%s%05d", getString(R.string.preferenciaCheckFavorito),
                index), place.isMarked());

        // "%s%05d" yields the same key as the prefix plus "%05d" used elsewhere: index 12 gives
        // the prefix followed by "00012".
        editor.putString(String.format(Locale.US, "%s%05d", getString(R.string.preferenciaNombreFavorito),
                index), place.getName());

        putDouble(editor, String.format(Locale.US, "%s%05d", getString(R.string.preferenciaLatitudFavorito),
                index), place.getLatitude().getDecimal());

        putDouble(editor, String.format(Locale.US, "%s%05d", getString(R.string.preferenciaLongitudFavorito),
                index), place.getLongitude().getDecimal());


        editor.commit();    // aplicar cambios
    }

    /************************************************************************************
     * Create the gpx file and save it on the external storage
     ************************************************************************************/
    private void exportGpx(boolean all){
        // Collects the chosen favourites into wpt elements and tracks their bounding box for the
        // metadata. Every favourite is chosen when all is true, otherwise only marked ones. With
        // nothing chosen, all four bounds stay 0 and no wpt element is written.
        double maxLat = 0;
        double minLat = 0;
        double maxLon = 0;
        double minLon = 0;
        double lat, lon;
        String output = "" ;
        String point = "" ;
        String metadata = "";
        boolean hasTheFirstPoint = false;
        for (int i = 0; i < Compass.favoritos.size(); i++) {
            if (all || Compass.favoritos.get(i).isMarked()) {
                Waypoint wp = Compass.favoritos.get(i);
                lat=wp.getLatitude().getDecimal();
                lon=wp.getLongitude().getDecimal();

                // The first chosen point seeds all four bounds, so the box is right even when
                // every coordinate is negative. Points (10, -5) and (12, -3) give minlat 10,
                // maxlat 12, minlon -5 and maxlon -3.
                if (!hasTheFirstPoint) {
                    hasTheFirstPoint = true;
                    maxLat = lat;
                    minLat = lat;
                    maxLon = lon;
                    minLon = lon;
                }

                if (lat > maxLat) maxLat = lat;
                if (lat < minLat) minLat = lat;
                if (lon > maxLon) maxLon = lon;
                if (lon < minLon) minLon = lon;

                // Yields for example <wpt lat="10.0" lon="-5.0" ><name>Casa</name></wpt>.
                // buildAttribute leaves a trailing space before '>'. The name is XML-escaped; the
                // coordinates are plain numbers.
                point += buildElement("wpt", buildAttribute("lat", lat)
                                                + buildAttribute("lon", lon),
                                               buildElement("name","", escapeXml(wp.getName())))  + "\n";
            }
        }


        // Yields <bounds minlat="…" minlon="…" maxlat="…" maxlon="…" />, placed inside the
        // metadata element.
        metadata = buildEmptyElement("bounds", buildAttribute("minlat", minLat)
                                          + buildAttribute("minlon", minLon)
                                          + buildAttribute("maxlat", maxLat)
                                          + buildAttribute("maxlon", maxLon)      )  + "\n";


        // The whole document is assembled in memory before anything is written.
        output = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<gpx\n\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n"
                + "\txmlns=\"http://www.topografix.com/GPX/1/1\"\n"
                + "\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"\n"
                + "\tversion=\"1.1\"\n"
                + "\tcreator=\"Compass and GPS app - cps.mmxi.renverex\"> \n\n"
                + "\t<metadata>\n"
                + "\t<desc>GPX file for user favourite locations - Compass and GPS app</desc>\n"
                + "\t<author><name>Compass and GPS app - cps.mmxi.renverex</name></author>\n"
                + metadata
                + "\t</metadata>\n\n"
                + point
                + "</gpx>\n";


        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        else
            builder = new AlertDialog.Builder(this);

        // Called before the dialog is built because the dialog's message is the statusMessage this
        // call leaves behind; its boolean result is not used here.
        writeGpxFile(output);

        // el mensaje del diálogo es el resultado de la escritura del fichero
        builder.setTitle(getString(R.string.textoTituloDialogo))
                .setMessage(statusMessage)
                .setPositiveButton(R.string.textoOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                       .show();
    }

    /**
     * With an empty attrib the opening tag is just <tag>; otherwise the attribute text follows one
     * space. buildElement("name", "", "A") gives <name>A</name>. content is inserted unchanged, so
     * callers escape it first.
     */
    private String buildElement(String elemTag, String attrib, String content){

        String oc = ">";
        String cc = "</";

        if (attrib.equals("")) oc = "" + oc;    // el atributo no existe, equivale en lo práctico a una string vacía
        else oc = " " + attrib + oc;

        return "<" + elemTag + oc + content + cc + elemTag + ">";
    }

    /**
     * Same rule as buildElement, but self-closing: buildEmptyElement("bounds", "") gives
     * <bounds/>.
     */
    private String buildEmptyElement(String elemTag, String attrib){

        String oc = "/>";

        if (attrib.equals("")) oc = "" + oc;    // el atributo no existe, equivale en lo práctico a una string vacía
        else oc = " " + attrib + oc;

        return "<" + elemTag + oc;
    }

    /**
     * Uses Java's default double-to-string conversion, so 10 becomes 10.0. The trailing space
     * separates it from the next attribute.
     */
    private String buildAttribute(String attName, double value){

        return attName + "=\"" + value + "\" ";
    }

    // escapar los caracteres especiales de XML en el texto de un elemento
    private String escapeXml(String text){

        // TextUtils.htmlEncode turns &, <, >, double quotes and apostrophes into entities, so
        // "A&B" becomes "A&amp;B"; null is passed through as null.
        return text == null ? null : TextUtils.htmlEncode(text);
    }


    /**
     * Writes fileString to a new file under CPS_Places on external storage and returns whether it
     * was written. Every outcome is left in statusMessage. The success text with the full path is
     * set first, and any later failure replaces it through showStatus.
     */
    private boolean writeGpxFile(String fileString) {
        FileChannel channel = null;
        statusMessage = "";
        boolean exito = false;      // indica si el fichero se escribió

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Get today's date
            String today = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

            // The file name
            String filename = "CPS_" + today + ".gpx";

            // The directory
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                         "/CPS_Places/";

            // Set before any file work, so it stands only if no step below reports an error.
            statusMessage = getString(R.string.textoFavoritosSalvados) +
                    " " + dir + filename;

            // Create the directory
            File folder = new File(dir);
            boolean dirExist;
            // A failure while checking or creating the folder ends the method with false.
            try {
                dirExist = folder.exists();
            } catch (Exception e) {
                showStatus(getString(R.string.errorCheckingDirectory));
                return exito;
            }

            if (!dirExist) {    // la carpeta (dir) no existe → crearla
                boolean dirCreated;
                try {
                    dirCreated = folder.mkdirs();  // crear la carpeta (dir)
                } catch(Exception e){
                    showStatus(getString(R.string.errorCreatingDirectory));
                    return exito;
                }
                // mkdirs returns false when the folder could not be created.
                if(!dirCreated){
                    showStatus(getString(R.string.errorCreatingDirectory));
                    return exito;
                }
            }

            // scan the directory to show the dir in MTP enabled devices.
            MediaScannerConnection.scanFile(this,
                    new String[]{folder.toString()},
                    null, null);

            // --> file
            File file = new File(dir, filename);
            boolean fileCreated;
            try{
                // createNewFile returns false if the name already exists. Names carry the time to
                // the second, so a second export in the same second reports errorFileAlreadyExists
                // and writes nothing.
                fileCreated = file.createNewFile();
            } catch(Exception e){
                showStatus(getString(R.string.errorCreatingFile));
                return exito;
            }
            if(!fileCreated){
                showStatus(getString(R.string.errorFileAlreadyExists));
            } else {
                // --> Write to the file

                ByteBuffer buffer = ByteBuffer.wrap(fileString.getBytes());

                try {
                    // getBytes uses the platform default charset, which on Android is UTF-8,
                    // matching the XML declaration.
                    channel = new FileOutputStream(file).getChannel();
                    channel.write(buffer);
                    exito = true;   // se pudo escribir al fichero
                } catch (Exception ex) {
                    showStatus(getString(R.string.errorWritingFile));
                    exito = false;
                } finally {
                    // The channel is closed even after a write error; a failure to close also
                    // counts as failure.
                    if (channel != null) {
                        try {
                            channel.close();
                        } catch (Exception e) {
                            showStatus(getString(R.string.errorClosingFile));
                            exito = false;
                        }
                    }
                }

                // scan the file to show the new file in MTP enabled devices.
                MediaScannerConnection.scanFile(this,
                        new String[]{file.toString()},
                        null, null);
            }


        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // A read-only volume cannot take the file, so nothing is written.
            showStatus(getString(R.string.errorReadOnly));
        } else {
            // Any other storage state, such as removed or unmounted media.
            showStatus(getString(R.string.errorCheckMemory));
        }

        return exito;
    }

    /*******************
     * title and report
     *******************/
    private void showStatus(String msg){
        // Replacing statusMessage makes the export dialog show this error. The message is also
        // logged under the tag CPS_GestorPuntos.
        statusMessage = msg;
        Log.d("CPS_GestorPuntos", statusMessage);
    }

    /**
     * SharedPreferences has no double type, so the value's raw 64-bit pattern is stored as a long;
     * 1.0 is stored as 0x3FF0000000000000.
     */
    private SharedPreferences.Editor putDouble(final SharedPreferences.Editor edit, final String key,
                                               final double value) {
        return edit.putLong(key, Double.doubleToRawLongBits(value));
    }

}
