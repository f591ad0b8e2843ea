/*
 * Lists the distinct people who own widgets on one page, each with a name label and a round
 * avatar. setWidgetInfos rebuilds two parallel lists: the name is the widget's name, or its email
 * when the name is empty, and a widget whose name was already seen is dropped. Each avatar is
 * loaded through Glide after a post to the view, and the placeholder drawable depends on whether
 * the mode is GUEST_SIGN.
 */
package com.briribex.android.signhere.screen.signreader.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.utils.glide.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.briribex.sdkwrapper.SignHereMode;
import com.briribex.sdkwrapper.WidgetInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class OverViewUserRecyclerViewAdapter extends RecyclerView.Adapter<OverViewUserRecyclerViewAdapter.OverViewUserRecyclerHolderView> {

    /**
     * names and avatars are parallel lists: the same index always means the same person. Only
     * setWidgetInfos changes them, and it adds to both together.
     */
    private final List<String> names = new ArrayList<>();
    private final List<String> avatars = new ArrayList<>();
    private SignHereMode mode;

    public SignHereMode getMode() {
        return mode;
    }

    @Override
    public void onBindViewHolder(@NonNull OverViewUserRecyclerViewAdapter.OverViewUserRecyclerHolderView holder, int position) {
        holder.nameText.setText(names.get(holder.getAdapterPosition()));
        holder.bindAvatar(avatars.get(holder.getAdapterPosition()));
    }

    @NonNull
    @Override
    public OverViewUserRecyclerViewAdapter.OverViewUserRecyclerHolderView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.layout_item_sign_all_pages_user, null);
        return new OverViewUserRecyclerViewAdapter.OverViewUserRecyclerHolderView(view, this);
    }

    public void setMode(SignHereMode mode) {
        this.mode = mode;
    }

    public void setWidgetInfos(List<WidgetInfo> widgetInfos) {
        names.clear();
        avatars.clear();
        for (WidgetInfo widgetInfo : widgetInfos) {
            String name;
            if (TextUtils.isEmpty(widgetInfo.getName())) {
                name = widgetInfo.getEmail();
            } else {
                name = widgetInfo.getName();
            }
            // Keeps the first widget for each name. For example, widgets named "A", "" with email
            // "e", and "A" give names ["A", "e"] and the avatars of the first two widgets.
            if (!names.contains(name)) {
                names.add(name);
                avatars.add(widgetInfo.getAvatarUrl());
            }
        }
        // Both lists were rebuilt from scratch, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    public static class OverViewUserRecyclerHolderView extends RecyclerView.ViewHolder {

        public TextView nameText;
        public CircleImageView avatarView;
        private OverViewUserRecyclerViewAdapter adapter;

        public OverViewUserRecyclerHolderView(@NonNull View itemView, OverViewUserRecyclerViewAdapter adapter) {
            super(itemView);

            this.adapter = adapter;
            nameText = itemView.findViewById(R.id.user_text);
            avatarView = itemView.findViewById(R.id.user_avatar_image);
        }

        public void bindAvatar(String avatar) {
            // The mode is read from the owning adapter when the row binds, so setMode must come
            // before binding for the right placeholder to appear.
            if (adapter.getMode() == SignHereMode.GUEST_SIGN) {
                // The posted runnable reads the measured width and height for override when it
                // runs, rather than at bind time.
                avatarView.post(() -> {
                    // A null or empty URL shows the placeholder drawable directly, with no URL
                    // request.
                    if (TextUtils.isEmpty(avatar)) {
                        GlideApp.with(avatarView)
                                .load(R.drawable.avatar_signer_placeholder)
                                .into(avatarView);
                    } else {
                        GlideApp.with(avatarView)
                                .asBitmap()
                                .load(avatar)
                                .signature(new ObjectKey(avatar))
                                .placeholder(R.drawable.avatar_signer_placeholder)
                                .error(R.drawable.avatar_signer_placeholder)
                                .override(avatarView.getMeasuredWidth(), avatarView.getMeasuredHeight())
                                .into(avatarView);
                    }
                });
            } else {
                // This branch matches the guest branch except that it uses a different placeholder
                // drawable.
                avatarView.post(() -> {
                    if (TextUtils.isEmpty(avatar)) {
                        GlideApp.with(avatarView)
                                .load(R.drawable.placeholder_account)
                                .into(avatarView);
                    } else {
                        GlideApp.with(avatarView)
                                .asBitmap()
                                .load(avatar)
                                .signature(new ObjectKey(avatar))
                                .placeholder(R.drawable.placeholder_account)
                                .error(R.drawable.placeholder_account)
                                .override(avatarView.getMeasuredWidth(), avatarView.getMeasuredHeight())
                                .into(avatarView);
                    }
                });
            }
        }
    }
}
