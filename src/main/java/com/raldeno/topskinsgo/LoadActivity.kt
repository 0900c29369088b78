/*
 * Runs a loading screen that reads six values from the root of the Firebase Realtime Database one
 * after another, then downloads a JSON document, stores everything in the "Settings" shared
 * preferences and opens the next screen. Each read's callback starts the next read and passes
 * along every value gathered so far. The reads therefore run in the fixed order count, showButton,
 * showTime, description, buttonText, subscribeType. The last step checks the "Premium" permission
 * through Qonversion and uses it to pick the main screen or one of three subscribe screens.
 */
package com.raldeno.topskinsgo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.anjlab.android.iab.v3.BillingProcessor
import com.github.kittinunf.fuel.Fuel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.qonversion.android.sdk.Qonversion
import com.qonversion.android.sdk.QonversionError
import com.qonversion.android.sdk.QonversionPermissionsCallback
import com.qonversion.android.sdk.dto.QPermission
import org.json.JSONObject

class LoadActivity : AppCompatActivity() {
    private var mBillingProcessor: BillingProcessor? = null
    lateinit var database: FirebaseDatabase
    /**
     * Root reference of the database. Every step of the chain reads a direct child of it, so it
     * must be set in onCreate before enableCloseButton or any later step is called.
     */
    lateinit var myRef: DatabaseReference
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_load)
        database = Firebase.database
        myRef = database.reference
        val contentCount = myRef.child("count")
        // Each listener reads its node once and is then removed, so a later change to a node does
        // not run the chain again or keep this screen alive after it finishes.
        contentCount.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Reads the count node as Int and hands it to enableCloseButton, which starts the
                // second read of the chain.
                val num = dataSnapshot.getValue(object : GenericTypeIndicator<Int>(){})
                enableCloseButton(num!!)
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * Second step. The contentCount read before is carried forward, and the showButton value read
     * here becomes the enable argument of closeShowTime.
     */
    fun enableCloseButton(contentCount: Int){
        val showButton = myRef.child("showButton")
        showButton.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val num = dataSnapshot.getValue(object : GenericTypeIndicator<Int>(){})
                closeShowTime(contentCount, num!!)
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }
    /**
     * Third step. The showTime value is passed on as time; because names shift at each step,
     * showButton's value travels as enable from here down to loadActivity.
     */
    fun closeShowTime(contentCount: Int, enable: Int){
        val showTime = myRef.child("showTime")
        showTime.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val num = dataSnapshot.getValue(object : GenericTypeIndicator<Int>(){})
                loadDescriptionText(contentCount, enable, num!!)
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        })

    }

    /**
     * Fourth step. The description node is read as a String rather than an Int and is appended to
     * the values collected so far.
     */
    fun loadDescriptionText(contentCount: Int, enable: Int, time: Int){
        val description = myRef.child("description")
        description.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val text = dataSnapshot.getValue(object : GenericTypeIndicator<String>(){})
                loadButtonText(contentCount, enable, time, text!!)
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        })

    }
    /**
     * Fifth step. It reads buttonText as a String and passes all five values to
     * getSubscribeScreen.
     */
    fun loadButtonText(contentCount: Int, enable: Int, time: Int, description: String){
        val buttonText = myRef.child("buttonText")
        buttonText.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val text = dataSnapshot.getValue(object : GenericTypeIndicator<String>(){})
                getSubscribeScreen(contentCount, enable, time, description, text!!)
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    /**
     * Last read. The subscribeType number is not used until after the permission check, where it
     * chooses which subscribe screen opens.
     */
    fun getSubscribeScreen(contentCount: Int, enable: Int, time: Int, description: String, buttonText: String){
        val subscribeType = myRef.child("subscribeType")
        subscribeType.addListenerForSingleValueEvent(object: ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val number = dataSnapshot.getValue(object : GenericTypeIndicator<Int>(){})
                loadActivity(contentCount, enable, time, description, buttonText, number!!)
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }

        })
    }

    // Stores the remote config and settings, then opens the main or a subscribe screen
    fun loadActivity(contentCount: Int, enable: Int, time: Int, description: String, buttonText: String, subscribeType: Int){
        // Fuel calls this lambda once the download ends. The body bytes are decoded as a string
        // and must parse as a JSON object; otherwise the exception lands in the catch, no
        // preference is written and no screen is opened.
        Fuel.get("https://firebasestorage.googleapis.com/v0/b/sample-bucket.example/o/info.json?alt=media").response{_, response, _ ->
            try{
                val string = String(response.data)
                val obj = JSONObject(string)
                // Each value is saved with its own edit and apply. Apply updates the in-memory
                // preferences at once and writes to disk later, so later reads in the same process
                // see the new values right away.
                val sPref = getSharedPreferences("Settings", Context.MODE_PRIVATE);
                // The stored json is the object serialised again by JSONObject, not the raw
                // response text.
                sPref.edit()
                    .putString("json", obj.toString())
                    .apply()
                sPref.edit()
                    .putInt("count", contentCount)
                    .apply()
                sPref.edit()
                    .putInt("enable", enable)
                    .apply()
                sPref.edit()
                    .putInt("time", time)
                    .apply()
                sPref.edit()
                    .putString("description", description)
                    .apply()
                sPref.edit()
                    .putString("buttonText", buttonText)
                    .apply()
                sPref.edit()
                    .putInt("subscribeType", subscribeType)
                    .apply()
                // The permission check starts only after all keys are stored, so whichever screen
                // opens next can already read them. onError has an empty body, so a failed check
                // opens no screen.
                Qonversion.checkPermissions( object : QonversionPermissionsCallback {
                    override fun onSuccess(permissions: Map<String, QPermission>) {
                        // Only the entry keyed "Premium" counts, and a missing entry is handled
                        // like an inactive one.
                        val permission = permissions["Premium"]
                        if (permission != null && permission.isActive) {
                            sPref.edit()
                                .putBoolean("subscribed", true)
                                .apply()
                            val mainIntent = Intent(this@LoadActivity, MainActivity::class.java)
                            startActivity(mainIntent)
                            // Finishing removes the loading screen from the back stack, so going
                            // back does not return to it.
                            finish()
                        } else {
                            sPref.edit()
                                .putBoolean("subscribed", false)
                                .apply()
                            // Worked example: subscribeType 2 opens ImagesSubscribeActivity, 3
                            // opens VideoSubscribeActivity, and 1 or any other value keeps
                            // SubscribeActivity.
                            var mainIntent = Intent(this@LoadActivity, SubscribeActivity::class.java)
                            if (subscribeType == 2){
                                mainIntent = Intent(this@LoadActivity, ImagesSubscribeActivity::class.java)
                            }
                            if (subscribeType == 3){
                                mainIntent = Intent(this@LoadActivity, VideoSubscribeActivity::class.java)
                            }
                            // Only the subscribe screens get the start extra; the intent for the
                            // main screen does not carry it.
                            mainIntent.putExtra("start", true)
                            startActivity(mainIntent)
                            finish()
                        }
                    }
                    override fun onError(error: QonversionError) {}
                })
            }
            catch (e: Exception){
                // The toast is posted through runOnUiThread so it is shown on the main thread
                // whichever thread runs the Fuel callback.
                runOnUiThread{
                    Toast.makeText(this@LoadActivity, "Error! Check Internet connection and restart app", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
