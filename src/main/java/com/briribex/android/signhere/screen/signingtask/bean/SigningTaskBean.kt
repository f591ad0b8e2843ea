/*
 * Describes one signer of a task: contact details, display color, list position and an optional
 * SignerBean. Instances sort by ascending index.
 */
package com.briribex.android.signhere.screen.signingtask.bean

import android.text.TextUtils
import com.briribex.android.signhere.net.responses.SignerBean

class SigningTaskBean() : Comparable<SigningTaskBean> {
        var email: String? = ""
        var name: String? = ""
        /**
         * Stays empty when the no-argument constructor is used; only the full constructor builds a
         * tag.
         */
        var tag: String = ""
        var index: Int = 0
        var color: Int = 0
        var signers: SignerBean? = null

        /** A signer of a task already sent, who has been sent the document or signed: kept in place. */
        val isDraft: Boolean get() = signers?.isSendOrDone == true

        constructor(
                index: Int,
                email: String?,
                name: String?,
                color: Int,
                signers: SignerBean?
        ) : this() {
                this.index = index
                this.name = name
                this.email = email
                this.color = color
                this.signers = signers
                // Uses the email, or the name when the email is null or empty, plus "-" and
                // System.nanoTime(), so equal contacts still get distinct tags. For example, email
                // "" and name "Ann" give "Ann-" followed by the nanos. A null name in that case
                // becomes "null-…" through Kotlin's String?.plus.
                tag = if(TextUtils.isEmpty(email)) {
                        name
                }else {
                        email
                }+"-"+System.nanoTime()
        }

        /**
         * Leaves signers null, so isDraft is false for beans built here.
         */
        constructor(index: Int, email: String?, name: String?, color: Int) : this(
                index,
                email,
                name,
                color,
                null
        )

        /**
         * Only index is compared, so two beans with equal index compare as 0 whatever their
         * contact data.
         */
        override fun compareTo(o: SigningTaskBean): Int {
                return when {
                        index < o.index -> {
                                -1
                        }
                        index > o.index -> {
                                1
                        }
                        else -> {
                                0
                        }
                }
        }
}
