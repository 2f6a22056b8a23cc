/*
 * Lets the user pick a folder, either a local source folder or a remote destination folder. In
 * source mode it browses the local file system from /mnt and stores the chosen directory in
 * CameraUploadDatabase. In destination mode it browses an SMB share or an FTP/FTPS server taken
 * from the shared preferences, can create subfolders there, and saves the chosen path under
 * "dest_folder" only after a write test passes. The remote work runs in AsyncTasks that share
 * activity fields: smbDir and smbFiles for SMB, ftpWorkingDir and ftpFiles for FTP. Each FTP task
 * connects, logs in, changes into ftpWorkingDir, does its work and disconnects, so no FTP session
 * is kept open between tasks.
 */
package niva.com.cameraupload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.Config;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class Activity_path_chooser extends AppCompatActivity {
    ListView fileList;
    Button selectFolderButton;
    Button newFolderButton;
    /**
     * Local directory shown in source mode; folder and parent rows replace it, and the select
     * button stores its path.
     */
    private File currentDir;
    private FileListAdapter fileAdapter;
    /**
     * Chooses the remote protocol for every branch below: "0" (also the default) takes the SMB
     * paths, "1" plain FTP and "2" FTPS.
     */
    String serverType;

    SharedPreferences prefs;
    /**
     * Filled in onCreate from CameraUploadUtils, and used only by showDirectory to pick a row icon
     * from a file's extension.
     */
    private ArrayList photoExtensions;
    private ArrayList videoExtensions;
    boolean logEnabled;

    /**
     * Set to this in onCreate so the inner tasks can change the title after a load.
     */
    Activity hostActivity;
    /**
     * Authenticated SMB context built on the first load when credentials are required. The folder
     * click handler reuses it so each directory opened later carries the same credentials. When it
     * is null, anonymous SmbFiles are built.
     */
    CIFSContext cifsContext = null;
    String smbRootUrl;
    /**
     * Current remote SMB directory. It stays null until the first load builds it from smbRootUrl,
     * and after that only folder clicks replace it.
     */
    SmbFile smbDir;
    SmbFile[] smbFiles;
    /**
     * Remote file or folder built by the create-folder and write-check tasks from smbDir plus a
     * name.
     */
    SmbFile smbTarget = null;
    BaseContext baseContext = null;
    /**
     * Carries the name typed in the new-folder dialog into CreateFolderTask, which reads it on its
     * background thread.
     */
    String newFolderName;

    //FTP
    FTPClient ftpClient;
    /**
     * Listing from the latest successful FTP load, turned into rows by
     * LoadFilesTask.onPostExecute.
     */
    FTPFile[] ftpFiles;
    /**
     * Remote FTP path, null until the first successful listing sets it from printWorkingDirectory.
     * Every FTP task changes into it after login, and folder clicks extend it.
     */
    String ftpWorkingDir;

    /**
     * Lists one local directory and installs the result in the list view. Non-hidden children
     * become rows, folders are sorted ahead of files, and a ".." row is added unless the directory
     * is the root. Tapping a folder or parent row calls this method again with the new directory,
     * so browsing is recursive.
     */
    private void showDirectory(File dirLocation) {
        // listFiles returns null when the directory cannot be read. The loop below then throws and
        // the surrounding catch leaves both lists empty, so only the parent row is shown.
        File[] filesT = dirLocation.listFiles(new FileFilter() {
            @Override
            public boolean accept(File fileT) {
                if (fileT.isHidden())
                    return false;
                else
                    return true;
            }
        });
        // Only the file-system root has an empty name, so "/" is titled "root".
        this.setTitle((dirLocation.getName().equalsIgnoreCase("") ? "root" : dirLocation.getName()));
        List<ListItem> dirEntries = new ArrayList<>();
        List<ListItem> fileEntries = new ArrayList<>();
        try {
            for (File file: filesT) {
                Date lastModified = new Date(file.lastModified());
                // Each timestamp is formatted in the device locale's default date-and-time style.
                DateFormat formater = DateFormat.getDateTimeInstance();
                String date_modify = formater.format(lastModified);
                if (file.isDirectory()) {
                    File[] filesTI = file.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File fileT) {
                            if (fileT.isHidden())
                                return false;
                            else
                                return true;
                        }
                    });
                    // Folder rows show the count of non-hidden children in place of a size. Both
                    // an empty folder and an unreadable one (where listFiles gives null) give 0,
                    // which is shown as "-".
                    String numberItems = String.valueOf(filesTI != null ? filesTI.length : 0);
                    if (numberItems.equals("0")) { numberItems = "-"; }
                    dirEntries.add(new ListItem(file.getName(), numberItems, date_modify, file.getAbsolutePath(), "ic_folder_brown_24dp"));
                }
                else {
                    String iconName = "ic_insert_drive_file_black_24dp";
                    // Video is tested first, so an extension found in both lists gets the video
                    // icon. Any other file keeps the generic icon.
                    if (videoExtensions.contains(CameraUploadUtils.getFileExtension(file.toString()))){
                        iconName = "ic_videocam_black_24dp";
                    } else if (photoExtensions.contains(CameraUploadUtils.getFileExtension(file.toString()))) {
                        iconName = "ic_photo_black_24dp";
                    }
                    fileEntries.add(new ListItem(file.getName(), CameraUploadUtils.formatSize(file.length()), date_modify, file.getAbsolutePath(), iconName));
                }
            }
        } catch(Exception e) { }

        // Folders and files are sorted separately by ListItem's own ordering, then the files are
        // appended so every folder comes before every file.
        Collections.sort(dirEntries);
        Collections.sort(fileEntries);
        dirEntries.addAll(fileEntries);
        // The parent row goes at index 0 and its path is getParent. Starting at /mnt, tapping it
        // shows "/", whose empty name stops any further parent row.
        if (!dirLocation.getName().equalsIgnoreCase(""))
            dirEntries.add(0, new ListItem("..", getString(R.string.parent_directory), "", dirLocation.getParent(), "ic_reply_brown_24dp"));

        fileAdapter = new FileListAdapter(Activity_path_chooser.this, R.layout.file_view, dirEntries);
        fileList.setAdapter(fileAdapter);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View itemView, int position, long rowId) {
                ListItem o = fileAdapter.getEntry(position);
                // The icon name doubles as the row type. Folder and parent rows navigate, and
                // every other row is handed to openEntry.
                if (o.getIconName().equalsIgnoreCase("ic_folder_brown_24dp") || o.getIconName().equalsIgnoreCase("ic_reply_brown_24dp")) {
                    currentDir = new File(o.getPath());
                    showDirectory(currentDir);
                }else{
                    openEntry(o);
                }
            }
        });
    }

    private void openEntry(ListItem fileEntry){
    }

    /**
     * Set by the first back press and cleared two seconds later by the posted runnable.
     */
    boolean backPressedOnce = false;

    // A second back press within two seconds leaves the screen
    @Override
    public void onBackPressed() {

        if (backPressedOnce) {
            super.onBackPressed();
            return; }

        this.backPressedOnce = true;
        Toast.makeText(this, R.string.click_again, Toast.LENGTH_SHORT).show();

        // After 2000 ms the flag resets, so a later single press shows the toast again and does
        // not close the screen.
        new Handler().postDelayed(new Runnable() { @Override public void run() { backPressedOnce=false; } }, 2000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = this;
        prefs = getSharedPreferences("default", MODE_PRIVATE);
        // When the "log" preference is true, the tasks below write their results to Log.d.
        logEnabled = prefs.getBoolean("log", false);
        photoExtensions = new ArrayList();
        Collections.addAll(photoExtensions, CameraUploadUtils.IMAGE_EXTENSIONS);

        videoExtensions = new ArrayList();
        Collections.addAll(videoExtensions, CameraUploadUtils.VIDEO_EXTENSIONS);

        setContentView(R.layout.activity_path_chooser);
        Toolbar toolbar = findViewById(R.id.toolbar);
        fileList = findViewById(R.id.lv_files);
        selectFolderButton = findViewById(R.id.btn_select_folder);
        newFolderButton = findViewById(R.id.btn_new_folder);
        setSupportActionBar(toolbar);
        serverType = prefs.getString("server_type","0");
        Intent prevIntent = getIntent();
        // Any mode other than the two checked below leaves both buttons without listeners and the
        // list empty.
        int modeKeyTarget = prevIntent.getIntExtra(Activity_settings.folderTypeKey, 1);
        // Source mode starts browsing at /mnt and leaves the new-folder button in its layout
        // state.
        if (modeKeyTarget == Activity_settings.modeSourceFolders) {
            currentDir = new File("/mnt");
            showDirectory(currentDir);
            selectFolderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // A tap opens the database, inserts the path of the directory being shown and
                // closes the screen.
                CameraUploadDatabase db = new CameraUploadDatabase(getApplicationContext());
                db.openDatabase();
                db.insertFolder(currentDir.toString());
                finish();
                }
            });
        } else if (modeKeyTarget == Activity_settings.modeDestFolder) {
            // Destination mode needs a server name. A missing or empty one shows a toast and
            // returns early, so nothing loads and no button is wired.
            String serverAddress = prefs.getString("server_name", null);
            if (serverAddress == null || serverAddress.equals("")) {
                //ERROR
                Toast.makeText(getApplicationContext(),  R.string.server_address_missed, Toast.LENGTH_LONG).show();
                return;
            } else {
                smbRootUrl = "smb://" + serverAddress + "/";
            }
            // Only destination mode shows the new-folder button.
            newFolderButton.setVisibility(View.VISIBLE);
            newFolderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder  builder = new AlertDialog.Builder(Activity_path_chooser.this);
                    LayoutInflater layoutInflater = getLayoutInflater();
                    View newFolderView = layoutInflater.inflate(R.layout.dialog_new_folder, null);
                    builder.setView(newFolderView);
                    final EditText folderNameInput  = newFolderView.findViewById(R.id.etNewFolder);
                    builder.setTitle(R.string.new_folder);
                    builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty name is ignored. The dialog closes and no task starts.
                            if (!folderNameInput.getText().toString().equals("")) {
                                newFolderName = folderNameInput.getText().toString();
                                new CreateFolderTask().execute();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
            // One client is made for the whole activity and reused by every task, FTPSClient for
            // "2". The connect timeout is 10000 ms, and UTF-8 autodetection is turned on for
            // server names.
            if (serverType.equals("1") || serverType.equals("2")) {
                //ftp client
                ftpClient = serverType.equals("2") ? new FTPSClient() : new FTPClient();
                ftpClient.setConnectTimeout(10000);
                ftpClient.setAutodetectUTF8(true);
            }
            // The first load lists smbRootUrl for SMB. For FTP it lists the login directory,
            // because ftpWorkingDir is still null.
            new LoadFilesTask().execute();
            selectFolderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing a destination always goes through the write check, which saves the
                    // folder only if that check succeeds.
                    new WriteCheckTask().execute();
                }
            });
        }
    }

    /**
     * Creates newFolderName inside the current remote directory. On success it reloads the listing
     * so the new folder appears. The task passes its outcome as a string that callers compare with
     * R.string.successful.
     */
    private class CreateFolderTask extends AsyncTask<Void, Void, String>  {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(Activity_path_chooser.this,
                    getString(R.string.loading),
                    getString(R.string.please_wait), true);
            // Lets jcifs handle smb: URLs before any SmbFile is built.
            Config.registerSmbURLHandler();
            // Without a name there is nothing to create, so the task is cancelled before its
            // background step.
            if (newFolderName == null) {
                cancel(true);
            }
        }

        /**
         * Returns the successful string, R.string.failed, or an exception message for the caller
         * to show as a toast.
         */
        protected String createFolder(Void... filePath) {
            String returnResult = getString(R.string.failed);
            if (serverType.equals("0")) {
                // The new folder's URL is the current SMB directory's path, a slash and the typed
                // name.
                String newFolderSmbUrl = smbDir.getPath() + "/" + newFolderName;
                // The name is cleared once it has been used, so a later run without a new name is
                // cancelled in onPreExecute.
                newFolderName = null;
                NtlmPasswordAuthentication auth = null;
                CIFSContext authContext = null;
                // A fresh credential context is built from system properties on each call, with an
                // empty domain and the stored user name and password. If building it fails, auth
                // stays null and the anonymous constructor is used.
                if (prefs.getBoolean("user_name_password_required", false)) {
                    try {
                        BaseContext authBaseContext = new BaseContext(new PropertyConfiguration(System.getProperties()));
                        String serverUserName = prefs.getString("server_username", "");
                        String serverPassword = prefs.getString("server_password", "");
                        auth = new NtlmPasswordAuthentication(authBaseContext, "", serverUserName, serverPassword);
                        authContext = authBaseContext.withCredentials(auth);
                    } catch (CIFSException e1) {
                        e1.printStackTrace();
                    }
                }
                try {
                    if (auth != null) {
                        smbTarget = new SmbFile(newFolderSmbUrl, authContext);
                    } else {
                        smbTarget = new SmbFile(newFolderSmbUrl);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                try {
                    // Any IOException from mkdir becomes the result, so the server's error text
                    // reaches the user.
                    smbTarget.mkdir();
                    returnResult = getString(R.string.successful);
                } catch (IOException e) {
                    e.printStackTrace();
                    returnResult = e.getMessage();
                }

            } else if (serverType.equals("1") || serverType.equals("2")) {
                //FTP
                try {
                    // After connection attempt, you should check the reply code to
                    // verify success.
                    if (!prefs.getString("ftp_port", "0").equals("0")) {
                        // A stored port other than "0" overrides the client's default port before
                        // connecting.
                        ftpClient.setDefaultPort(Integer.parseInt(prefs.getString("ftp_port", "0")));
                    }
                    // The server name is resolved to an address here, and failure to resolve it is
                    // caught as UnknownHostException.
                    ftpClient.connect(InetAddress.getByName(prefs.getString("server_name", null)));
                    if (prefs.getBoolean("user_name_password_required", false)) {
                        String serverUserName = prefs.getString("server_username", "");
                        String serverPassword = prefs.getString("server_password", "");
                        ftpClient.login(serverUserName, serverPassword);
                    } else {
                        ftpClient.login("anonymous", "");
                    }
                    // After login the last reply is the login reply. Only a 2xx completion goes on
                    // to set the ASCII type, passive mode and the working directory.
                    if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                        ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
                        ftpClient.enterLocalPassiveMode();
                        if (ftpWorkingDir != null) {
                            boolean workingDirectoryChanged = ftpClient.changeWorkingDirectory(ftpWorkingDir);
                            if (!workingDirectoryChanged) {
                                if (logEnabled) {
                                    Log.d(CameraUploadUtils.TAG, "Activity_settings. FTP! working directory not changed ");
                                }
                            } else {
                                // The folder is made relative to ftpWorkingDir. Only FTP reply 257
                                // (pathname created) counts as success, and any other reply leaves
                                // "failed". If ftpWorkingDir is null, nothing is created.
                                int replyCode = ftpClient.mkd(newFolderName);
                                if (replyCode == 257) returnResult = getString(R.string.successful);
                            }
                        }
                    }

                    // logs out and disconnects from server
                    ftpClient.logout();
                    // Both logout and disconnect are skipped when an earlier step throws. The
                    // caught exception only prints its trace, and the result stays "failed".
                    ftpClient.disconnect();

                } catch (SocketException ex) {
                    ex.printStackTrace();
                } catch (UnknownHostException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return returnResult;
        }

        @Override
        protected String doInBackground(Void... files) {
            return createFolder(files);
        }

        /**
         * On success it reloads the current directory so the new folder is listed. On failure the
         * message is shown as a toast.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (logEnabled) {
                Log.d(CameraUploadUtils.TAG, "Settings. Folder load results " + result);
            }
            progressDialog.dismiss();
            if (!result.equals(getString(R.string.successful))) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            } else {
                new LoadFilesTask().execute();
            }
        }
    }
    /**
     * Lists the current remote directory on a background thread, then rebuilds the list rows on
     * the UI thread. Folder clicks update smbDir or ftpWorkingDir and start a new instance of this
     * task.
     */
    private class LoadFilesTask extends AsyncTask<Void, Void, String>  {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(Activity_path_chooser.this,
                    getString(R.string.loading),
                    getString(R.string.please_wait), true);
        }

        /**
         * Fills smbFiles or ftpFiles and returns the successful string, or a message that
         * describes the failure.
         */
        protected String loadFiles(Void... dirPath) {
            Config.registerSmbURLHandler();
            String returnResult = getString(R.string.failed);
            if (serverType.equals("0")) {
                NtlmPasswordAuthentication auth = null;
                try {
                    // The SMB root is built only on the first load. Later loads list whatever
                    // smbDir the click handler set.
                    if (smbDir == null) {
                        if (prefs.getBoolean("user_name_password_required", false)) {
                            try {
                                // The context is kept in fields so the click handler can build
                                // authenticated SmbFiles for subfolders without logging in again.
                                baseContext = new BaseContext(new PropertyConfiguration(System.getProperties()));
                                String serverUserName = prefs.getString("server_username", "");
                                String serverPassword = prefs.getString("server_password", "");
                                auth = new NtlmPasswordAuthentication(baseContext, "", serverUserName, serverPassword);
                                cifsContext = baseContext.withCredentials(auth);

                            } catch (CIFSException e1) {
                                e1.printStackTrace();
                            }
                        }
                        smbDir = null;
                        try {
                            if (auth != null) {
                                smbDir = new SmbFile(smbRootUrl, cifsContext);
                            } else {
                                smbDir = new SmbFile(smbRootUrl);
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                    // Listing is the first network access for SMB, so a bad address or refused
                    // credentials surface here as an IOException message.
                    smbFiles = smbDir.listFiles();
                    returnResult = getString(R.string.successful);
                } catch (IOException e) {
                    e.printStackTrace();
                    returnResult = e.getMessage();
                }
            } else if (serverType.equals("1") || serverType.equals("2")) {
                //FTP
                try {
                    // After connection attempt, you should check the reply code to
                    // verify success.
                    if (!prefs.getString("ftp_port","0").equals("0")) {
                        ftpClient.setDefaultPort(Integer.parseInt(prefs.getString("ftp_port","0")));
                    }
                    // Each load opens a new connection, because the previous task logged out and
                    // disconnected.
                    ftpClient.connect(InetAddress.getByName(prefs.getString("server_name",null)));
                    if (prefs.getBoolean("user_name_password_required", false)) {
                        String serverUserName = prefs.getString("server_username","");
                        String serverPassword = prefs.getString("server_password","");
                        ftpClient.login(serverUserName, serverPassword);
                    } else {
                        ftpClient.login("anonymous", "");
                    }
                    // A login that is not a 2xx completion skips the listing. The client
                    // disconnects and returns the not-logged-in message.
                    if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                        ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
                        ftpClient.enterLocalPassiveMode();
                        // A failed directory change is only logged. The listing then shows the
                        // login directory, and printWorkingDirectory below resets ftpWorkingDir to
                        // match it.
                        if (ftpWorkingDir != null) {
                            boolean workingDirectoryChanged = ftpClient.changeWorkingDirectory(ftpWorkingDir);
                            if (!workingDirectoryChanged) {
                                if (logEnabled) {
                                    Log.d(CameraUploadUtils.TAG, "Activity_settings. FTP! working directory not changed ");
                                }
                            }
                        }
                        // For FTPS, PBSZ 0 and PROT P ask the server to protect the data channel
                        // before the listing opens one.
                        if (serverType.equals("2")) {
                            ((FTPSClient) ftpClient).execPBSZ(0);
                            ((FTPSClient) ftpClient).execPROT("P");
                        }
                    } else {
                        // A refused login ends here, before the listing.
                        ftpClient.disconnect();
                        return getString(R.string.not_logged_in_FTP);
                    }
                } catch (IOException ex) {
                    // A connect or login failure returns early. If the client is still connected
                    // in FTPS mode and the server lacks the AUTH feature, the returned message
                    // says secure connections are not supported.
                    ex.printStackTrace();
                    returnResult = ex.getMessage();
                    if (logEnabled) {
                        Log.d(CameraUploadUtils.TAG, "Activity_settings. FTP! finally error:" + ftpClient.getReplyString());
                    }
                    if (ftpClient.isConnected()) {
                        try {
                            if (serverType.equals("2")) {
                                if (!ftpClient.hasFeature("AUTH")) {
                                    returnResult = getString(R.string.server_does_not_support_secure_connection);
                                    if (logEnabled) {
                                        Log.d(CameraUploadUtils.TAG, "Activity_settings. FTP! AUTH check" + ftpClient.getReplyString());
                                    }
                                }
                            }
                            ftpClient.disconnect();
                        } catch (IOException ex2) {
                            ex2.printStackTrace();
                        }
                    }
                    return returnResult;
                }

                // The listing runs in its own try block so its failures can be reported apart from
                // connection failures.
                try {
                    ftpFiles = ftpClient.listFiles();
                    // The server's report of the current directory becomes the title, the
                    // parent-row test and the base for the next folder click.
                    ftpWorkingDir = ftpClient.printWorkingDirectory();
                    // logs out and disconnects from server
                    ftpClient.logout();
                    ftpClient.disconnect();
                    returnResult = getString(R.string.successful);

                } catch (IOException ex) {
                    ex.printStackTrace();
                    returnResult = ex.getMessage();
                    // A listing failure in FTPS mode while still connected is reported as an
                    // unsupported FTPS server, replacing the exception text.
                    if (ftpClient.isConnected()) {
                        try {
                            if (serverType.equals("2")) {
                                returnResult = getString(R.string.ftps_server_not_supported);
                                if (logEnabled) {
                                    Log.d(CameraUploadUtils.TAG, "Activity_settings. FTP! listFiles" + ftpClient.getReplyString());
                                }
                            }
                            ftpClient.disconnect();
                        } catch (IOException ex2) {
                            ex2.printStackTrace();
                        }
                    }
                }
            }
            return returnResult;
        }

        @Override
        protected String doInBackground(Void... files) {
            return loadFiles(files);
        }

        /**
         * Runs on the UI thread. On failure it only shows a toast and keeps the old rows. On
         * success it rebuilds the adapter from smbFiles or ftpFiles.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (logEnabled) {
                Log.d(CameraUploadUtils.TAG, "Settings. Folder load results " + result);
            }
            if (!result.equals(getString(R.string.successful))) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            } else {
                List<ListItem> dirEntries = new ArrayList<>();
                List<ListItem> fileEntries = new ArrayList<>();
                try {
                    if (serverType.equals("0")) {
                        // SMB rows keep the full smb URL as their path, so a folder click can
                        // build the next SmbFile straight from it.
                        for(SmbFile file : smbFiles) {
                            Date lastModified = new Date(file.lastModified());
                            DateFormat formater = DateFormat.getDateTimeInstance();
                            String date_modify = formater.format(lastModified);
                            if (file.isDirectory()) {
                                // Remote folder rows leave the size column empty, unlike local
                                // ones, which show a child count.
                                dirEntries.add(new ListItem(file.getName(), "", date_modify, file.toString(), "ic_folder_brown_24dp"));
                            } else {
                                fileEntries.add(new ListItem(file.getName(), CameraUploadUtils.formatSize(file.length()), date_modify, file.toString(), "ic_format_align_justify_brown_24dp"));
                            }
                        }
                    } else if (serverType.equals("1") || serverType.equals("2")) {
                        // FTP rows keep only the name for folders. Navigation joins that name to
                        // ftpWorkingDir, and a missing server timestamp gives an empty date.
                        for(FTPFile file : ftpFiles) {
                            DateFormat formater = DateFormat.getDateTimeInstance();
                            String date_modify = file.getTimestamp() == null ? "" : formater.format(file.getTimestamp().getTime());
                            if (file.isDirectory()) {
                                dirEntries.add(new ListItem(file.getName(), "", date_modify, file.getName(), "ic_folder_brown_24dp"));
                            } else {
                                fileEntries.add(new ListItem(file.getName(), CameraUploadUtils.formatSize(file.getSize()), date_modify, file.toString(), "ic_format_align_justify_brown_24dp"));
                            }
                        }
                    }
                } catch(Exception e) { }
                Collections.sort(dirEntries);
                Collections.sort(fileEntries);
                dirEntries.addAll(fileEntries);
                //adding more directory entry:
                if (serverType.equals("0")) {
                    // A parent row is added only when the current URL differs from the root URL
                    // string. Its path is smbDir's parent URL.
                    if (!smbDir.toString().equals(smbRootUrl)) {
                        dirEntries.add(0, new ListItem("..", "Parent Directory", "", smbDir.getParent() , "ic_reply_brown_24dp"));
                    }
                } else if (serverType.equals("1") || serverType.equals("2")) {
                    // Any FTP path other than "/" gets a ".." row. Its name is what navigation
                    // appends to the working directory.
                    if (!ftpWorkingDir.equals("/")) {
                        dirEntries.add(0, new ListItem("..", "Parent Directory", "", ftpClient.toString() , "ic_reply_brown_24dp"));
                    }
                }

                fileAdapter = new FileListAdapter(Activity_path_chooser.this, R.layout.file_view, dirEntries);
                fileList.setAdapter(fileAdapter);
                fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> listView, View itemView, int position, long rowId) {
                        ListItem o = fileAdapter.getEntry(position);
                        // Only folder and parent rows react. Remote file rows ignore taps.
                        if (o.getIconName().equalsIgnoreCase("ic_folder_brown_24dp") || o.getIconName().equalsIgnoreCase("ic_reply_brown_24dp")) {
                            if (serverType.equals("0")) {
                                // The row's URL becomes the new smbDir, with the same credentials
                                // as the first load when cifsContext is set. The next load then
                                // lists it.
                                String newDirectory = o.getPath();
                                smbDir = null;
                                try {
                                    if (cifsContext != null) {
                                        smbDir = new SmbFile(newDirectory, cifsContext);
                                    } else {
                                        smbDir = new SmbFile(newDirectory);
                                    }
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }
                            } else if (serverType.equals("1") || serverType.equals("2")) {
                                String newDirectory = o.getName();
                                // The clicked name is joined to the current path with one slash.
                                // "/" and "docs" give "/docs/", and "/docs" and "2020" give
                                // "/docs/2020/". A ".." row turns "/docs" into "/docs/../", which
                                // is passed to the server unchanged.
                                ftpWorkingDir = ftpWorkingDir.equals("/") ? ftpWorkingDir + newDirectory + "/" : ftpWorkingDir + "/" + newDirectory + "/";
                            }
                            // The reload also refreshes the title and the click listener for the
                            // new directory.
                            new LoadFilesTask().execute();
                        }
                    }
                });
                if (serverType.equals("0")) {
                    // The title shows the full SMB URL or the FTP path of the directory just
                    // listed.
                    hostActivity.setTitle(smbDir.toString());
                } else if (serverType.equals("1") || serverType.equals("2")) {
                    hostActivity.setTitle(ftpWorkingDir);
                }
            }
            // The progress dialog is dismissed on both the success and the failure path.
            progressDialog.dismiss();
        }
    }

    /**
     * Before a folder is saved as the destination, checks that something can be created in it and
     * then removed. The folder is saved and the screen closed only when the check returns the
     * successful string.
     */
    private class WriteCheckTask extends AsyncTask<Void, Void, String>  {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(Activity_path_chooser.this,
                    getString(R.string.loading),
                    getString(R.string.please_wait), true);
            Config.registerSmbURLHandler();
        }

        protected String checkWriteAccess(Void... tempFile) {
            String returnResult = getString(R.string.failed);
            if (serverType.equals("0")) {
                // For SMB the probe is a file named "test.txt" in the current directory. It is
                // written with a short text and then deleted.
                String tempFileName = "test.txt";
                String newFolderSmbUrl = smbDir.getPath() + "/" + tempFileName;

                NtlmPasswordAuthentication auth = null;
                CIFSContext authContext = null;
                if (prefs.getBoolean("user_name_password_required", false)) {
                    try {
                        BaseContext authBaseContext = new BaseContext(new PropertyConfiguration(System.getProperties()));
                        String serverUserName = prefs.getString("server_username", "");
                        String serverPassword = prefs.getString("server_password", "");
                        auth = new NtlmPasswordAuthentication(authBaseContext, "", serverUserName, serverPassword);
                        authContext = authBaseContext.withCredentials(auth);
                    } catch (CIFSException e1) {
                        e1.printStackTrace();
                    }
                }
                try {
                    if (auth != null) {
                        smbTarget = new SmbFile(newFolderSmbUrl, authContext);
                    } else {
                        smbTarget = new SmbFile(newFolderSmbUrl);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                try {
                    //now file will be created
                    SmbFileOutputStream smbFOS = new SmbFileOutputStream(smbTarget);
                    String strTemp = "This is a test file";
                    smbFOS.write(strTemp.getBytes());
                    smbFOS.close();
                    smbTarget.delete();
                    returnResult = getString(R.string.successful);
                } catch (IOException e) {
                    e.printStackTrace();
                    returnResult = e.getMessage();
                }

            } else if (serverType.equals("1") || serverType.equals("2")) {
                //FTP
                try {
                    // After connection attempt, you should check the reply code to
                    // verify success.
                    if (!prefs.getString("ftp_port","0").equals("0")) {
                        ftpClient.setDefaultPort(Integer.parseInt(prefs.getString("ftp_port","0")));
                    }
                    ftpClient.connect(InetAddress.getByName(prefs.getString("server_name",null)));
                    if (prefs.getBoolean("user_name_password_required", false)) {
                        String serverUserName = prefs.getString("server_username","");
                        String serverPassword = prefs.getString("server_password","");
                        ftpClient.login(serverUserName, serverPassword);
                    } else {
                        ftpClient.login("anonymous", "");
                    }
                    if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                        ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
                        ftpClient.enterLocalPassiveMode();
                        // With no working directory known, or when changing into it fails, nothing
                        // is probed and the result stays "failed".
                        if (ftpWorkingDir != null) {
                            boolean workingDirectoryChanged = ftpClient.changeWorkingDirectory(ftpWorkingDir);
                            if (!workingDirectoryChanged) {
                                if (logEnabled) {
                                    Log.d(CameraUploadUtils.TAG, "Activity_settings. FTP! working directory not changed ");
                                }
                            } else {
                                // create and remove a temporary directory to check write access
                                int replyCode = ftpClient.mkd("temp_for_check");
                                // Reply 257 means the probe directory was created. If removing it
                                // then fails, a specific message is returned and the folder is not
                                // saved.
                                if (replyCode == 257) {
                                    if (ftpClient.removeDirectory("temp_for_check")) {
                                        returnResult = getString(R.string.successful);
                                    } else {
                                        returnResult = getString(R.string.not_possible_delete_temp_file);
                                    }
                                }
                            }
                        }
                    }

                    // logs out and disconnects from server
                    ftpClient.logout();
                    ftpClient.disconnect();

                } catch (SocketException ex) {
                    ex.printStackTrace();
                } catch (UnknownHostException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return returnResult;
        }

        @Override
        protected String doInBackground(Void... files) {
            return checkWriteAccess(files);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (logEnabled) {
                Log.d(CameraUploadUtils.TAG, "Settings. Folder load results " + result);
            }
            progressDialog.dismiss();
            // A failed check shows its message and keeps the screen open, so the user can pick
            // another folder.
            if (!result.equals(getString(R.string.successful))) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            } else {
                SharedPreferences.Editor ed = prefs.edit();
                String destFolderName = getString(R.string.error);
                if (serverType.equals("0")) {
                    destFolderName = smbDir.toString().substring(smbRootUrl.length());
                } else if (serverType.equals("1") || serverType.equals("2")) {
                    // FTP paths are saved ending in one slash. "/" stays as it is, and "/photos"
                    // from printWorkingDirectory becomes "/photos/".
                    if (ftpWorkingDir.equals("/")) {
                        destFolderName = ftpWorkingDir;
                    } else {
                        destFolderName = ftpWorkingDir + "/";
                    }
                }
                ed.putString("dest_folder", destFolderName);
                // apply writes the preference in the background, so finish can follow at once.
                ed.apply();
                finish();
            }
        }
    }


}
