/*
 * Shows a screen with three message-sending options under the menu path "/Bericht versturen".
 * Buttons 3 and 4 only show an information dialog, and button 5 opens WebViewActivity on the
 * dealer's page. The bar's home and back buttons finish the screen with a result code. A
 * RESULT_GO_HOME coming back from the web view is passed up the same way, so a home request
 * travels back through this screen.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

public class SendMessageActivity extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isAppStateValid is false, nothing after super.onCreate runs, so no layout or click
        // listeners are set up.
        if (ObjectContainer.isAppStateValid(this)) {
            ObjectContainer.setAnimation(this);

            setContentView(R.layout.send_message_activity);
            ObjectContainer.checkOrientation(this);

            ModuleHelper.initContentView(this);

            ModuleHelper.fillMenuBar(this, this, "/Bericht versturen");

            // No icon names are added before the list is handed to fillToolBar.
            ArrayList<String> toolBarIconList = new ArrayList<String>();
            ModuleHelper.fillToolBar(this, this, toolBarIconList);

            findViewById(R.id.btn3Layout).setOnClickListener(this);
            findViewById(R.id.btn4Layout).setOnClickListener(this);
            findViewById(R.id.btn5Layout).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Bar buttons all share the ID BTN_TYPE_BAR and are told apart by their tag.
        if (v.getId() == ModuleHelper.BTN_TYPE_BAR) {
            if (v.getTag().equals(ModuleHelper.BTN_HOME)) {
                Intent intent = new Intent();
                setResult(ModuleHelper.RESULT_GO_HOME, intent);
                ObjectContainer.finishAndSetAnimation(this);
            } else if (v.getTag().equals(ModuleHelper.BTN_BACK)) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                ObjectContainer.finishAndSetAnimation(this);
            }
        } else if (viewId == R.id.btn3Layout) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("naar specifieke klant niet in demo").setTitle("").setPositiveButton("OK", null);
            AlertDialog alert = builder.create();
            alert.show();
        } else if (viewId == R.id.btn4Layout) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("naar specifieke groep niet in demo").setTitle("").setPositiveButton("OK", null);
            AlertDialog alert = builder.create();
            alert.show();
        } else if (viewId == R.id.btn5Layout) {
            Intent myIntent = new Intent(this, WebViewActivity.class);
            Bundle bundle = new Bundle();
            // The page URL is the dealer value with ".html" appended under a fixed directory; the
            // request code 0 is not checked when the result returns.
            bundle.putString("urlToLoad", "http://www.appcontent.example/autodealers/" + ObjectContainer.getDealer(SendMessageActivity.this) + ".html");
            bundle.putInt("type", WebViewActivity.TYPE_WEBSITE);
            bundle.putString("differentPath", "/Bericht versturen/Alle klanten");
            myIntent.putExtras(bundle);
            startActivityForResult(myIntent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the shared container is no longer initialized, the screen finishes itself; the home
        // check below still runs afterwards.
        if (!ObjectContainer.isObjectContainerInitialized()) {
            ObjectContainer.finishAndSetAnimation(this);
        }
        // Passes RESULT_GO_HOME on to this screen's caller and closes it.
        if (resultCode == ModuleHelper.RESULT_GO_HOME) {
            Intent intent = new Intent();
            setResult(ModuleHelper.RESULT_GO_HOME, intent);
            ObjectContainer.finishAndSetAnimation(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The content view is reinitialized here because a configuration change the manifest marks
        // as handled does not recreate the activity.
        ModuleHelper.initContentView(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the back-navigation animation after the default back handling has finished the
        // activity.
        ObjectContainer.setAnimation(this, true);
    }

}
