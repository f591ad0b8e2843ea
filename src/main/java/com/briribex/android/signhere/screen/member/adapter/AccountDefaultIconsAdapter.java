/*
 * Shows the default account icons as circular images loaded from each bean's 100-size URL, and
 * posts the tapped icon's bean on the event bus under the key "Default_icon_reset". The adapter
 * keeps the same list object passed to its constructor, and replaceIcons clears and refills that
 * list in place, so it must be a mutable list. Each holder remembers the bean last bound to it,
 * and its click handler reads that field at click time.
 */
package com.briribex.android.signhere.screen.member.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.briribex.android.signhere.R;
import com.briribex.android.signhere.net.responses.DefaultIconBean;
import com.briribex.android.signhere.utils.eventbus.EventBusUtils;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;
import com.briribex.android.signhere.utils.glide.GlideApp;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import kotlin.Unit;

public class AccountDefaultIconsAdapter extends RecyclerView.Adapter<AccountDefaultIconsAdapter.ViewHolder>{

    private final List<DefaultIconBean> defaultIcons;

    public AccountDefaultIconsAdapter(List<DefaultIconBean> defaultIcons) {
        this.defaultIcons = defaultIcons;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
        // Uses the holder's current adapter position rather than the i argument to pick the item.
        DefaultIconBean bean = defaultIcons.get(holder.getAdapterPosition());
        // The click handler is set up once in the constructor, so storing the bean here makes a
        // recycled holder post the item it shows now.
        holder.setBean(bean);
        String icon100 = bean.getUrl100();
        // The signature is the URL itself, so a cached image is reused only for the same URL; the
        // logo shows while loading and again if loading fails.
        GlideApp.with(holder.iconView).asDrawable()
                .load(icon100)
                .signature(new ObjectKey(icon100))
                .placeholder(com.briribex.android.signhere.R.drawable.intl_logo)
                .error(com.briribex.android.signhere.R.drawable.intl_logo)
                .override(holder.iconView.getMeasuredWidth(), holder.iconView.getMeasuredHeight())
                .into(holder.iconView);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account_default_icon, parent, false);
        return new ViewHolder(itemView);
    }

    /**
     * Calls no notify method, so the new icons appear only once the caller notifies the adapter.
     */
    public synchronized void replaceIcons(List<DefaultIconBean> icons) {
        defaultIcons.clear();
        defaultIcons.addAll(icons);
    }

    @Override
    public int getItemCount() {
        return defaultIcons.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView iconView;
        private DefaultIconBean bean;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.default_icon);
            ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(iconView, 600L), view -> {
                // Posts null if tapped before the first bind, since bean starts unset.
                EventBusUtils.getInstance().postEvent("Default_icon_reset", bean);
                return Unit.INSTANCE;
            });
        }

        public void setBean(DefaultIconBean bean) {
            this.bean = bean;
        }

    }

}
