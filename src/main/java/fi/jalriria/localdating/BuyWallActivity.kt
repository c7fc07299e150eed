package fi.jalriria.localdating

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.ui.BuyWallContract

/**
 * Shows the buy wall chosen by the application (MainApplication.createBuyWallFragment) on its own
 * screen. The buy wall sets the result: RESULT_OK after a purchase, RESULT_CANCELED otherwise,
 * also when the user leaves with back or up.
 */
class BuyWallActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_wall)
        setSupportActionBar(findViewById<Toolbar>(R.id.buy_wall_toolbar))

        // After a recreation the fragment manager has restored the buy wall already.
        val buyWall = supportFragmentManager.findFragmentById(R.id.buy_wall_container)
            ?: (application as MainApplication).createBuyWallFragment().also {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.buy_wall_container, it)
                    .commitNow()
            }
        // The toolbar follows the buy wall. This screen has no navigation drawer.
        (buyWall as? BuyWallContract)?.getToolbarDetails()?.let { config ->
            supportActionBar?.title = config.title
            supportActionBar?.subtitle = config.subtitle
            supportActionBar?.setDisplayHomeAsUpEnabled(config.shouldCreateBackButton)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        fun newIntent(context: Context): Intent = Intent(context, BuyWallActivity::class.java)
    }
}
