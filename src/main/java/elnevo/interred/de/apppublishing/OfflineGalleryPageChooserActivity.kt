/*
 * Lets the reader jump to a page of a downloaded issue from a grid. onCreate wires the toolbar,
 * the grid, the tap handler and the segment switch, then starts one fetch. handleFetchedJson fills
 * the page list and the ressort lists, and the adapter gets both together, so the switch only
 * flips its mode. In ressort mode a tap is mapped through ressortPositions back to a page index,
 * so the caller receives a page position either way.
 */
package elnevo.interred.de.apppublishing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.RadioGroup

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import elnevo.interred.de.apppublishing.adapter.OfflineGalleryPageChooserAdapter
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.ItemClickSupport

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.ResponseObject

/**
 * Shows the pages of a downloaded issue (extra "URL", its page list in the local content table),
 * or only the first page of each ressort. A tap ends it with RESULT_OK and the tapped page's
 * position in the issue as "recycler_position".
 */
class OfflineGalleryPageChooserActivity : BaseActivity() {
    private val PAGES_LOADER_ID = 2212
    private var url = ""
    private val pages = ArrayList<DataObjectRefactored>()
    private val ressorts = ArrayList<DataObjectRefactored>()
    /**
     * Parallel to ressorts: entry i is the index in pages of ressort i's first page.
     */
    private val ressortPositions = ArrayList<Int>()
    /**
     * Starts true, so the grid shows pages until the segment switch says otherwise.
     */
    private var showPages = true
    private val adapter = OfflineGalleryPageChooserAdapter(ArrayList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.offline_gallery_page_chooser_activity)

        url = intent?.extras?.getString("URL", "") ?: ""

        setSupportActionBar(findViewById<Toolbar>(R.id.page_chooser_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val recycler = findViewById<RecyclerView>(R.id.page_chooser_recycler)
        // Four columns on tablets, two on phones.
        recycler.layoutManager = GridLayoutManager(this, if (isTablet) 4 else 2)
        recycler.adapter = adapter
        ItemClickSupport.addTo(recycler).setOnItemClickListener { _, position, _ ->
            if (position >= 0) {
                val result = Intent()
                // Example: section titles A, A, B, B, C give ressortPositions 0, 2, 4, so tapping
                // the second ressort tile returns 2.
                result.putExtra("recycler_position", if (showPages) position else ressortPositions[position])
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        }

        findViewById<RadioGroup>(R.id.page_chooser_segmented_group).setOnCheckedChangeListener { _, checkedId ->
            showPages = checkedId == R.id.page_chooser_pages_button
            // Only the mode changes; the lists from the last fetch are reused and no new request
            // is made.
            adapter.setData(showPages)
        }

        // With no URL nothing is fetched and the grid stays empty.
        if (url != "") {
            fetchJson(url, PAGES_LOADER_ID, 0, 1, false)
        }
    }

    override fun handleFetchedJson(url: String?, id: Int, loadType: Int, result: Any?) {
        // Answers for other loaders, or results of another class, are ignored.
        if (id != PAGES_LOADER_ID || result !is ResponseObject) {
            return
        }
        // Without an object of that type, or without children, the lists keep what they held.
        val children = AppUtils.getDataObjectByType(result.dataObject, 44)?.children ?: return

        // Cleared before refilling, so a repeated delivery replaces the lists instead of appending
        // to them.
        pages.clear()
        ressorts.clear()
        ressortPositions.clear()
        pages.addAll(children)

        // A ressort starts at each page whose section title differs from the one before it.
        var lastRessort: String? = null
        for ((position, page) in children.withIndex()) {
            val ressort = page.content?.text
            // The position check makes the first page a ressort even when its title is null, since
            // null equals the initial lastRessort.
            if (position == 0 || ressort != lastRessort) {
                ressorts.add(page)
                ressortPositions.add(position)
            }
            lastRessort = ressort
        }

        adapter.setData(pages, ressorts, showPages)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun finish() {
        // The slide animation runs on every finish, after a tap as well as from the Up button.
        super.finish()
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
    }
}
