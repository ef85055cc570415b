/*
 * Shows an untitled dialog whose WebView renders caller-supplied text as HTML. When that text is
 * shorter than five characters, the bundled about page is appended and its version and year
 * placeholders are filled in. JavaScript in the page reaches the app through InnerJS, registered
 * under the name "callback", which opens a given URL with a view intent. When the layout has an OK
 * button, it dismisses the dialog.
 */
package com.galtania.android.sport_gear_tracker.gui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.GregorianCalendar;

public class AboutDialog extends Dialog
{
	public class InnerJS
	{
		@JavascriptInterface
		public void goMarket(String url)
		{
			// Any failure to start an activity for the URL, such as no installed app handling it,
			// is logged instead of propagating back into the WebView.
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				_context.startActivity(intent);	
			}
			catch (Exception e)
			{
				Logger.writeLog(_context, tag + " - Ups, goMarket(url)" + url , e, Logger.TYPE_DEBUG);
			}
		}
	}
 
    private static String tag = "gui aboutdialog";
    
    Context _context;
    
    @SuppressLint("JavascriptInterface")
	public AboutDialog(final Context context, String ttext)
    {
        super(context);
        
        _context = context;
        
        // Must run before setContentView, since window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.aboutdialog);
        
        WebView wv = (WebView) findViewById(R.id.aboutdialog_webview);
        wv.getSettings().setJavaScriptEnabled(true);
        // Colour 0 is fully transparent, so the dialog background shows behind the page.
        wv.setBackgroundColor(0);
        wv.addJavascriptInterface(new InnerJS(), "callback");
        String text = "";
        text += ttext + "\n";
        String filename = "about.html";
        // Short texts are followed by the bundled about page
        if (null != ttext && ttext.length() < 5) {
            try {                                                                 
                InputStream is = context.getAssets().open(filename);           
                int size = is.available();
                                  
                byte[] buffer = new byte[size];                              

                 is.read(buffer);                                             
                 is.close();                                                  

                text += new String(buffer);
                // The replacement covers the whole text, including the caller's part. The version
                // comes from getApplicationVersion and the year is the current calendar year.
                text = text.replace("%version%", getApplicationVersion()).replace("%year%", Integer.toString(new GregorianCalendar().get(GregorianCalendar.YEAR))); 
             }                                                              
             catch (IOException e) {
                 Logger.writeLog(_context, tag + " - IOEException: Can't create AboutDialog" , e, Logger.TYPE_DEBUG);
             }
        }
        // The string is interpreted as HTML, so the newline after the caller's text only counts as
        // whitespace.
        wv.loadData(text, "text/html; charset=utf-8", "UTF-8");

        Button ok = (Button) findViewById(R.id.aboutdialog_ok);
        if (null != ok)
        {
        	ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
        }
    }
    
    /**
     * Returns the package's versionName, or an empty string when the package lookup fails.
     */
    private String getApplicationVersion() {
        String res = "";
        try {
            PackageInfo pinfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            res = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return res;
    }
}
