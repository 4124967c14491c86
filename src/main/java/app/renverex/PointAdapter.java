package app.renverex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

/** Adaptador personalizado para las filas de la lista de puntos de la app
 *  Se encarga de asignar los eventos y los valores a cada parámetro de las filas, en base al
 *  layout de la fila y a los datos de la lista */
public class PointAdapter extends BaseAdapter {

    /**
     * Each row maps the keys Name, Lat, Lon, Lat_Orig, Lon_Orig, Rumbo, Distancia and Check to
     * strings. The list reference comes from the caller, and rows are removed from it directly.
     */
    private ArrayList<WeakHashMap<String, String>> data; // valores que contendrán las filas
    private LayoutInflater inflater;  // inflador de las vistas de las filas
    private SharedPreferences prefs; // para recuperar los valores de las preferencias
    private Context context; // almacena el contexto de la aplicacion
    private DisplayMetrics metrics; // utilizado para obtener las dimensiones de la pantalla
    /**
     * Compared with the next position drawn to choose the slide direction.
     */
    private int lastPosition = 0;   // ultima posicion mostrada, para el sentido de la animacion

    private String selectedName = ""; // nombre del punto en edicion
    private String selectedLat = "";  // latitud en el formato seleccionado del punto en edicion
    private String selectedLon = "";  // longitud en el formato seleccionado del punto en edicion

    private Double selectedLonOrig = 0.0; // contendran los valores originales de las coords en decimal
    private Double selectedLatOrig = 0.0; // contendran los valores originales de las coords en decimal

    /**
     * Only one row can be in edit at a time. editPosition indexes both data and Compass.favoritos.
     */
    private Boolean editing = false;
    private int editPosition = 0;

    private Waypoint selectedPoint; // punto auxiliar en edicion

    // referencia para la interfaz de edicion
    private CoordinateEditor pointEditor;

    RelativeLayout container;
    List<PlaceHandler> listeners;

    /** ViewHolder empleado para mantener el estado de cada una de las vistas de las filas */
    public class ViewHolder {
        LinearLayout  layout; // Layout principal de la fila plegada del elemento
        CheckBox  checkBox;
        LinearLayout  dataLayout; // Layout de la información del punto

        TextView nameView;     // TextView que contendrá el nombre del punto
        TextView lonView;      // TextView que contendrá la longitud del punto
        TextView latView;      // TextView que contendrá la latitud del punto
        TextView bearingView;  // TextView que contendrá el rumbo con respecto al origen
        TextView distanceView; // TextView que contendrá la distancia con respecto al origen

        ImageView mapButton;    // Imagenes de los botones
        ImageView editButton;
        ImageView deleteButton;

    }

