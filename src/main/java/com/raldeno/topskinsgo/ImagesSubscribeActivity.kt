/*
 * Runs a four-step onboarding paywall. The first three pages let the user toggle up to nine shared
 * option buttons, and the last page's continue button starts a subscription purchase through
 * Qonversion. The page counter drives everything: showNextPage advances it, clears the selections
 * flags and rewrites the buttons, indicators, title and top image for the new page. A close button
 * starts hidden and, when the stored settings allow it, appears after a stored delay via a
 * one-shot timer. A BillingProcessor created in onCreate fills in the disclosure text once it is
 * ready and is released in onDestroy.
 */
package com.raldeno.topskinsgo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails

import com.qonversion.android.sdk.Qonversion
import com.qonversion.android.sdk.QonversionError
import com.qonversion.android.sdk.QonversionPermissionsCallback
import com.qonversion.android.sdk.dto.QPermission

import java.util.Timer
import java.util.TimerTask

/**
 * Implements the billing handler so the processor created in onCreate calls back into this
 * activity; of these callbacks only onBillingInitialized does any work.
 */
class ImagesSubscribeActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {

    lateinit var imageTop : ImageView
    lateinit var cancel : ImageButton;
    lateinit var indicator1 : ImageView
    lateinit var indicator2 : ImageView
    lateinit var indicator3 : ImageView
    lateinit var indicator4 : ImageView
    lateinit var continueButton : Button
    lateinit var title : TextView
    lateinit var mainText : TextView
    lateinit var button1 : Button
    lateinit var button2 : Button
    lateinit var button3 : Button
    lateinit var button4 : Button
    lateinit var button5 : Button
    lateinit var button6 : Button
    lateinit var button7 : Button
    lateinit var button8 : Button
    lateinit var button9 : Button

