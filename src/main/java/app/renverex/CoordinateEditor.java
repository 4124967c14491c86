/*
 * Drives a panel that edits a Waypoint's name and coordinates in the editor's own Waypoint, which
 * bind fills from the caller's object with copyFrom. bind loads both the decimal and the DMS parts
 * into fields and text boxes while the watchers are muted, then shows the decimal or the DMS boxes
 * by mode. Each watcher parses its box; on failure it colours the box red and sets a bit in
 * errorFlags, and on success it clears that box's bits. DMS watchers also push the whole triple
 * into the Waypoint at once, while decimal values are written only on save. Save refuses while any
 * bit is set; otherwise it writes the values, marks the Waypoint, closes the panel and calls
 * onSave on every listener.
 */
package app.renverex;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Panel for editing a Waypoint's name, its latitude and its longitude.
 * Modes 0 and 2 edit decimal degrees; any other mode edits degrees, minutes and seconds. All edits
 * go into the private place, which listeners receive on save.
 */
public class CoordinateEditor 
{
    // Activity
    private Context context;
    
    // Layout
    private View rootView;
    private LinearLayout panel;
    private TextView titleView;
    private TextView nameLabel;
    private EditText nameEdit;
    private TextView latitudeLabel;
    private EditText latitudeEdit;
    private LinearLayout latitudeDmsLayout;
    private EditText latitudeDegreesEdit;
    private EditText latitudeMinutesEdit;
    private EditText latitudeSecondsEdit;
    private TextView longitudeLabel;
    private EditText longitudeEdit;
    private LinearLayout longitudeDmsLayout;
    private EditText longitudeDegreesEdit;
    private EditText longitudeMinutesEdit;
    private EditText longitudeSecondsEdit;
    /**
     * Public so callers can reach the buttons; their click handlers are attached in the
     * constructor.
     */
    public ImageView saveButton;
    public ImageView backButton;
    
    // Place
    private Waypoint place;
    private int mode;
    
    // Latitude and longitude variables
    private Double latitudeValue;
    /**
     * Either 1 or -1, taken from the degrees box text; once a valid entry is parsed,
     * latitudeDegrees holds only the magnitude.
     */
    private int latitudeSign;
    private int latitudeDegrees;
    private int latitudeMinutes;
    private Double latitudeSeconds;
    private Double longitudeValue;
    private int longitudeSign;
    private int longitudeDegrees;
    private int longitudeMinutes;
    private Double longitudeSeconds;
    /**
     * The editor's own mask. Bits 0x01/0x02 are decimal parse failures, 0x04/0x08 degrees,
     * 0x10/0x20 minutes and 0x40/0x80 seconds (latitude/longitude). The same bits times 0x100 mark
     * range failures. Save is refused while any bit is set.
     */
    private int errorFlags;
    /**
     * True while bind fills the boxes, so their watchers skip parsing. It starts true so nothing
     * is validated before the first bind.
     */
    private Boolean ignoreEdits = true;
    
    /**
     * Called in insertion order on save and on cancel; a listener added twice is called twice.
     */
    List<EditorListener> listeners;
    
