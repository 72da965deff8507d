/*
 * Backs up photos from up to two app folders to per-product server albums, as a bound Android
 * service. On creation a worker thread builds the product list from the folders that exist. It
 * then either downloads the server's product albums and their media hashes into SharedPreferences,
 * or, when those are already stored, goes straight to startCheckAndBackup. A single currentProduct
 * field marks the product whose BackupTask is handed to a two-thread executor, and completion,
 * error, folder-change, network and setting callbacks pass that slot to another product that has
 * updates and may upload. The products list, currentProduct and each product's task, watcher and
 * hasUpdate flag are shared by all these threads and callbacks.
 */
package com.torletro.you.backup;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.torletro.you.ActivityTracker;
import com.torletro.you.AppDataManager;
import com.torletro.you.ConnectionListener;
import com.torletro.you.Globals;
import com.torletro.you.storage.StoragePaths;
import com.torletro.you.database.CloudMedia;
import com.torletro.you.database.GroupAlbumObj;
import com.torletro.you.friends.ApiCallback;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.ImageLister;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.MediaParser;
import com.torletro.you.utility.PreferenceUtil;
import com.torletro.you.utility.UploadMultipleAutoBackupMediaHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clients reach the public setting and progress methods through the binder returned from onBind;
 * each entry point starts its own thread or runs on the caller's.
 */
public class PhotoBackupService extends Service {
    private static final String TAG = "PhotoBackupService";

    /**
     * Products whose folder existed when initProductList ran, in check order (YouCamPerfect first,
     * then YouCamMakeup); null before initialization has built it and after release.
     */
    private List<BackupProduct> products;

    /**
     * Number of product-named albums whose media listing is still outstanding; savePendingAlbumIds
     * sets it, onMediaListLoaded counts it down, and startCheckAndBackup runs when it reaches
     * zero.
     */
    private int pendingAlbumQueries = 0;

    /**
     * Set by startCheckAndBackup; until then every setting change re-runs initBackupData instead
     * of adjusting tasks.
     */
    boolean backupCheckStarted = false;

    /**
     * Last connectivity readings; the receiver compares fresh readings with these so that
     * onNetworkChanged runs only on a change.
     */
    boolean networkConnected = false;
    boolean cellularConnected = false;

    /**
     * Product key to product. The same strings serve as album names and as keys in the album-id
     * preferences.
     */
    Map<String, BackupProduct> productsByName;
    /**
     * Setting key to product key, used by onSettingChanged to route a toggle to
     * onProductBackupChanged.
     */
    Map<String, String> settingKeyToProduct;

    ApiClient apiClient;

    /**
     * The one product whose task gets executed; null when nothing is current. Written from worker
     * threads, task callbacks and watcher callbacks.
     */
    BackupProduct currentProduct;

    /**
     * Every path that makes a product current passes its task here; with two threads a newly
     * started task does not wait for one that is still running.
     */
    Executor backupExecutor = Executors.newFixedThreadPool(2);