    /** Constructor de la clase */
    public PointAdapter(Context appContext, ArrayList<WeakHashMap<String, String>> values,
                        DisplayMetrics appMetrics, ViewGroup appContainer){
        // Inicializamos el contexto
        context = appContext;
        data = values;
        inflater = LayoutInflater.from(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        metrics = appMetrics;
        listeners = new ArrayList<>();

        container = (RelativeLayout) appContainer;

        pointEditor = new CoordinateEditor(context, container);

        pointEditor.addListener(new EditorListener() {
            @Override
            public void onSave(Waypoint p) {
                // The data is saved before the listeners run, so they see the updated row.
                // saveEditedPoint also clears editing and redraws.
                saveEditedPoint(p);
                editing = false;

                for (PlaceHandler listener: listeners)
                    listener.onApply(editPosition, p);
            }

            @Override
            public void onCancel() {

                // Desactivar el modo edición
                editing = false;
                // Redraws to remove the highlight and restore the row buttons.
                notifyDataSetChanged();

                for (PlaceHandler listener: listeners)
                    listener.onReset();
            }
        });

    }

    public void addListener(PlaceHandler listener) {
        listeners.add(listener);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /** Función que obtiene los datos a partir de una posición */
    public Object getItem(int position) {
        return data.get(position);
    }


    /** Función que obtiene el identificador de una fila */
    public long getItemId(int position) {
        // The id is the position, so ids shift after a deletion.
        return position;
    }

    /** Función que genera las vistas */
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fila_punto, parent, false);
            holder = new ViewHolder();

            // definición de las características de las vistas
            // -------------------------------------------------------------

            // Layout principal del item
            holder.layout = convertView.findViewById(R.id.llPrincipal);

            // CheckBox de seleccion del punto
            holder.checkBox = convertView.findViewById(R.id.cbCheck);
            // The position is stored in the tag because click listeners are attached once per
            // inflated view and must read the row at click time.
            holder.checkBox.setTag(position);

            // Textos con los datos de los puntos
            holder.dataLayout = convertView.findViewById(R.id.llFilaDatosPunto);
            holder.nameView = convertView.findViewById(R.id.tvNombre);
            holder.lonView = convertView.findViewById(R.id.tvLongitud);
            holder.latView = convertView.findViewById(R.id.tvLatitud);
            holder.bearingView = convertView.findViewById(R.id.tvRumbo);
            holder.distanceView = convertView.findViewById(R.id.tvDistancia);

            // imagenes de edición, borrado y mapa de los puntos
            holder.mapButton = convertView.findViewById(R.id.ivMapa);
            // Refreshed in the else branch when the view is recycled for another row.
            holder.mapButton.setTag(position);
            holder.mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // tomar la posicion de la fila
                    Integer tag = (Integer) view.getTag();

                    // tomar los datos del punto
                    WeakHashMap<String, String> value = data.get(tag);

                    // Locale.US keeps "." as the decimal separator that the geo URI needs. %f
                    // gives six decimals, e.g. 40.4 becomes "40.400000".
                    Uri location = Uri.parse(String.format(Locale.US, "geo:0,0?q=%f,%f(%s)",
                            Double.parseDouble(value.get("Lat_Orig")),
                            Double.parseDouble(value.get("Lon_Orig")),
                            Uri.encode(value.get("Name"))));

                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);

