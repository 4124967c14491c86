/*
 * Holds one latitude or longitude both as signed decimal degrees and as a sign with unsigned
 * degrees, minutes and seconds, and keeps the two forms in step. setDecimal clamps the value into
 * range, then derives the DMS parts from it. setDms checks each part and the combined total, and
 * stores nothing unless every check passes. Both setters return a bit mask of failed checks and
 * also store it; latlon 0 selects latitude limits and 1 selects longitude limits.
 */
package app.renverex;

import android.location.Location;

import java.text.DecimalFormatSymbols;

public class Coordinate
{
    private Double decimalValue;
    private int degrees;
    private int minutes;
    private Double seconds;
    private int sign;
    /**
     * Bits set by the last setter: 0x01 latitude range, 0x02 longitude range, 0x04 degrees, 0x08
     * minutes, 0x10 seconds, and 0x10000000 for a latlon other than 0 or 1.
     */
    private int errorFlags;
    
    protected Coordinate()
    {
        errorFlags = 0;
        sign = 1;
        decimalValue = 0.0;
        degrees = 0;
        minutes = 0;
        seconds = 0.0;        
    }

    protected Coordinate(double _value, int _latlon)
    {
        setDecimal(_value, _latlon);   
    }
    
    public int setDecimal(double value, int latlon)
    {
        errorFlags = 0;
        
        switch(latlon)
        {
        // Out-of-range input is clamped, not rejected: 95 with latlon 0 stores 90 and returns
        // 0x01.
        case 0:
            if (value < -90)
            {
                errorFlags |= 0x01;
                value = -90;
            }
            else if (value > 90)
            {
                errorFlags |= 0x01;
                value = 90;   
            }
            break;
        case 1:
            if (value < -180)
            {
                errorFlags |= 0x02;
                value = -180;
            }
            else if (value > 180)
            {
                errorFlags |= 0x02;
                value = 180;
            }
            break;
        default:
            errorFlags |= 0x10000000;
            value = 0;
            break;
        }
        
        decimalValue = value;
        
        if (decimalValue < 0.0)
            sign = -1;
        else
            sign = 1;
        
        updateFromDecimal();
        return errorFlags;
    }
 
    public int setDms(int inSign, int inDegrees, int inMinutes, double inSeconds, int latlon)
    {
        double value;
        
        errorFlags = 0;
        // A failing part is replaced by zero and flagged. That zero only feeds the total below,
        // because nothing is stored when any flag is set.
        if (inSeconds < 0)
        {
            errorFlags |= 0x10;
            inSeconds = 0.0;
        }
        else if (inSeconds >= 60)
        {
            errorFlags |= 0x10;
            inSeconds = 0.0;
        }
        
        if (inMinutes < 0)
        {
            errorFlags |= 0x08;
            inMinutes = 0;
        }
        else if (inMinutes >= 60)
        {
            errorFlags |= 0x08;
            inMinutes = 0;
        }
        
        if (inDegrees < 0)
        {
            errorFlags |= 0x04;
            inDegrees = 0;
        }
        else
        {
            switch(latlon)
            {
            case 0:
                if (inDegrees > 90)
                {
                    errorFlags |= 0x04;
                    inDegrees = 0;
                }
                break;
            case 1:
                if (inDegrees > 180)
                {
                    errorFlags |= 0x04;
                    inDegrees = 0;
                }
                break;
            default:
                errorFlags |= 0x10000000;
                inDegrees = 0;
                break;
            }
        }

        // Example: 45°30'36" gives 45 + 0.5 + 0.01 = 45.51. Parts that pass one by one can still
        // overflow: 90°30' gives 90.5 and sets 0x01.
        value = inDegrees + (inMinutes / 60.0) + (inSeconds / 3600.0);
        
        if (latlon == 0)
        {
            if (value > 90)
                errorFlags |= 0x01;
        }
        else if (value > 180)
            errorFlags |= 0x02;
        
        // On any error every field keeps its previous value, so the object still matches its last
        // accepted input while errorFlags reports the failure.
        if (errorFlags == 0)
        {
            if (inSign < 0)
                sign = -1;
            else
                sign = 1;
            
            decimalValue = sign * value;
            degrees = inDegrees;
            minutes = inMinutes;
            seconds = inSeconds;
        }
        
        return errorFlags;
    }
    
    public void copyFrom(Coordinate source)
    {
        sign = source.getSign();
        decimalValue = source.getDecimal();
        degrees = source.getDegrees();
        minutes = source.getMinutes();
        seconds = source.getSeconds();
        errorFlags = source.getErrors();
    }
    
    // ============================================================================
    // Get value in Decimal Degrees
    public Double getDecimal()
    {
        return decimalValue;
    }

    public int getSign()
    {
        return sign;
    }
    
    public int getDegrees()
    {
        return degrees;
    }
    
    public int getMinutes()
    {
        return minutes;
    }
    
    public Double getSeconds()
    {
        return seconds;
    }
    
    public int getErrors()
    {
        return errorFlags;
    }
    
    /**
     * Rebuilds sign, degrees, minutes and seconds from decimalValue. It formats the value with
     * Location.convert as degrees:minutes:seconds text and parses the three parts back.
     */
    private void updateFromDecimal() 
    { 
        String coords = Location.convert(decimalValue, Location.FORMAT_SECONDS);
        String[] coordinates = coords.split(":");
    
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
    
        // The seconds text may carry the default locale's decimal separator, which
        // Double.parseDouble rejects, so it is turned into a dot first.
        coordinates[2] = coordinates[2].replace(otherSymbols.getDecimalSeparator(), '.');
        degrees = Integer.parseInt(coordinates[0]);
        // The sign comes from the text prefix, not the parsed number: for -0.5 the degree text
        // parses to 0, which has no sign, yet the prefix still gives -1. A parsed -45 is then
        // stored as 45.
        if (coordinates[0].trim().startsWith("-"))
        {
            degrees = -degrees;
            sign = -1;
        }
        else
            sign = 1;
        
        minutes = Integer.parseInt(coordinates[1]);
    
        try 
        {
            seconds = Double.parseDouble(coordinates[2]);
        } 
        catch (NumberFormatException ex)
        {
            seconds = 0.0;
        }
    
    }    
}
