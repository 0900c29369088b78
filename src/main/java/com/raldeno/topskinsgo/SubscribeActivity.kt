/*
 * Shows a full-screen subscription offer with a looping background video, a purchase button and a
 * close button that appears only after a delay. The text, the delay and whether the close button
 * appears at all come from the "Settings" shared preferences. A purchase can complete through two
 * paths, the Qonversion purchase callback or the BillingProcessor handler callbacks. Both paths
 * log a "purchase" event, open LoadActivity and finish the task's activities. The BillingProcessor
 * is created in onCreate, receives activity results and is released in onDestroy.
 */
package com.raldeno.topskinsgo

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.firebase.analytics.FirebaseAnalytics
import com.qonversion.android.sdk.Qonversion
import com.qonversion.android.sdk.QonversionError
import com.qonversion.android.sdk.QonversionPermissionsCallback
import com.qonversion.android.sdk.dto.QPermission
import java.util.Timer
import java.util.TimerTask

class SubscribeActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {

    lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var mBillingProcessor: BillingProcessor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE)
        setContentView( R.layout.activity_subscribe)
        mBillingProcessor = BillingProcessor(this, resources.getString(R.string.key), this)
        mBillingProcessor.initialize()

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val videoView = findViewById<VideoView>(R.id.videoView)
        val cancel = findViewById<ImageButton>(R.id.cancel)
        val subscribe = findViewById<Button>(R.id.subscribe)
        val policy = findViewById<TextView>(R.id.policy)
        val descriptionTextView = findViewById<TextView>(R.id.descriptionTextView)
        // Initialize the SharedPreferences object
        val sharedPreferences = getSharedPreferences("Settings", Context.MODE_PRIVATE)

// Retrieve the values from the SharedPreferences object
        val enable = sharedPreferences.getInt("enable", 1)
        // This is the delay in seconds before the close button appears; with the default of 5, the
        // timer below fires after 5000 ms.
        val time = sharedPreferences.getInt("time", 5)
        val description = sharedPreferences.getString("description", "")
        val buttonText = sharedPreferences.getString("buttonText", "")


        // Any value other than 1 leaves the close button hidden for the whole visit, because only
        // this timer makes it visible.
        if (enable == 1) {
            val timer = Timer()
            // The timer runs on its own thread, so the visibility change is posted to the UI
            // thread. Even with a delay of 0, that post runs after onCreate returns, so the GONE
            // set later in onCreate never overrides it.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        cancel.visibility = View.VISIBLE
                    }
                    // The one task has run, so the timer's thread can end.
                    timer.cancel()
                }
            }, time * 1000L) // time * 1000 is the delay in milliseconds
        }

        descriptionTextView.text = description
        subscribe.text = buttonText


        policy.underline()
        policy.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy"))
            startActivity(intent)
        }

        // Builds a URI for the bundled raw video from the package name and the resource id.
        val uri = Uri.parse("android.resource://" + packageName + "/" + R.raw.subscribe)
        videoView.setVideoURI(uri)
        videoView.setOnPreparedListener { mp -> mp.isLooping = true }
        videoView.start()

        val mediaController = MediaController(this)
        // The controller is attached but hidden, so no playback controls show over the video.
        mediaController.visibility = View.GONE
        videoView.setMediaController(mediaController)
        cancel.visibility = View.GONE
        cancel.setOnClickListener {
            // When the "start" extra is present, closing opens MainActivity first; otherwise the
            // activity just finishes and returns to whatever launched it.
            if (intent.hasExtra("start")) {
                val mainIntent = Intent(this, MainActivity::class.java)
                startActivity(mainIntent)
            }
            finish()
        }

        subscribe.setOnClickListener {
            firebaseAnalytics.logEvent("purchaseButtonClicked", Bundle())
            Qonversion.purchase(this, "weekly_3days_trial", object : QonversionPermissionsCallback {

                override fun onSuccess(permissions: Map<String, QPermission>) {

                    // A purchase only counts when the "Premium" permission exists and is active;
                    // any other result leaves the user on this screen.
                    val premium = permissions["Premium"]
                    if (premium!=null && premium.isActive) {
                        firebaseAnalytics.logEvent("purchase", Bundle())
                        val intent = Intent(this@SubscribeActivity, LoadActivity::class.java)

                        startActivity(intent)
                        // finishAffinity closes this activity and those below it in the task, so
                        // Back cannot return to the offer.
                        finishAffinity()
                    }

                }

                override fun onError(error: QonversionError) {

                }

            })


        }

    }

    override fun onDestroy() {
        // Reading an unassigned lateinit property throws, so release only runs once the processor
        // was created.
        if(this::mBillingProcessor.isInitialized) {
            mBillingProcessor.release()
        }

        super.onDestroy()
    }

    override fun onBillingInitialized() {


    }



    /**
     * This is reached through the BillingProcessor flow and ends the same way as a successful
     * Qonversion callback.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        firebaseAnalytics.logEvent("purchase", Bundle())

        startActivity(Intent(this, LoadActivity::class.java))
        finishAffinity()
    }

    override fun onPurchaseHistoryRestored() {

    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The processor gets the result first; only results it does not handle go on to the
        // default handling.
        if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }

    fun TextView.underline() {
        // OR-ing the flag keeps the view's existing paint flags.
        this.paintFlags = this.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

}
