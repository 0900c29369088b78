/*
 * Shows one downloadable item (a name, a description and a preview image) from the extras of its
 * launching intent, and lets the user download its file or go to a subscription screen. onCreate
 * reads the "Settings" preferences, decides whether to show an interstitial ad, fills the views,
 * and wires the download button to downloadFile or to a subscribe activity. downloadFile picks the
 * transfer path by API level, then may call showNewDialog with step-by-step instructions chosen by
 * the stored type. showNewDialog and the "showDialog" preference share state: its negative button
 * turns later dialogs off for good.
 */
package com.raldeno.topskinsgo

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import java.io.File

class InfoActivity : AppCompatActivity() {

    /**
     * Assigned only on the ad path in onCreate, so it must not be read on visits where no ad is
     * requested.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Overwritten in onCreate from the "dialogTheme" extra; downloadFile compares it to "mods",
     * "maps" and "skins", and any other value shows no instruction dialog.
     */
    var type = "none"
    /**
     * Holds the subscription flags, the ad alternation flag and the "showDialog" opt-out; it must
     * be set before the download button or the dialogs use it.
     */
    lateinit var sPref: SharedPreferences

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        sPref = getSharedPreferences("Settings", Context.MODE_PRIVATE)

        val imageView = findViewById<ImageView>(R.id.imagePreview)
        val nameText = findViewById<TextView>(R.id.nameText)
        val description = findViewById<TextView>(R.id.descriptionText)
        val downloadButton = findViewById<Button>(R.id.downloadButton)

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        // This intent extra decides whether the download button downloads; the ad decision just
        // below reads the stored preference of the same name instead.
        val subscribed = intent.getBooleanExtra("subscribed", false)

