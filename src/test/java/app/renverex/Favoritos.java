package app.renverex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: favourites written the way GestorPuntos writes them, and the dial started by hand. */
final class Favoritos {

    static SharedPreferences ajustes() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferencias", 0);
    }

    /** The key GestorPuntos uses: the prefix string plus the index as %05d. */
    static String clave(int prefijo, int indice) {
        return RuntimeEnvironment.getApplication().getString(prefijo) + String.format(Locale.US, "%05d", indice);
    }

    static void guardar(int indice, String nombre, double latitud, double longitud, boolean marcado) {
        SharedPreferences a = ajustes();
        a.edit().putInt("contador_favoritos", Math.max(indice + 1, a.getInt("contador_favoritos", 0)))
                .putString(clave(R.string.preferenciaNombreFavorito, indice), nombre)
                .putLong(clave(R.string.preferenciaLatitudFavorito, indice), Double.doubleToRawLongBits(latitud))
                .putLong(clave(R.string.preferenciaLongitudFavorito, indice), Double.doubleToRawLongBits(longitud))
                .putBoolean(clave(R.string.preferenciaCheckFavorito, indice), marcado)
                .commit();
    }

    static String nombre(int indice) {
        return ajustes().getString(clave(R.string.preferenciaNombreFavorito, indice), null);
    }

    static double latitud(int indice) {
        return Double.longBitsToDouble(ajustes().getLong(clave(R.string.preferenciaLatitudFavorito, indice), 0));
    }

    /** One GPS fix, delivered to the listeners on the main looper. */
    static void fijar(double latitud, double longitud, double altitud) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitud);
        fix.setLongitude(longitud);
        fix.setAltitude(altitud);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CompassView brujula(Compass compass) {
        return (CompassView) ((FrameLayout) compass.findViewById(R.id.flBrujula)).getChildAt(0);
    }

    /**
     * Robolectric never creates the surface: the view's callback gets a holder with a 400 px frame,
     * its render thread is stopped again, and the frames are drawn here onto a bitmap.
     */
    static Bitmap dibujar(CompassView vista, int fotogramas) {
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, 400, 400);
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(vista).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceDestroyed(holder);
        }
        CompassView.state = 3;
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int n = 0; n < fotogramas; n++)
            vista.drawFrame(canvas);
        return bitmap;
    }
}