    // ======================================================================================
    public CoordinateEditor(Context context, ViewGroup dialog)
    {
        this.context = context;
        listeners = new ArrayList<>();
        
        // The single Waypoint this editor works on. The field is never reassigned, so every bind
        // and every onSave uses this same object.
        place = new Waypoint();
        
        // Inflate the layout
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into dialog; every id looked up below must exist in that layout, since the
        // calls that follow use the found views at once.
        rootView = layoutInflater.inflate(R.layout.editor_coordenadas_cps, dialog);

        // Get all the panel controls
        panel = rootView.findViewById(R.id.llEditarPrincipal);
        titleView = rootView.findViewById(R.id.tvEditarTitulo);
        nameLabel = rootView.findViewById(R.id.tvEditarNombre);
        nameEdit = rootView.findViewById(R.id.etEditarNombre);
        // Writes each change straight into place with no ignoreEdits check, so the setText in bind
        // also writes the name.
        nameEdit.addTextChangedListener(new TextWatcher()
        {
            public void  afterTextChanged(Editable s)             
            {
                // Called when text has been modified
                place.setName(s.toString());
            }
            
            public void  beforeTextChanged(CharSequence s,int start,int count,int after)
            {
                // Called before user modifies the entry
            }
            
            public void  onTextChanged(CharSequence s,int start,int before,int count)             
            {
                // Called while the user is modifying value
            }            
        });
        
        latitudeLabel = rootView.findViewById(R.id.tvEditarLatitud);
        latitudeEdit = rootView.findViewById(R.id.etEditarLatitud);
        latitudeEdit.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)             
            {
                // Called when text has been modified
                
                if (!ignoreEdits)
                {
                    // Validate decimal latitude value
                    try
                    {
                        // Decimal input is only checked here; it reaches the Waypoint's latitude
                        // only when save calls setDecimal.
                        latitudeValue = Double.parseDouble(s.toString());
                    }
                    catch (Exception e)
                    {
                        // A parse failure, including an empty box, sets 0x01 and returns early,
                        // leaving any earlier 0x100 as it was.
                        latitudeValue = 0.0;
                        errorFlags |= 0x01;
                        latitudeEdit.setBackgroundColor(0xFFFF0000);
                        return;
                    }
                    // A range failure zeroes latitudeValue, but 0x100 stays set, so save is
                    // refused instead of storing that zero.
                    if (latitudeValue < -90)
                    {
                        latitudeValue = 0.0;
                        errorFlags |= 0x100;
                        latitudeEdit.setBackgroundColor(0xFFFF0000);
                    }
                    else if (latitudeValue > 90)
                    {
                        latitudeValue = 0.0;
                        errorFlags |= 0x100;
                        latitudeEdit.setBackgroundColor(0xFFFF0000);
                    }
                    else
                    {
                        // Clearing both bits lets one valid entry undo both an earlier parse
                        // failure and an earlier range failure of this box.
                        errorFlags &= ~0x01;
                        errorFlags &= ~0x100;
                        latitudeEdit.setBackgroundColor(0);
                    }
                }
            }
            
            public void  beforeTextChanged(CharSequence s,int start,int count,int after)
            {
                // Called before user modifies the entry
            }
            