    /**
     * One flag per option button, index 0 to 8 matching button1 to button9, where 1 means
     * selected; showNextPage resets them all to 0, so choices never carry over between pages.
     */
    var selections : Array<Int> = arrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0)
    lateinit var table : TableLayout

    /**
     * Starts at -1 so the first showNextPage call in onCreate brings it to 0; it indexes titles,
     * so it must stay within 0..3, which the continue handler keeps by advancing only while below
     * 3.
     */
    var page = -1

    /**
     * Indexed by page, one entry for each of pages 0 to 3.
     */
    var titles : ArrayList<String> = arrayListOf("Choose maps for your Minecraft world" , "Choose best mods for your Minecraft world" , "Choose beautiful skins for your minecraft world" , "Play with the best maps, mods and skins!")

    //Google play billing
    var price = ""
    /**
     * Assigned in onCreate only after the first page is shown; onDestroy checks isInitialized
     * before releasing it.
     */
    private lateinit var mBillingProcessor: BillingProcessor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //block screenshots and screen recording
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        //set activity view
        setContentView(R.layout.activity_images_subscribe)

        // Every view is looked up before showNextPage runs, because that method writes to all of
        // them.
        imageTop = findViewById(R.id.imageTop)
        indicator1 = findViewById(R.id.indicator1)
        indicator2 = findViewById(R.id.indicator2)
        indicator3 = findViewById(R.id.indicator3)
        indicator4 = findViewById(R.id.indicator4)
        title = findViewById(R.id.titleSubscribe)
        mainText = findViewById(R.id.mainText)

        button1 = findViewById(R.id.button)
        button2 = findViewById(R.id.button2)
        button3 = findViewById(R.id.button3)
        button4 = findViewById(R.id.button4)
        button5 = findViewById(R.id.button5)
        button6 = findViewById(R.id.button6)
        button7 = findViewById(R.id.button7)
        button8 = findViewById(R.id.button8)
        button9 = findViewById(R.id.button9)

        continueButton = findViewById(R.id.continueButton)
        table = findViewById(R.id.table)
        cancel = findViewById(R.id.cancel2)

        // Stays hidden unless the timer below reveals it, so with closing disabled there is no way
        // out but the purchase.
        cancel.visibility = View.GONE


        //get shared settings for show close button
        val sp: SharedPreferences = getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // With nothing stored, closing is enabled (1) and the delay is 5 seconds.
        val enableClose = sp.getInt("enable", 1)
        val secondsClose = sp.getInt("time", 5)
        val description = sp.getString("description", "")
        val buttonText = sp.getString("buttonText", "")

        if (enableClose == 1) {
            // The task runs on the timer's background thread, so the visibility change is posted
            // to the UI thread; for example, a stored time of 5 gives a delay of 1000 * 5 = 5000
            // ms.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread { cancel.visibility = View.VISIBLE }
                    // The one task has run, so the timer's thread can end.
                    timer.cancel()
                }
            }, 1000 * secondsClose.toLong())
        }

        // Moves page from -1 to 0 and sets up the first category page.
        showNextPage()

        //Google play billing
        mBillingProcessor = BillingProcessor(this, this.resources.getString(R.string.key), this)
        // Once ready, the processor calls onBillingInitialized, which writes the disclosure text
        // shown on the last page.
        mBillingProcessor.initialize()

        continueButton.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View) {
                    // Pages 0, 1 and 2 simply advance; only on page 3 does the button start a
                    // purchase, so page never passes 3.
                    if (page < 3)
                    {
                        showNextPage()
                    }
                    else
                    {
                        //go to google play billing screen
                        Qonversion.purchase(
                            this@ImagesSubscribeActivity,
                            "weekly_3days_trial",
                            object : QonversionPermissionsCallback {
                                // Leaves this screen only when the returned map holds an active
                                // "Premium" entry; any other result keeps the user here.
                                override fun onSuccess(permissions: Map<String, QPermission>) {
                                    //check permission after make a purchase
                                    val premiumPermission = permissions["Premium"]

                                    if (premiumPermission != null && premiumPermission.isActive) {
                                        val intent = Intent(
                                            this@ImagesSubscribeActivity,
                                            LoadActivity::class.java
                                        )
                                        startActivity(intent)
                                        // finishAffinity closes this activity and those below it
                                        // in the task, so Back cannot return to the paywall.
                                        finishAffinity()
                                    }
                                }

                                // Errors leave the screen as it is, so the user can press the
                                // button again.
                                override fun onError(error: QonversionError) {
                                }
                            })
                    }
                }
            })

        //go to terms page in browser
        mainText.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View) {
                    // Hands the policy address to whatever app handles a view intent.
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/privacy-policy"))
                    startActivity(browserIntent)
                }
            })

        //close screen
        cancel.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View) {
                    //check with what to go to application
                    if (intent.hasExtra("start")) {
                        // This local shadows the activity's intent only within the block; the
                        // check above reads the intent that launched the activity.
                        var intent = Intent(this@ImagesSubscribeActivity, MainActivity::class.java)
                        startActivity(intent)
                    }

                    //close
                    finish()
                }
            })

        // Each listener passes its own button and the selections index that matches its position.
        button1.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View) {
                    selectButton(button1, 0)
                }
            })

        button2.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View) {
                    selectButton(button2, 1)
                }
            })

        button3.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View) {
                    selectButton(button3, 2)
                }
            })

        button4.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View) {
                    selectButton(button4, 3)
                }
            })

        button5.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View) {
                    selectButton(button5, 4)
                }
            })

        button6.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View) {
                    selectButton(button6, 5)
                }
            })

        button7.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View) {
                    selectButton(button7, 6)
                }
            })

        button8.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View) {
                    selectButton(button8, 7)
                }
            })

        button9.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View) {
                    selectButton(button9, 8)
                }
            })

    }


    /**
     * Flips selections[id] between 0 and 1 and swaps the background to match, so a second tap
     * undoes the first; id must be 0..8 or the array access throws.
     */
    fun selectButton(button : Button, id : Int)
    {
        if (selections[id] == 0) {
            selections[id] = 1;
            button.setBackgroundResource(R.drawable.selected)
        }
        else
        {
            selections[id] = 0;
            button.setBackgroundResource(R.drawable.button_category)
        }
    }


    fun showNextPage() {
        // The increment comes first so the title lookup and the branches below see the new page.
        page++
        disableIndicators()
        title.text = titles[page]
        // Clearing the flags while resetting every background keeps the stored state and the look
        // in step.
        for (i in selections.indices) {
            selections[i] = 0
        }

        button1.setBackgroundResource(R.drawable.button_category);
        button2.setBackgroundResource(R.drawable.button_category);
        button3.setBackgroundResource(R.drawable.button_category);
        button4.setBackgroundResource(R.drawable.button_category);
        button5.setBackgroundResource(R.drawable.button_category);
        button6.setBackgroundResource(R.drawable.button_category);
        button7.setBackgroundResource(R.drawable.button_category);
        button8.setBackgroundResource(R.drawable.button_category);
        button9.setBackgroundResource(R.drawable.button_category);

        // A page outside 0..3 would already have failed at titles[page] above, so only these four
        // cases occur.
        if (page == 0)
        {
            indicator1.setImageResource(R.drawable.indicator1)
            continueButton.text = "Continue"
            imageTop.setImageResource(R.drawable.pic1)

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
        else if (page == 1)
        {
            indicator2.setImageResource(R.drawable.indicator1)
            continueButton.text = "Continue"
            imageTop.setImageResource(R.drawable.pic2)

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
        else if (page == 2)
        {
            indicator3.setImageResource(R.drawable.indicator1)
            continueButton.text = "Continue"
            imageTop.setImageResource(R.drawable.pic3)

            button1.text = "Anime"
            button2.text = "Boy"
            button3.text = "Fnaf"
            button4.text = "Girl"
            button5.text = "Invisible"
            // Page 2 shows five options: the sixth is blanked and made unclickable and the last
            // three are hidden. Nothing restores them, since pages only move forward in this
            // activity.
            button6.text = ""
            button6.isClickable = false

            // This replaces the category drawable set above with a plain transparent background.
            button6.setBackgroundColor(resources.getColor(android.R.color.transparent))
            button7.visibility = View.GONE
            button8.visibility = View.GONE
            button9.visibility = View.GONE
        }
        else if (page == 3)
        {
            indicator4.setImageResource(R.drawable.indicator1)
            continueButton.text = "Start for free"
            // The last page hides the whole option table and shows the disclosure text that
            // onBillingInitialized wrote.
            table.visibility = View.GONE
            mainText.visibility = View.VISIBLE
            imageTop.setImageResource(R.drawable.pic4)
        }
    }


    fun disableIndicators()
    {
        // Draws all four indicators as inactive.
        indicator1.setImageResource(R.drawable.indicator0)
        indicator2.setImageResource(R.drawable.indicator0)
        indicator3.setImageResource(R.drawable.indicator0)
        indicator4.setImageResource(R.drawable.indicator0)
    }

    override fun onBillingInitialized() {
        // Refreshes owned purchases; the result is not read in this method.
        mBillingProcessor.loadOwnedPurchasesFromGoogle()



        // Set to a fixed text that is then interpolated into the disclosure below.
        price = "29.99 $"


        // Written only when billing becomes ready; until then mainText keeps whatever text the
        // layout gives it.
        mainText.text = "After the trial period expires the subscription will be automatically renewed, and from you will be charged $price for week, until you cancel your subscription. You can unsubscribe anytime. \n Read the privacy policy"

    }

    /**
     * Purchases go through Qonversion in the continue handler, so these processor callbacks do
     * nothing.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {

    }

    override fun onPurchaseHistoryRestored() {

    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {

    }

    override fun onDestroy() {
        // Releases the processor only if onCreate got far enough to create it.
        if (this::mBillingProcessor.isInitialized) {
            mBillingProcessor.release()
        }
        super.onDestroy()
    }
}
