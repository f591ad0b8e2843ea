/*
 * Holds the pending edits to an account profile: an optional new display name and at most one
 * avatar choice, either a custom image file or the id of a default avatar. The setters for the two
 * avatar choices each clear the other, so after setter calls at most one of
 * isUpdateWithCustomizeAvatar and isUpdateWithDefaultAvatar returns true, and it reflects the last
 * choice made.
 */
package com.briribex.android.signhere.screen.member.bean;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.File;

public class AccountProfileModifyBean {

    @Nullable
    File customizeAvatarFile;
    @Nullable
    String defaultAvatarId;
    @Nullable
    String displayName;

    public File getCustomizeAvatarFile() {
        return customizeAvatarFile;
    }

    public String getDefaultAvatarId() {
        return defaultAvatarId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isUpdateWithCustomizeAvatar(){
        return customizeAvatarFile != null;
    }

    public boolean isUpdateWithDefaultAvatar(){
        // TextUtils.isEmpty counts both null and a zero-length id as no default avatar chosen.
        return !TextUtils.isEmpty(defaultAvatarId);
    }

    public void setCustomizeAvatarFile(@Nullable File customizeAvatarFile) {
        this.customizeAvatarFile = customizeAvatarFile;
        // Choosing a custom file discards any earlier default avatar id, and setDefaultAvatarId
        // does the reverse.
        defaultAvatarId = null;
    }

    public void setDefaultAvatarId(@Nullable String defaultAvatarId) {
        this.defaultAvatarId = defaultAvatarId;
        customizeAvatarFile = null;
    }

    public void setDisplayName(@Nullable String displayName) {
        this.displayName = displayName;
    }
}