            public void  onTextChanged(CharSequence s,int start,int before,int count)             
            {
                // Called while the user is modifying value
            }            
        });
        
        // Holds the three latitude DMS boxes, which bind shows or hides together.
        latitudeDmsLayout = rootView.findViewById(R.id.llEditarLatitudGMS);
        
        latitudeDegreesEdit = rootView.findViewById(R.id.etEditarLatitudGrados);
        latitudeDegreesEdit.addTextChangedListener(new TextWatcher()
        {
            public void  afterTextChanged(Editable s)             
            {
                // Called when text has been modified
                if (!ignoreEdits)
                {
                    // Validate degrees value
                    try
                    {
                        // Parsed with its sign, so the range test below covers -90 to 90; a lone
                        // "-" or an empty box fails to parse.
                        latitudeDegrees = Integer.parseInt(s.toString());
                    }
                    catch (Exception e)
                    {
                        latitudeDegrees = 0;
                        errorFlags |= 0x04;
                        latitudeDegreesEdit.setBackgroundColor(0xFFFF0000);
                        return;
                    }
                    if (latitudeDegrees < -90)
                    {
                        latitudeDegrees = 0;
                        errorFlags |= 0x400;
                        latitudeDegreesEdit.setBackgroundColor(0xFFFF0000);
                    }
                    else if (latitudeDegrees > 90)
                    {
                        latitudeDegrees = 0;
                        errorFlags |= 0x400;
                        latitudeDegreesEdit.setBackgroundColor(0xFFFF0000);
                    }
                    else
                    {
                        // The sign is read from the text because "-0" parses to 0, yet must still
                        // give sign -1 with degrees 0. An entry such as -45 becomes sign -1 and
                        // degrees 45, the unsigned form setDms expects.
                        if (s.toString().trim().startsWith("-"))
                        {
                            latitudeSign = -1;
                            latitudeDegrees = -latitudeDegrees;
                        }
                        else
                            latitudeSign = 1;
                        
                        errorFlags &= ~0x04;
                        errorFlags &= ~0x400;
                        latitudeDegreesEdit.setBackgroundColor(0);
                        
                        // Each valid DMS field change pushes the whole triple into place's latitude,
                        // so combinations are checked as the user types. For example, 90° with 30'
                        // passes each field but fails here.
                        validateLatitude();
                    }
                }
            }
            
            public void  beforeTextChanged(CharSequence s,int start,int count,int after)
            {
                // Called before user modifies the entry
            }
            
            public void  onTextChanged(CharSequence s,int start,int before,int count)             
            {
                // Called while the user is modifying value
            }            
        });

        latitudeMinutesEdit = rootView.findViewById(R.id.etEditarLatitudMinutos);
        latitudeMinutesEdit.addTextChangedListener(new TextWatcher()
        {
            public void  afterTextChanged(Editable s)             
            {
                // Called when text has been modified
                if (!ignoreEdits)
                {
                    // Validate minutes value
                    try
                    {
                        // Minutes carry no sign: a leading minus parses and then fails the range
                        // test below, setting 0x1000.
                        latitudeMinutes = Integer.parseInt(s.toString());
                    }
                    catch (Exception e)
                    {
                        latitudeMinutes = 0;
                        errorFlags |= 0x10;
                        latitudeMinutesEdit.setBackgroundColor(0xFFFF0000);
                        return;
                    }
                    if (latitudeMinutes < 0)
                    {
                        latitudeMinutes = 0;
                        errorFlags |= 0x1000;
                        latitudeMinutesEdit.setBackgroundColor(0xFFFF0000);
                    }
                    else if (latitudeMinutes >= 60)
                    {
                        latitudeMinutes = 0;
                        errorFlags |= 0x1000;
                        latitudeMinutesEdit.setBackgroundColor(0xFFFF0000);
                    }
                    else
                    {
                        errorFlags &= ~0x1000;
                        errorFlags &= ~0x10;
                        latitudeMinutesEdit.setBackgroundColor(0);
                        
                        validateLatitude();
                    }
                }
            }
            
            public void  beforeTextChanged(CharSequence s,int start,int count,int after)
            {
                // Called before user modifies the entry
            }
            
            public void  onTextChanged(CharSequence s,int start,int before,int count)             
            {
                // Called while the user is modifying value
            }            
        });
        latitudeSecondsEdit = rootView.findViewById(R.id.etEditarLatitudSegundos);
        latitudeSecondsEdit.addTextChangedListener(new TextWatcher()
        {
            public void  afterTextChanged(Editable s)             
            {
                // Called when text has been modified
                if (!ignoreEdits)
                {
                    // Validate seconds value
                    try
                    {
                        // Seconds accept a fraction such as 12.5 and must lie in [0, 60); a value
                        // of exactly 60 is refused.
                        latitudeSeconds = Double.parseDouble(s.toString());
                    }
                    catch (Exception e)
                    {
                        latitudeSeconds = 0.0;
                        errorFlags |= 0x40;
                        latitudeSecondsEdit.setBackgroundColor(0xFFFF0000);
                        return;
                    }
                    if (latitudeSeconds < 0)
                    {
                        latitudeSeconds = 0.0;
                        errorFlags |= 0x4000;
                        latitudeSecondsEdit.setBackgroundColor(0xFFFF0000);
                    }
                    else if (latitudeSeconds >= 60)
                    {
                        latitudeSeconds = 0.0;
                        errorFlags |= 0x4000;
                        latitudeSecondsEdit.setBackgroundColor(0xFFFF0000);
                    }
                    else
                    {
                        errorFlags &= ~0x4000;
                        errorFlags &= ~0x40;
                        latitudeSecondsEdit.setBackgroundColor(0);
                        
                        // Runs only after this field passes. A rejected field leaves the last
                        // accepted triple in the latitude.
                        validateLatitude();
                    }
                }
            }
            
            public void  beforeTextChanged(CharSequence s,int start,int count,int after)
            {
                // Called before user modifies the entry
            }
            
            public void  onTextChanged(CharSequence s,int start,int before,int count)             
            {
                // Called while the user is modifying value
            }            
        });

        longitudeLabel = rootView.findViewById(R.id.tvEditarLongitud);
        
        longitudeEdit = rootView.findViewById(R.id.etEditarLongitud);
        longitudeEdit.addTextChangedListener(new TextWatcher()
        {
            public void  afterTextChanged(Editable s)             
            {
                // Called when text has been modified
                if (!ignoreEdits)
                {
                    // Validate decimal longitude value
                    try
                    {
                        // Same flow as the latitude box, with limits of ±180 and bits 0x02 (parse)
                        // and 0x200 (range).
                        longitudeValue = Double.parseDouble(s.toString());
                    }
                    catch (Exception e)
                    {
                        longitudeValue = 0.0;
                        errorFlags |= 0x02;
                        longitudeEdit.setBackgroundColor(0xFFFF0000);
                        return;
                    }
                    if (longitudeValue < -180)
                    {
                        longitudeValue = 0.0;
                        errorFlags |= 0x200;
                        longitudeEdit.setBackgroundColor(0xFFFF0000);
                    }
                    else if (longitudeValue > 180)
                    {
                        longitudeValue = 0.0;
                        errorFlags |= 0x200;
                        longitudeEdit.setBackgroundColor(0xFFFF0000);
                    }
                    else
                    {
                        errorFlags &= ~0x200;
                        errorFlags &= ~0x02;
                        longitudeEdit.setBackgroundColor(0);
                    }
                }
            }
            
            public void  beforeTextChanged(CharSequence s,int start,int count,int after)
            {
                // Called before user modifies the entry
            }
            
            public void  onTextChanged(CharSequence s,int start,int before,int count)             
            {
                // Called while the user is modifying value
            }            
        });
        
        longitudeDmsLayout = rootView.findViewById(R.id.llEditarLongitudGMS);
        
        longitudeDegreesEdit = rootView.findViewById(R.id.etEditarLongitudGrados);
        longitudeDegreesEdit.addTextChangedListener(new TextWatcher()
        {
            public void  afterTextChanged(Editable s)             
            {
                // Called when text has been modified
                if (!ignoreEdits)
                {
                    // Validate degrees value
                    try
                    {
                        // Mirrors the latitude degrees box, with limits of ±180 and bits 0x08 and
                        // 0x800, and strips the sign in the same way.
                        longitudeDegrees = Integer.parseInt(s.toString());
                    }
                    catch (Exception e)
                    {
                        longitudeDegrees = 0;
                        errorFlags |= 0x08;
                        longitudeDegreesEdit.setBackgroundColor(0xFFFF0000);
                        return;
                    }
                    if (longitudeDegrees < -180)
                    {
                        longitudeDegrees = 0;
                        errorFlags |= 0x0800;
                        longitudeDegreesEdit.setBackgroundColor(0xFFFF0000);
                    }
                    else if (longitudeDegrees > 180)
                    {
                        longitudeDegrees = 0;
                        errorFlags |= 0x0800;
                        longitudeDegreesEdit.setBackgroundColor(0xFFFF0000);
                    }
                    else
                    {
                        if (s.toString().trim().startsWith("-"))
                        {
                            longitudeSign = -1;
                            longitudeDegrees = -longitudeDegrees;
                        }
                        else
                            longitudeSign = 1;
                        
                        errorFlags &= ~0x0800;
                        errorFlags &= ~0x08;
                        longitudeDegreesEdit.setBackgroundColor(0);
                        
                        validateLongitude();
                    }
                }
            }
            
            public void  beforeTextChanged(CharSequence s,int start,int count,int after)
            {
                // Called before user modifies the entry
            }
            
            public void  onTextChanged(CharSequence s,int start,int before,int count)             
            {
                // Called while the user is modifying value
            }            
        });

        longitudeMinutesEdit = rootView.findViewById(R.id.etEditarLongitudMinutos);
        longitudeMinutesEdit.addTextChangedListener(new TextWatcher()
        {
            public void  afterTextChanged(Editable s)             
            {
                // Called when text has been modified
                if (!ignoreEdits)
                {
                    // Validate minutes value
                    try
                    {
                        // Same checks as latitude minutes, using bits 0x20 and 0x2000, and
                        // followed by validateLongitude on success.
                        longitudeMinutes = Integer.parseInt(s.toString());
                    }
                    catch (Exception e)
                    {
                        longitudeMinutes = 0;
                        errorFlags |= 0x20;
                        longitudeMinutesEdit.setBackgroundColor(0xFFFF0000);
                        return;
                    }
                    if (longitudeMinutes < 0)
                    {
                        longitudeMinutes = 0;
                        errorFlags |= 0x2000;
                        longitudeMinutesEdit.setBackgroundColor(0xFFFF0000);
                    }
                    else if (longitudeMinutes >= 60)
                    {
                        longitudeMinutes = 0;
                        errorFlags |= 0x2000;
                        longitudeMinutesEdit.setBackgroundColor(0xFFFF0000);
                    }
                    else
                    {
                        errorFlags &= ~0x2000;
                        errorFlags &= ~0x20;
                        longitudeMinutesEdit.setBackgroundColor(0);
                        
                        validateLongitude();
                    }
                }
            }
            
            public void  beforeTextChanged(CharSequence s,int start,int count,int after)
            {
                // Called before user modifies the entry
            }
            
            public void  onTextChanged(CharSequence s,int start,int before,int count)             
            {
                // Called while the user is modifying value
            }            
        });
        longitudeSecondsEdit = rootView.findViewById(R.id.etEditarLongitudSegundos);
        longitudeSecondsEdit.addTextChangedListener(new TextWatcher()
        {
            public void  afterTextChanged(Editable s)             
            {
                // Called when text has been modified
                if (!ignoreEdits)
                {
                    // Validate seconds value
                    try
                    {
                        // Same checks as latitude seconds, using bits 0x80 and 0x8000.
                        longitudeSeconds = Double.parseDouble(s.toString());
                    }
                    catch (Exception e)
                    {
                        longitudeSeconds = 0.0;
                        errorFlags |= 0x80;
                        longitudeSecondsEdit.setBackgroundColor(0xFFFF0000);
                        return;
                    }
                    if (longitudeSeconds < 0)
                    {
                        longitudeSeconds = 0.0;
                        errorFlags |= 0x8000;
                        longitudeSecondsEdit.setBackgroundColor(0xFFFF0000);
                    }
                    else if (longitudeSeconds >= 60)
                    {
                        longitudeSeconds = 0.0;
                        errorFlags |= 0x8000;
                        longitudeSecondsEdit.setBackgroundColor(0xFFFF0000);
                    }
                    else
                    {
                        errorFlags &= ~0x8000;
                        errorFlags &= ~0x80;
                        longitudeSecondsEdit.setBackgroundColor(0);
                        
                        validateLongitude();
                    }
                }
            }
            
            public void  beforeTextChanged(CharSequence s,int start,int count,int after)
            {
                // Called before user modifies the entry
            }
            
            public void  onTextChanged(CharSequence s,int start,int before,int count)             
            {
                // Called while the user is modifying value
            }            
        });

        saveButton = rootView.findViewById(R.id.ivEditarSalvar);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the editor's own bits are tested here. An invalid DMS combination found by
                // validateLatitude or validateLongitude sets none of them; it is caught below when
                // setDms runs again.
                if (errorFlags != 0)
                    Toast.makeText(CoordinateEditor.this.context, "Error: Valor no OK", Toast.LENGTH_LONG).show();
                else
                {
                    switch (mode)
                    {
                        case 0:
                        case 2:
                            // setDecimal clamps rather than rejects, so values that passed the
                            // field checks should return no flags.
                            errorFlags |= place.getLatitude().setDecimal(latitudeValue, 0);
                            errorFlags |= place.getLongitude().setDecimal(longitudeValue, 1);
                            break;
                        default:
                            // Re-applies the stored DMS parts. setDms changes nothing on error, so
                            // a refused save leaves the last accepted triple in the Waypoint.
                            errorFlags |= place.getLatitude().setDms(latitudeSign, latitudeDegrees, latitudeMinutes, latitudeSeconds, 0);
                            errorFlags |= place.getLongitude().setDms(longitudeSign, longitudeDegrees, longitudeMinutes, longitudeSeconds, 1);
                            break;
                    }
                    // On success the Waypoint is marked, the keyboard is hidden, the panel closes
                    // and each listener's onSave receives the editor's own Waypoint. bind later
                    // refills that same object, so a listener that keeps the reference will see it
                    // change.
                    if (errorFlags != 0)
                        Toast.makeText(CoordinateEditor.this.context, "Error: Valor no OK", Toast.LENGTH_LONG).show();
                    else
                    {
                        // Update place mark flag
                        place.setMarked(true);
                        
                        // Hide keyboard
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(panel.getWindowToken(), 0);

                        // Close panel
                        panel.setVisibility(View.GONE);
                        
                        // Notify apply event to handlers
                        for (EditorListener handler: listeners)
                            handler.onSave(place);
                    }
                }
            }
        });
        backButton = rootView.findViewById(R.id.ivEditarVolver);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hide keyboard
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Cancel does not undo DMS values already written into place, and it leaves
                // errorFlags as it is; the next bind resets both.
                imm.hideSoftInputFromWindow(panel.getWindowToken(), 0);
                
                // Close panel
                panel.setVisibility(View.GONE);
                
                // Notify cancel event to handlers
                for (EditorListener handler: listeners)
                    handler.onCancel();
            }
        });
    }
    
    /**
     * Writes the latitude DMS into place's latitude and returns setDms's flags. On error, setDms
     * leaves the latitude unchanged and only the label is marked.
     */
    private int validateLatitude()
    {
        int errors = place.getLatitude().setDms(latitudeSign, latitudeDegrees, latitudeMinutes, latitudeSeconds, 0);
        // No bit is set in errorFlags here, so the DMS boxes stay white and only the label turns
        // red.
        if (errors != 0)
        {
            Toast.makeText(this.context, "Error: Latitud", Toast.LENGTH_LONG).show();
            latitudeLabel.setBackgroundColor(0xFFFF0000);
        }
        else
        {
            // A passing combination clears any red left on the label by an earlier failure.
            latitudeLabel.setBackgroundColor(0);
        }
        return errors;
    }
    
    /**
     * The longitude counterpart of validateLatitude, writing to the longitude with latlon 1.
     */
    private int validateLongitude()
    {
        int errors = place.getLongitude().setDms(longitudeSign, longitudeDegrees, longitudeMinutes, longitudeSeconds, 1);
        if (errors != 0)
        {
            Toast.makeText(this.context, "Error: Longitud", Toast.LENGTH_LONG).show();
            longitudeLabel.setBackgroundColor(0xFFFF0000);
        }
        else
        {
            longitudeLabel.setBackgroundColor(0);
        }
        return errors;
    }
    
    // ==================================================================================================
    // =========== Opening panel in different ways
    public void open(int mode, final Coordinate latitude, final Coordinate longitude)
    {
        // Supplies the fixed name "Name" for callers that pass none.
        openNamed(mode, "Name", latitude, longitude);
    }

    public void openNamed( int mode, final String name, final Coordinate latitude, final Coordinate longitude)
    {
        // A temporary Waypoint: bind copies it into the editor's own Waypoint and keeps no
        // reference to this one.
        Waypoint place = new Waypoint(name, latitude, longitude);
        bind(mode, place);
    }
    
    public void bind(int mode, Waypoint place)
    {
        // copyFrom fills the existing object instead of replacing it, so place stays the one
        // instance that listeners receive.
        this.place.copyFrom(place);
        this.mode = mode;
        // Starting from zero drops any bits left by the previous session, including any merged in
        // by a refused save.
        this.errorFlags = 0;
        
        // Show panel
        panel.setVisibility(View.VISIBLE);
        
        // Update all value fields and set mode specific bindings
        ignoreEdits = true;
        
        nameEdit.setText(place.getName());
        // The decimal and DMS parts are both loaded whatever the mode. Save then has valid values
        // for the set the mode uses, even if the user edits no box.
        latitudeValue = place.getLatitude().getDecimal();
        latitudeSign = place.getLatitude().getSign();
        latitudeDegrees = place.getLatitude().getDegrees();
        latitudeMinutes = place.getLatitude().getMinutes();
        latitudeSeconds = place.getLatitude().getSeconds();
        longitudeValue = place.getLongitude().getDecimal();
        longitudeSign = place.getLongitude().getSign();
        longitudeDegrees = place.getLongitude().getDegrees();
        longitudeMinutes = place.getLongitude().getMinutes();
        longitudeSeconds = place.getLongitude().getSeconds();
        
        // Update all edit fields
        latitudeEdit.setText(String.format(Locale.US,"%.06f", latitudeValue));
        String latitudeStringSign = (latitudeSign < 0) ? "-" : "";
        // The sign goes in as text and the degrees as a magnitude: sign -1 with 5 gives "-05",
        // which the degrees watcher would read back as sign -1 and 5.
        latitudeDegreesEdit.setText(String.format(Locale.US,"%s%02d", latitudeStringSign, latitudeDegrees));
        latitudeMinutesEdit.setText(String.format(Locale.US,"%02d", latitudeMinutes));
        // Width 2 with two decimals: 5.5 shows as "5.50", because the width is shorter than the
        // result. Locale.US keeps a dot, so the watcher can parse the text back.
        latitudeSecondsEdit.setText(String.format(Locale.US,"%02.02f", latitudeSeconds));
        // Six decimals: -3.7 becomes "-3.700000".
        longitudeEdit.setText(String.format(Locale.US,"%.06f", longitudeValue));
        String longitudeStringSign = (longitudeSign < 0) ? "-" : "";
        longitudeDegreesEdit.setText(String.format(Locale.US,"%s%02d", longitudeStringSign, longitudeDegrees));
        longitudeMinutesEdit.setText(String.format(Locale.US,"%02d", longitudeMinutes));
        longitudeSecondsEdit.setText(String.format(Locale.US,"%02.02f", longitudeSeconds));
        
        // Clears red marks from any earlier session; the muted watchers above would not recolour
        // these boxes themselves.
        latitudeLabel.setBackgroundColor(0);
        latitudeEdit.setBackgroundColor(0);
        latitudeDegreesEdit.setBackgroundColor(0);
        latitudeMinutesEdit.setBackgroundColor(0);
        latitudeSecondsEdit.setBackgroundColor(0);
        longitudeLabel.setBackgroundColor(0);
        longitudeEdit.setBackgroundColor(0);
        longitudeDegreesEdit.setBackgroundColor(0);
        longitudeMinutesEdit.setBackgroundColor(0);
        longitudeSecondsEdit.setBackgroundColor(0);

        // From here on each keystroke runs the watchers against the values just loaded.
        ignoreEdits = false;
        
        // Only visibility changes; the hidden boxes keep their text and their watchers.
        switch(mode)
        {
            case 0:
            case 2:
                latitudeEdit.setVisibility(View.VISIBLE);
                longitudeEdit.setVisibility(View.VISIBLE);
                latitudeDmsLayout.setVisibility(View.GONE);
                longitudeDmsLayout.setVisibility(View.GONE);
                break;
            default:
                latitudeEdit.setVisibility(View.GONE);
                longitudeEdit.setVisibility(View.GONE);
                latitudeDmsLayout.setVisibility(View.VISIBLE);
                longitudeDmsLayout.setVisibility(View.VISIBLE);
                break;
        }
    }
    
    /**
     * Unlike the back button, this neither hides the keyboard nor notifies listeners.
     */
    public void hide()
    {
        panel.setVisibility(View.GONE);
    }

    /**
     * Reflects only the panel's own visibility, which bind, save, back and hide change.
     */
    public boolean isShowing()
    {
        return panel.getVisibility() == View.VISIBLE;
    }
    
    public void addListener(EditorListener listener)
    {
        listeners.add(listener);
    }
}
