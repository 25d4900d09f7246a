package com.cf.pos;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Backup and restore of the local database (DBManager's CFPosDB.db). A backup is a copy of the
 * database file in Downloads/CFPOS (the app's files folder without storage access); a restore
 * copies a chosen backup over it. The database is closed for the copy and reopened through Helper.
 */
public class RestoreActivity extends AppCompatActivity {
    int REQUEST_CODE = 9999;
    TextView txtFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Backup / Restore");
        Helper.setupActivity(this);

        txtFile = findViewById(R.id.txtFileName);
        ListView list = findViewById(R.id.lvItem);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.restore_backup)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setCompoundDrawablesWithIntrinsicBounds(position == 0 ? R.drawable.ic_baseline_backup_24 : R.drawable.ic_baseline_restore_24, 0, 0, 0);
                row.setCompoundDrawablePadding(Helper.dpToPx(getContext(), 16));
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                if (position == 0) {
                    backup();
                } else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    startActivityForResult(intent, REQUEST_CODE);
                }
            }
        });
    }

    void backup() {
        File dir = Helper.hasStoragePermission(this)
                ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "//CFPOS") : getFilesDir();
        File backup = new File(dir, "CFPosDB_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".db");
        Helper.dbManager.closeDatabase();
        try {
            FileUtils.copyFile(new File(Helper.dbManager.getPathAndName()), backup);
            txtFile.setText(backup.getPath());
            Toast.makeText(getApplicationContext(), "Database backed up to " + backup.getPath(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.d("Backup error", "" + e.getMessage());
            Toast.makeText(getApplicationContext(), "Backup failed", Toast.LENGTH_SHORT).show();
        } finally {
            reopen();
        }
    }

    /** A new DBManager opens the file (running its schema upgrade) and the session is reloaded. */
    void reopen() {
        Helper.dbManager = null;
        Helper.initContext(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        final String name = Helper.getFileNameFromUri(this, data.getData());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("The local database will be replaced by the backup " + name + ".");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                restore(data, name);
            }
        });
        builder.setNegativeButton("NO", null);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    void restore(Intent data, String name) {
        File temp = new File(getCacheDir(), "restore.db");
        try {
            FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(data.getData()), temp);
            Helper.dbManager.closeDatabase();
            try {
                FileUtils.copyFile(temp, new File(Helper.dbManager.getPathAndName()));
            } finally {
                reopen();
            }
            txtFile.setText(name);
            Toast.makeText(getApplicationContext(), "Database restored from " + name, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.d("Restore error", "" + e.getMessage());
            Toast.makeText(getApplicationContext(), "Restore failed", Toast.LENGTH_SHORT).show();
        } finally {
            temp.delete();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pos_backup, menu);
        Helper.setupMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_backup_restore)
            return true;
        Helper.handleMenuItem(this, id);
        return super.onOptionsItemSelected(item);
    }
}
