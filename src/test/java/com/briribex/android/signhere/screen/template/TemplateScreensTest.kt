/*
 * Drives the template screens against the backend rule's server, using their own clicks, dialogs
 * and refreshes rather than calling their presenters. Each test first seeds tags and templates
 * through `ApiService`, then opens a screen with Robolectric and acts on it. It polls with
 * `waitFor` until the asynchronous replies land, then checks the screen and the server's state.
 * Dialogs are shown by idling the main looper after a click and are found as the single
 * `DialogFragment` in the relevant fragment manager. Lists are measured and laid out by hand so
 * that their view holders exist before items are read or clicked.
 */
package com.briribex.android.signhere.screen.template

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.SignedUpOnServer
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.requestbody.ReqCreateTemplateBody
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.screen.template.activity.ManageTemplateActivity
import com.briribex.android.signhere.screen.template.activity.TemplateActivity
import com.briribex.android.signhere.screen.template.activity.TemplateManageTagActivity
import com.briribex.android.signhere.screen.template.fragment.BottomSheetTagSelectFragment
import com.briribex.android.signhere.screen.template.fragment.TemplateFragment
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.waitFor
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/**
 * The template screens against the backend stand-in, through their own calls: the templates of a
 * tag, deleting one, adding a tag, and the template screen's tabs and lists following a rename,
 * a tagging and the managing of tags.
 */
@RunWith(RobolectricTestRunner::class)
class TemplateScreensTest {
    /**
     * Gives each test a signed-up user on the server, which the `ApiService` calls below act as.
     */
    @get:Rule
    val backend = SignedUpOnServer()

    @Before
    fun start() {
        // Each test runs with this account set to the "pro" user type before any screen opens.
        backend.server.setUserType("ann@example.org", "pro")
    }

    /**
     * Every template on the server by file name, read from page 1 at 50 per page. It is a set, so
     * order is not compared.
     */
    private fun serverTemplates() =
        ApiService.getService().templates(null, null, 1, 50).blockingFirst().map { it.file_name }.toSet()

    /** The pull-down gesture: the screen's own refresh listener, as the layout calls it at the end of a pull. */
    private fun pullToRefresh(layout: SmartRefreshLayout) {
        // Reads the layout's private listener field by reflection and calls it as a finished pull
        // would. This depends on the library keeping that field name.
        val listener = SmartRefreshLayout::class.java.getDeclaredField("mRefreshListener").apply { isAccessible = true }
        (listener.get(layout) as OnRefreshListener).onRefresh(layout)
    }

    @Test
    fun theTemplatesOfATagShowAndASelectedOneIsDeleted() {
        // Seeds three templates: flat.pdf under Lease, shop.pdf under both tags, and offer.pdf
        // under Sales only. Two of them belong to Lease.
        ApiService.addTemplateTag("Lease").blockingFirst()
        ApiService.addTemplateTag("Sales").blockingFirst()
        ApiService.createTemplate(ReqCreateTemplateBody(0, "flat.pdf", listOf("Lease"), null)).blockingFirst()
        ApiService.createTemplate(ReqCreateTemplateBody(0, "shop.pdf", listOf("Lease", "Sales"), null)).blockingFirst()
        ApiService.createTemplate(ReqCreateTemplateBody(0, "offer.pdf", listOf("Sales"), null)).blockingFirst()

        // An empty list is placed under this key before launch, so the items counted below come
        // from the refresh.
        ActivityDataHolder.instance.put("ManageTemplateActivity_datas", mutableListOf<SignTaskBean>())
        val intent = Intent(RuntimeEnvironment.getApplication(), ManageTemplateActivity::class.java)
            .putExtra("templateTag", "Lease")
        val activity = Robolectric.buildActivity(ManageTemplateActivity::class.java, intent).setup().get()
        pullToRefresh(activity.findViewById(R.id.id_template_manage_refresh))
        val list = activity.findViewById<RecyclerView>(R.id.id_template_manage_list)
        waitFor("the Lease templates") { list.adapter!!.itemCount == 2 }
        // A RecyclerView creates its view holders only after measure and layout, and the lookups
        // below need them.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Titles are read in adapter order but compared as a set, since the server's order is not
        // fixed.
        val names = (0 until 2).map { (list.findViewHolderForAdapterPosition(it)!!.itemView
            .findViewById<android.widget.TextView>(R.id.id_base_template_item_title)).text.toString() }
        assertEquals(setOf("flat.pdf", "shop.pdf"), names.toSet())

        // Selects flat.pdf by its own position, whichever row it landed in.
        list.findViewHolderForAdapterPosition(names.indexOf("flat.pdf"))!!.itemView.performClick()
        activity.findViewById<Button>(R.id.id_template_manage_delete).performClick()
        // Lets the delete confirmation's fragment transaction run, so its dialog exists.
        shadowOf(Looper.getMainLooper()).idle()
        val warning = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        (warning.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the deletion") { list.adapter!!.itemCount == 1 }
        // Only flat.pdf is gone. offer.pdf was never in the Lease list but must still be on the
        // server.
        assertEquals(setOf("shop.pdf", "offer.pdf"), serverTemplates())
    }

    @Test
    fun aTagAddedOnTheManageTagsScreenIsOnTheServer() {
        val activity = Robolectric.buildActivity(TemplateManageTagActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.id_manage_template_tag_add).performClick()
        // Runs the pending transaction that shows the tag-name dialog.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog!!
        dialog.findViewById<EditText>(R.id.input_field).setText("Lease")
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.id_manage_template_tag_list)
        waitFor("the new tag") { list.adapter!!.itemCount == 1 }
        // The server must hold exactly the one tag typed into the dialog.
        assertEquals(listOf("Lease"), ApiService.getService().templateTags().blockingFirst())
    }

