/* Stand-in for ActiveAndroid (no registry serves it): opens the database named by the manifest's
   AA_DB_NAME meta-data and creates a table for each model class in AA_MODELS. */
package com.activeandroid.app;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.activeandroid.Model;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            Model.database = openOrCreateDatabase(meta.getString("AA_DB_NAME"), MODE_PRIVATE, null);
            Model.database.execSQL("PRAGMA foreign_keys = ON");
            // A missing AA_MODELS entry throws here, while ActiveAndroid then scans the app's
            // classes for models.
            for (String name : meta.getString("AA_MODELS").split(",")) {
                Model.createTable(Class.forName(name.trim()));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
