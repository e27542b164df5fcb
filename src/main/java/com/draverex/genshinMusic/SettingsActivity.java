package com.draverex.genshinMusic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.google.gson.reflect.TypeToken;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {

    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;

    /*
    Sets up settings activity when loaded
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        //Settings up the top bar. Allows for returning to previous screen by tapping < arrow
        Toolbar myToolbar = findViewById(R.id.my_settings_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Where preferences are stored for all parts of app
        SharedPreferences i_Sprefs= getApplicationContext().getSharedPreferences(getString(R.string.preferences_settings_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor i_SprefsEditor = i_Sprefs.edit();
        preferences = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        // The stored slider maximum is 50 below the spinner's BPM value, so a spinner entry of 250
        // matches a stored 200. If no entry matches, the spinner keeps its default selection.
        int BPM_limit_number = preferences.getInt("max_bpm_slider", 200);//what is the current slider value
        //the low and high slider limits
        int[] i_BPM_limits = getResources().getIntArray(R.array.bpm_limits_int);//gets the system value for the BPM limits
        //changes bpm limit dynamically
        Spinner i_BPM_limit_spinner = findViewById(R.id.spinner_BPM_limit);
        //selects the first spinner item depending on set bpm
        for(int i = 0;i<i_BPM_limits.length;i++){
            if(BPM_limit_number+50 == i_BPM_limits[i]){
                // Passing false skips the selection animation. The listener is attached after this
                // call, so this initial selection is not written back as a user choice.
                i_BPM_limit_spinner.setSelection(i,false);
                break;
            }
        }//end for

        //this is the listener for the spinner bpm selector. a little convoluted due to bpm_slider_max and high_bpm being different
        //high_bpm = bpm_slider_max_value+50
        i_BPM_limit_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //save the newly selected bpm into the settings file. needs to be shifted down by 50 due to high_bpm
                int high_bpm_sett_file = i_BPM_limits[position]-50;
                preferencesEditor.putInt("max_bpm_slider", high_bpm_sett_file);
                preferencesEditor.apply();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



    }

    /*
    Tapping the toolbar's < arrow closes this screen, back to whatever opened it
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Export script button
     */
    public void exportScripts(View view){
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json")//only allow json files
                .putExtra(Intent.EXTRA_TITLE, "scripts");//default name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Optionally, specify a URI for the file that should appear in the
            // system file picker when your app starts.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, (Parcelable) null);
        } else {
            intent.putExtra(Environment.getExternalStorageDirectory().getName(), (Parcelable) null);
        }
        // The request code 1111 is checked again in onActivityResult to route the result to
        // export.
        startActivityForResult(intent,1111);
    }

    /**
     * Import script button
     */
    public void importScripts(View view){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json");
        // The document selected by the user won't be returned in the intent.
        // Instead, a URI to that document will be contained in the return intent
        // provided to this method as a parameter.
        // Pull that URI using resultData.getData().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, (Parcelable)null);
            intent.putExtra(Environment.getExternalStorageDirectory().getName(), (Parcelable) null);
        } else {
            intent.putExtra(Environment.getExternalStorageDirectory().getName(), (Parcelable) null);
        }
        // The request code 2222 routes the result to import in onActivityResult.
        startActivityForResult(intent,2222);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 2222){//2222 is import

            if(resultCode == Activity.RESULT_OK){//picked a file. data is the uri

                //read data from uri here
                Uri uri = null;
                if(data != null){
                    uri = data.getData();
                    try {
                        String json = readUriText(uri);
                        List<String> currentScripts = loadScripts();
                        if(currentScripts == null){//nothing stored yet: the imported list becomes the stored list
                            currentScripts = new ArrayList<>();
                        }
                        List<String> currentScriptsNames = extractNames(currentScripts);
                        List<String> newScripts = null;
                        if(json != null){
                            try {
                                newScripts = new Gson().fromJson(json, new TypeToken<List<String>>(){}.getType());
                            } catch (JsonSyntaxException e) {//not a json list of strings: newScripts stays null, so the error toast shows
                                e.printStackTrace();
                            }
                        }
                        if(newScripts != null){//every entry must be "title||script", else the file is refused
                            for(int i = 0; i < newScripts.size(); i++){
                                if(newScripts.get(i) == null || !newScripts.get(i).contains("||")){
                                    newScripts = null;
                                    break;
                                }
                            }
                        }

                        if(newScripts != null && newScripts.size() > 0){
                            //format is "name||json..." -> name is before ||
                            List<String> newScriptsNames = extractNames(newScripts);
                            for(int i = 0; i < newScriptsNames.size(); i++){
                                // Matching is by exact title before "||". A title already stored
                                // is overwritten in place, keeping its position, and any other
                                // title is appended. Duplicate titles inside the imported file
                                // both hit the same stored slot, so the later one wins.
                                if(currentScriptsNames.contains(newScriptsNames.get(i) )){//replaces matching title
                                    currentScripts.set(currentScriptsNames.indexOf(newScriptsNames.get(i)),newScripts.get(i));
                                }else{//new title. adds to end
                                    currentScripts.add(newScripts.get(i));
                                    currentScriptsNames.add(newScriptsNames.get(i));
                                }
                            }

                            //write new list to preferences
                            String currentScriptsString = new Gson().toJson(currentScripts);
                            // This key must match the one read in loadScripts, or imported scripts
                            // will not be seen.
                            preferencesEditor.putString("bowie_moonage daydream", currentScriptsString);
                            // commit writes synchronously, so the scripts are on disk before the
                            // toast reports success.
                            preferencesEditor.commit();
                            Toast.makeText(getApplicationContext(), getString(R.string.importedToast), Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(getApplicationContext(), "Error:Problem with the json", Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Error:couldn't import from location", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }else if(requestCode == 1111){//1111 is export

            if(resultCode == Activity.RESULT_OK){//picked a file. data is the uri

                Uri uri = null;
                if(data != null){
                    uri = data.getData();
                    try {
                        // Mode "w" opens the chosen document for writing. A null descriptor falls
                        // through to the error toast.
                        ParcelFileDescriptor pfd = this.getApplication().getContentResolver().openFileDescriptor(uri, "w");
                        if(pfd != null){
                            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                            List<String> currentScripts = loadScripts();//convert to json, export to uri
                            // When no scripts are stored, loadScripts returns null and Gson writes
                            // the text "null", which import later treats as an empty result.
                            // getBytes uses the platform default charset.
                            fileOutputStream.write((new Gson().toJson(currentScripts).getBytes()));
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            Toast.makeText(getApplicationContext(), getString(R.string.finishedExport), Toast.LENGTH_SHORT).show();
                            // The descriptor is closed only after the stream, and neither is
                            // closed if the write throws.
                            pfd.close();
                        }else{
                            Toast.makeText(getApplicationContext(), "Error:couldn't export to location", Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Error:couldn't export to location", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    }

    /**
     * Load saved scripts from saved preferences (key)
     */
    public List<String> loadScripts(){
        // Returns null when nothing has been saved, not an empty list. Callers must check for
        // that.
        String JSON = preferences.getString("bowie_moonage daydream",null);
        List<String> list = null;
        if(JSON != null){
            Gson gson = new Gson();
            Type listType = new TypeToken<List<String>>(){}.getType();
            list = gson.fromJson(JSON,listType);
        }
        return list;
    }

    /**
     * Extract just the titles of a List<JSON+TITLE>
     * Format should be "<title>||<JSONSTUFF>"
     * Takes the prefix before "||"
     */
    public final List<String> extractNames(List<String> scriptList){
        List<String> names = new ArrayList<>();
        // Null or empty input gives an empty list, never null.
        if(scriptList !=null && scriptList.size()>0){
            for(int i = 0;i< scriptList.size();i++){
                // Every entry must contain "||". Without it indexOf returns -1 and substring
                // throws. For "Song||{...}" the name is "Song".
                names.add(scriptList.get(i).substring(0,scriptList.get(i).indexOf("||")));//format is titleOfScript||script
            }
        }
        return names;
    }

    /**
     * Reads text data from Uri
     */
    public final String readUriText(Uri uri) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        try(InputStream inputStream = getContentResolver().openInputStream(uri);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(Objects.requireNonNull(inputStream)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped while joining lines, which is harmless for JSON but
                // would merge lines inside string values.
                stringBuilder.append(line);
            }
        }
        return stringBuilder.toString();
    }
}
