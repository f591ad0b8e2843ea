/*
 * Binds search results to rows and bolds the keyword in the searched field. updateData swaps the
 * list, the keyword and the page kind together and redraws every row. The keyword is matched
 * without regard to case under Locale.ROOT, and only its first occurrence is bolded. A null or
 * empty keyword leaves the text plain.
 */
package com.briribex.android.signhere.screen.main.fragment.search

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.screen.main.MoreInformationActivity
import java.util.Locale

/**
 * The search results: each task's file name and signers, with the keyword in bold in the field
 * that was searched (the signers on the signer page, else the file name). A tap opens the task's
 * details.
 */
class SearchAdapter(
    private var signTaskBeans: List<SignTaskBean>,
    private var keyword: String?,
    private var isSignerPage: Boolean
) : RecyclerView.Adapter<SearchAdapter.ViewHolder>() {

    fun updateData(signTaskBeans: List<SignTaskBean>, keyword: String?, isSignerPage: Boolean) {
        this.signTaskBeans = signTaskBeans
        this.keyword = keyword
        this.isSignerPage = isSignerPage
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val fileName: TextView = itemView.findViewById(R.id.id_search_file_name)
        val signers: TextView = itemView.findViewById(R.id.id_search_signers)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = signTaskBeans[position]
        // A signer with neither name nor e-mail adds an empty part, so the joined text can hold ",
        // , ".
        val signers = bean.detail.orEmpty().joinToString(", ") { it.getNameOrEmail() ?: "" }
        // On the signer page file_name is set as it stands, even if null; the file-name page uses
        // orEmpty before highlighting.
        holder.fileName.text = if (isSignerPage) bean.file_name else highlight(bean.file_name.orEmpty())
        holder.signers.text = if (isSignerPage) highlight(signers) else signers
        // The listener is set again on each bind, so a recycled row opens the bean it now shows.
        holder.itemView.setOnClickListener { MoreInformationActivity.onToPage(it.context, bean) }
    }

    private fun highlight(text: String): CharSequence {
        val word = keyword?.lowercase(Locale.ROOT)
        if (word.isNullOrEmpty()) return text
        // Keyword "Plan" in "Q1 plan.pdf": both are lowercased, start is 3, and characters 3 to 6
        // are bolded in the text with its original case.
        val start = text.lowercase(Locale.ROOT).indexOf(word)
        if (start < 0) return text
        return SpannableString(text).apply {
            setSpan(StyleSpan(Typeface.BOLD), start, start + word.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    override fun getItemCount(): Int = signTaskBeans.size
}