    /**
     * The same binder instance is returned to every client.
     */
    private final IBinder binder = new BackupBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "[onBind]");
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "[onDestroy]");
        this.release();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "[onCreate]");
        // Initialization runs on its own thread, so onCreate returns before products,
        // productsByName and apiClient exist.
        startInitialization();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "[onStartCommand]");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Forgets a product's server album id and its record of uploaded media, so every local file
     * counts as not backed up, then re-applies the product's setting. Runs on a new thread;
     * unknown names are ignored and any exception is only printed.
     */
    public void resetProductAlbum(final String productName){
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(productsByName.containsKey(productName)) {
                                Context context = getApplicationContext();
                                SharedPreferences sp = context.getSharedPreferences("productAlbumIdMapPref", 0);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.remove(productName).apply();

                                if(sp.getAll().size() == 0){//no product album left: reset the promotion flag and turn auto upload off
                                    PreferenceUtil.put("AutoBackup_Promotion_YouCamPerfect", true, getApplicationContext());
                                    PreferenceUtil.put("setting_auoto_upload_photos",false, getApplicationContext());
                                }

                                BackupProduct product = productsByName.get(productName);
                                // hasUpdate is set before onProductBackupChanged, because that
                                // method starts or switches to a product only when the flag is
                                // true.
                                product.hasUpdate = true;
                                // With the hashes cleared, listUnbackedImages lists every file
                                // again and isBackupDataInitialized reports false for the next
                                // initBackupData.
                                getApplicationContext().getSharedPreferences(product.mediaPrefName, MODE_PRIVATE).edit().clear().apply();
                                // Passing true lets this product take the current slot from
                                // another product.
                                onProductBackupChanged(productName,true);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        ).start();
    }

    /**
     * Reacts to the global auto-upload switch on a new thread. Before the first check it only
     * retries initBackupData. Afterwards, true restarts the check, and false cancels the current
     * task, stops its watcher and empties the current slot.
     */
    public void onAllSettingChanged(final boolean enabled) {
        Log.d(TAG, "[userAllSettingChanged] in");
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        if(backupCheckStarted) {
                            if(getApplicationContext() == null) {
                                return;
                            }
                            if(enabled) {
                                startCheckAndBackup();
                            } else {
                                // Only the current product is disabled; other products keep any
                                // task and watcher they already have.
                                if(currentProduct != null){
                                    disableProductTask(currentProduct, true);
                                    currentProduct = null;
                                }
                            }
                        } else {
                            initBackupData();
                        }
                    }
                }
        ).start();
    }

    /**
     * Reacts to one setting key on a new thread. The cellular key re-evaluates connectivity, a
     * product's key goes to onProductBackupChanged, and any other key does nothing. Before the
     * first check it only retries initBackupData.
     */
    public void onSettingChanged(final String settingKey, final boolean enabled) {
        Log.d(TAG, "[userSettingChanged] in");
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // An empty key returns before anything else, including the initBackupData
                        // retry.
                        if(settingKey.isEmpty()){
                            Log.d(TAG, "[userSettingChanged] Incorrect product name");
                            return;
                        }
                        if(backupCheckStarted) {
                            if(settingKey.equals("setting_auto_upload_cellular"))
                                onNetworkChanged();
                            else if(settingKeyToProduct.containsKey(settingKey)) {
                                onProductBackupChanged(settingKeyToProduct.get(settingKey), enabled);
                            }
                        } else {
                            initBackupData();
                        }
                    }
                }
        ).start();
    }

    /**
     * Returns a progress Bundle for one product: the task's own Bundle while a task exists,
     * otherwise one built here. A null or empty name, or a list not yet built, gives an empty
     * Bundle; a name not in the list gives null.
     */
    public Bundle getBackupProgress(String productName) {
        if(productName == null || productName.isEmpty() || products == null) {
            return new Bundle();
        } else {
            for(BackupProduct product : products){
                if(product.name.equals(productName)) {
                    if(product.task != null){
                        return product.task.getProgress();
                    } else {
                        //create new bundle
                        Bundle bundle = new Bundle();
                        if(product.hasUpdate){ //count the images that still need a backup
                            // The folder scan and hash lookups run on the calling thread.
                            List<ImageItem> items = listUnbackedImages(product.key);
                            int count = items.size();

                            bundle.putString("AutoBackup_Production",product.name);
                            bundle.putString("AutoBackup_Command","AutoBackup_Beginning");

                            // Remaining and total are both the unbacked count, so for example 7
                            // unbacked files report 7 of 7 before any upload.
                            bundle.putInt("AutoBackup_Progress_RemainCount",count);
                            bundle.putInt("AutoBackup_Progress_TotalCount",count);

                            // The first item in ascending load order supplies the thumbnail; with
                            // zero items the thumbnail key is absent.
                            if(count > 0)
                                bundle.putString("AutoBackup_Progress_Thumbnail",items.get(0).getFilePath());

                        }
                        // Without hasUpdate the Bundle is returned empty.
                        return  bundle;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Re-evaluates backup after a connectivity change or the cellular setting. With neither flag
     * set, it cancels the current task and stops its watcher but keeps currentProduct, so a later
     * connection can resume it. With a connection, it restarts or disables the current product.
     * When no product is current, it enables each allowed product and makes the first one with
     * updates current.
     */
    void onNetworkChanged() {
        Log.d(TAG, "[cellularChanged] in");

        Context context = getApplicationContext();
        if(context == null) return;
        if(!networkConnected && !cellularConnected) {
            if(currentProduct != null) {
                Log.d(TAG, "[cellularChanged] No network. Disable current product '" +currentProduct.name + "'");
                // The disable runs on a separate thread and reads currentProduct when it runs, not
                // when it is scheduled.
                new Thread(){
                    @Override
                    public void run() {
                        disableProductTask(currentProduct, true);
                    }
                }.start();
            }
        } else {
            if(currentProduct != null) {
                if(BackupSettings.isUploadAllowed(context, currentProduct.key)){
                    Log.d(TAG, "[cellularChanged] Enable current product '" +currentProduct.name + "'");
                    // If disableProductTask had set the task to null, enableProductTask builds a
                    // new one, so the executor gets a fresh task.
                    enableProductTask(currentProduct);
                    backupExecutor.execute(currentProduct.task);
                }else {
                    Log.d(TAG, "[cellularChanged] Disable current product '" +currentProduct.name + "'");
                    disableProductTask(currentProduct, true);
                }
            } else {
                // Each allowed product gets a task and watcher, but only the first in list order
                // with hasUpdate is started; the others wait until a completion or error callback
                // picks them.
                for(BackupProduct product : products) {
                    if(BackupSettings.isUploadAllowed(context, product.key)){
                        enableProductTask(product);
                        if(product.hasUpdate && currentProduct == null) {
                            Log.d(TAG, "[cellularChanged] Set current product '" +product.name + "'");
                            currentProduct = product;
                            backupExecutor.execute(currentProduct.task);
                        }
                    } else {
                        // A product that may not upload can still get its server album created,
                        // under checkProductAlbum's own conditions.
                        checkProductAlbum(getApplicationContext(), product.key, product.name);
                    }
                }
            }
        }
    }

    /**
     * Applies one product's setting change. An allowed product becomes current if nothing is
     * current, or if enable is true and it has updates (displacing the current one); otherwise
     * only its album is checked. A product that may not upload has its task and watcher stopped;
     * if it was current, the slot passes to findOtherEnabledProduct, otherwise its album is
     * checked.
     */
    private void onProductBackupChanged(String productName,boolean enable) {
        Log.d(TAG, "[productBackupChanged] in");
        if(productName == null) {
            Log.d(TAG, "[productBackupChanged] productName is null");
            return;
        }
        if(!productsByName.containsKey(productName)){
            Log.d(TAG, "[productBackupChanged] Don't find product :'" + productName + "'");
            return;
        }
        Context context = getApplicationContext();
        if(context == null){
            Log.d(TAG, "[productBackupChanged] context is null.");
            return;
        }

        try {
            Log.d(TAG, "[productBackupChanged] productName:'" + productName + "'");
            BackupProduct product = productsByName.get(productName);
            if(BackupSettings.isUploadAllowed(context, product.key)){
                Log.d(TAG, "[productBackupChanged] Allowed");
                if(currentProduct != null){
                    Log.d(TAG, "[productBackupChanged] Have current product.");
                    // Product keys and names are the same strings, so comparing the name with
                    // currentProduct.key detects the product itself, and nothing is restarted.
                    if(productName.equals(currentProduct.key)) {
                        Log.d(TAG, "[productBackupChanged] The current product is itself.");
                    } else {
                        if(enable) {
                            if(product.hasUpdate){
                                // false keeps the displaced product's watcher, so new files still
                                // set its hasUpdate and findOtherEnabledProduct can return to it
                                // later.
                                disableProductTask(currentProduct, false);
                                currentProduct = product;
                                Log.d(TAG, "[productBackupChanged] Change current product to '" +currentProduct.name + "'");
                                enableProductTask(currentProduct);
                                backupExecutor.execute(currentProduct.task);
                            }else {
                                Log.d(TAG, "[productBackupChanged] Don't need to change current product.");
                            }
                        } else {
                            checkProductAlbum(context, product.key, product.name);
                        }
                    }
                } else {
                    currentProduct = product;
                    Log.d(TAG, "[productBackupChanged] No current product. Set current product to '" +currentProduct.name + "'");
                    enableProductTask(currentProduct);
                    // Without updates the product is current with a task and watcher but is not
                    // executed; its watcher callback passes new files to that task through
                    // addFile.
                    if(product.hasUpdate) {
                        backupExecutor.execute(currentProduct.task);
                    }
                }
            } else {
                Log.d(TAG, "[productBackupChanged] Not Allowed");
                if(currentProduct != null && productName.equals(currentProduct.key)) {
                    Log.d(TAG, "[productBackupChanged] Disable current product.");
                    disableProductTask(currentProduct, true);
                    // The disabled product is excluded by name; the replacement is run only if one
                    // has updates and may upload.
                    currentProduct = findOtherEnabledProduct(productName);
                    if(currentProduct != null) {
                        Log.d(TAG, "[productBackupChanged] Reset current product to '" +currentProduct.name + "'");
                        enableProductTask(currentProduct);
                        backupExecutor.execute(currentProduct.task);
                    }
                } else {
                    // Keeps the product current without a task when auto-backup is on but the
                    // cellular check is false, so the next onNetworkChanged with a connection
                    // enables and runs it.
                    if (  currentProduct == null &&
                            BackupSettings.isAutoBackupEnabled(context, product.key) &&
                            !CLUtility.isCellularConnected(context)                   ){
                        currentProduct = product;
                        Log.d(TAG, "[productBackupChanged] Prepare current product without network. Set current product to '" +currentProduct.name + "'");
                    }
                    // Runs whether or not the product was just made current, so a product that may
                    // not upload keeps neither task nor watcher.
                    disableProductTask(product, true);
                    checkProductAlbum(getApplicationContext(), product.key, product.name);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first product in list order, other than the named one, that has hasUpdate set
     * and may upload. It returns null if none qualifies, if the name is null or if there is no
     * context. For example, with two products where the second has no updates, excluding the first
     * gives null.
     */
    BackupProduct findOtherEnabledProduct(String exceptProductName) {
        if(exceptProductName == null) {
            return null;
        }
        Context context = getApplicationContext();
        if(context == null){
            return null;
        }

        for(BackupProduct product : products){
            if(!product.key.equals(exceptProductName) &&
                    product.hasUpdate                       &&
                    BackupSettings.isUploadAllowed(context,product.key)  )
                return product;
        }
        return null;
    }

    //If user use the product, create product task.
    private void enableProductTask(BackupProduct product) {
        // Gives an allowed product a task and a running watcher, reusing any that exist, so
        // repeated calls add nothing. It returns early for a product that may not upload, which
        // leaves the task null for callers that execute it next.
        Log.d(TAG, "[enableProductTask] in");

        if(getApplicationContext() == null) return;

        if(!BackupSettings.isUploadAllowed(getApplicationContext(), product.key)){
            Log.d(TAG, "[enableProductTask] Don't allow upload");
            return;
        }

        // The callback is attached when a task is created, so a task rebuilt after
        // disableProductTask gets a new callback bound to the same product.
        if(product.task == null){
            Log.d(TAG, "[enableProductTask] Create new backup task");
            product.task = new BackupTask(this, product.key, product.name, product.mediaPrefName);

            product.task.setCallback(new BackupCallback() {
                @Override
                public void onComplete() {
                    Log.d(TAG, "[onCompleteCallback] in.");
                    // Only the finished product, if still current, loses its task; its watcher
                    // keeps running so later files can set hasUpdate again.
                    if(currentProduct != null) {
                        if(currentProduct.key.equals(product.key)){
                            disableProductTask(currentProduct, false);
                        }
                        // hasUpdate is cleared only when some product is current at completion
                        // time; otherwise the flag stays set.
                        product.hasUpdate = false;
                    }

                    // Excluding the finished product's key means it is not chosen again right
                    // away, even if new files arrived meanwhile.
                    currentProduct = findOtherEnabledProduct(product.key);
                    if(currentProduct != null){
                        Log.d(TAG, "[onCompleteCallback] Reset current product to '" + currentProduct.name + "'");
                        enableProductTask(currentProduct);
                        backupExecutor.execute(currentProduct.task);
                    } else {
                        Log.d(TAG, "[onCompleteCallback] No current product.");
                    }
                }

                @Override
                public void onError(UploadMultipleAutoBackupMediaHelper.ErrorType errorType) {
                    Log.d(TAG, "[onErrorCallback] in.");
                    // Same cleanup as on completion, but hasUpdate stays set, so the product
                    // remains eligible for a later retry.
                    if(currentProduct != null && currentProduct.key.equals(product.key)) {
                        disableProductTask(currentProduct, false);
                    }
                    //if no network, do not change current product
                    if(!errorType.equals(UploadMultipleAutoBackupMediaHelper.ErrorType.ERROR_NO_NETWORK)) {
                        // The failed product is excluded here, but its hasUpdate stays true, so
                        // another product's completion can select it again.
                        currentProduct = findOtherEnabledProduct(product.key);
                        if(currentProduct != null){
                            Log.d(TAG, "[onErrorCallback] Reset current product to '" + currentProduct.name + "'");
                            enableProductTask(currentProduct);
                            if(backupExecutor != null && currentProduct != null && currentProduct.task != null)
                                backupExecutor.execute(currentProduct.task);
                        } else {
                            Log.d(TAG, "[onErrorCallback] No current product.");
                        }
                    }
                }
            });
        }

        // The watching flag prevents a second listener and a second startWatching on the same
        // watcher.
        if(!product.watching){
            Log.d(TAG, "[enableProductTask] Start folder watching");
            product.watcher.setListener(new FolderChangeListener() {
                @Override
                public void onFileChanged(String filePath) {
                    // A new file joins the running task while this product is current. While
                    // another product is current, or this one waits without a task (no network),
                    // it only sets hasUpdate so this product is picked later. With nothing current, this product becomes current and starts;
                    // when it may not upload now (no task), it only sets hasUpdate and nothing is current.
                    if(currentProduct != null) {
                        if(currentProduct.key.equals(product.key) && currentProduct.task != null) {
                            currentProduct.task.addFile(product.key, product.name, filePath);
                        } else {
                            product.hasUpdate = true;
                        }
                    } else {
                        currentProduct = product;
                        enableProductTask(currentProduct);
                        if (currentProduct.task != null) {
                            backupExecutor.execute(currentProduct.task);
                        } else {
                            product.hasUpdate = true;
                            currentProduct = null;
                        }
                    }
                }
            });
            product.watcher.startWatching();
            product.watching = true;
        }
    }

    //If user do not use the product, disable product task.
    private void disableProductTask(BackupProduct product, boolean stopWatching) {
        // Cancels and drops the product's task. With stopWatching, the folder watcher is stopped
        // too, so new files no longer mark the product. A null product is ignored, and
        // currentProduct is never changed here; callers reset it themselves.
        Log.d(TAG, "[disableProductTask] in");
        if(product == null) {
            Log.d(TAG, "[productBackupChanged] product is null");
            return;
        }
        if(product.task != null) {
            product.task.cancel();
            product.task = null;
        }
        if(product.watching && stopWatching) {
            product.watcher.stopWatching();
            product.watching = false;
        }
    }

    /**
     * The order matters: the ApiClient must exist before initBackupData sends requests, and the
     * product list must exist before initBackupData and the network callbacks walk it.
     */
    private void startInitialization() {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        apiClient = new ApiClient(1);
                        currentProduct = null;
                        initProductList();
                        initBackupData();
                        registerNetwork();
                    }
                }
        ).start();
    }

    private void release() {
        // Tasks and watchers stop with the service: a task that ended later would find no products.
        if (products != null) {
            for (BackupProduct product : products) {
                disableProductTask(product, true);
            }
        }
        // With products null, getBackupProgress returns an empty Bundle afterwards.
        apiClient = null;
        products = null;
        unregisterNetwork();
    }

    //synchronously
    void initProductList() {
        // Builds a product only for each folder that exists now; a folder created later is picked
        // up only when the service is created again.
        Log.d(TAG, "[initProductList]");

        products = new ArrayList<>();
        productsByName = new HashMap<>();
        settingKeyToProduct = new HashMap<>();

        if(new File(StoragePaths.ycpFolder).exists()){
            BackupProduct product = new BackupProduct(this);
            product.watcher = new FolderWatcher(this, StoragePaths.ycpFolder);
            product.watching = false;
            product.key = "YouCamPerfect";
            product.name = "YouCamPerfect";
            product.task = null;
            product.hasUpdate = true; //true是有update, false是無update(確認有備份且備份成功)
            product.mediaPrefName = "BackupMedia";
            products.add(product);

            productsByName.put(product.key,product);
            // onSettingChanged finds this product only by exactly this setting key string.
            settingKeyToProduct.put("setting_auoto_upload_ycp",product.key);
        }

        if(new File(StoragePaths.ymkFolder).exists()){
            BackupProduct product = new BackupProduct(this);
            product.watcher = new FolderWatcher(this, StoragePaths.ymkFolder);
            product.watching = false;
            product.key = "YouCamMakeup";
            product.name = "YouCamMakeup";
            product.task = null;
            product.hasUpdate = true;
            // Each product keeps its uploaded-media hashes in its own preferences file, which
            // resetProductAlbum clears and markMediaBackedUp fills.
            product.mediaPrefName = "BackupMedia_YMK";
            products.add(product);

            productsByName.put(product.key,product);
            settingKeyToProduct.put("setting_auoto_upload_ymk",product.key);
        }
    }

    /**
     * Goes to the server only when stored album ids or media records are missing; otherwise it
     * starts backing up from stored data. On the server path, startCheckAndBackup runs later from
     * a response callback, or not at all when there is no token.
     */
    void initBackupData() {
        Log.d(TAG, "[initBackupData] in");
        if(!isBackupDataInitialized()){
            fetchProductAlbums();
        } else {
            startCheckAndBackup();
        }
    }

    private boolean isBackupDataInitialized() {
        if(getApplicationContext() == null) {
            return false;
        }
        // No stored album id at all counts as not initialized.
        if(getApplicationContext().getSharedPreferences("productAlbumIdMapPref",0).getAll().size() == 0) {
            return false;
        } else {
            if(products != null) {
                for(BackupProduct product : products){
                    // An existing product with an empty media record also forces a refetch, for
                    // example after resetProductAlbum cleared it.
                    if(getApplicationContext().getSharedPreferences(product.mediaPrefName,0).getAll().size() == 0)
                        return false;
                }
            }
            //All product album id are exist.
            //All product already store backup media id.
            return true;
        }
    }

    /**
     * Marks the check as started and walks products in list order. When nothing is current, the
     * first allowed product becomes current and its task runs. Other allowed products get a task
     * and watcher plus an album check, and products that may not upload get only the album check.
     * An existing current product is kept and not re-executed.
     */
    void startCheckAndBackup() {
        Log.d(TAG, "[startCheckandBackup] in");
        Context context = getApplicationContext();
        if(context == null) return;

        backupCheckStarted = true;
        for(BackupProduct product : products) {
            if(BackupSettings.isUploadAllowed(getApplicationContext(), product.key)){
                enableProductTask(product);

                if(currentProduct == null){
                    currentProduct = product;
                    backupExecutor.execute(currentProduct.task);
                } else {
                    checkProductAlbum(context, product.key, product.name);
                }
            }else {
                checkProductAlbum(context, product.key, product.name);
            }
        }
    }

    /**
     * Creates the server album for a product only when auto-backup is on, the cellular check
     * passes and no album id is stored yet; otherwise it only logs.
     */
    private void checkProductAlbum(Context context,String productKey,String displayName) {
        Log.d(TAG, "[checkProductAlbum] in");
        if(     BackupSettings.isAutoBackupEnabled(context, productKey) &&
                CLUtility.isCellularConnected(context) )    {
            Log.d(TAG, "[checkProductAlbum] Create product album first.");
            // An empty string means the id was never stored or there was no context.
            if(getProductAlbumId(productKey).isEmpty()) {
                Log.d(TAG, "[checkProductAlbum] The Album is not exist then create product album");
                createProductAlbum(productKey, displayName);
            } else {
                Log.d(TAG, "[checkProductAlbum] The Album is exist.");
            }
        } else {
            Log.d(TAG, "[checkProductAlbum] Not allowed auto-backup '" + productKey + "', no need to create album.");
        }
    }

    /**
     * Reads an album id by name from the shared album map; returns an empty string when the name
     * is unknown or there is no context.
     */
    String getProductAlbumId(String albumName){
        if(getApplicationContext() == null)  {
            return "";
        }
        SharedPreferences sp = getApplicationContext().getSharedPreferences("productAlbumIdMapPref",0);
        return sp.getString(albumName,"");
    }

    /**
     * Asks the server to create a product album and stores the returned id under the returned
     * name. The result is kept only when the returned name equals checkName. Without a token no
     * request is sent; a non-200 status or a parse failure stores nothing.
     */
    private void createProductAlbum(String albumName, final String checkName) {
        String token = Globals.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            Log.d(TAG, "[createProductAlbumOnly]There is no token.");
            return;
        }
        Log.d(TAG, "[createProductAlbumOnly]create Product: " + albumName);

        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("token", token));
        params.add(new RequestParam("product", albumName));

        apiClient.send("backup", "createProductAlbum", params, new ApiCallback() {
            @Override
            public void onResponse(String groupName, String api, String statusCode, String result) {
                if (statusCode == null) {
                    Log.d(TAG, "[createProductAlbumOnly]Response is null");
                    return;
                }
                if (!statusCode.equals("200")) {
                    Log.d(TAG, "[createProductAlbumOnly]statusCode=" + statusCode);
                    return;
                }

                String jsonStr = result;

                GroupAlbumObj album = null;
                try {
                    JSONObject rootObj = new JSONObject(jsonStr);
                    JSONObject groupObj = rootObj.getJSONObject("result");

                    String albumId = groupObj.getString("albumId");
                    // The server value is multiplied by 1000, so for example 120 becomes 120000,
                    // matching parseAlbumList.
                    long lastModified = groupObj.getLong("lastModified") * 1000;
                    String albumName = groupObj.getString("albumName");
                    int numberOfMedia = groupObj.getInt("numberOfMedia");
                    String creatorId = groupObj.getString("creatorId");

                    if(albumName.equals(checkName)){
                        album = new GroupAlbumObj(-1, "backup",
                                albumId, albumName, lastModified,
                                numberOfMedia, creatorId, "Product");
                        AppDataManager.getInstance().addAlbum(album);

                        Context context = getApplicationContext();
                        SharedPreferences sp = context.getSharedPreferences("productAlbumIdMapPref",0);
                        SharedPreferences.Editor editor = sp.edit();
                        // Once stored, getProductAlbumId returns this id, so checkProductAlbum
                        // does not create the album again.
                        editor.putString(albumName, albumId).apply();
                    } else {
                        Log.d(TAG, "[createProductAlbumOnly] Server return a incorrect album name:" + albumName);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "[createProductAlbumOnly] parse fail jsonStr=" + jsonStr);
                    return;
                }
            }
        });
    }

    /**
     * Lists images in a product folder, in ascending load order, whose hash is not a key in the
     * product's media preferences. It returns an empty list when the folder path or name is empty,
     * there is no context, or the product is unknown.
     */
    List<ImageItem> listUnbackedImages (String productName) {
        List<ImageItem> items = new ArrayList<>();

        String folderPath = BackupSettings.getFolderPath(productName);
        String folderName = BackupSettings.getFolderName(productName);
        if( folderPath.isEmpty() ||
                folderName.isEmpty()    ){
            Log.d (TAG, "[BackupTask] Can't get folder path or name.");
            return items;
        }

        Context context = getApplicationContext();
        if(context == null) return items;

        ArrayList<ImageItem> localMedias = new ArrayList<>();
        new ImageLister(context).loadImages(folderPath, localMedias, "ASC", true);

        // The product check comes after loading, so an unknown name still scans the folder before
        // returning an empty list.
        if(!productsByName.containsKey(productName)) return items;

        BackupProduct product = productsByName.get(productName);
        SharedPreferences sp = context.getSharedPreferences(product.mediaPrefName, MODE_PRIVATE);
        for(ImageItem localMedia : localMedias) {
            File file = new File(localMedia.getFilePath());
            if(!file.exists()) continue; //skip files that no longer exist

            ImageItem media = CLUtility.getImageItem(context, localMedia);
            if(media == null){
                Log.d (TAG, "[BackupTask] Can't get image item.");
                continue;
            }
            String insertHash = media.getHash();
            if(insertHash == null || insertHash.isEmpty()) {
                // Fallback hash input is name, path and modification time concatenated; for
                // example a.jpg, /x/a.jpg and 1000 give "a.jpg/x/a.jpg1000", so touching the file
                // changes this hash.
                String hashOnDb = media.getName() + media.getFilePath() + file.lastModified();
                insertHash = CLUtility.computeHash(hashOnDb);
                media.setHash(insertHash);
            }

            // A hash counts as backed up once markMediaBackedUp stored it as a key; the empty
            // default means it was never stored.
            if(     insertHash != null &&
                    sp.getString(insertHash,"").isEmpty()    &&
                    media != null      )  {
                Log.d(TAG, "[BackupTask] unfound " + media.getName() + " - " + insertHash);
                items.add(media);
            }
        }

        return items;
    }

    /**
     * Seeds the stored flags before registering, so the first broadcast is compared with the real
     * state rather than with false.
     */
    void registerNetwork() {
        Log.d(TAG, "[registerNetwork] in");
        networkConnected = CLUtility.isNetworkConnected(this);
        cellularConnected = CLUtility.isCellularConnected(this);

        if (networkReceiver != null) {
            Log.d(TAG, "[registerNetwork] register network connect");
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(networkReceiver, filter);
        }

        // The tracker listener calls onNetworkChanged on each connect notification, in addition to
        // the broadcast receiver.
        if(ActivityTracker.getInstance() != null && connectionListener != null) {
            Log.d(TAG, "[registerNetwork] register friend client connect : " + connectionListener.hashCode());
            ActivityTracker.getInstance().addConnectionListener(connectionListener);
        }
    }

    /**
     * Undoes both registrations made in registerNetwork.
     */
    private void unregisterNetwork() {
        Log.d(TAG, "[unregisterNetwork] in");
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }

        if(ActivityTracker.getInstance() != null && connectionListener != null) {
            ActivityTracker.getInstance().removeConnectionListener(connectionListener);
        }

    }

    /**
     * Broadcasts reach onNetworkChanged only when either flag differs from the stored value. The
     * stored flags are updated first, so the next broadcast is compared with the new state.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                boolean hasNetworkChanged = false;
                boolean isNetworkEnable = CLUtility.isNetworkConnected(context);
                boolean isCellularEnable = CLUtility.isCellularConnected(context);
                if(networkConnected != isNetworkEnable ||
                        cellularConnected != isCellularEnable ) {
                    hasNetworkChanged = true;
                    networkConnected = isNetworkEnable;
                    cellularConnected = isCellularEnable;
                }
                if(!hasNetworkChanged) return;
                if(getApplicationContext() == null) return;
                Log.d(TAG, "[NetworkReceiver] Network status is changed.");
                onNetworkChanged();
            }
        }
    };

    /**
     * Unlike the receiver, this listener calls onNetworkChanged on every connect notification
     * without comparing flags.
     */
    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onConnected() {
            Log.d (TAG, "[mConnectionListener] onConnected in");
            onNetworkChanged();
        }
    };

    //Fetch product AlbumList
    public void fetchProductAlbums(){
        // Without a token nothing is requested, and initialization waits until a later setting
        // change calls initBackupData again.
        String token = Globals.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            Log.d(TAG, "There is no token.");
            return;
        }
        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("token", token));
        params.add(new RequestParam("albumType", "Product"));

        apiClient.send("backup", "listAlbum",params,new ApiCallback() {
            @Override
            public void onResponse(String groupName, String api, String statusCode, String result) {
                if (statusCode == null) {
                    Log.d(TAG, "Response is null");
                    return;
                }
                if (!statusCode.equals("200")) {
                    Log.d(TAG, "statusCode=" + statusCode);
                } else {
                    String jsonStr = result;

                    int totalsize = CLUtility.getTotalSize(jsonStr);
                    int resultsSize = CLUtility.getResultsSize(jsonStr);

                    // -1 from either helper is treated as an unreadable response, and nothing
                    // further happens.
                    if(totalsize == -1 || resultsSize == -1){
                        Log.d(TAG, "totalsize(" + totalsize + ") or resultsSize(" + resultsSize + ") is expected value");
                        return;
                    }
                    // A total larger than this page's count means more pages; for example, a total
                    // of 45 with 20 results hands the rest to fetchAlbumPages.
                    if(totalsize != resultsSize) {
                        fetchAlbumPages(totalsize, token, jsonStr);
                    } else {
                        List<GroupAlbumObj> albums = parseAlbumList(jsonStr);
                        processAlbumList(albums);
                    }
                }
            }
        });
    }

    /**
     * Collects album pages into one list and calls processAlbumList once the list's size equals
     * totalSize. Page 1 comes from the jsonStr already fetched, and pages 2 onward are requested
     * together, so their responses can arrive in any order. An empty or unparsable first page
     * stops the fetch.
     */
    private void fetchAlbumPages(int totalSize,String token, String jsonStr){
        if (token == null || token.isEmpty()) {
            Log.d(TAG, "There is no token.");
            return;
        }
        final List<GroupAlbumObj> list = new ArrayList<>();

        List<GroupAlbumObj> groups = parseAlbumList(jsonStr);
        if(groups == null || groups.size() == 0) {
            return;
        }
        list.addAll(groups);

        int pageCount = 2;
        int recordsOnePage = 20;
        // 20 records per page are assumed; for example, if getPageCount(45, 20) returns 3, pages 2
        // and 3 are requested.
        int totalPageNumber = CLUtility.getPageCount(totalSize, recordsOnePage);

        for(;pageCount<=totalPageNumber;pageCount++) {
            List<RequestParam> params = new ArrayList<>();
            params.add(new RequestParam("token", token));
            params.add(new RequestParam("albumType", "Product"));
            params.add(new RequestParam("pageIndex", String.valueOf(pageCount)));

            apiClient.send("backup", "listAlbum",params,new ApiCallback() {
                @Override
                public void onResponse(String groupName, String api, String statusCode, String result) {
                    if (statusCode == null) {
                        Log.d(TAG, "Response is null");
                        return;
                    }
                    if (!statusCode.equals("200")) {
                        Log.d(TAG, "statusCode=" + statusCode);
                    } else {
                        synchronized (this) {
                            String jsonStr = result;
                            List<GroupAlbumObj> groups = parseAlbumList(jsonStr);
                            if (groups != null) {
                                list.addAll(groups);
                            }

                            // Completion is detected only by count, so if a page fails or returns
                            // fewer entries, processAlbumList is not called for this fetch.
                            if(list.size() == totalSize){
                                processAlbumList(list);
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * An empty list means backup starts from stored data. Otherwise it records the product album
     * ids and their count, starts at once when none is product-named, and fetches media for every
     * album. Only product-named albums count toward the later start.
     */
    private void processAlbumList(List<GroupAlbumObj> albums) {
        Log.d(TAG, "[processBackuplist]");
        if (albums.isEmpty()) {
            startCheckAndBackup();
        } else {
            savePendingAlbumIds(albums);
            // With no product-named album the counter is 0 and no media response will count it
            // down, so the check starts here; for example, a single album named otherwise gives 0.
            if(pendingAlbumQueries == 0) {
                startCheckAndBackup();
            }
            for(GroupAlbumObj album : albums) {
                fetchAlbumMedia(album);
            }
        }
    }

    /**
     * Lists the media of one album, following pages when needed, and hands the result to
     * onMediaListLoaded. It returns without a request when there is no token or album id.
     */
    private void fetchAlbumMedia(GroupAlbumObj album) {
        String token = Globals.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            Log.d(TAG, "There is no token.");
            return;
        }
        // The album name is carried as the product name, so the media hashes land in that
        // product's preferences.
        final String productName = album.getAlbumName();
        final String albumId = album.getAlbumId();
        if(albumId == null || albumId.isEmpty()) {
            Log.d(TAG, "There is no album id.");
            return;
        }
        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("token", token));
        params.add(new RequestParam("albumId", albumId));

        apiClient.send("media", "listMedia",params,new ApiCallback() {
            @Override
            public void onResponse(String groupName, String api, String statusCode, String result) {
                if (statusCode == null) {
                    Log.d(TAG, "[media.listMedia] Response is null");
                    return;
                }
                if (!statusCode.equals("200")) {
                    Log.d(TAG, "[media.listMedia] statusCode=" + statusCode);
                } else {
                    String jsonStr = result;

                    int totalsize = CLUtility.getTotalSize(jsonStr);
                    int resultsSize = CLUtility.getResultsSize(jsonStr);
                    if(totalsize == -1 || resultsSize == -1)
                        return;
                    // A partial first page goes through fetchMediaPages; a complete one is parsed
                    // and recorded directly.
                    if(totalsize != resultsSize) {
                        fetchMediaPages(albumId, jsonStr, totalsize, token, productName);
                    } else {
                        List<CloudMedia> medias = parseMediaList(albumId, jsonStr);
                        onMediaListLoaded(albumId, medias, productName);
                    }
                }
            }
        });
    }

    /**
     * Uses the same paging as fetchAlbumPages, but for media. Page 1 comes from jsonStr, later
     * pages are requested together, and onMediaListLoaded runs once the collected count equals
     * totalSize.
     */
    void fetchMediaPages(final String albumId, String jsonStr, final int totalSize, String token, final String productName){
        if (token == null || token.isEmpty()) {
            Log.d(TAG, "There is no token.");
            return;
        }
        final List<CloudMedia> list = new ArrayList<>();

        list.addAll(parseMediaList(albumId, jsonStr));

        int pageCount = 2;
        int recordsOnePage = 20;
        // For example, a total of 45 at 20 per page requests pages 2 and 3 if getPageCount returns
        // 3.
        int totalPageNumber = CLUtility.getPageCount(totalSize, recordsOnePage);

        for(;pageCount<=totalPageNumber;pageCount++) {
            List<RequestParam> params = new ArrayList<>();
            params.add(new RequestParam("token", token));
            params.add(new RequestParam("albumId", albumId));
            params.add(new RequestParam("pageIndex", String.valueOf(pageCount)));

            apiClient.send("media", "listMedia",params,new ApiCallback() {
                @Override
                public void onResponse(String groupName, String api, String statusCode, String result) {
                    if (statusCode == null) {
                        Log.d(TAG, "Response is null");
                        return;
                    }
                    if (!statusCode.equals("200")) {
                        Log.d(TAG, "statusCode=" + statusCode);
                    } else {
                        synchronized (this) {
                            String jsonStr = result;
                            List<CloudMedia> medias = parseMediaList(albumId, jsonStr);

                            list.addAll(medias);

                            if(list.size() == totalSize){
                                onMediaListLoaded(albumId, list, productName);
                            }
                        }
                    }
                }
            });
        }
    }

    //Store the fetched media ids of a product album
    private void onMediaListLoaded(String albumId, List<CloudMedia> list, String productName) {
        // markMediaBackedUp ignores names not in productsByName, and the name check below keeps
        // other albums from counting down pendingAlbumQueries.
        markMediaBackedUp(albumId, list, productName);
        if(!"YouCamPerfect".equals(productName) && !"YouCamMakeup".equals(productName)) {
            return;
        }
        synchronized (this) {
            // Locking the service makes concurrent media responses decrement one at a time, so
            // only the decrement that reaches zero starts the check.
            pendingAlbumQueries--;
            if(pendingAlbumQueries == 0){
                startCheckAndBackup();
            }
        }
    }

    /**
     * Parses album entries from the results array. It returns null when the text is not JSON or
     * has no results, and skips any entry with a missing or mistyped field. lastModified is
     * multiplied by 1000 here too.
     */
    List<GroupAlbumObj> parseAlbumList(String jsonStr) {
        List<GroupAlbumObj> albumList = null;
        JSONObject rootObj;
        try {
            rootObj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            Log.e(TAG, "[backup.listAlbum] Parse error. JSONstr=" + jsonStr);
            return albumList;
        }
        JSONArray resultsArr;
        try {
            resultsArr = rootObj.getJSONArray("results");
        } catch (JSONException e) {
            Log.e(TAG, "[backup.listAlbum] 'results' missing. JSONstr=" + jsonStr);
            return albumList;
        }

        albumList = new ArrayList<>();
        for (int albumIdx = 0; albumIdx < resultsArr.length(); ++albumIdx) {
            JSONObject albumObj;
            try {
                albumObj = resultsArr.getJSONObject(albumIdx);
            } catch (JSONException e) {
                Log.e(TAG, "[backup.listAlbum] backupAlbum parse error. JSONstr=" + jsonStr);
                continue;
            }
            try {
                String albumId = albumObj.getString("albumId");
                long lastModified = albumObj.getLong("lastModified") * 1000;
                String albumName = albumObj.getString("albumName");
                int numberOfMedia = albumObj.getInt("numberOfMedia");
                String creatorId = albumObj.getString("creatorId");
                String albumType = albumObj.getString("albumType");
                GroupAlbumObj groupInfo = new GroupAlbumObj(-1, "",
                        albumId, albumName, lastModified,
                        numberOfMedia, creatorId, albumType);
                albumList.add(groupInfo);
            } catch (JSONException e) {
                Log.e(TAG, "[FriendlistFriends] groupinfo attribute parse error. JSONstr=" + jsonStr);
                continue;
            }
        }
        return albumList;
    }

    /**
     * Parses media entries with MediaParser. A null albumId or text, bad JSON or a missing results
     * array gives null, while a bad or null entry is skipped.
     */
    private List<CloudMedia> parseMediaList(String albumId, String jsonStr) {
        List<CloudMedia> mediaList = null;
        if(albumId == null || jsonStr == null) return mediaList;

        JSONObject rootObj;
        try {
            rootObj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            Log.e(TAG, "[Media.listMedia] Parse error. JSONstr=" + jsonStr);
            return mediaList;
        }
        JSONArray mediaListJArr;
        try {
            mediaListJArr = rootObj.getJSONArray("results");
        } catch (JSONException e) {
            Log.e(TAG, "[Media.listMedia] 'results' missing. JSONstr=" + jsonStr);
            return mediaList;
        }

        mediaList = new ArrayList<>();
        for (int mediaIdx = 0; mediaIdx < mediaListJArr.length(); ++mediaIdx) {
            try {
                CloudMedia mediaObj = MediaParser.parseMedia(albumId, mediaListJArr.getJSONObject(mediaIdx));
                if (null != mediaObj) {
                    mediaList.add(mediaObj);
                }
            } catch (JSONException e) {
                Log.e(TAG, "[Media.listMedia] mediaListJArr parse error. JSONstr=" + jsonStr);
            }
        }
        return mediaList;
    }

    /**
     * Resets and recounts pendingAlbumQueries and stores the ids of product-named albums in one
     * batch; other names are neither stored nor counted. For example, albums named YouCamPerfect,
     * Shared and YouCamMakeup give a count of 2. Without a context the count stays 0.
     */
    private void savePendingAlbumIds(List<GroupAlbumObj> list) {
        Log.d(TAG, "[initProductAlbumIdMap]");
        pendingAlbumQueries = 0;
        if(getApplicationContext() != null) {
            Context context = getApplicationContext();
            SharedPreferences sp = context.getSharedPreferences("productAlbumIdMapPref",0);
            SharedPreferences.Editor editor = sp.edit();
            for (GroupAlbumObj album : list) {
                String albumId = album.getAlbumId();
                String albumName = null;
                if (album.getAlbumName().equals("YouCamPerfect")) {
                    pendingAlbumQueries++;
                    albumName = "YouCamPerfect";
                } else if (album.getAlbumName().equals("YouCamMakeup")) {
                    pendingAlbumQueries++;
                    albumName = "YouCamMakeup";
                } else
                    continue;
                editor.putString(albumName, albumId);
            }
            // apply updates the in-memory preferences at once and writes to disk later, so
            // getProductAlbumId sees the ids immediately.
            editor.apply();
        }
    }

    /**
     * Stores each cloud media hash as a key whose value is the album id; listUnbackedImages treats
     * any stored hash as already backed up. Unknown product names and a missing context store
     * nothing.
     */
    private void markMediaBackedUp(String albumId, List<CloudMedia> list, String productName) {
        Log.d(TAG, "[initBackupMediaPref]");
        if(getApplicationContext() != null  && productsByName.containsKey(productName)){
            BackupProduct product = productsByName.get(productName);

            Context context = getApplicationContext();
            SharedPreferences sp = context.getSharedPreferences(product.mediaPrefName,0);
            SharedPreferences.Editor editor = sp.edit();
            for( CloudMedia item : list)  {
                Log.d(TAG, item.getFileInfo().hash + "---" + albumId);
                // A later entry with the same hash overwrites the earlier value.
                editor.putString(item.getFileInfo().hash, albumId);
            }
            editor.apply();
        }
    }
}
