/*
 * Shows a four-page onboarding paywall over a looping bundled video, then starts a subscription
 * purchase from the last page. onCreate binds the views, hides the close button until a delay from
 * the "Settings" preferences has passed, shows page 0 and wires the listeners. Each tap on the
 * continue button calls showNextPage until page reaches 3; the next tap asks Qonversion to
 * purchase, and an active "Premium" permission opens LoadActivity. The nine category buttons
 * toggle flags in selections, which showNextPage clears on every page. A BillingProcessor is
 * created in onCreate, fills the renewal text when it reports it is initialized, and is released
 * in onDestroy.
 */
package com.raldeno.topskinsgo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TableLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails

import com.qonversion.android.sdk.Qonversion
import com.qonversion.android.sdk.QonversionError
import com.qonversion.android.sdk.QonversionPermissionsCallback
import com.qonversion.android.sdk.dto.QPermission

import java.util.Timer

import kotlin.concurrent.timerTask

/**
 * Implements IBillingHandler so that the BillingProcessor built in onCreate reports its callbacks
 * to this activity.
 */
class VideoSubscribeActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {
    private lateinit var mBillingProcessor: BillingProcessor
    lateinit var cancel: ImageButton
    lateinit var video: VideoView
    lateinit var indicator1: ImageView
    lateinit var indicator2: ImageView
    lateinit var indicator3: ImageView
    lateinit var indicator4: ImageView
    lateinit var title: TextView
    lateinit var mainText: TextView
    lateinit var button1: Button
    lateinit var button2: Button
    lateinit var button3: Button
    lateinit var button4: Button
    lateinit var button5: Button
    lateinit var button6: Button
    lateinit var button7: Button
    lateinit var button8: Button
    lateinit var button9: Button
    lateinit var continueButton: Button
    lateinit var table: TableLayout
    /**
     * Holds one 0/1 flag per category button; index 0 is button1 and index 8 is button9.
     */
    var selections : Array<Int> = arrayOf(0,0,0,0,0,0,0,0,0)
    /**
     * Starts at -1 so the first showNextPage call in onCreate moves to page 0; the pages used are
     * 0 to 3, which also index titles.
     */
    var page = -1
    var titles = arrayListOf("Choose maps for your Minecraft world",
        "Choose best mods for your Minecraft world",
        "Choose beautiful skins for your minecraft world",
        "Play with the best maps, mods and skins!")
    /**
     * Assigned only in onBillingInitialized, which puts it into the renewal text.
     */
    var price = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_video_subscribe)
        video = findViewById<VideoView>(R.id.videoView2)
        indicator1 = findViewById<ImageView>(R.id.indicator1)
        indicator2 = findViewById<ImageView>(R.id.indicator2)
        indicator3 = findViewById<ImageView>(R.id.indicator3)
        indicator4 = findViewById<ImageView>(R.id.indicator4)
        title = findViewById<TextView>(R.id.titleSubscribe)
        mainText = findViewById<TextView>(R.id.mainText)
        button1 = findViewById<Button>(R.id.button)
        button2 = findViewById<Button>(R.id.button2)
        button3 = findViewById<Button>(R.id.button3)
        button4 = findViewById<Button>(R.id.button4)
        button5 = findViewById<Button>(R.id.button5)
        button6 = findViewById<Button>(R.id.button6)
        button7 = findViewById<Button>(R.id.button7)
        button8 = findViewById<Button>(R.id.button8)
        button9 = findViewById<Button>(R.id.button9)
        continueButton = findViewById<Button>(R.id.continueButton)
        table = findViewById<TableLayout>(R.id.table)
        cancel = findViewById<ImageButton>(R.id.cancel2)
        cancel.visibility = View.GONE
        val pref = this.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // The defaults apply when the keys are absent: enable 1 shows the close button after a
        // delay, and time 5 means five seconds.
        val enable = pref.getInt("enable", 1)
        val time = pref.getInt("time", 5)
        val description = pref.getString("description", "")
        val buttonText = pref.getString("buttonText", "")
        if(enable == 1){
            // Show the close button after the configured delay
            val timer = Timer()
            // The delay is given in milliseconds, so the default of 5 seconds becomes 5000 ms. The
            // task runs on the Timer's own thread, so the view change is posted with
            // runOnUiThread.
            timer.schedule(timerTask {
                runOnUiThread {
                    cancel.visibility = View.VISIBLE
                }
                // The one task has run, so the timer's thread can end.
                timer.cancel()
            }, 1000*time.toLong())
        }

        // Must come after the views are bound, because showNextPage writes to the title, the
        // buttons and the indicators.
        showNextPage()
        // Builds a URI to the raw video resource from the package name and the resource id.
        val uri: Uri = Uri.parse("android.resource://" + packageName  + "/" + R.raw.announcement_video_android)
        video.setVideoURI(uri)
        // Looping is set in the prepared callback because the MediaPlayer is only handed over at
        // that point.
        video.setOnPreparedListener { player ->
            player.isLooping = true
        }
        video.start()
        val mediaController = MediaController(this)
        // The controller is attached but hidden, so no playback controls are shown over the video.
        mediaController.visibility = View.GONE
        video.setMediaController(mediaController)
        // The license key is read from a string resource, and this activity is passed as the
        // handler.
        mBillingProcessor= BillingProcessor(this, resources.getString(R.string.key),this)
        mBillingProcessor.initialize()
        continueButton.setOnClickListener {
            // Pages 0 to 2 advance one step per tap. The third tap moves from page 2 to 3, and the
            // fourth tap starts the purchase.
            if(page<3){
                showNextPage()
            }else{
                Qonversion.purchase(
                    this,
                    "weekly_3days_trial",
                    object : QonversionPermissionsCallback {
                        override fun onSuccess(permissions: Map<String, QPermission>) {
                            // Only an active "Premium" permission leads on; in any other case the
                            // user stays on page 3.
                            val premium = permissions["Premium"]
                            if (premium != null && premium.isActive()) {
                                val intent = Intent(
                                    this@VideoSubscribeActivity,
                                    LoadActivity::class.java
                                )
                                startActivity(intent)
                                // finishAffinity closes this activity and those below it in the
                                // task, so Back from LoadActivity does not return to the paywall.
                                finishAffinity()
                            }
                        }

                        // Purchase errors are ignored, and the screen stays as it is.
                        override fun onError(error: QonversionError) {

                        }
                    })
            }
        }
        // mainText is only made visible on page 3, where it shows the renewal terms and a link to
        // the privacy policy.
        mainText.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://privacy-policy.example/document"))
            startActivity(intent)
        }
        cancel.setOnClickListener {
            // When launched with the "start" extra, closing opens MainActivity first; otherwise
            // finishing returns to whatever started this activity.
            if(intent.hasExtra("start")){
                // This local val shadows the activity's intent property, which was checked on the
                // line above.
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            finish()
        }

        button1.setOnClickListener {
            selectButton(button1, 0)
        }
        button2.setOnClickListener {
            selectButton(button2, 1)
        }
        button3.setOnClickListener {
            selectButton(button3, 2)
        }
        button4.setOnClickListener {
            selectButton(button4, 3)
        }
        button5.setOnClickListener {
            selectButton(button5, 4)
        }
        button6.setOnClickListener {
            selectButton(button6, 5)
        }
        button7.setOnClickListener {
            selectButton(button7, 6)
        }
        button8.setOnClickListener {
            selectButton(button8, 7)
        }
        button9.setOnClickListener {
            selectButton(button9, 8)
        }
    }
    /**
     * Toggles one category. The flag and the background are flipped together, so the flag always
     * matches what the button shows.
     */
    fun selectButton(button: Button, id: Int){
        if(selections[id] == 0){
            selections[id] = 1
            button.setBackgroundResource(R.drawable.selected)
        }else{
            selections[id] = 0
            button.setBackgroundResource(R.drawable.button_category)
        }
    }
    fun showNextPage(){
        // The page is incremented before it is used as an index, so page -1 becomes 0 on the first
        // call.
        page++
        disableIndicators()
        title.setText(titles[page])
        // Selections are cleared so that choices on one page do not carry over to the next.
        for(i in selections.indices){
            selections[i] = 0
        }
        button1.setBackgroundResource(R.drawable.button_category)
        button2.setBackgroundResource(R.drawable.button_category)
        button3.setBackgroundResource(R.drawable.button_category)
        button4.setBackgroundResource(R.drawable.button_category)
        button5.setBackgroundResource(R.drawable.button_category)
        button6.setBackgroundResource(R.drawable.button_category)
        button7.setBackgroundResource(R.drawable.button_category)
        button8.setBackgroundResource(R.drawable.button_category)
        button9.setBackgroundResource(R.drawable.button_category)
        // The width is set in pixels.
        button1.width = 100
        when(page){
            0 -> {
                indicator1.setImageResource(R.drawable.indicator1)
                continueButton.text = "Continue"
                button1.text = "City"
                button2.text = "Dropper"
                button3.text = "Horror"
                button4.text = "House"
                button5.text = "Parkour"
                button6.text = "School"
                button7.text = "SkyBlock"
                button8.text = "StarWars"
                button9.text = "Survival"
            }
            1 -> {
                indicator2.setImageResource(R.drawable.indicator1)
                continueButton.text = "Continue"
                button1.text = "Animal"
                button2.text = "Car"
                button3.text = "Dinosaur"
                button4.text = "Dragon"
                button5.text = "Fnaf"
                button6.text = "Furniture"
                button7.text = "LuckyBlock"
                button8.text = "Quarry"
                button9.text = "Xray"
            }
            2 -> {
                indicator3.setImageResource(R.drawable.indicator1)
                continueButton.text = "Continue"
                button1.text = "Anime"
                button2.text = "Boy"
                button3.text = "Fnaf"
                button4.text = "Girl"
                button5.text = "Invisible"
                // The skin page has only five categories, so button6 is blanked and made
                // unclickable, and buttons seven to nine are removed from the layout.
                button6.text = ""
                button6.isClickable = false
                button6.setBackgroundColor(resources.getColor(android.R.color.transparent))
                button7.visibility = View.GONE
                button8.visibility = View.GONE
                button9.visibility = View.GONE
            }
            3 -> {
                indicator4.setImageResource(R.drawable.indicator1)
                continueButton.text = "Start for free"
                // On the final page the category grid is replaced by the subscription terms text.
                table.visibility = View.GONE
                mainText.visibility = View.VISIBLE
            }
        }
    }
    /**
     * Resets all four indicators so that only the current page's indicator is set to indicator1
     * afterwards.
     */
    fun disableIndicators(){
        indicator1.setImageResource(R.drawable.indicator0)
        indicator2.setImageResource(R.drawable.indicator0)
        indicator3.setImageResource(R.drawable.indicator0)
        indicator4.setImageResource(R.drawable.indicator0)
    }

    /**
     * Left empty; the subscription purchase in this activity goes through Qonversion.
     */
    override fun onProductPurchased(productId: String,
                                    details: TransactionDetails?) {
    }

    override fun onPurchaseHistoryRestored() {
    }

    override fun onBillingError(errorCode: Int,
                                error: Throwable?) {
    }

    /**
     * Called by BillingProcessor once it has connected after initialize().
     */
    override fun onBillingInitialized() {
        // Refreshes the processor's cached list of owned purchases.
        mBillingProcessor.loadOwnedPurchasesFromGoogle()
        // The price is a fixed string rather than one fetched from the billing library, and the
        // text describes it as a weekly charge.
        price = "29.99 $"
        mainText.text = "After the trial period expires the subscription will be automatically renewed, and from you will be charged $price for week, until you cancel your subscription. You can unsubscribe anytime. \n Read the privacy policy"
    }
    override fun onDestroy() {
        // The isInitialized check avoids an UninitializedPropertyAccessException if the activity
        // is destroyed before onCreate assigned the processor.
        if (::mBillingProcessor.isInitialized) {
            mBillingProcessor.release()
        }
        super.onDestroy()
    }
}