        // Non-subscribers get an interstitial on every other visit
        if (!sPref.getBoolean("subscribed", false)) {
            // Trace: on the first visit the flag is false, so an ad loads, is shown and sets the
            // flag true. The second visit finds it true, shows nothing and resets it to false. The
            // third visit shows an ad again.
            if (!sPref.getBoolean("adShowed", false)) {
                MobileAds.initialize(this) {}
                mInterstitialAd = InterstitialAd(this)
                mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
                // Loading is asynchronous, so the listener assigned next is in place before
                // onAdLoaded can fire.
                mInterstitialAd.loadAd(AdRequest.Builder().build())
                mInterstitialAd.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        mInterstitialAd.show()
                        // The flag is written only after a successful load, so if loading fails
                        // the next visit tries again instead of being skipped.
                        sPref.edit().putBoolean("adShowed", true).apply()
                    }
                }
            } else {
                sPref.edit().putBoolean("adShowed", false).apply()
            }
        }

        nameText.text = intent.getStringExtra("name")
        // The !! makes a launching intent without "dialogTheme" crash here, so every caller must
        // supply it.
        type = intent.getStringExtra("dialogTheme")!!
        description.text = intent.getStringExtra("description")

        downloadButton.setOnClickListener {
            if(subscribed){

                    // Both "link" and "downloadName" extras are required once the user is
                    // subscribed, or the !! throws on tap.
                    downloadFile(intent.getStringExtra("link")!!, intent.getStringExtra("downloadName")!!)

            }else{
                // Type 1 or a missing value opens SubscribeActivity, 2 opens
                // ImagesSubscribeActivity and 3 opens VideoSubscribeActivity; any other number
                // falls back to SubscribeActivity.
                val subscribeType = sPref.getInt("subscribeType", 1)
                var intent = Intent(this,SubscribeActivity::class.java)
                if(subscribeType==2){
                    intent = Intent(this,ImagesSubscribeActivity::class.java)
                }
                if(subscribeType==3){
                    intent = Intent(this,VideoSubscribeActivity::class.java)
                }

                startActivity(intent)
            }

        }

        // The image is decoded as a Bitmap and set by hand through a CustomTarget rather than
        // loaded straight into the view.
        Glide.with(this)
            .asBitmap()
            .load(intent.getStringExtra("image"))
            .into(object : CustomTarget<Bitmap>() {


                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    imageView.setImageBitmap(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // this is called when imageView is cleared on lifecycle call or for
                    // some other reason.
                    // if you are referencing the bitmap somewhere else too other than this imageView
                    // clear it here as you can no longer have the bitmap
                }
            })
    }

    @SuppressLint("NewApi")
    fun downloadFile(url: String, name: String) {
        // On Android 10 and newer the system DownloadManager performs the transfer; older versions
        // use Fuel to write the file directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val file = File(
                getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                name
            )
            // The URL string is parsed as is, and the file is saved under the public Downloads
            // folder with the caller's name.
            val request = DownloadManager.Request(Uri.parse(url))
            request.addRequestHeader("Accept", "*/*");
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                name
            )
            val downloadManager =
                this.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // enqueue returns at once while the download runs in the background, so the dialog
            // below appears before the file exists; that is why each set of instructions starts
            // with waiting for the download.
            downloadManager.enqueue(request)
            // The preference defaults to true, so dialogs show until the user taps "Don't show
            // again" in showNewDialog.
            if (sPref.getBoolean("showDialog", true)) {
                if(type=="mods")
                    showNewDialog("1. Wait for the download to finish.\n" +
                            "2. Tap on add-on file and you'll notice that Minecraft PE runs it by default.\n" +
                            "3. Click on Play button \u2013 tap on the button to create a new world.\n" +
                            "4. Find resources pack pack button.\n" +
                            "5. Find the downloaded file there.\n" +
                            "6. Choose the add-on and click to plus icon for activation.\n" +
                            "7. Finally do the same with behavior pack.\n" +
                            "8. That's done!")

                if(type=="maps")
                    showNewDialog("1. Wait for the download to finish.\n" +
                            "2. Open the file through any file explorer.\n" +
                            "3. Launch Minecraft Pocket Edition.\n" +
                            "4. Wait for the map to import.\n" +
                            "5. Select an imported map.\n" +
                            "6. Start playing!")

                if(type=="skins")
                    showNewDialog("1. Wait for the download to finish.\n" +
                            "2. Open up Minecraft Pocket Edition and tap on the\u00a0clothing hanger icon below the player character.\n" +
                            "3. Tap on the\u00a0empty space next to the Alex and Steve skins.\n" +
                            "4. Next a new button should appear above the player model called\u00a0Choose New Skin. Tap on it once to open\u00a0a file manager and select the downloaded skin.\n" +
                            "5. Choose the model which looks best for the chosen skin.\n" +
                            "6. Tap on\u00a0Confirm Skin and then go back to enter a world to\u00a0make sure it is working. And as you can see in the image down below it works fine!")
            }

        } else {
            // The target path is built by hand in the public Downloads folder under the given
            // name; Fuel writes the response body there.
            val file = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                ), name
            )
            Fuel.download(url)
                .fileDestination { response, request -> file }
                .progress { readBytes, totalBytes ->
                    Log.i("tag", "downloading")
                }
                .response { request, response, result ->
                    // A network error or an error status leaves no file to report or install.
                    if (result is Result.Failure) {
                        Toast.makeText(this, "Download failed", Toast.LENGTH_LONG).show()
                        return@response
                    }
                    // Reached only on success, so the toast and the dialog below never follow a
                    // failed download.
                    Log.i("tag", "download complete")
                    // The toast shows the full path so the user can find the file in a file
                    // manager.
                    Toast.makeText(
                        this,
                        "File downloaded to " + file.path + ")",
                        Toast.LENGTH_LONG
                    ).show()
                    // Unlike the newer-API path, this dialog appears only after the file has been
                    // written.
                    if (sPref.getBoolean("showDialog", true)) {
                        if(type=="mods")
                            showNewDialog("1. Wait for the download to finish.\n" +
                                    "2. Tap on add-on file and you'll notice that Minecraft PE runs it by default.\n" +
                                    "3. Click on Play button \u2013 tap on the button to create a new world.\n" +
                                    "4. Find resources pack pack button.\n" +
                                    "5. Find the downloaded file there.\n" +
                                    "6. Choose the add-on and click to plus icon for activation.\n" +
                                    "7. Finally do the same with behavior pack.\n" +
                                    "8. That's done!")

                        if(type=="maps")
                            showNewDialog("1. Wait for the download to finish.\n" +
                                    "2. Open the file through any file explorer.\n" +
                                    "3. Launch Minecraft Pocket Edition.\n" +
                                    "4. Wait for the map to import.\n" +
                                    "5. Select an imported map.\n" +
                                    "6. Start playing!")

                        if(type=="skins")
                            showNewDialog("1. Wait for the download to finish.\n" +
                                    "2. Open up Minecraft Pocket Edition and tap on the\u00a0clothing hanger icon below the player character.\n" +
                                    "3. Tap on the\u00a0empty space next to the Alex and Steve skins.\n" +
                                    "4. Next a new button should appear above the player model called\u00a0Choose New Skin. Tap on it once to open\u00a0a file manager and select the downloaded skin.\n" +
                                    "5. Choose the model which looks best for the chosen skin.\n" +
                                    "6. Tap on\u00a0Confirm Skin and then go back to enter a world to\u00a0make sure it is working. And as you can see in the image down below it works fine!")
                    }


                }
        }
    }

    /**
     * The dialog is not cancelable, so Back and touches outside it do nothing; only its two
     * buttons close it.
     */
    fun showNewDialog(text: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(text)
            .setCancelable(false)
            .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, id ->
                dialog.cancel()
            })
            .setNegativeButton(
                "Don't show again",
                DialogInterface.OnClickListener { dialog, which ->
                    sPref.edit().putBoolean("showDialog", false).apply()
                    // The preference is written before closing, so every later call to
                    // downloadFile skips the instructions.
                    dialog.cancel()
                })
        // Showing a dialog on an activity that is finishing fails because its window is going
        // away, so the dialog is silently skipped then.
        if (!isFinishing) {
            builder.show()
        }
    }

    /**
     * The MIME type is guessed with contains on the whole path rather than the last extension, so
     * the first matching branch wins. For example, "report.docx" matches ".doc" and gets
     * application/msword, "pic.png" gets image/jpeg, "song.mp3" gets audio/x-wav, and a folder
     * name containing ".txt" would mark any file inside it as text/plain.
     */
    fun openFile(file: File) {

        // Create URI
        val uri = Uri.fromFile(file)
        // ACTION_VIEW with a data URI and a type lets the system offer the apps registered for
        // that type.
        val intent = Intent(Intent.ACTION_VIEW)
        // Check what kind of file you are trying to open, by comparing the file name's extension
        if (file.toString().contains(".doc") || file.toString().contains(".docx")) {
            // Word document
            intent.setDataAndType(uri, "application/msword")
        } else if (file.toString().contains(".pdf")) {
            // PDF file
            intent.setDataAndType(uri, "application/pdf")
        } else if (file.toString().contains(".ppt") || file.toString().contains(".pptx")) {
            // Powerpoint file
            intent.setDataAndType(uri, "application/vnd.ms-powerpoint")
        } else if (file.toString().contains(".xls") || file.toString().contains(".xlsx")) {
            // Excel file
            intent.setDataAndType(uri, "application/vnd.ms-excel")
        } else if (file.toString().contains(".zip") || file.toString().contains(".rar")) {
            // Archive file
            intent.setDataAndType(uri, "application/zip")
        } else if (file.toString().contains(".rtf")) {
            // RTF file
            intent.setDataAndType(uri, "application/rtf")
        } else if (file.toString().contains(".wav") || file.toString().contains(".mp3")) {
            // WAV audio file
            intent.setDataAndType(uri, "audio/x-wav")
        } else if (file.toString().contains(".gif")) {
            // GIF file
            intent.setDataAndType(uri, "image/gif")
        } else if (file.toString().contains(".jpg") || file.toString().contains(".jpeg") || file.toString().contains(
                ".png"
            )
        ) {
            // Image file
            intent.setDataAndType(uri, "image/jpeg")
        } else if (file.toString().contains(".txt")) {
            // Text file
            intent.setDataAndType(uri, "text/plain")
        } else if (file.toString().contains(".3gp") || file.toString().contains(".mpg") || file.toString().contains(
                ".mpeg"
            ) || file.toString().contains(
                ".mpe"
            ) || file.toString().contains(".mp4") || file.toString().contains(".avi")
        ) {
            // Video files
            intent.setDataAndType(uri, "video/*")
        } else {
            // Unknown extension: Android will show all applications installed on the device
            // so you can choose which application to use
            intent.setDataAndType(uri, "*/*")
        }
        // If no installed app handles the chosen type, startActivity throws
        // ActivityNotFoundException; nothing here catches it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }


}