    @Test
    fun theTagTabsAndTheTemplateListsRefreshAfterARenameATaggingAndManagingTags() {
        ApiService.addTemplateTag("Lease").blockingFirst()
        // The template starts with no tags, so only the All tab lists it.
        ApiService.createTemplate(ReqCreateTemplateBody(0, "flat.pdf", listOf(), null)).blockingFirst()
        // `visible()` attaches the window so the pager and tab strip lay out their pages.
        val activity = Robolectric.buildActivity(TemplateActivity::class.java).setup().visible().get()
        val pager = activity.findViewById<androidx.viewpager.widget.ViewPager>(R.id.id_tp_template_viewpager)
        // Re-reads the tab strip on each call. The SmartTabLayout's first child holds one TextView
        // per tab.
        val tabs = {
            val strip = activity.findViewById<SmartTabLayout>(R.id.id_tp_template_tab).getChildAt(0) as android.view.ViewGroup
            (0 until strip.childCount).map { (strip.getChildAt(it) as android.widget.TextView).text.toString() }
        }
        // Null while the pager has not yet created that page.
        val page = { i: Int -> (pager.adapter as FragmentStatePagerItemAdapter).getPage(i) as TemplateFragment? }
        // Empty when the page or its adapter is not there yet, so `waitFor` can keep polling
        // instead of throwing.
        val names = { i: Int -> page(i)?.templateListAdapter?.items?.map { it.file_name }.orEmpty() }
        // A list takes a new refresh once its last one has settled.
        val settled = { page(0)!!.requireView().findViewById<SmartRefreshLayout>(R.id.id_base_template_refresh).state == RefreshState.None }
        waitFor("the templates") { tabs() == listOf("All", "Lease") && names(0) == listOf("flat.pdf") && settled() }
        // Page 1 is the Lease tab, which is empty while the template has no tag.
        assertEquals(emptyList<String>(), names(1))

        // Each template's menu: rename, then a tag, chosen on the tag sheet.
        val list = page(0)!!.requireView().findViewById<RecyclerView>(R.id.id_base_template_recycler)
        // Lays the list out again on each call, because a refresh replaces its rows. It then opens
        // the first row's more menu and returns the popup Robolectric last showed.
        val menu = {
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.id_base_template_item_more).performClick()
            ShadowPopupMenu.getLatestPopupMenu().menu
        }
        menu().performIdentifierAction(R.id.id_rename, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // The rename dialog belongs to the page fragment's child manager, not the activity's.
        val rename = page(0)!!.childFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog as AlertDialog
        rename.findViewById<EditText>(R.id.input_field)!!.setText("house.pdf")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the renamed template") { names(0) == listOf("house.pdf") && settled() }

        // Waiting for `settled` at 188 lets this second action's refresh run instead of being
        // dropped.
        menu().performIdentifierAction(R.id.id_category, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = page(0)!!.childFragmentManager.fragments.filterIsInstance<BottomSheetTagSelectFragment>().single()
        val tagList = sheet.dialog!!.findViewById<RecyclerView>(R.id.id_bottom_template_tag_list)
        tagList.measure(0, 0); tagList.layout(0, 0, 1000, 1000)
        // Picks the first tag on the sheet, Lease, the only tag there is.
        tagList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        sheet.dialog!!.findViewById<android.view.View>(R.id.id_bottom_template_tag_apply).performClick()
        // Tagging makes the template appear on the Lease page as well.
        waitFor("the tagged template on its tag's page") { names(1) == listOf("house.pdf") }

        // Managing tags: a tag added there is a tab once that screen closes.
        activity.findViewById<android.view.View>(R.id.id_tp_template_manage).performClick()
        // The intent the manage button recorded. The controller is kept so the screen's lifecycle
        // can be stepped below.
        val managing = Robolectric.buildActivity(TemplateManageTagActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val manage = managing.get()
        manage.findViewById<Button>(R.id.id_manage_template_tag_add).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val add = manage.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog as AlertDialog
        add.findViewById<EditText>(R.id.input_field)!!.setText("Sales")
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the new tag") { manage.findViewById<RecyclerView>(R.id.id_manage_template_tag_list).adapter!!.itemCount == 2 }
        // `finish()` alone does not move a Robolectric activity through its lifecycle, so the
        // controller drives it to destroyed. The template screen then sees the managing screen
        // close.
        manage.finish()
        managing.pause().stop().destroy()
        waitFor("the new tab") { tabs() == listOf("All", "Lease", "Sales") }
    }
}
