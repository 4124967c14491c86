package app.renverex;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Only the exact resource value "es" loads the Spanish help page. Any other language code,
 * including regional variants, falls back to the English page.
 */
public class Ayuda extends Activity {
	
	private WebView wvAux;
	private String codigoDeIdioma;

	@Override		// Al crear la actividad
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// Ponemos el archivo de layout para esta actividad
		setContentView(R.layout.ayuda);
		
		// Tomamos referencia de los items
		wvAux = findViewById(R.id.wvAux);
		
		// Tomamos la cadena de texto con el código de idioma
		codigoDeIdioma = getText(R.string.codigoDeIdioma).toString();
					
		// Si el código de idioma es español
		if (codigoDeIdioma.equals("es"))	
			// cargar la ayuda en español
			wvAux.loadUrl("file:///android_asset/ayuda.html");
		else	// si no, se ha de cargar la ayuda en inglés
			wvAux.loadUrl("file:///android_asset/help.html");			
		
		
	}
	
}
