/*
 * Holds the search field and the two tabs, and passes each non-blank keyword, trimmed, to the
 * SearchChildFragment in the container. The child reads the chosen kind back through isSignerPage.
 * A search runs when the keyboard's search action is pressed or when a tab is selected. Switching
 * tabs first refreshes the child's empty state, then searches again with the current text.
 */
package com.briribex.android.signhere.screen.main.fragment.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseFragment
import com.google.android.material.tabs.TabLayout

/**
 * Task search: a keyword field and two tabs, by file name or by signer (the signer page); the
 * results are shown by the SearchChildFragment below them.
 */
class SearchFragment : BaseFragment() {

    /**
     * false stands for the file-name tab, the first one added.
     */
    private var signerPage = false

    /** Whether the search is by signer rather than by file name. */
    fun isSignerPage(): Boolean = signerPage

    private val childFragment: SearchChildFragment?
        get() = childFragmentManager.findFragmentById(R.id.id_search_container) as SearchChildFragment?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The null check keeps a child the fragment manager restored after recreation instead of
        // replacing it. commitNow makes the child findable at once for the listeners below.
        if (childFragment == null) {
            childFragmentManager.beginTransaction().replace(R.id.id_search_container, SearchChildFragment()).commitNow()
        }

        val keywordEdit = view.findViewById<EditText>(R.id.id_search_edit)
        // Returning true consumes the search action; other actions fall through to the editor's
        // default handling.
        keywordEdit.setOnEditorActionListener { edit, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(edit.text.toString())
                true
            } else {
                false
            }
        }

        view.findViewById<TabLayout>(R.id.id_search_tablayout).apply {
            addTab(newTab().setText(R.string.search_by_file_name))
            addTab(newTab().setText(R.string.search_by_signer))
            // The tabs are added before this listener, so the automatic selection of the first tab
            // fires no callback and the false default stands until a tab is picked.
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Position 1 is the signer tab because of the order of the addTab calls above.
                    signerPage = tab.position == 1
                    childFragment?.refreshEmptyState()
                    search(keywordEdit.text.toString())
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}

                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        }
    }

    private fun search(keyword: String) {
        // A blank keyword leaves the current results as they are, also when tabs are switched.
        if (keyword.isBlank()) return
        childFragment?.onKeywordChanged(keyword.trim())
    }
}