                    // resolveActivity is null when no app handles geo URIs. The click then does
                    // nothing instead of throwing ActivityNotFoundException.
                    if (mapIntent.resolveActivity(context.getPackageManager()) != null)
                        context.startActivity(mapIntent);

                }
            });

            holder.editButton = convertView.findViewById(R.id.ivEditar);
            holder.editButton.setTag(position);
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // tomar la posicion de la fila
                    Integer tag = (Integer) view.getTag();

                    // Clicks while another row is in edit are ignored.
                    if (!editing) {
                        WeakHashMap<String, String> value = data.get(tag);

                        editing = true;
                        editPosition = tag;

                        selectedName = value.get("Name");
                        selectedLat = value.get("Lat");
                        selectedLon = value.get("Lon");

                        // Recoger los valores originales  en decimal
                        selectedLatOrig = Double.parseDouble(value.get("Lat_Orig"));
                        selectedLonOrig = Double.parseDouble(value.get("Lon_Orig"));

                        // crear un waypoint
                        selectedPoint = new Waypoint(selectedName, selectedLatOrig, selectedLonOrig);

                        // Abrir el editor
                        pointEditor.bind(Compass.formatoCoordenadas, selectedPoint);

                    } // end if

                    // Redraws so the edited row is highlighted and the row buttons are hidden.
                    notifyDataSetChanged();
                }
            });

            holder.deleteButton = convertView.findViewById(R.id.ivBorrar);
            holder.deleteButton.setTag(position);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // tomar la posicion de la fila
                    Integer tag = (Integer) view.getTag();

                    // Eliminar el elemento con ese identificador
                    // ------------------------------------------
                    data.remove((int) tag);
                    notifyDataSetChanged();

                    // Listeners receive the removed position through onDelete.
                    for (PlaceHandler listener: listeners)
                        listener.onDelete(tag);
                }
            });

           convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

            holder.mapButton.setTag(position);
            holder.deleteButton.setTag(position);
            holder.editButton.setTag(position);
        }


        // -------------------------------------------------------------------------
        // DEFINICION DE LOS ESTADOS DE LA VISTA DE LAS FILAS
        // -------------------------------------------------------------------------

        // Define el estado del estado del CheckBox
        holder.checkBox.setChecked(Boolean.parseBoolean(data.get(position).get("Check")));

        // En modo mapa
        // ------------
        if (GestorPuntos.mapMode)
            holder.mapButton.setVisibility(View.VISIBLE);
        else
            holder.mapButton.setVisibility(View.GONE);

        // En modo edicion
        // ---------------
        if (GestorPuntos.editMode)
            holder.editButton.setVisibility(View.VISIBLE);
        else
            holder.editButton.setVisibility(View.GONE);

        // En modo borrado
        // ---------------
        if (GestorPuntos.deleteMode)
            holder.deleteButton.setVisibility(View.VISIBLE);
        else
            holder.deleteButton.setVisibility(View.GONE);

        // establecer el estado de la modificacion de un punto
        if (editing) {

            // añadir un color de fondo en la fila seleccionada/editada
            if (position == editPosition) {
                // Opaque dark red. 0x000000 has alpha 0, so other rows stay transparent.
                holder.layout.setBackgroundColor(0xff501010);

                holder.nameView.setText(selectedName);
                holder.latView.setText(selectedLat);
                holder.lonView.setText(selectedLon);
                // Bearing and distance are blanked for the row in edit.
                holder.bearingView.setText("");
                holder.distanceView.setText("");
            }

            else {
                holder.layout.setBackgroundColor(0x000000);
                holder.nameView.setText(data.get(position).get("Name"));
                holder.latView.setText(data.get(position).get("Lat"));
                holder.lonView.setText(data.get(position).get("Lon"));
                holder.bearingView.setText(data.get(position).get("Rumbo"));
                holder.distanceView.setText(data.get(position).get("Distancia"));
            }

            holder.layout.setFocusable(true);

            // eliminar el resto de los botones de la fila
            holder.mapButton.setVisibility(View.GONE);
            holder.editButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
        }

        // por defecto no existe ninguna fila en el modo edicion
        else {
            holder.layout.setBackgroundColor(0x000000);
            holder.layout.setFocusable(false);
            holder.nameView.setText(data.get(position).get("Name"));
            holder.latView.setText(data.get(position).get("Lat"));
            holder.lonView.setText(data.get(position).get("Lon"));
            holder.bearingView.setText(data.get(position).get("Rumbo"));
            holder.distanceView.setText(data.get(position).get("Distancia"));
        }


        // se establece explicitamente de las coordenadas de salida para cada una de las coordenadas
        if (!editing || position != editPosition) {
            holder.latView.setText(data.get(position).get("Lat"));
            holder.lonView.setText(data.get(position).get("Lon"));
            holder.bearingView.setText(data.get(position).get("Rumbo"));
            holder.distanceView.setText(data.get(position).get("Distancia"));
        }

        // -------------------------------------------------------------------------

        // efecto de visualizacion de las filas de las vistas
        Animation animation;
        // Rows slide in from below when moving down the list and from above when moving up, over a
        // full screen height, for 250 ms.
        if (position >= lastPosition)
            animation = new TranslateAnimation(0, 0, metrics.heightPixels, 0);
        else
            animation = new TranslateAnimation(0, 0, -metrics.heightPixels, 0);

        lastPosition = position;
        animation.setDuration(250);

        convertView.startAnimation(animation);

        return convertView;
    }

    // Metodos Auxiliares
    // --------------------------------------------------
    /** Inicializacion el estado del los checkbox. Tambien utilzada para deseleccionar los elementos  */
    public void setItemChecked (int position, Boolean checked) {

        WeakHashMap<String, String> values = data.get(position);
        // Stored as "true" or "false" because getView reads the value with Boolean.parseBoolean.
        values.put("Check", String.valueOf(checked));
        notifyDataSetChanged();
    }

    /** Guarda los datos del punto editado en la lista de datos, siempre que se este en modo edicion */
    public void saveEditedPoint(Waypoint point) {

        // Does nothing when no row is in edit.
        if (editing) {

            // Grabar punto en el ArrayList de la fila en edicion
            // -------------------------------------------------------------

            data.get(editPosition).put("Check", String.valueOf(point.isMarked()));
            data.get(editPosition).put("Name", point.getName());
            data.get(editPosition).put("Lat_Orig", String.format(Locale.US, "%f", point.getLatitude().getDecimal()));
            data.get(editPosition).put("Lon_Orig", String.format(Locale.US, "%f", point.getLongitude().getDecimal()));


            // Two decimals plus a degree sign, e.g. 12.5 becomes "12.50°". Distance uses three
            // decimals plus the unit label, e.g. 1.2 becomes "1.200 km" when the label is km.
            data.get(editPosition).put("Rumbo", String.format(Locale.US, "%.02f\u00b0", point.getCachedBearing()));
            data.get(editPosition).put("Distancia", String.format(Locale.US, "%.03f %s", point.getCachedDistance(), Waypoint.getUnitLabel()));

            String sign;

            // Formats 0 to 2 are handled explicitly. Any other value falls to the default case,
            // degrees, minutes and seconds with a cardinal letter.
            switch(Compass.formatoCoordenadas) {

                case 0:
                    // coordenadas en grados decimales con signo
                    data.get(editPosition).put("Lat", String.format(Locale.US, "%.06f", point.getLatitude().getDecimal()));
                    data.get(editPosition).put("Lon", String.format(Locale.US, "%.06f", point.getLongitude().getDecimal()));
                    break;

                case 1:
                    // coordenadas en grados, minutos y segundos con signo
                    sign = point.getLatitude().getSign() < 0 ? "-" : "";
                    // The sign is added separately from the degrees. %02.02f does not pad seconds
                    // below 10: degrees 40, minutes 5, seconds 3.25 with a negative sign give
                    // "-40° 05' 3.25\"".
                    data.get(editPosition).put("Lat", String.format(Locale.US, "%s%d\u00b0 %02d' %02.02f\"", sign,
                            point.getLatitude().getDegrees(), point.getLatitude().getMinutes(), point.getLatitude().getSeconds()));
                    sign = point.getLongitude().getSign() < 0 ? "-" : "";
                    data.get(editPosition).put("Lon", String.format(Locale.US, "%s%d\u00b0 %02d' %02.02f\"", sign,
                            point.getLongitude().getDegrees(), point.getLongitude().getMinutes(), point.getLongitude().getSeconds()));
                    break;

                case 2:
                    // coordenadas en grados decimales con direccion cardinal
                    Double coordenada = point.getLatitude().getDecimal();
                    String sufijo;
                    // Negative values get the south label and their absolute value. Zero counts as
                    // north. For example -12.5 becomes the south label plus " 12.500000".
                    if (coordenada < 0.0) {

                        // cambio de signo de la latitud
                        coordenada = -coordenada;
                        sufijo = Compass.textoSur;

                    } else {

                        // direccion cardinal
                        sufijo = Compass.textoNorte;
                    }

                    data.get(editPosition).put("Lat", String.format(Locale.US, "%s %.06f", sufijo, coordenada));

                    Double coordenadaLongitud = point.getLongitude().getDecimal();
                    if (coordenadaLongitud < 0.0) {

                        // cambio de signo de la longitud
                        coordenadaLongitud = -coordenadaLongitud;
                        sufijo = Compass.textoOeste;

                    } else {

                        // direccion cardinal
                        sufijo = Compass.textoEste;
                    }
                    data.get(editPosition).put("Lon", String.format(Locale.US, "%s %.06f", sufijo, coordenadaLongitud));
                    break;

                default:
                    // coordenadas en grados, minutos y segundos con direccion cardinal
                    sign = point.getLatitude().getSign() < 0 ? Compass.textoSur : Compass.textoNorte;
                    data.get(editPosition).put("Lat", String.format(Locale.US, "%s %d\u00b0 %02d' %02.02f\"", sign,
                            point.getLatitude().getDegrees(), point.getLatitude().getMinutes(), point.getLatitude().getSeconds()));
                    sign = point.getLongitude().getSign() < 0 ? Compass.textoOeste : Compass.textoEste;
                    data.get(editPosition).put("Lon", String.format(Locale.US, "%s %d\u00b0 %02d' %02.02f\"", sign,
                            point.getLongitude().getDegrees(), point.getLongitude().getMinutes(), point.getLongitude().getSeconds()));
                    break;

            }

            // Actualizar la lista estatica de puntos
            Compass.favoritos.get(editPosition).copyFrom(point);

            editing = false;
            notifyDataSetChanged();
        }  // end if
    }

}
